/*
 * Drives workflows, the work list, rule instances, rule sets, queues and the boolean converter
 * through commands looked up in CommandFactory, against a server and client that ClientFixture
 * starts once for the whole class as "user". Test data is made straight through ServerApi, then
 * configured commands are either run by run(), which marks them noninteractive and hands them a
 * filled Dialog, or executed as Futures while the form view is driven on the Swing event thread
 * through form() and press(). Results are read back mostly through worklistEntry(), which reruns
 * GetWorklist and matches rows by the item's ID. Helpers that wait on the GUI poll every 100 ms:
 * waitFor for values, and confirmNextDialog on a daemon thread for a Yes button.
 */
package com.valrotra.client.base;

import static com.valrotra.client.ClientFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IInfoView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflows, work list, rules, queues and object services through the commands of the shipped
 * configuration against the server stand-in.
 */
class WorkflowRuleQueueTest {

	/**
	 * The issue type that issue() creates and the tests query.
	 */
	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");

	/**
	 * One client serves every test of the class, so objects made by one test stay on the server
	 * for the later ones until stopClient.
	 */
	@BeforeAll
	static void startClient() throws Exception {
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void bpmnWorkflowStartedOnAnItemIsWorkedThroughTheWorklist() throws Exception {
		Entity issue = issue("printer broken", "High");
		// The Workflow value is preset in the dialog, so no form is shown for choosing the BPMN
		// process.
		run("StartBpmnWorkflow", issue, new Dialog().setAttribute("Workflow", "BASE", "Review"));
		// The running task is the work list row whose Item attribute carries this issue's ID.
		EntityHandle task = worklistEntry(issue);
		assertEquals("Check", task.getEntity().getStringAttribute("CurrentStateName"));

		// Completing the task moves the same workflow on, and the row is fetched again through
		// worklistEntry to read the new state.
		run("CompleteBpmnTask", task, new Dialog().setAttribute("Comment", "BASE", "checked"));
		assertEquals("Approve", worklistEntry(issue).getEntity().getStringAttribute("CurrentStateName"));

		// The Yes-clicking thread has to be started before the command, because the confirmation
		// it answers shows while the command is running.
		confirmNextDialog();
		// Run through ClientFixture.run rather than run(), so neither the noninteractive flag nor
		// a dialog is set and the confirmation is asked.
		ClientFixture.run(command("TerminateBpmnWorkflow", task));
		// After termination no work list row refers to the issue any more.
		assertEquals(null, worklistEntry(issue));

		// Signalling the terminated task fails; the FailedException wraps the CommandException
		// that carries the server's log entries.
		FailedException failed = assertThrows(FailedException.class,
				() -> run("SignalBpmnWorkflow", task, new Dialog()));
		// The first server log entry holds the message text for the failure.
		String message = ((CommandException) failed.getCause()).getResult().getServerLogEntries()[0].getMessage();
		// The text is compared with startsWith against the translation filled with an empty
		// argument, so whatever the server adds after the fixed leading part may vary.
		assertTrue(message.startsWith(Translations.get("webserviceclient.entityinvalid", "")), message);
	}

	@Test
	void classicWorkflowIsSignalledAlongItsTransitionsAndResumedWhereTheServerAllowsIt() throws Exception {
		Entity issue = issue("roof leaks", "Low");
		run("StartWorkflow", issue, new Dialog().setAttribute("Workflow", "BASE", "Issue Workflow"));
		EntityHandle token = worklistEntry(issue);
		// For a classic workflow the token's Name is its current state.
		assertEquals("New", token.getEntity().getStringAttribute("Name"));
		// Resume must not be offered while the token is still in New.
		assertFalse(command("Workflow.resume", token).isAvailable());
		// The same token handle shows the new state after the signal, without being fetched again.
		run("SignalWorkflowToken", token, new Dialog().setAttribute("Signal", "BASE", "accept"));
		assertEquals("In Progress", token.getEntity().getStringAttribute("Name"));
		// Once the token is In Progress, resolve is the only transition left.
		assertEquals(Arrays.asList("resolve"), token.getEntity().getAttribute("Transitions", "BASE").getListValue(String.class));
		// SimpleWorkflowTask with an empty dialog is expected to take the token on to Resolved.
		run("SimpleWorkflowTask", token, new Dialog());
		assertEquals("Resolved", worklistEntry(issue).getEntity().getStringAttribute("Name"));
		// A new command is looked up for the token now in Resolved, where resume must be
		// available.
		Command resume = command("Workflow.resume", token);
		assertTrue(resume.isAvailable());
		ClientFixture.run(resume);
		assertEquals("Closed", token.getEntity().getStringAttribute("Name"));
		assertEquals(null, worklistEntry(issue));
	}

	@Test
	void workflowStartedWithTheItemBoxUntickedAndNothingSelectedRunsOnTheType() throws Exception {
		// With no selection, command() looks the command up on BASE Root, so no item is
		// preselected.
		Command start = command("StartWorkflow", null);
		// Executed without the noninteractive flag, so the form is shown; the Future completes
		// only after OK is pressed.
		Future<?> starting = start.execute();
		AttributeKey onItem = AttributeKey.getInstance("ItemWorkflow", "BASE");
		IForm form = form("StartWorkflow", onItem);
		// Waits until the check box has been laid out with a width above zero, because pixels()
		// cannot create an image of zero size.
		JCheckBox box = (JCheckBox) waitFor(() -> form.getDialogValueField(onItem).getFirst().getComponent().getWidth() > 0
				? form.getDialogValueField(onItem).getFirst().getComponent() : null);
		assertTrue(box.isSelected());
		// The rendering of the ticked box; after the click its pixels must differ, which shows the
		// untick is actually painted.
		int[] ticked = pixels(box);
		// doClick on the event thread toggles the box the way a user click would.
		EventQueue.invokeAndWait(box::doClick);
		assertFalse(Arrays.equals(ticked, pixels(box)));
		press(form, "OK");
		// Blocks until the workflow has started.
		starting.getValue();
		Relation[] worklist = (Relation[]) ClientFixture.run(command("GetWorklist", null));
		// The entry for Issue Workflow with no Item value shows the workflow ran on the type
		// rather than on an object.
		assertTrue(Arrays.stream(worklist).anyMatch(r -> "Issue Workflow".equals(r.getRightNode().getStringAttribute("Workflow"))
				&& r.getRightNode().getAttribute("Item", "BASE").getValue() == null));
	}

	@Test
	void ruleInstanceOfEachRuleClassIsEditedAndShownAndNeedsItsClass() throws Exception {
		AttributeKey ruleClass = AttributeKey.getInstance("RuleClassName", "BASE"), attribute = AttributeKey.getInstance("AttributeName", "BASE");
		// Each of the two rule classes goes through the same create, edit and show steps.
		for (String className : new String[] { "com.valrotra.rules.RequiredAttributeRule", "com.valrotra.rules.AttributePatternRule" }) {
			Command create = CommandFactory.getInstance().get("GenericCreate", EntityType.getInstance("BASE", "RuleInstance"), "");
			create.getParameter(null).setParameter("choose", "false");
			Future<?> creating = create.execute();
			// The form view is only returned once it shows GenericCreate with a RuleClassName
			// field.
			IForm form = form("GenericCreate", ruleClass);
			EventQueue.invokeAndWait(() -> form.setDialogAttributeValue(AttributeKey.getInstance("Name", "BASE"), "check"));
			// The first OK is pressed with only a Name, leaving RuleClassName empty.
			press(form, "OK");
			// The required-value message must appear as a label somewhere in the frame, while the
			// create command keeps waiting for a valid form.
			waitFor(() -> shows(Application.instance().getFrame(), "RuleClassName needs a value."));
			EventQueue.invokeAndWait(() -> form.setDialogAttributeValue(ruleClass, className));
			// The second OK, now with a class, lets the same creating Future finish with the
			// created handle.
			press(form, "OK");
			EntityHandle created = (EntityHandle) creating.getValue();

			Future<?> editing = command("UpdateRule", created).execute();
			// The edit form belongs to the Update command even though UpdateRule was executed.
			IForm edit = form("Update", attribute);
			EventQueue.invokeAndWait(() -> edit.setDialogAttributeValue(attribute, "Title"));
			press(edit, "OK");
			editing.getValue();
			ClientFixture.run(command("InfoRuleInstance", created));
			IInfoView info = (IInfoView) Application.instance().getCurrentPerspective().get(new ViewDescription("info", "info"));
			// Polls until the info view has an AttributeName value; its first value must be the
			// edited Title.
			assertEquals("Title", waitFor(() -> info.hasAttribute(attribute) ? info.getAttributes(attribute).getFirst().getValue() : null));
			// String.valueOf is used because the stored class value is compared as text.
			assertEquals(className, String.valueOf(info.getAttributes(ruleClass).getFirst().getValue()));
		}
	}

	@Test
	void ruleAddedToARuleSetDecidesWhichObjectsMatchIt() throws Exception {
		// The rule set is made straight through ServerApi; only AddRule goes through the command.
		Entity ruleSet = ServerApi.getClient().create(EntityType.getInstance("BASE", "RuleSet"), new Dialog().setAttribute("Name", "BASE", "Urgent"))
				.getValue();
		// The rule matches objects whose Priority attribute is High.
		run("AddRule", ruleSet, new Dialog().setAttribute("Name", "BASE", "high priority").setAttribute("Attribute", "BASE", "Priority")
				.setAttribute("Value", "BASE", "High"));
		// A High issue is matched by the Urgent rule set, while a Low one is not.
		assertTrue(matchingRuleSets(issue("server down", "High")).contains("Urgent"));
		assertFalse(matchingRuleSets(issue("typo in help", "Low")).contains("Urgent"));
	}

	@Test
	void stoppedQueueShowsStoppedAndStartsAgain() throws Exception {
		// Takes the first QueueConfiguration named Mail; the test creates none, so one has to
		// exist on the server already.
		Entity queue = ServerApi.getClient().query(ExpandAttributes.EMPTY, EntityType.getInstance("BASE", "QueueConfiguration"),
				new Dialog().setAttribute("Name", "BASE", "Mail")).getValue()[0];
		ClientFixture.run(command("StopQueue", queue));
		// Status is read from the queried entity itself after each command.
		assertEquals("Stopped", queue.getStringAttribute("Status"));
		ClientFixture.run(command("StartQueue", queue));
		assertEquals("Started", queue.getStringAttribute("Status"));
	}

	@Test
	void booleanAsShownInABrowserColumnReadsBackAsTheSameValue() {
		for (Boolean value : new Boolean[] { true, false }) {
			// Round trip: the text a browser column shows for each boolean must parse back to the
			// same value through the translations.
			assertEquals(value, Translations.getBooleanTranslation(AttributeValueConverter.convertValueToString(value)));
		}
	}

	static List<String> matchingRuleSets(Entity item) throws Exception {
		List<String> names = new ArrayList<>();
		// Each relation QueryMatchingRuleSet returns holds a matching rule set at its right end,
		// and its Name is collected.
		for (Relation found : (Relation[]) ClientFixture.run(command("QueryMatchingRuleSet", item))) {
			names.add(found.getRightNode().getStringAttribute("Name"));
		}
		return names;
	}

	/**
	 * A command of the configuration run on the entity as a user would, its dialog filled with the
	 * given values.
	 */
	static Object run(String name, Object selection, Dialog values) throws Exception {
		Command command = command(name, selection);
		command.getParameter().setParameter("noninteractive", "true");
		command.getParameter().setParameter("dialog", values);
		return ClientFixture.run(command);
	}

	/**
	 * The command as a popup menu of the selection has it (typed by the selected object), else as
	 * the menu has it (on BASE Root).
	 */
	static Command command(String name, Object selection) {
		// Takes an Entity, an EntityHandle or null; any other type fails the cast.
		EntityHandle handle = selection instanceof Entity ? new EntityHandle((Entity) selection) : (EntityHandle) selection;
		Command command = CommandFactory.getInstance().get(name, handle == null ? EntityType.getInstance("BASE", "Root") : handle.getEntity().getType(), "");
		if (handle != null) {
			// Called only for its effect of binding the command's parameter to the handle; the
			// returned value is not needed.
			command.getParameter(handle);
		}
		return command;
	}

	static Entity issue(String title, String priority) throws Exception {
		// getValue waits until the server has created the issue.
		return ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title).setAttribute("Priority", "BASE", priority))
				.getValue();
	}

	/** The row of the work list (shown in the browser) for the workflow on the item, or null. */
	static EntityHandle worklistEntry(Entity item) throws Exception {
		Relation[] worklist = (Relation[]) ClientFixture.run(command("GetWorklist", null));
		// The work list relations are wrapped as handles so a match can be returned as a row.
		for (EntityHandle handle : EntityHandle.createHandle(worklist)) {
			// Rows without an Item attribute, such as workflows run on a type, give null and are
			// skipped.
			Object on = handle.getEntity().getAttribute("Item", "BASE") == null ? null : handle.getEntity().getAttribute("Item", "BASE").getValue();
			// Only a ClientIDAttribute whose value equals the item's ID value counts as a match.
			if (on instanceof ClientIDAttribute && ((ClientIDAttribute) on).getValue().equals(item.getID().getValue())) {
				return handle;
			}
		}
		return null;
	}

	/** Presses "Yes" in the next confirmation the client asks for. */
	static void confirmNextDialog() {
		Thread confirm = new Thread(() -> {
			// At most 100 rounds 100 ms apart, so about 10 seconds before giving up silently.
			for (int i = 0; i < 100; i++) {
				for (Window window : Window.getWindows()) {
					// Only showing windows are searched, and the Yes label goes through
					// Translations so it matches the client's language.
					AbstractButton yes = window.isShowing() ? button(window, Translations.get("Yes")) : null;
					if (yes != null) {
						// The click is queued on the event thread with invokeLater, so this thread
						// does not wait for the dialog to close.
						EventQueue.invokeLater(yes::doClick);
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
		// A daemon thread, so one that never finds a dialog does not keep the JVM alive.
		confirm.setDaemon(true);
		confirm.start();
	}

	/** The form view once it shows the command's form with the field. */
	static IForm form(String commandName, AttributeKey field) throws Exception {
		// The perspective's single form view, which is reused for each command's form.
		IForm form = (IForm) Application.instance().getCurrentPerspective().get(new ViewDescription("form", "form"));
		// Returns the view only once its form belongs to commandName and has the field, so a form
		// left from an earlier command is not taken for the new one.
		return waitFor(() -> form.getDialogForm() != null && form.getDialogForm().hasAttributeField(field)
				&& form.getDialogForm().getFormCommand().getCommandKey().getCommandName().equals(commandName) ? form : null);
	}

	static void press(IForm form, String button) throws Exception {
		// The button is found by its label and clicked through invokeAndWait, which returns only
		// after the click's handlers have run.
		EventQueue.invokeAndWait(((AbstractButton) form.getDialogForm().getDialogInfo().getButtonField(button).getComponent())::doClick);
	}

	static int[] pixels(JComponent component) throws Exception {
		// The image has the component's current size, so a zero width or height makes this
		// constructor fail.
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// Painting happens on the event thread; the pixels come back row by row.
		EventQueue.invokeAndWait(() -> component.paint(image.getGraphics()));
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * Returns true or null, never false, so that waitFor, which keeps polling until it gets a
	 * non-null value, can use it directly.
	 */
	static Boolean shows(Container container, String text) {
		for (Component c : container.getComponents()) {
			// Because && binds tighter than ||, this matches either a label with exactly this text
			// or a container that holds one somewhere below, searched depth first.
			if (c instanceof JLabel && text.equals(((JLabel) c).getText()) || c instanceof Container && shows((Container) c, text) != null) {
				return true;
			}
		}
		return null;
	}


	/**
	 * Depth-first search in component order; the first button with exactly this text wins, and
	 * null means there is none.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
