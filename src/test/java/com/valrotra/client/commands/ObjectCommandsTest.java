package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.gui.views.IInfoView;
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
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Show, create, update, edit in the browser table and delete objects through the commands of the
 * shipped configuration, their forms and views, against the server stand-in.
 */
class ObjectCommandsTest {

	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");

	@BeforeAll
	static void startClient() throws Exception {
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	static Command command(String name, Entity entity) {
		Command command = CommandFactory.getInstance().get(name, ISSUE, Application.instance().getCurrentPerspectiveName()).cloneCommand(true);
		if (entity != null) {
			command.getParameter(new EntityHandle(entity));
		}
		return command;
	}

	static <T> T view(String type, String name) {
		return (T) Application.instance().getCurrentPerspective().get(new ViewDescription(type, name));
	}

	/** Types the value into the field of the form view once the form is shown. */
	static void type(String attribute, Object value) throws Exception {
		IForm form = view("form", "form");
		for (int i = 0; i < 100 && (form.getDialogForm() == null || !form.getDialogForm().getFormContext().isRunning()); i++) {
			Thread.sleep(50);
		}
		EventQueue.invokeAndWait(() -> form.setDialogAttributeValue(AttributeKey.getInstance(attribute, "BASE"), value));
	}

	static void press(String button) throws Exception {
		IForm form = view("form", "form");
		EventQueue.invokeAndWait(() -> ((AbstractButton) form.getDialogForm().getDialogInfo().getButtonField(button).getComponent()).doClick());
	}

	/** Answers the confirmation the command shows with the given button. */
	static void answer(String button) throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				AbstractButton found = window instanceof JDialog && window.isShowing() ? find(window, button) : null;
				if (found != null) {
					EventQueue.invokeLater(found::doClick);
					return;
				}
			}
		}
	}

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

	static Entity[] query(String title) throws CommandException {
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
		type("Title", "");
		press("OK");
		assertEquals(Translations.get("view.form.validation.required.message", "Title"),
				Application.instance().getStatusContext().getCurrentInformation().getMessage());
		assertEquals(0, query("printer *").length);

		type("Title", "printer out of paper");
		type("Priority", "High");
		press("OK");
		EntityHandle created = (EntityHandle) creating.getValue();
		Entity[] found = query("printer *");
		assertEquals(1, found.length);
		assertEquals("High", found[0].getStringAttribute("Priority"));
		assertEquals(created.getEntity().getID(), found[0].getID());
	}

	@Test
	void updateShowsInInfoSummaryAndHistory() throws Exception {
		Entity issue = create("screen flickers");
		Command query = command("Query", null);
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", "screen flickers"));
		ClientFixture.run(query);
		IBrowser browser = view("browser", "main");
		EntityHandle shown = browser.getEntityModel().getAllHandles().get(0);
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

		// the history as the browser's popup menu shows it
		CfgNode popup = Application.instance().getTypeConfigurationLoader().getBrowserConfig(ISSUE, "default", "popupmenu").getPopupConfig();
		Command history = null;
		for (CfgNode entry : popup.getChildren("command")) {
			if (entry.getAttribute("command").equals("ExpandRelationInHistory")) {
				history = CommandElementLoader.getCommand(entry, false, Application.instance().getCurrentPerspectiveName());
			}
		}
		history.getParameter(shown);
		ClientFixture.run(history);
		assertFalse(((IHistoryView) view("history", "history")).isEmpty());
		Relation[] changes = relations(issue, "History");
		assertEquals("Updated", changes[1].getRightNode().getStringAttribute("Action"));
		assertTrue(changes[1].getRightNode().getStringAttribute("Changes").contains("Status: New -> Open"));
	}

	@Test
	void tableEditSavesAndCancelRestores() throws Exception {
		Future creating = command("Create", null).execute();
		type("Title", "mail is slow");
		press("OK");
		Entity issue = ((EntityHandle) creating.getValue()).getEntity();
		IBrowser browser = view("browser", "main");
		int status = 1;
		EventQueue.invokeAndWait(() -> assertEquals("New", String.valueOf(browser.getValueAt(0, status))));

		ClientFixture.run(command("StartEditTreetable", null));
		EventQueue.invokeAndWait(() -> browser.setValueAt("Resolved", 0, status));
		ClientFixture.run(command("SaveEditTable", null));
		assertEquals("Resolved", ServerApi.getClient().getInfo(ISSUE, issue.getID()).getValue().getStringAttribute("Status"));

		ClientFixture.run(command("StartEditTreetable", null));
		EventQueue.invokeAndWait(() -> browser.setValueAt("Closed", 0, status));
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
		deleteRelation.getParameter(new EntityHandle(relations(parent, "SubIssues")[0]));
		Future deleting = deleteRelation.execute();
		answer("OK");
		deleting.getValue();
		assertEquals(1, relations(parent, "SubIssues").length);
		assertEquals(1, query("first child").length);

		deleting = command("Delete", second).execute();
		answer("No");
		assertThrows(AbortException.class, deleting::getValue);
		assertEquals(1, query("second child").length);

		Command shown = command("Query", null);
		shown.getParameter().setParameter("noninteractive", "true");
		shown.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", "*child"));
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
		assertEquals(0, relations(parent, "SubIssues").length);
		CommandException gone = assertThrows(CommandException.class, () -> ServerApi.getClient().getInfo(ISSUE, second.getID()));
		assertInstanceOf(EntityInvalidException.class, gone.getResult().getAdapterException());
	}
}
