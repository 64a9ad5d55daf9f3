/*
 * Runs export, import, PDF and report commands of the configuration as "admin", switching
 * perspective as each test needs, and checks the files they write. Commands are built by command()
 * on a type, one handle, several handles or nothing, and run by run(), which can preset a Dialog
 * with the noninteractive flag, or by runOpening, which also accepts a failure whose root lies in
 * java.awt.Desktop. Each file chooser, form or print dialog a command shows is answered by a
 * daemon thread that answer() starts before the command; it polls the showing windows every 100 ms
 * for up to 30 seconds. Written files go to a temporary directory made once in startClient; PDF
 * text is read with PDFBox and workbooks with POI.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tim.views.PDFViewer;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.restful.ExpandAttributes;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export, import, PDF and report jobs through the commands of the shipped configuration against
 * the server stand-in. Where this machine has no application for a written file, opening it fails
 * after the file is written; the tests read the file.
 */
class ExportImportPdfReportTest {

	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");
	/**
	 * Temporary directory for every file the tests write or choose, shared by all tests of the
	 * class.
	 */
	static File dir;

	@BeforeAll
	static void startClient() throws Exception {
		dir = Files.createTempDirectory("export").toFile();
		ClientFixture.start("admin");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void browserExportsToCsvAndExcelAsTheTableShowsIt() throws Exception {
		perspective("User");
		create("csv one", "High");
		// The quotes in this title exercise the quoting of the CSV export.
		create("csv \"two\"", "Low");
		IBrowser main = queryIssues("csv*");
		// Snapshot of the shown columns before exporting, to compare cell by cell afterwards.
		Map<String, List<String>> table = table(main);
		File csv = new File(dir, "browser.csv");
		// The chooser answer has to be running before the command that shows the chooser.
		choose(csv);
		// Semicolon as delimiter and openFile false, so the CSV is only written.
		run(command("ExportBrowserContent", null), new Dialog("CORE").setAttribute("ExportBrowserContent.csvExportDelimiter", "CORE", ";")
				.setAttribute("ExportBrowserContent.openFile", "CORE", false));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("sep=;", lines.get(0));
		// The header is the third line of the file; the second line is not checked here.
		List<String> header = cells(lines.get(2));
		// The export puts Level and Relation in front of the table's columns, and those match in
		// any order.
		assertEquals(List.of("Level", "Relation"), header.subList(0, 2));
		assertEquals(table.keySet(), new HashSet<>(header.subList(2, header.size())));
		for (int row = 0; row < 2; row++) {
			List<String> cells = cells(lines.get(3 + row));
			for (int column = 2; column < header.size(); column++) {
				// Data rows follow the header in table order; each cell is looked up in the
				// snapshot by its column's name.
				assertEquals(table.get(header.get(column)).get(row), cells.get(column), header.get(column));
			}
		}

		File xls = new File(dir, "browser.xlsx");
		choose(xls);
		// No dialog is given, so the chooser answered above picks the file; runOpening allows the
		// opening of the workbook to fail.
		runOpening(command("ExportExcelBrowserContent", null), null);
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xls))) {
			Sheet sheet = workbook.getSheetAt(0);
			// Header plus the two issues gives three rows, as getLastRowNum is zero-based.
			assertEquals(3, sheet.getLastRowNum() + 1);
			for (int column = 2; column < sheet.getRow(0).getLastCellNum(); column++) {
				String name = sheet.getRow(0).getCell(column).getStringCellValue();
				assertTrue(table.containsKey(name), name);
				if (List.of("Title", "Priority", "Creator").contains(name)) {
					// Only Title, Priority and Creator are compared, taken from the second row of
					// the sheet and of the table.
					assertEquals(table.get(name).get(1), sheet.getRow(2).getCell(column).getStringCellValue());
				}
			}
		}

		File info = new File(dir, "info.csv");
		choose(info);
		run(command("ExportInfoContent", main.getEntityModel().getAllHandles().get(0)), new Dialog("CORE")
				.setAttribute("ExportBrowserContent.csvExportDelimiter", "CORE", ";").setAttribute("ExportBrowserContent.openFile", "CORE", false));
		// The Priority line is matched as a whole, quoting included.
		assertTrue(Files.readAllLines(info.toPath()).contains("\"Priority\";\"Priority\";\"High\";\"High\""));
	}

	@Test
	void infoExportKeepsAValueWithTheDelimiterInItsColumn() throws Exception {
		perspective("User");
		create("info; one", "High");
		IBrowser main = queryIssues("info*");
		File info = new File(dir, "info-delimiter.csv");
		choose(info);
		run(command("ExportInfoContent", main.getEntityModel().getAllHandles().get(0)), new Dialog("CORE")
				.setAttribute("ExportBrowserContent.csvExportDelimiter", "CORE", ";").setAttribute("ExportBrowserContent.openFile", "CORE", false));
		// A title containing the delimiter must stay in one cell, since cells() splits only on
		// semicolons outside quotes.
		assertTrue(Files.readAllLines(info.toPath()).stream().map(ExportImportPdfReportTest::cells)
				.anyMatch(List.of("Title", "Title", "info; one", "info; one")::equals));
	}

	@Test
	void objectsExportedAsXmlImportBackAsTheSameObjects() throws Exception {
		perspective("User");
		create("xml one", "High");
		create("xml two", "Low");
		IBrowser main = queryIssues("xml*");
		File xml = new File(dir, "objects.xml");
		choose(xml);
		ClientFixture.run(command("ExportObjectsAsXML", main.getEntityModel().getAllHandles().toArray(new EntityHandle[0])));
		// Kept from the server before deletion to compare against what the import brings back.
		List<Entity> before = issues("xml*");
		for (Entity issue : before) {
			ServerApi.getClient().delete(ISSUE, issue, new Dialog());
		}
		assertEquals(0, issues("xml*").size());

		// The import shows its own chooser, so a new answer is started for the same file.
		choose(xml);
		ClientFixture.run(command("ImportObjectsFromDisk", null));
		List<Entity> after = issues("xml*");
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++) {
			for (String name : new String[] { "Title", "Priority", "Status", "Creator", "CreationDate" }) {
				// Compared pairwise in query order, so the import has to bring the issues back in
				// the same order.
				assertEquals(before.get(i).getAttribute(name, "BASE").getValue(), after.get(i).getAttribute(name, "BASE").getValue(), name);
			}
		}
	}

	@Test
	void objectsAndFilesOnTheServersDiskImportBack() throws Exception {
		File images = new File(dir, "images");
		images.mkdirs();
		// A 4 by 4 PNG as the only file in the directory to import.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(images, "dot.png"));
		// ImportImages reads the directory and files the images under the relative path icons/.
		run(command("ImportImages", EntityType.getInstance("BASE", "Image")), new Dialog().setAttribute("IconDirectory", "BASE", images.getPath())
				.setAttribute("RelativePath", "BASE", "icons/"));
		Entity image = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "Image"), new Dialog().setAttribute("FileName", "BASE", "icons/dot.png")).getValue()[0];

		File dump = new File(dir, "dump");
		choose(dump);
		ClientFixture.run(command("ExportObjectsAndFilesToDisk", EntityType.getInstance("BASE", "Image")));
		assertTrue(new File(dump, "export.xml").isFile());
		// The exported file is named after the object's ID followed by an underscore and the file
		// name, and holds the same bytes as the source.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(images, "dot.png").toPath()), Files.readAllBytes(new File(dump, image.getID().getValue() + "_dot.png").toPath())));
		// Deleted before the import, so the object found afterwards must have come from the dump.
		ServerApi.getClient().delete(image.getType(), image, new Dialog());

		choose(dump);
		ClientFixture.run(command("ImportObjectsAndFilesFromDisk", EntityType.getInstance("BASE", "Image")));
		Entity back = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "Image"), new Dialog().setAttribute("FileName", "BASE", "icons/dot.png")).getValue()[0];
		// The same Checksum shows the imported file has the same content.
		assertEquals(image.getAttribute("Checksum", "BASE").getValue(), back.getAttribute("Checksum", "BASE").getValue());
	}

	@Test
	void imageImportFromADirectoryThatIsNotThereImportsNothing() throws Exception {
		run(command("ImportImages", EntityType.getInstance("BASE", "Image")), new Dialog().setAttribute("IconDirectory", "BASE", new File(dir, "missing").getPath())
				.setAttribute("RelativePath", "BASE", "missing/"));
		// No Image with a FileName under missing/ may exist afterwards.
		assertEquals(0, ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "Image"), new Dialog().setAttribute("FileName", "BASE", "missing/*")).getValue().length);
	}

	@Test
	void generatedPdfHoldsTheValuesOfTheObject() throws Exception {
		perspective("User");
		create("pdf of this", "High");
		IBrowser main = queryIssues("pdf*");
		runOpening(command("GeneratePdf", main.getEntityModel().getAllHandles().get(0)), null);
		// newest takes the report.pdf of the subdirectory whose path sorts last.
		String text = text(newest("report.pdf"));
		assertTrue(text.startsWith("pdf of this") && text.contains("Title: pdf of this") && text.contains("Priority: High"), text);
	}

	@Test
	void reportListsTheObjectsItWasRunOn() throws Exception {
		perspective("User");
		create("report alpha", "High");
		create("report beta", "Low");
		create("other", "Low");
		runOpening(command("GenerateReport", ISSUE), new Dialog().setAttribute("Title", "BASE", "report*"));
		String text = text(newest("report.pdf"));
		// The report must name both matching issues, leave out the non-matching one and give the
		// count of 2 objects.
		assertTrue(text.contains("report alpha") && text.contains("report beta") && !text.contains("other") && text.contains("2 objects"), text);

		IBrowser main = queryIssues("report beta");
		runOpening(command("GenerateItemReport", main.getEntityModel().getAllHandles().get(0)), new Dialog());
		text = text(newest("report.pdf"));
		assertTrue(text.startsWith("Report report beta") && text.contains("Priority: Low"), text);
	}

	@Test
	void timesheetPdfShowsInTheViewerIsSavedAndGoesToThePrinter() throws Exception {
		perspective("TIM");
		Entity order = ServerApi.getClient().create(EntityType.getInstance("BASE", "Order"), new Dialog().setAttribute("Name", "BASE", "PDF-1")).getValue();
		// Day entries are tied to the timesheet through this date and to the order through its ID.
		LocalDate monday = LocalDate.of(2031, 3, 3);
		ServerApi.getClient().create(EntityType.getInstance("BASE", "Timesheet"), new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(monday)));
		ServerApi.getClient().create(EntityType.getInstance("BASE", "DayEntry"), new Dialog().setAttribute("Date", "BASE", new ShortDate(monday))
				.setAttribute("Hours", "BASE", 7.5).setAttribute("Order", "BASE", order.getID()).setAttribute("Description", "BASE", "layout"));
		Command query = CommandFactory.getInstance().get("Query", EntityType.getInstance("BASE", "Timesheet"), "TIM");
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog().setAttribute("Year", "BASE", 2031));
		ClientFixture.run(query);
		// The first row of the main browser after the query is the timesheet.
		EntityHandle sheet = ((IBrowser) view("browser", "main")).getEntityModel().getAllHandles().get(0);

		// The PDF commands show a form with a ProjectName field first; the answer thread presses
		// its OK.
		pressOkInTheForm("ProjectName");
		ClientFixture.run(command("ShowPdfInViewer", sheet));
		// A document panel taller than 100 pixels shows the viewer has laid out the PDF's pages.
		assertTrue(((PDFViewer) view("pdfviewer", "pdf")).getDocumentPanel().getPreferredSize().height > 100);
		String text = text(new File(Application.instance().getViewDirectory(), "timesheets/admin-2031-10-.pdf"));
		assertTrue(text.contains("PDF-1") && text.contains("7.5 h") && text.contains("layout"), text);

		File saved = new File(dir, "sheets");
		saved.mkdirs();
		// A directory is chosen here, and the saved PDF must be its only file.
		choose(saved);
		run(command("SaveAsPDF", sheet), new Dialog());
		assertEquals(List.of("admin-2031-10-PDF-1.pdf"), Arrays.asList(saved.list()));

		pressOkInTheForm("ProjectName");
		// Started before PrintPDF; the thread is joined for up to 10 seconds and must have
		// answered a dialog by then.
		Thread printDialog = answerPrintDialog();
		ClientFixture.run(command("PrintPDF", sheet));
		printDialog.join(10000);
		assertFalse(printDialog.isAlive());
		assertTrue(new File(Application.instance().getViewDirectory(), "ReportTimeSheet/admin-2031-10-.pdf").isFile());
	}

	static void perspective(String name) throws Exception {
		// Switches the current perspective, which decides the perspective name the later command
		// lookups use.
		Command change = CommandFactory.getInstance().get("ChangePerspective");
		change.getParameter().setParameter("perspective", name);
		ClientFixture.run(change);
	}

	static void create(String title, String priority) throws Exception {
		ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title).setAttribute("Priority", "BASE", priority));
	}

	static List<Entity> issues(String title) throws Exception {
		return Arrays.asList(ServerApi.getClient().query(ExpandAttributes.EMPTY, ISSUE, new Dialog().setAttribute("Title", "BASE", title)).getValue());
	}

	static IBrowser queryIssues(String title) throws Exception {
		// Looked up in the current perspective; the result ends up in the main browser, which is
		// returned.
		Command query = CommandFactory.getInstance().get("Query", ISSUE, Application.instance().getCurrentPerspectiveName());
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", title));
		ClientFixture.run(query);
		return view("browser", "main");
	}

	static <T> T view(String type, String name) {
		// Unchecked cast to whatever view type the caller assigns the result to.
		return (T) Application.instance().getCurrentPerspective().get(new ViewDescription(type, name));
	}

	static Command command(String name, Object on) {
		// A type gives the type's command without binding a selection.
		if (on instanceof EntityType) {
			return CommandFactory.getInstance().get(name, (EntityType) on, Application.instance().getCurrentPerspectiveName());
		}
		// Otherwise the argument is one handle, an array of handles or null.
		EntityHandle[] handles = on instanceof EntityHandle ? new EntityHandle[] { (EntityHandle) on } : (EntityHandle[]) on;
		// The first handle's type picks the command and is the focus; with nothing given BASE Root
		// is used with an empty selection.
		Command command = CommandFactory.getInstance().get(name, handles == null ? EntityType.getInstance("BASE", "Root") : handles[0].getEntity().getType(),
				Application.instance().getCurrentPerspectiveName());
		command.getParameter().setSourceHandles(handles == null ? new EntitySelection() : new EntitySelection(handles, handles[0]));
		return command;
	}

	/** Runs the command as if its form were filled with the dialog's values. */
	static void run(Command command, Dialog dialog) throws Exception {
		// Without a dialog the command stays interactive, so its form or chooser has to be
		// answered.
		if (dialog != null) {
			command.getParameter().setParameter("noninteractive", "true");
			command.getParameter().setParameter("dialog", dialog);
		}
		ClientFixture.run(command);
	}

	/**
	 * Runs a command that opens the file it wrote: without an application for it on this machine
	 * only the opening may fail.
	 */
	static void runOpening(Command command, Dialog dialog) throws Exception {
		try {
			run(command, dialog);
		} catch (FailedException e) {
			// Walks down to the innermost cause.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			// The failure is accepted only if that cause's stack passes through java.awt.Desktop,
			// that is the opening of the file.
			assertTrue(Arrays.stream(cause.getStackTrace()).anyMatch(s -> s.getClassName().equals("java.awt.Desktop")), e.getMessage());
		}
	}

	/** Presses OK once the form view shows a form with the attribute. */
	static void pressOkInTheForm(String attribute) {
		IForm form = view("form", "form");
		answer(window -> {
			// Returning false keeps answer polling until the form shows the attribute field.
			if (form.getDialogForm() == null || !form.getDialogForm().hasAttributeField(AttributeKey.getInstance(attribute, "BASE"))) {
				return false;
			}
			EventQueue.invokeLater(() -> ((AbstractButton) form.getDialogForm().getDialogInfo().getButtonField("OK").getComponent()).doClick());
			return true;
		});
	}

	/** Picks the file in the next file chooser that shows. */
	static void choose(File file) {
		answer(window -> {
			// The first file chooser in a showing window is used; the choice is made later on the
			// event thread.
			for (JFileChooser chooser : all(window, JFileChooser.class)) {
				EventQueue.invokeLater(() -> {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				});
				return true;
			}
			return false;
		});
	}

	/** Cancels the print dialog, or acknowledges that there is no printer. */
	static Thread answerPrintDialog() {
		return answer(window -> {
			// Only dialogs are searched, and the first button labelled Cancel or OK is clicked,
			// whichever the dialog offers.
			for (AbstractButton button : window instanceof JDialog ? all(window, AbstractButton.class) : List.<AbstractButton> of()) {
				if (List.of("Cancel", "OK").contains(button.getText())) {
					EventQueue.invokeLater(button::doClick);
					return true;
				}
			}
			return false;
		});
	}

	interface Answer {
		/**
		 * Returns true once it has handled the window, which ends the polling.
		 */
		boolean to(Window window);
	}

	/** Gives the answer to the first window it fits, within 30 seconds. */
	static Thread answer(Answer answer) {
		Thread thread = new Thread(() -> {
			// 300 rounds of 100 ms give 30 seconds; each round tries every showing window in turn.
			for (int i = 0; i < 300; i++) {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && answer.to(window)) {
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so an unanswered wait does not keep the JVM alive; it is returned so
		// callers can join it.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			// A component of the wanted type is collected but not searched further; any other
			// container is searched recursively.
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/** The columns of the browser's tables by name, with the texts of their rows. */
	static Map<String, List<String>> table(IBrowser browser) throws Exception {
		Map<String, List<String>> columns = new LinkedHashMap<>();
		// The tables are read on the event thread; LinkedHashMap keeps the column order.
		EventQueue.invokeAndWait(() -> {
			for (JTable t : all(browser.getContent(), JTable.class)) {
				for (int c = 0; c < t.getColumnCount(); c++) {
					List<String> values = new ArrayList<>();
					for (int r = 0; r < t.getRowCount(); r++) {
						// Empty cells become empty strings, and a column name found in two tables
						// keeps the later table's values.
						values.add(t.getValueAt(r, c) == null ? "" : String.valueOf(t.getValueAt(r, c)));
					}
					columns.put(t.getColumnName(c), values);
				}
			}
		});
		return columns;
	}

	/** The cells of a CSV line, unquoted. */
	static List<String> cells(String line) {
		List<String> cells = new ArrayList<>();
		// Splits only on semicolons followed by an even number of quotes up to the line's end,
		// that is outside quotes: "a;b";c gives "a;b" quoted and c.
		for (String cell : line.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			// Quoted cells lose their outer quotes and doubled quotes become single, so "csv
			// ""two""" gives csv "two".
			cells.add(cell.startsWith("\"") ? cell.substring(1, cell.length() - 1).replace("\"\"", "\"") : cell);
		}
		return cells;
	}

	static File newest(String name) {
		// Looks for the name in each subdirectory of the view directory and takes the one whose
		// parent directory sorts last; fails when there is none.
		return Arrays.stream(Application.instance().getViewDirectory().listFiles()).map(d -> new File(d, name)).filter(File::isFile)
				.max(Comparator.comparing(File::getParentFile)).get();
	}

	static String text(File pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			// Carriage returns are dropped so the text checks see plain line feeds.
			return new PDFTextStripper().getText(document).replace("\r", "");
		}
	}
}
