/*
 * JUnit tests that drive the TIM perspective's commands end to end: time sheets and day entries,
 * calendar-week handling, the PDF mail, vacation, resource planning, issues and the vacation-type
 * settings. The client is started once as admin and switched to the TIM perspective, so every test
 * shares one session, one set of browsers and one server. Tests set up their data straight through
 * ServerApi. They then run a command in one of two ways: noninteractively with a prepared Dialog,
 * or by executing it, waiting for its form, filling the fields on the event thread, pressing OK
 * and polling the returned Future. Results are read back either from the named browsers of the
 * current perspective or from the server.
 */
package com.valrotra.client.tim.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.tools.DateField;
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
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the time sheet (tim) perspective through the commands of the shipped configuration
 * against the server stand-in: time sheets, vacation, resource planning, issues and the PDF mail.
 */
class TimCommandsTest {

	/**
	 * Mail output directory, read by the PDF test as the first file found in it.
	 */
	static File outbox;

	@BeforeAll
	static void startClient() throws Exception {
		// A fresh temporary directory on each run, so no mail files from earlier runs are found in
		// it.
		outbox = Files.createTempDirectory("outbox").toFile();
		// Set before the client starts, so the directory is already in place when the client comes
		// up.
		System.setProperty("outlook.outbox", outbox.getPath());
		ClientFixture.start("admin");
		// The perspective is changed before any test runs, so the browsers that browser() looks up
		// are the TIM views.
		Command perspective = CommandFactory.getInstance().get("ChangePerspective");
		perspective.getParameter().setParameter("perspective", "TIM");
		ClientFixture.run(perspective);
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void dayEntriesMadeInTheSheetFillTheNextWeekAndSumUpInTheOrderReport() throws Exception {
		// A fixed Monday, so ActivityDate1 to ActivityDate5 of the sheet run from that Monday to
		// the Friday.
		LocalDate monday = LocalDate.of(2030, 4, 1);
		// The rate of 100 per hour is what turns 23 hours into the revenue of 2300 checked at the
		// end.
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-1").setAttribute("HourlyRate", "BASE", 100.0));
		// the first sheet through its form: a Tuesday is refused with the form's own message, a date
		// put into the Monday fills the week when the field is left
		Command making = command("Create", "Timesheet");
		making.getParameter().setSourceHandles(new EntitySelection());
		// The Future keeps running while the form waits for input, so creating.isRunning() shows
		// the form is still open.
		Future creating = making.execute();
		// sheetForm rather than formOf, because the sheet's form does not name this command as its
		// form command.
		IForm sheet = sheetForm(making);
		AttributeField first = sheet.getDialogValueField(AttributeKey.getInstance("ActivityDate1", "BASE")).getFirst();
		// The date field's own text editor, so a date can be typed as text the way a user would
		// type it.
		JTextComponent text = (JTextComponent) ((DateField) first.getComponent()).getEditor().getEditorComponent();
		EventQueue.invokeAndWait(() -> {
			text.setText("02/04/2030");
			find(sheet.getContent(), AbstractButton.class, "OK").doClick();
		});
		// The expected message is built with the same converter the form uses, so the date in it
		// has the field's format; monday.plusDays(1) is the Tuesday that was typed.
		assertEquals(Translations.get("message.tim.not.valid.monday.value", AttributeValueConverter.convertValueToString(new ShortDate(monday.plusDays(1)),
				first.getAttributeType())), Application.instance().getStatusContext().getCurrentInformation().getMessage());
		// A refused date marks the field as invalid and leaves the command running instead of
		// creating the sheet.
		assertTrue(first.isValidationError() && creating.isRunning());
		EventQueue.invokeAndWait(() -> {
			text.setText("01/04/2030");
			// Focus never really moves here, so the focus listeners are called directly to act as
			// if the user left the field.
			for (FocusListener listener : text.getFocusListeners()) {
				listener.focusLost(new FocusEvent(text, FocusEvent.FOCUS_LOST));
			}
		});
		// Leaving the first date field filled the rest of the week: the fifth date is Monday plus
		// 4 days, the Friday.
		assertEquals(new ShortDate(monday.plusDays(4)), sheet.getDialogValueField(AttributeKey.getInstance("ActivityDate5", "BASE")).getFirst().getValue());
		ok(sheet);
		// A finished Create hands back the handle of the new sheet as the Future's value.
		Entity week1 = ((EntityHandle) creating.getValue()).getEntity();
		Entity week2 = create("Timesheet", new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(monday.plusWeeks(1))));
		IBrowser main = query("Timesheet", "main");
		IBrowser days = browser("dayentries");
		// Opens the first week's day entries for table editing in the "dayentries" browser.
		run("ExpandRelationAndStartEditTreeTable", main.getHandlesForEntity(week1)[0], null);
		List<Entity> empty = entries(week1);
		// A new sheet starts with five empty day entries, one for each weekday.
		assertEquals(5, empty.size());
		// Fills the first two days: day 0 gets 8 hours and day 1 gets 7 hours.
		for (int day = 0; day < 2; day++) {
			run("CreateDayEntry", days.getHandlesForEntity(empty.get(day))[0], null);
			List<Entity> now = entries(week1);
			// CreateDayEntry adds an entry to the sheet, and the new entry is taken as the last
			// one in the relation list.
			Entity created = now.get(now.size() - 1);
			Command update = command("Update", "DayEntry");
			update.getParameter().setSourceHandles(new EntitySelection(days.getHandlesForEntity(created)[0]));
			Future running = update.execute();
			IForm form = formOf(update);
			if (day == 0) {
				// "8x" is not a number, so OK must not save it; after a second's wait the server
				// still holds no hours and the update is still running.
				ok(form, "Hours", "8x");
				Thread.sleep(1000);
				Attribute refused = ServerApi.getClient().getInfo(created.getType(), created).getValue().getAttribute("Hours", "BASE");
				assertTrue(running.isRunning() && (refused == null || refused.getValue() == null), "no number of hours");
			}
			// With a valid order and 8 - day hours, the same form is sent again and the update can
			// finish.
			ok(form, "Order", new ValidValueObject<>("P-1", order.getID()), "Hours", String.valueOf(8 - day));
			await(running);
			// An empty task waits until the UI updates already queued on the event thread have
			// run, so the edited row is up to date when it is read.
			EventQueue.invokeAndWait(() -> {});
			// the row in table editing shows the values of the form
			assertEquals(8.0 - day, days.getHandlesForEntity(created)[0].getEntityDialog().getAttribute("Hours", "BASE").getDoubleValue());
		}
		// the sheet's row shows the sum of its entries without querying the sheets again
		assertEquals(15.0, main.getHandlesForEntity(week1)[0].getEntity().getAttribute("Hours", "BASE").getDoubleValue());
		run("ExpandRelationAndStartEditTreeTable", main.getHandlesForEntity(week2)[0], null);
		// Copy-filling the second week from its first entry repeats the first week's hours: 8, 7
		// and 0 for the unfilled third day.
		run("CopyFillTimesheet", days.getHandlesForEntity(entries(week2).get(0))[0], null);
		List<Entity> filled = entries(week2);
		assertEquals(List.of(8.0, 7.0, 0.0), List.of(hours(filled.get(0)), hours(filled.get(1)), hours(filled.get(2))));
		// The copied entry takes the new week's Monday as its date, not the old one.
		assertEquals(new ShortDate(monday.plusWeeks(1)), filled.get(0).getAttribute("Date", "BASE").getShortDateValue());

		run("CloseMonthlyTimesheet", main.getHandlesForEntity(week2)[0], null);
		// Once the sheet is closed, the server rejects a direct update to one of its entries with
		// a CommandException.
		assertThrows(CommandException.class, () -> ServerApi.getClient().update(filled.get(0).getType(), filled.get(0), new Dialog().setAttribute("Hours", "BASE", 1.0)));
		run("ReopenTimesheet", main.getHandlesForEntity(week2)[0], null);
		// After reopening, the same change goes through, taking the second week's first day from 8
		// to 1 hour.
		run("Update", EntityHandle.createHandle(filled.get(0)), new Dialog().setAttribute("Hours", "BASE", 1.0));
		assertEquals(1.0, hours(entries(week2).get(0)));

		// The 30 days from the first Monday cover both weeks.
		run(command("MonthlyOrderReport", "OrderReportRow"), null, new Dialog().setAttribute("From", "BASE", new ShortDate(monday))
				.setAttribute("To", "BASE", new ShortDate(monday.plusDays(29))));
		Entity row = browser("main").getEntityModel().getAllHandles().get(0).getEntity();
		// 23 hours = 8 + 7 from the first week plus 1 + 7 from the second; 2.875 = 23 / 8 days;
		// revenue 2300 = 23 × 100.
		assertEquals(List.of(23.0, 2.875, 2300.0), List.of(row.getAttribute("Hours", "BASE").getDoubleValue(), row.getAttribute("Days", "BASE").getDoubleValue(),
				row.getAttribute("Revenue", "BASE").getDoubleValue()));
	}

	@Test
	void sheetOfAMondayInTheFirstWeekOfTheNextYearGetsThatYear() throws Exception {
		Command making = command("Create", "Timesheet");
		making.getParameter().setSourceHandles(new EntitySelection());
		Future creating = making.execute();
		IForm sheet = sheetForm(making);
		AttributeField first = sheet.getDialogValueField(AttributeKey.getInstance("ActivityDate1", "BASE")).getFirst();
		JTextComponent text = (JTextComponent) ((DateField) first.getComponent()).getEditor().getEditorComponent();
		EventQueue.invokeAndWait(() -> {
			text.setText("29/12/2025");
			for (FocusListener listener : text.getFocusListeners()) {
				listener.focusLost(new FocusEvent(text, FocusEvent.FOCUS_LOST));
			}
		});
		AttributeField week = sheet.getDialogValueField(AttributeKey.getInstance("CalendarWeek", "BASE")).getFirst();
		AttributeField year = sheet.getDialogValueField(AttributeKey.getInstance("Year", "BASE")).getFirst();
		// The year is filled in after the focus change, so the test waits until the field has a
		// value.
		ClientFixture.waitFor(() -> year.getValue());
		// Values are compared as strings, so the test does not depend on the value types of the
		// fields.
		assertEquals(List.of("1", "2026"), List.of(String.valueOf(week.getValue()), String.valueOf(year.getValue())));
		// Cancel ends the command without a sheet, and await checks that its Future has finished.
		EventQueue.invokeAndWait(() -> find(sheet.getContent(), AbstractButton.class, "Cancel").doClick());
		await(creating);
	}

	@Test
	void sendPdfWritesOnePdfASheetAndHandsThemToOutlook() throws Exception {
		// The Monday of this sheet lies in calendar week 23, which both the PDF's file name and
		// the mail subject carry.
		Entity sheet = create("Timesheet", new Dialog().setAttribute("ActivityDate1", "BASE", new ShortDate(LocalDate.of(2030, 6, 3))));
		Command send = command("SendPDF", "Timesheet");
		send.getParameter().setSourceHandles(new EntitySelection(query("Timesheet", "main").getHandlesForEntity(sheet)[0]));
		// Noninteractive, so the command asks nothing and writes and sends at once.
		send.getParameter().setParameter("noninteractive", "true");
		ClientFixture.run(send);
		// PDFs are written to the "timesheets" folder of the view directory, with names starting
		// with user, year and week; the first match is taken.
		File pdf = new File(Application.instance().getViewDirectory(), "timesheets").listFiles((dir, name) -> name.startsWith("admin-2030-23-"))[0];
		// PDF files begin with "%PDF"; ISO-8859-1 maps each byte to one character, so the binary
		// file can be read as text.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
		// The mail must name the week in its subject and carry the PDF as an attachment under its
		// file name.
		assertTrue(mail.contains("Subject: Time sheets CW 23.") && mail.contains("filename=\"" + pdf.getName() + "\""), mail);
	}

	@Test
	void vacationRequestShowsInTheDaysLeftReport() throws Exception {
		// Day 15 of the current year moved to the Monday of its week, so the request from that
		// Monday to the Friday lies in January of this year.
		LocalDate monday = LocalDate.now().withDayOfYear(15).with(DayOfWeek.MONDAY);
		run(command("Create", "VacationRequest"), null, new Dialog().setAttribute("FromDate", "BASE", new ShortDate(monday)).setAttribute("ToDate", "BASE", new ShortDate(monday.plusDays(4))));
		ClientFixture.run(command("RemainingVacationReport", "BaseUser"));
		// The report lists every user; only admin's row is checked, and the test fails if admin is
		// missing.
		for (EntityHandle user : browser("main").getEntityModel().getAllHandles()) {
			if ("admin".equals(user.getEntity().getStringAttribute("Name"))) {
				assertEquals(25.0, user.getEntity().getAttribute("VacationDaysLeft", "BASE").getDoubleValue());
				return;
			}
		}
		throw new AssertionError("admin not in the report");
	}

	@Test
	void resourcePlanOfTypedWeeksIsFilledMovedAndHidden() throws Exception {
		// Resource plan columns are keyed by the ISO date of each week's Monday in the
		// "Properties" group; week() reads them that way.
		LocalDate monday = LocalDate.of(2030, 1, 7);
		// The loop below uses the first two users, so at least two must exist.
		Entity[] users = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "BaseUser"), new Dialog()).getValue();
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-2"));
		// User 0 is planned from the Monday and user 1 from ten weeks later, each with 3 days a
		// week.
		for (int u = 0; u < 2; u++) {
			run(command("FillWeekResourcePlanEntry", "ResourcePlanEntry"), null, new Dialog().setAttribute("UserName", "BASE", users[u].getID()).setAttribute("OrderTitle", "BASE", order.getID())
					.setAttribute("StartDate", "BASE", new ShortDate(monday.plusWeeks(10 * u))).setAttribute("Days", "BASE", 3.0));
		}
		Command load = command("LoadResourcePlanTable", "ResourcePlanEntry");
		load.getParameter().setSourceHandles(new EntitySelection());
		Future running = load.execute();
		// The table loads 4 weeks from the Monday, so user 1's entry, which starts in week 10, has
		// no value in any loaded week.
		ok(formOf(load), "StartDate", new ShortDate(monday), "Weeks", "4", "OrderTitle", new ValidValueObject<>("P-2", order.getID()));
		await(running);
		// Loading keeps the number of weeks as a session parameter.
		assertEquals(4, Application.instance().getClientSessionData().getSessionParameter("ResourcePlanWeeks", null));
		assertFalse(browser("calculation").getEntityModel().getAllHandles().isEmpty());
		List<EntityHandle> rows = new ArrayList<>(browser("resourceplan").getEntityModel().getAllHandles());
		// the entry planned in the first week first
		rows.sort(Comparator.comparing(h -> h.getEntity().getAttribute(AttributeKey.getInstance(monday.toString(), "BASE", "Properties")) == null));
		EntityHandle entry = rows.get(0), unplanned = rows.get(1);
		// Fills one week from the second Monday with 2 days.
		run("FillResourcePlanEntry", entry, new Dialog().setAttribute("StartDate", "BASE", new ShortDate(monday.plusWeeks(1))).setAttribute("Weeks", "BASE", 1)
				.setAttribute("Days", "BASE", 2.0));
		assertEquals(2.0, week(entry, monday.plusWeeks(1)));
		// Moving from the first Monday to two weeks later carries its 3 days along and leaves 0
		// behind.
		run("MoveResourcePlanEntry", entry, new Dialog().setAttribute("FromDate", "BASE", new ShortDate(monday)).setAttribute("ToDate", "BASE", new ShortDate(monday.plusWeeks(2))));
		assertEquals(List.of(0.0, 3.0), List.of(week(entry, monday), week(entry, monday.plusWeeks(2))));
		run("HideResourcePlanEntry", unplanned, null);
		// After hiding, only the planned entry's handle is left in the browser.
		assertEquals(List.of(entry), browser("resourceplan").getEntityModel().getAllHandles());
		// my resource plan is no table editing, so its rows offer no fill or move
		run(command("LoadResourcePlanInfoTable", "ResourcePlanEntry"), null, new Dialog().setAttribute("StartDate", "BASE", new ShortDate(monday)));
		IBrowser mine = browser("resourceplan");
		EntityHandle row = mine.getEntityModel().getAllHandles().get(0);
		List<String> offered = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// Builds the popup menu the browser would show for this row; this runs on the event
			// thread because it creates Swing components.
			for (Component item : Application.instance().getTypeConfigurationLoader().getPopupForBrowser(mine, new EntitySelection(row),
					mine.getBrowserConfigForHandle(row).getName(), new Command[0], "TIM").getComponents()) {
				// Items that are not buttons, such as separators, are recorded as empty text.
				offered.add(item instanceof AbstractButton ? ((AbstractButton) item).getText() : "");
			}
		});
		assertTrue(offered.contains("Change the order...") && !offered.contains("Fill weeks...") && !offered.contains("Move to another week..."), offered.toString());
	}

	@Test
	void resourcePlanWeekOfLateDecemberInTheFirstWeekIsLabelledWithTheNextYear() throws Exception {
		// The first loaded Monday lies in late December but in the first week of the next year.
		run(command("LoadResourcePlanInfoTable", "ResourcePlanEntry"), null, new Dialog().setAttribute("StartDate", "BASE", new ShortDate(LocalDate.of(2024, 12, 30))));
		List<String> labels = new ArrayList<>();
		for (ColumnConfig column : browser("resourceplan").getRootBrowserConfig().getVisibleColums()) {
			// Columns are named by their Monday's ISO date; only the first two weeks' labels are
			// collected.
			if (column.getAttribute().getName().equals("2024-12-30") || column.getAttribute().getName().equals("2025-01-06")) {
				labels.add(column.getColumnDisplay());
			}
		}
		// Labels are week/year, so the December week reads 1 with the next year, and the week
		// after reads 2.
		assertEquals(List.of("1/2025", "2/2025"), labels);
	}

	@Test
	void resourcePlanEntryIsCreatedForEveryPickedUserOnEveryPickedOrder() throws Exception {
		Entity order = create("Order", new Dialog().setAttribute("Name", "BASE", "P-5"));
		Entity[] users = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "BaseUser"), new Dialog()).getValue();
		Command command = command("CreateResourcePlanEntry", "ResourcePlanEntry");
		command.getParameter().setSourceHandles(new EntitySelection());
		Future created = command.execute();
		// as the entity selection lists hold what was picked in their query
		List<ValidValueObject<?>> names = new ArrayList<>();
		for (Entity user : users) {
			names.add(new ValidValueObject<>(user.getDisplay(), user.getID()));
		}
		ok(formOf(command), "UserNameList", names, "OrderTitleList", List.of(new ValidValueObject<>("P-5", order.getID())));
		await(created);
		int planned = 0;
		for (Entity entry : ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "ResourcePlanEntry"), new Dialog()).getValue()) {
			// Counts only the entries for order P-5, so entries made by other tests are not
			// counted.
			planned += "P-5".equals(entry.getAttribute("OrderTitle", "BASE").getDisplayedValue()) ? 1 : 0;
		}
		// One entry for each picked user on the single picked order.
		assertEquals(users.length, planned);
	}

	@Test
	void mergedIssuesLeaveOneWithBothComments() throws Exception {
		Entity first = create("Issue", new Dialog().setAttribute("Title", "BASE", "printer jams"));
		Entity second = create("Issue", new Dialog().setAttribute("Title", "BASE", "paper stuck"));
		IBrowser issues = query("Issue", "issues");
		for (Entity issue : new Entity[] { first, second }) {
			// Each issue gets a comment that names its own title, so the merged list shows where
			// each comment came from.
			run("UpdateComment", issues.getHandlesForEntity(issue)[0], new Dialog().setAttribute("Text", "BASE", "seen at " + issue.getStringAttribute("Title")));
		}
		// The second issue is merged into the first, which is named by its issue number.
		run("MergeIssues", issues.getHandlesForEntity(second)[0], new Dialog().setAttribute("IssueNumber", "BASE", first.getStringAttribute("IssueNumber")));
		List<String> comments = new ArrayList<>();
		for (Relation r : ServerApi.getClient().getRelations(null, first.getType(), first, "Comments", "IssueComment", new Dialog()).getValue()) {
			comments.add(r.getRightNode().getStringAttribute("Text"));
		}
		assertTrue(comments.containsAll(List.of("seen at printer jams", "seen at paper stuck")), comments.toString());
		// After the merge, the issue that was merged in is left with the status "Closed".
		assertEquals("Closed", ServerApi.getClient().getInfo(second.getType(), second).getValue().getStringAttribute("Status"));
	}

	@Test
	void exportedIssueListIsAnXlsxThatImportsBack() throws Exception {
		Entity issue = create("Issue", new Dialog().setAttribute("Title", "BASE", "round trip").setAttribute("Priority", "BASE", "High"));
		File sheet = new File(Files.createTempDirectory("export").toFile(), "issues.xlsx");
		// The answering thread has to start before the command, because the command shows its
		// dialogs while it runs.
		answerImportDialogs(sheet);
		run(command("ExportIssueList", "Issue"), query("Issue", "issues").getHandlesForEntity(issue)[0], null);
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(sheet))) {
			// Only one issue was selected, so the title is in the first row after row 0.
			assertEquals("round trip", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
		answerImportDialogs(sheet);
		// Importing the exported file creates a second issue with the same title and priority.
		ClientFixture.run(command("ImportIssueList", "Issue"));
		Entity[] both = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "Issue"), new Dialog().setAttribute("Title", "BASE", "round trip")).getValue();
		// Querying by title finds both the original and the imported issue.
		assertEquals(List.of("High", "High"), List.of(both[0].getStringAttribute("Priority"), both[1].getStringAttribute("Priority")));
		// The import does not add a row to the issues browser, which still shows only the exported
		// issue.
		assertEquals(1, browser("issues").getEntityModel().getAllHandles().size());
	}

	@Test
	void vacationTypesTakeTheOrdersTheirListsOffer() throws Exception {
		create("Order", new Dialog().setAttribute("Name", "BASE", "P-6"));
		Command set = command("SetActivitiesForVacationTypes", "Root");
		set.getParameter().setSourceHandles(new EntitySelection());
		Future running = set.execute();
		IForm form = formOf(set);
		// The order list of the UnpaidType field is a combo box that is filled after its popup is
		// opened.
		JComboBox<?> list = (JComboBox<?>) form.getDialogValueField(AttributeKey.getInstance("UnpaidType", "BASE")).getFirst().getComponent();
		EventQueue.invokeAndWait(list::showPopup);
		Object p6 = null;
		// Polls up to 50 × 100 ms until an item shows as "P-6".
		for (int i = 0; i < 50 && p6 == null; i++) {
			Thread.sleep(100);
			for (int item = 0; item < list.getItemCount(); item++) {
				// Keeps the item object itself, so the field gets the list's own value and not a
				// string.
				p6 = "P-6".equals(String.valueOf(list.getItemAt(item))) ? list.getItemAt(item) : p6;
			}
		}
		ok(form, "UnpaidType", p6);
		await(running);
		// A second run of the same command shows the stored choice; Cancel then ends it without
		// changes.
		Future again = set.execute();
		IForm shown = formOf(set);
		assertEquals("P-6", String.valueOf(shown.getDialogValueField(AttributeKey.getInstance("UnpaidType", "BASE")).getFirst().getValue()));
		EventQueue.invokeAndWait(() -> find(shown.getContent(), AbstractButton.class, "Cancel").doClick());
		await(again);
	}

	/**
	 * Creates straight on the server without any command; the server's entity is returned.
	 */
	static Entity create(String type, Dialog values) throws Exception {
		return ServerApi.getClient().create(EntityType.getInstance("BASE", type), values).getValue();
	}

	static IBrowser browser(String name) {
		// The browser with this name in the current perspective, which startClient set to TIM.
		return (IBrowser) Application.instance().getCurrentPerspective().get(new ViewDescription("browser", name));
	}

	static IBrowser query(String type, String browser) throws Exception {
		// Runs a Query noninteractively with its target set to the named browser, then returns
		// that browser.
		Command query = command("Query", type);
		query.getConfiguration().setTargetDescription(new ViewDescription("browser", browser));
		query.getParameter().setParameter("browserview", browser);
		query.getParameter().setParameter("noninteractive", "true");
		ClientFixture.run(query);
		return browser(browser);
	}

	static Command command(String name, String type) {
		// Commands are looked up for the BASE entity type in the TIM perspective.
		return CommandFactory.getInstance().get(name, EntityType.getInstance("BASE", type), "TIM");
	}

	static void run(String name, EntityHandle selected, Dialog dialog) throws Exception {
		// The entity type of the selected object picks the command, so selected must not be null
		// here.
		run(command(name, selected.getEntity().getType().getType()), selected, dialog);
	}

	/** Runs the command on the selected object as if its form were filled with the dialog's values. */
	static void run(Command command, EntityHandle selected, Dialog dialog) throws Exception {
		// A null selection runs the command with no objects selected.
		command.getParameter().setSourceHandles(selected == null ? new EntitySelection() : new EntitySelection(selected));
		// Without a dialog the command stays interactive and may show its form.
		if (dialog != null) {
			command.getParameter().setParameter("noninteractive", "true");
			command.getParameter().setParameter("dialog", dialog);
		}
		ClientFixture.run(command);
	}

	/** The form of the running command, once it takes input. */
	static IForm formOf(Command command) throws Exception {
		// Polls up to 100 × 100 ms; when no form appears it returns null and the caller's next
		// call on the form fails.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			IForm form = command.getCommandContext().getFormView(false);
			// The form must belong to this command, as a form from an earlier command may still be
			// shown; an enabled OK button means the form takes input.
			AbstractButton ok = form == null || form.getDialogForm() == null || form.getDialogForm().getFormCommand() != command ? null
					: find(form.getContent(), AbstractButton.class, "OK");
			if (ok != null && ok.isEnabled()) {
				return form;
			}
		}
		return null;
	}

	/** The form of the running command once it takes input, whichever command the form names. */
	static IForm sheetForm(Command making) throws Exception {
		// The supplier gives null until OK is enabled, then the shown form.
		return ClientFixture.waitFor(() -> {
			IForm shown = making.getCommandContext().getFormView(false);
			AbstractButton ok = shown == null || shown.getDialogForm() == null ? null : find(shown.getContent(), AbstractButton.class, "OK");
			return ok != null && ok.isEnabled() ? shown : null;
		});
	}

	/** Gives the fields of the form values as a user would (a String as typed text), then presses OK. */
	static void ok(IForm form, Object... values) throws Exception {
		// All fields are set and OK is clicked in one event-thread task, so the click always sees
		// every value.
		EventQueue.invokeAndWait(() -> {
			// Values come as field name and value pairs; an odd count runs past the end of the
			// array.
			for (int i = 0; i < values.length; i += 2) {
				AttributeField field = form.getDialogValueField(AttributeKey.getInstance((String) values[i], "BASE")).getFirst();
				field.setValue(new Attribute(values[i + 1]));
				// Marks the field as changed, the same way a user's edit would.
				field.setModified(true);
			}
			find(form.getContent(), AbstractButton.class, "OK").doClick();
		});
	}

	static void await(Future running) throws Exception {
		// Waits up to 100 × 100 ms, then asserts that the command has finished.
		for (int i = 0; i < 100 && running.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(running.isRunning());
	}

	static List<Entity> entries(Entity sheet) throws Exception {
		List<Entity> entries = new ArrayList<>();
		// The sheet's day entries read from the server, in the order of its "DayEntries"
		// relations.
		for (Relation r : ServerApi.getClient().getRelations(null, sheet.getType(), sheet, "DayEntries", "TimesheetDayEntry", new Dialog()).getValue()) {
			entries.add(r.getRightNode());
		}
		return entries;
	}

	static double week(EntityHandle entry, LocalDate monday) {
		// Reads the value the handle's dialog holds for the week column of this Monday, so edits
		// made in the table show before they reach the server.
		return entry.getEntityDialog().getAttribute(AttributeKey.getInstance(monday.toString(), "BASE", "Properties")).getDoubleValue();
	}

	static double hours(Entity entry) {
		return entry.getAttribute("Hours", "BASE").getDoubleValue();
	}

	/** Says yes to the import's question and picks the file in its file chooser. */
	static void answerImportDialogs(File file) {
		// A background thread that checks the open windows every 100 ms, up to 200 times.
		Thread answer = new Thread(() -> {
			boolean confirmed = false;
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows()) {
					// Yes is clicked at most once, so a dialog that is still showing is not
					// clicked again.
					AbstractButton yes = !confirmed && window.isShowing() ? find(window, AbstractButton.class, "Yes") : null;
					JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, null) : null;
					if (yes != null) {
						confirmed = true;
						// invokeLater keeps this thread polling; if the click opens a modal
						// dialog, a wait for it would last until that dialog closed.
						EventQueue.invokeLater(yes::doClick);
					} else if (chooser != null) {
						EventQueue.invokeLater(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
						// The thread stops once a file has been chosen.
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
		// A daemon thread, so if it is still polling it does not keep the JVM alive.
		answer.setDaemon(true);
		answer.start();
	}

	static <T> T find(Container container, Class<T> type, String text) {
		// Depth-first through the component tree; the first match in component order is returned.
		for (Component c : container.getComponents()) {
			// A text to match casts the component to AbstractButton, so text may be given only
			// when looking for buttons.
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
