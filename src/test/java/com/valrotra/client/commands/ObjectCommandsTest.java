/*
 * Exercises the create, multi-create, update, info, summary, history, table-edit and delete
 * commands for the BASE Issue type, driving their forms and views on the Swing event thread.
 * Results are checked with direct ServerApi calls. The tests carry no order; each creates the
 * issues it needs under its own titles, and all share one client that ClientFixture starts with
 * "user" after MEDIUM scaling is stored. Commands are mostly executed without waiting, then the
 * test types into the form, presses buttons or answers the confirmation dialog, polling until
 * views are filled. Only then does it read the Future.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ScalingData;
import com.valrotra.client.gui.ScalingDataType;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.TableField;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.gui.views.IInfoView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.EntityInvalidException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Show, create, update, edit in the browser table and delete objects through the commands of the
 * shipped configuration, their forms and views, against the server stand-in.
 */
class ObjectCommandsTest {

	/**
	 * Every lookup, query, relation call and popup configuration here uses this type.
	 */
	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");

	@BeforeAll
	static void startClient() throws Exception {
		// a client size other than Default from the start, in preferences of the test
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		ScalingData.store(new ScalingData(ScalingDataType.MEDIUM, 0, 0, 0));
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	/**
	 * Takes the command configured for the Issue type in the current perspective and works on its
	 * clone. A non-null entity is handed to getParameter as an EntityHandle; Create, Query and the
	 * table commands are built with null.
	 */
	static Command command(String name, Entity entity) {
		Command command = CommandFactory.getInstance().get(name, ISSUE, Application.instance().getCurrentPerspectiveName()).cloneCommand(true);
		if (entity != null) {
			command.getParameter(new EntityHandle(entity));
		}
		return command;
	}

	/**
	 * The cast is unchecked; a wrong type only fails with ClassCastException where the caller
	 * assigns the result.
	 */
	static <T> T view(String type, String name) {
		return (T) Application.instance().getCurrentPerspective().get(new ViewDescription(type, name));
	}

	/** Types the value into the field of the form view once the form is shown. */
	static void type(String attribute, Object value) throws Exception {
		IForm form = view("form", "form");
		// Waits up to 100 × 50 ms for the form's dialog form to be running; after that it sets the
		// value anyway.
		for (int i = 0; i < 100 && (form.getDialogForm() == null || !form.getDialogForm().getFormContext().isRunning()); i++) {
			Thread.sleep(50);
		}
		EventQueue.invokeAndWait(() -> form.setDialogAttributeValue(AttributeKey.getInstance(attribute, "BASE"), value));
	}

	static void press(String button) throws Exception {
		IForm form = view("form", "form");
		// Clicks the button of the running dialog form by its button name, on the event thread.
		EventQueue.invokeAndWait(() -> ((AbstractButton) form.getDialogForm().getDialogInfo().getButtonField(button).getComponent()).doClick());
	}

	/** Answers the confirmation the command shows with the given button. */
	static void answer(String button) throws Exception {
		// Polls every 50 ms, up to 100 times, across all showing dialogs for a button with this
		// text. If none appears it returns silently, and the command's getValue then shows the
		// failure.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				AbstractButton found = window instanceof JDialog && window.isShowing() ? find(window, button) : null;
				if (found != null) {
					// invokeLater returns without waiting for the click, so this thread is never
					// held up by what the click starts.
					EventQueue.invokeLater(found::doClick);
					return;
				}
			}
		}
	}

	/** Clicks the button once it shows. */
	static void click(Container container, String text) throws Exception {
		// Polls for the button off the event thread, up to 100 × 50 ms, before clicking it on the
		// event thread.
		for (int i = 0; i < 100 && find(container, text) == null; i++) {
			Thread.sleep(50);
		}
		EventQueue.invokeAndWait(find(container, text)::doClick);
	}

	/**
	 * Depth-first search returning the first button whose text matches exactly, or null.
	 */
	static AbstractButton find(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			AbstractButton found = child instanceof Container ? find((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Right-clicks the component through its window as the mouse does, picks the item and waits for the rows. */
	static void popup(Component component, int x, int y, String item, JTable table, int rows) throws Exception {
		EventQueue.invokeAndWait(() -> {
			Window window = SwingUtilities.getWindowAncestor(component);
			Point at = SwingUtilities.convertPoint(component, x, y, window);
			// The press is sent to the window at converted coordinates with the popup-trigger flag
			// set and button 3. Swing then routes it to the component under that point as a real
			// right click.
			window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, at.x, at.y, 1, true, MouseEvent.BUTTON3));
		});
		// The popup that opened is the first element of the menu selection path; its item is found
		// by translated text.
		EventQueue.invokeAndWait(find((Container) MenuSelectionManager.defaultManager().getSelectedPath()[0], Translations.get(item))::doClick);
		// Waits up to 5 seconds for the expected row count, then asserts it.
		for (int i = 0; i < 100 && table.getRowCount() != rows; i++) {
			Thread.sleep(50);
		}
		assertEquals(rows, table.getRowCount());
	}

	static Entity[] query(String title) throws CommandException {
		// Matches Issue objects by Title with an empty expansion; titles such as "printer *" match
		// as patterns.
		return ServerApi.getClient().query(ExpandAttributes.EMPTY, ISSUE, new Dialog().setAttribute("Title", "BASE", title)).getValue();
	}

	static Relation[] relations(Entity entity, String role) throws CommandException {
		return ServerApi.getClient().getRelations(ExpandAttributes.EMPTY, ISSUE, entity, role, null, new Dialog()).getValue();
	}

	static Entity create(String title) throws CommandException {
		return ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title)).getValue();
	}

	@Test
	void createdObjectHasTheTypedValuesAndAnEmptyRequiredFieldIsRefused() throws Exception {
		Future creating = command("Create", null).execute();
		// With an empty required Title, OK is refused with a status message and nothing is
		// created, as the zero hits show.
		type("Title", "");
		press("OK");
		assertEquals(Translations.get("view.form.validation.required.message", "Title"),
				Application.instance().getStatusContext().getCurrentInformation().getMessage());
		assertEquals(0, query("printer *").length);

		type("Title", "printer out of paper");
		type("Priority", "High");
		press("OK");
		// Once OK succeeds, the Create Future yields the handle of the new issue.
		EntityHandle created = (EntityHandle) creating.getValue();
		Entity[] found = query("printer *");
		assertEquals(1, found.length);
		assertEquals("High", found[0].getStringAttribute("Priority"));
		assertEquals(created.getEntity().getID(), found[0].getID());

		// one issue for each assignee picked in the floating select view, which stays open while
		// the users are selected
		Future creatingMore = command("MultiCreate", null).execute();
		type("Title", "toner low");
		IForm form = view("form", "form");
		IValueField assignee = form.getDialogValueField(AttributeKey.getInstance("Assignee", "BASE")).getFirst();
		click(assignee.getComponent(), Translations.get("text.field.entityselectionlist.button.add"));
		// OK on the select form runs the user query in the select browser, which stays open.
		click(((IForm) view("form", "select.form-0")).getContent(), "OK");
		IBrowser users = view("browser", "select.browser");
		for (int i = 0; i < 100 && users.getEntityModel().getAllHandles().size() < 2; i++) {
			Thread.sleep(50);
		}
		// Selects the first two users listed, then confirms with OK in the select view's button
		// bar.
		EventQueue.invokeAndWait(() -> users.setMultiSelection(users.getEntityModel().getAllHandles().subList(0, 2).toArray(new EntityHandle[0]), false));
		click(((IView) view("buttonbar", "select.buttonbar")).getContent(), "OK");
		// Waits until the assignee list holds both users before pressing OK, so MultiCreate
		// creates one issue for each.
		for (int i = 0; i < 100 && ((List<?>) assignee.getValue()).size() < 2; i++) {
			Thread.sleep(50);
		}
		press("OK");
		creatingMore.getValue();
		found = query("toner low");
		assertEquals(2, found.length);
		// Compared as sets because the query returns the two issues in no fixed order.
		assertEquals(Set.of("admin", "user"), Set.of(found[0].getAttribute("Assignee", "BASE").getDisplayedValue(), found[1].getAttribute("Assignee", "BASE").getDisplayedValue()));
	}

	@Test
	void updateShowsInInfoSummaryAndHistory() throws Exception {
		Entity issue = create("screen flickers");
		Command query = command("Query", null);
		// Non-interactive, the Query command runs with the given dialog and fills the main browser
		// without showing a form.
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", "screen flickers"));
		ClientFixture.run(query);
		IBrowser browser = view("browser", "main");
		EntityHandle shown = browser.getEntityModel().getAllHandles().get(0);
		// Update gets the handle shown in the browser, while Info and Summary below get the entity
		// created through the server.
		Command update = command("Update", null);
		update.getParameter(shown);
		Future updating = update.execute();
		type("Status", "Open");
		press("OK");
		updating.getValue();

		ClientFixture.run(command("Info", issue));
		IInfoView info = view("info", "info");
		assertEquals("Open", info.getDialog().getAttribute(AttributeKey.getInstance("Status", "BASE")).getStringValue());
		ClientFixture.run(command("Summary", issue));
		IInfoView summary = view("summary", "summary");
		assertEquals("Open", summary.getDialog().getAttribute(AttributeKey.getInstance("Status", "BASE")).getStringValue());

		// the change history and the history as the browser's popup menu shows them
		ClientFixture.run(popupCommand("ExpandRelationInHistory", shown));
		assertFalse(((IHistoryView) view("history", "history")).isEmpty());
		ClientFixture.run(popupCommand("ShowHistory", shown));
		// The history view's text fields in order. Positions 0, 4 and 7 depend on how that view
		// lays out the created entry, the updated entry and the changed status.
		List<String> entries = texts(((IView) view("history", "history")).getContent(), new ArrayList<>());
		assertEquals("Created", entries.get(0));
		assertEquals("Updated", entries.get(4));
		assertTrue(entries.get(7).contains("Status: New -> Open"));
	}

	static Command popupCommand(String name, EntityHandle handle) {
		// Builds the named command from the Issue browser's default popup menu configuration, as
		// its popup would. Returns null if no entry has that name, and the caller then fails on
		// the null.
		CfgNode popup = Application.instance().getTypeConfigurationLoader().getBrowserConfig(ISSUE, "default", "popupmenu").getPopupConfig();
		for (CfgNode entry : popup.getChildren("command")) {
			if (entry.getAttribute("command").equals(name)) {
				Command command = CommandElementLoader.getCommand(entry, false, Application.instance().getCurrentPerspectiveName());
				command.getParameter(handle);
				return command;
			}
		}
		return null;
	}

	/** The texts of the text fields below the component, in their order. */
	static List<String> texts(Component component, List<String> texts) {
		if (component instanceof JTextComponent) {
			texts.add(((JTextComponent) component).getText());
		}
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			texts(child, texts);
		}
		return texts;
	}

	@Test
	void tableEditSavesAndCancelRestores() throws Exception {
		Future creating = command("Create", null).execute();
		type("Title", "mail is slow");
		// checklist rows added and removed through the popup menu of the form's table
		IForm form = view("form", "form");
		TableField checklist = (TableField) form.getDialogValueField(AttributeKey.getInstance("Checklist", "BASE")).getFirst();
		JTable table = (JTable) checklist.getComponentForFocus();
		// The viewport is the empty area around the table. The first AddRow clicks its top, the
		// second clicks near its bottom so the click lands below the first row.
		Component empty = ((JScrollPane) checklist.getComponent()).getViewport();
		popup(empty, 5, 5, "command.AddRow.display", table, 1);
		popup(empty, 5, empty.getHeight() - 5, "command.AddRow.display", table, 2);
		EventQueue.invokeAndWait(() -> table.setValueAt("wait", 0, 0));
		EventQueue.invokeAndWait(() -> table.setValueAt("restart", 1, 0));
		// A right click at (5, 5) on the table falls in row 0, so RemoveRow drops "wait" and
		// leaves "restart", which the Info view then shows.
		popup(table, 5, 5, "command.RemoveRow.display", table, 1);
		press("OK");
		Entity issue = ((EntityHandle) creating.getValue()).getEntity();
		ClientFixture.run(command("Info", issue));
		TableAttribute steps = ((IInfoView) view("info", "info")).getDialog().getAttribute(AttributeKey.getInstance("Checklist", "BASE")).getTableAttributeValue();
		assertEquals(1, steps.getRowCount());
		assertEquals("restart", steps.getStringAt(0, 0));
		IBrowser browser = view("browser", "main");
		// Column 1 of the main browser shows Status; the new issue is in row 0.
		int status = 1;
		EventQueue.invokeAndWait(() -> assertEquals("New", String.valueOf(browser.getValueAt(0, status))));

		// Edit mode lets the browser cell be changed; SaveEditTable writes the change to the
		// server.
		ClientFixture.run(command("StartEditTreetable", null));
		EventQueue.invokeAndWait(() -> browser.setValueAt("Resolved", 0, status));
		ClientFixture.run(command("SaveEditTable", null));
		assertEquals("Resolved", ServerApi.getClient().getInfo(ISSUE, issue.getID()).getValue().getStringAttribute("Status"));

		ClientFixture.run(command("StartEditTreetable", null));
		EventQueue.invokeAndWait(() -> browser.setValueAt("Closed", 0, status));
		// CancelEditTable asks first. OK discards the unsaved "Closed", puts back "Resolved" and
		// leaves edit mode, and the server keeps "Resolved".
		Future canceling = command("CancelEditTable", null).execute();
		answer("OK");
		canceling.getValue();
		EventQueue.invokeAndWait(() -> assertEquals("Resolved", String.valueOf(browser.getValueAt(0, status))));
		assertFalse(browser.isEditTableMode());
		assertEquals("Resolved", ServerApi.getClient().getInfo(ISSUE, issue.getID()).getValue().getStringAttribute("Status"));
	}

	@Test
	void deleteRemovesTheRelationOrTheObjectWithItsRelations() throws Exception {
		Entity parent = create("parent");
		Entity first = create("first child");
		Entity second = create("second child");
		ServerApi.getClient().createRelation(ISSUE, parent, first.getID(), "SubIssues", "IssueRelation", new Dialog());
		ServerApi.getClient().createRelation(ISSUE, parent, second.getID(), "SubIssues", "IssueRelation", new Dialog());

		Command deleteRelation = command("DeleteRelation", null);
		// Deletes only the first SubIssues relation. One relation remains, and both child issues
		// still exist.
		deleteRelation.getParameter(new EntityHandle(relations(parent, "SubIssues")[0]));
		Future deleting = deleteRelation.execute();
		answer("OK");
		deleting.getValue();
		assertEquals(1, relations(parent, "SubIssues").length);
		assertEquals(1, query("first child").length);

		deleting = command("Delete", second).execute();
		// Answering No aborts the deletion and the issue remains.
		answer("No");
		assertThrows(AbortException.class, deleting::getValue);
		assertEquals(1, query("second child").length);

		Command shown = command("Query", null);
		shown.getParameter().setParameter("noninteractive", "true");
		shown.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", "*child"));
		// Shows both children in the main browser, so the effect of the delete on an open browser
		// can be checked.
		ClientFixture.run(shown);
		IBrowser browser = view("browser", "main");
		assertEquals(1, browser.getHandlesForEntity(second).length);
		deleting = command("Delete", second).execute();
		answer("Yes");
		deleting.getValue();
		// the deleted object leaves the browser that shows it, the other stays
		assertEquals(0, browser.getHandlesForEntity(second).length);
		assertEquals(1, browser.getHandlesForEntity(first).length);
		assertEquals(0, query("second child").length);
		// Deleting the second child also removed its remaining SubIssues relation to the parent.
		assertEquals(0, relations(parent, "SubIssues").length);
		CommandException gone = assertThrows(CommandException.class, () -> ServerApi.getClient().getInfo(ISSUE, second.getID()));
		// The server reports the deleted ID through the result's adapter exception as
		// EntityInvalidException.
		assertInstanceOf(EntityInvalidException.class, gone.getResult().getAdapterException());
	}
}
