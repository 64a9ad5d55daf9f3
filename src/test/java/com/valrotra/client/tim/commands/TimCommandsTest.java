package com.valrotra.client.tim.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.restful.ExpandAttributes;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the time sheet (tim) perspective through the commands of the shipped configuration
 * against the server stand-in: time sheets, vacation, resource planning, issues and the PDF mail.
 */
class TimCommandsTest {

	static File outbox;

	@BeforeAll
	static void startClient() throws Exception {
		outbox = Files.createTempDirectory("outbox").toFile();
		System.setProperty("outlook.outbox", outbox.getPath());
		ClientFixture.start("admin");
		Command perspective = CommandFactory.getInstance().get("ChangePerspective");
		perspective.getParameter().setParameter("perspective", "TIM");
		ClientFixture.run(perspective);
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void timesheetCopiedToTheNextWeekHoldsItsHoursAndAClosedMonthIsLocked() throws Exception {
		LocalDate monday = LocalDate.of(2030, 4, 1);
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-1"));
		Entity week1 = create("Timesheet", new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(monday)));
		Entity week2 = create("Timesheet", new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(monday.plusWeeks(1))));
		for (int day = 0; day < 2; day++) {
			create("DayEntry", new Dialog().setAttribute("Date", "BASE", new ShortDate(monday.plusDays(day))).setAttribute("Hours", "BASE", 8.0 - day)
					.setAttribute("Order", "BASE", order.getID()));
		}
		IBrowser main = query("Timesheet", "main");
		run("CopyTimesheet", main.getHandlesForEntity(week2)[0], new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(monday)));
		List<Entity> copied = entries(week2);
		assertEquals(List.of(8.0, 7.0), List.of(hours(copied.get(0)), hours(copied.get(1))));
		assertEquals(new ShortDate(monday.plusWeeks(1)), copied.get(0).getAttribute("Date", "BASE").getShortDateValue());

		run("CloseMonthlyTimesheet", main.getHandlesForEntity(week2)[0], null);
		assertThrows(CommandException.class, () -> ServerApi.getClient().update(copied.get(0).getType(), copied.get(0), new Dialog().setAttribute("Hours", "BASE", 1.0)));
		run("ReopenTimesheet", main.getHandlesForEntity(week2)[0], null);
		run("Update", EntityHandle.createHandle(copied.get(0)), new Dialog().setAttribute("Hours", "BASE", 1.0));
		assertEquals(1.0, hours(entries(week2).get(0)));
	}

	@Test
	void sendPdfWritesOnePdfASheetAndHandsThemToOutlook() throws Exception {
		Entity sheet = create("Timesheet", new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(LocalDate.of(2030, 6, 3))));
		Command send = command("SendPDF", "Timesheet");
		send.getParameter().setSourceHandles(new EntitySelection(query("Timesheet", "main").getHandlesForEntity(sheet)[0]));
		send.getParameter().setParameter("noninteractive", "true");
		ClientFixture.run(send);
		File pdf = new File(Application.instance().getViewDirectory(), "timesheets").listFiles((dir, name) -> name.startsWith("admin-2030-23-"))[0];
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
		assertTrue(mail.contains("Subject: Time sheets CW 23.") && mail.contains("filename=\"" + pdf.getName() + "\""), mail);
	}

	@Test
	void vacationRequestShowsInTheDaysLeftReport() throws Exception {
		LocalDate monday = LocalDate.now().withDayOfYear(15).with(DayOfWeek.MONDAY);
		run(command("Create", "VacationRequest"), null, new Dialog().setAttribute("FromDate", "BASE", new ShortDate(monday)).setAttribute("ToDate", "BASE", new ShortDate(monday.plusDays(4))));
		ClientFixture.run(command("RemainingVacationReport", "BaseUser"));
		for (EntityHandle user : browser("main").getEntityModel().getAllHandles()) {
			if ("admin".equals(user.getEntity().getStringAttribute("Name"))) {
				assertEquals(25.0, user.getEntity().getAttribute("VacationDaysLeft", "BASE").getDoubleValue());
				return;
			}
		}
		throw new AssertionError("admin not in the report");
	}

	@Test
	void resourceMovedToAnotherWeekShowsThere() throws Exception {
		LocalDate monday = LocalDate.of(2030, 1, 7);
		Entity user = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "BaseUser"), new Dialog().setAttribute("Name", "BASE", "admin")).getValue()[0];
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-2"));
		run(command("FillWeekResourcePlanEntry", "ResourcePlanEntry"), null, new Dialog().setAttribute("UserName", "BASE", user.getID()).setAttribute("OrderTitle", "BASE", order.getID())
				.setAttribute("StartDate", "BASE", new ShortDate(monday)).setAttribute("Days", "BASE", 3.0));
		run(command("LoadResourcePlanTable", "ResourcePlanEntry"), null, new Dialog().setAttribute("StartDate", "BASE", new ShortDate(monday)).setAttribute("Weeks", "BASE", 4)
				.setAttribute("OrderTitle", "BASE", order.getID()));
		EntityHandle entry = browser("resourceplan").getEntityModel().getAllHandles().get(0);
		run("MoveResourcePlanEntry", entry, new Dialog().setAttribute("FromDate", "BASE", new ShortDate(monday)).setAttribute("ToDate", "BASE", new ShortDate(monday.plusWeeks(2))));
		assertEquals(3.0, entry.getEntityDialog().getAttribute(AttributeKey.getInstance("2030-01-21", "BASE", "Properties")).getDoubleValue());
		assertEquals(0.0, entry.getEntityDialog().getAttribute(AttributeKey.getInstance("2030-01-07", "BASE", "Properties")).getDoubleValue());
	}

	@Test
	void resourcePlanEntryIsCreatedForEveryPickedUserOnEveryPickedOrder() throws Exception {
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-5"));
		Entity[] users = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "BaseUser"), new Dialog()).getValue();
		Command command = command("CreateResourcePlanEntry", "ResourcePlanEntry");
		command.getParameter().setSourceHandles(new EntitySelection());
		Future created = command.execute();
		IForm form = null;
		for (int i = 0; i < 100 && (form == null || form.getDialogForm() == null); i++) {
			Thread.sleep(100);
			form = command.getCommandContext().getFormView(false);
		}
		IForm picked = form;
		EventQueue.invokeAndWait(() -> {
			// as the entity selection lists hold what was picked in their query
			List<ValidValueObject<?>> names = new ArrayList<>();
			for (Entity user : users) {
				names.add(new ValidValueObject<>(user.getDisplay(), user.getID()));
			}
			picked.getDialogValueField(AttributeKey.getInstance("UserNameList", "BASE")).getFirst().setValue(new Attribute(names));
			picked.getDialogValueField(AttributeKey.getInstance("OrderTitleList", "BASE")).getFirst().setValue(new Attribute(List.of(new ValidValueObject<>("P-5", order.getID()))));
			find(picked.getContent(), AbstractButton.class, "OK").doClick();
		});
		for (int i = 0; i < 100 && created.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(created.isRunning());
		int planned = 0;
		for (Entity entry : ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "ResourcePlanEntry"), new Dialog()).getValue()) {
			planned += "P-5".equals(entry.getAttribute("OrderTitle", "BASE").getDisplayedValue()) ? 1 : 0;
		}
		assertEquals(users.length, planned);
	}

	@Test
	void mergedIssuesLeaveOneWithBothComments() throws Exception {
		Entity first = create("Issue", new Dialog().setAttribute("Title", "BASE", "printer jams"));
		Entity second = create("Issue", new Dialog().setAttribute("Title", "BASE", "paper stuck"));
		IBrowser issues = query("Issue", "issues");
		for (Entity issue : new Entity[] { first, second }) {
			run("UpdateComment", issues.getHandlesForEntity(issue)[0], new Dialog().setAttribute("Text", "BASE", "seen at " + issue.getStringAttribute("Title")));
		}
		run("MergeIssues", issues.getHandlesForEntity(second)[0], new Dialog().setAttribute("IssueNumber", "BASE", first.getStringAttribute("IssueNumber")));
		List<String> comments = new ArrayList<>();
		for (Relation r : ServerApi.getClient().getRelations(null, first.getType(), first, "Comments", "IssueComment", new Dialog()).getValue()) {
			comments.add(r.getRightNode().getStringAttribute("Text"));
		}
		assertTrue(comments.containsAll(List.of("seen at printer jams", "seen at paper stuck")), comments.toString());
		assertEquals("Closed", ServerApi.getClient().getInfo(second.getType(), second).getValue().getStringAttribute("Status"));
	}

	@Test
	void exportedIssueListIsAnXlsxThatImportsBack() throws Exception {
		Entity issue = create("Issue", new Dialog().setAttribute("Title", "BASE", "round trip").setAttribute("Priority", "BASE", "High"));
		File sheet = new File(Files.createTempDirectory("export").toFile(), "issues.xlsx");
		answerImportDialogs(sheet);
		run(command("ExportIssueList", "Issue"), query("Issue", "issues").getHandlesForEntity(issue)[0], null);
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(sheet))) {
			assertEquals("round trip", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
		answerImportDialogs(sheet);
		ClientFixture.run(command("ImportIssueList", "Issue"));
		Entity[] both = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "Issue"), new Dialog().setAttribute("Title", "BASE", "round trip")).getValue();
		assertEquals(List.of("High", "High"), List.of(both[0].getStringAttribute("Priority"), both[1].getStringAttribute("Priority")));
		assertEquals(1, browser("issues").getEntityModel().getAllHandles().size());
	}

	@Test
	void monthlyOrderReportSumsTheHoursOfAPeriod() throws Exception {
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-3").setAttribute("HourlyRate", "BASE", 100.0));
		create("Timesheet", new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(LocalDate.of(2030, 9, 2))));
		for (int day = 2; day < 4; day++) {
			create("DayEntry", new Dialog().setAttribute("Date", "BASE", new ShortDate(LocalDate.of(2030, 9, day))).setAttribute("Hours", "BASE", 6.0)
					.setAttribute("Order", "BASE", order.getID()));
		}
		run(command("MonthlyOrderReport", "OrderReportRow"), null, new Dialog().setAttribute("From", "BASE", new ShortDate(LocalDate.of(2030, 9, 1)))
				.setAttribute("To", "BASE", new ShortDate(LocalDate.of(2030, 9, 30))));
		Entity row = browser("main").getEntityModel().getAllHandles().get(0).getEntity();
		assertEquals(List.of(12.0, 1.5, 1200.0), List.of(row.getAttribute("Hours", "BASE").getDoubleValue(), row.getAttribute("Days", "BASE").getDoubleValue(),
				row.getAttribute("Revenue", "BASE").getDoubleValue()));
	}

	static Entity create(String type, Dialog values) throws Exception {
		return ServerApi.getClient().create(EntityType.getInstance("BASE", type), values).getValue();
	}

	static IBrowser browser(String name) {
		return (IBrowser) Application.instance().getCurrentPerspective().get(new ViewDescription("browser", name));
	}

	static IBrowser query(String type, String browser) throws Exception {
		Command query = command("Query", type);
		query.getConfiguration().setTargetDescription(new ViewDescription("browser", browser));
		query.getParameter().setParameter("browserview", browser);
		query.getParameter().setParameter("noninteractive", "true");
		ClientFixture.run(query);
		return browser(browser);
	}

	static Command command(String name, String type) {
		return CommandFactory.getInstance().get(name, EntityType.getInstance("BASE", type), "TIM");
	}

	static void run(String name, EntityHandle selected, Dialog dialog) throws Exception {
		run(command(name, selected.getEntity().getType().getType()), selected, dialog);
	}

	/** Runs the command on the selected object as if its form were filled with the dialog's values. */
	static void run(Command command, EntityHandle selected, Dialog dialog) throws Exception {
		command.getParameter().setSourceHandles(selected == null ? new EntitySelection() : new EntitySelection(selected));
		if (dialog != null) {
			command.getParameter().setParameter("noninteractive", "true");
			command.getParameter().setParameter("dialog", dialog);
		}
		ClientFixture.run(command);
	}

	static List<Entity> entries(Entity sheet) throws Exception {
		List<Entity> entries = new ArrayList<>();
		for (Relation r : ServerApi.getClient().getRelations(null, sheet.getType(), sheet, "DayEntries", "TimesheetDayEntry", new Dialog()).getValue()) {
			entries.add(r.getRightNode());
		}
		return entries;
	}

	static double hours(Entity entry) {
		return entry.getAttribute("Hours", "BASE").getDoubleValue();
	}

	/** Says yes to the import's question and picks the file in its file chooser. */
	static void answerImportDialogs(File file) {
		Thread answer = new Thread(() -> {
			boolean confirmed = false;
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows()) {
					AbstractButton yes = !confirmed && window.isShowing() ? find(window, AbstractButton.class, "Yes") : null;
					JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, null) : null;
					if (yes != null) {
						confirmed = true;
						EventQueue.invokeLater(yes::doClick);
					} else if (chooser != null) {
						EventQueue.invokeLater(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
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
		answer.setDaemon(true);
		answer.start();
	}

	static <T> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
