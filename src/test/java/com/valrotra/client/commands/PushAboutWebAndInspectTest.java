/*
 * Drives the running client through server push, a server message, the about dialog, the server
 * help page and object inspection. Each test starts a command or a server call, then checks the
 * result by reading Swing components. All tests share one client started once for the class as
 * user, so objects and windows one test leaves behind are visible to the next. The helpers at the
 * end create issues, look up commands for the User perspective, poll a condition for about ten
 * seconds and search component trees depth first.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.sse.ConnectionState;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.standin.Store;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

/**
 * Server push, the about box, the server's help page in the XHTML view and the inspection of an
 * object, through the commands and widgets of the shipped configuration against the stand-in.
 */
class PushAboutWebAndInspectTest {

	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");

	@BeforeAll
	static void startClient() throws Exception {
		ClientFixture.start("user");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	void pushesRefreshTheWorklistButtonAndACloseEndsTheStream() throws Exception {
		// Waits for the push stream to be open, so the workflow start below is reported over a
		// live connection and the button count can change.
		await(() -> Application.instance().getBackgroundServiceHelper().getClient().getCurrentState() == ConnectionState.OPEN);
		String label = Translations.get("widget.serverpushinfo.display");
		// Matched by prefix because the button text is the label followed by a count, as in the
		// label plus " 1" awaited below.
		AbstractButton button = find(Application.instance().getFrame(), AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(label));
		Entity instance = ServerApi.getClient().callObjectService(EntityResult.class, "Workflow.startWorkflow", ISSUE, issue("pushed"),
				new Dialog().setAttribute("Workflow", "BASE", "Issue Workflow")).getValue();
		await(() -> button.getText().equals(label + " 1"));

		Store store = ClientFixture.server.getStore();
		// Removes the workflow instance on the server side only; the client learns of it through
		// the refresh forced below.
		store.delete(store.get(instance.getID()));
		// The connection count before the close; after CLOSE the client opens a new stream, which
		// raises the count by one, so the wait below lets the reconnect finish before the refresh
		// is sent.
		int streams = ClientFixture.server.getPush().getConnections();
		ClientFixture.server.getPush().send("CLOSE", "");
		await(() -> ClientFixture.server.getPush().getConnections() == streams + 1);
		ClientFixture.server.getPush().send("FORCEREFRESH", "");
		// With the instance deleted, the refreshed count is 0.
		await(() -> button.getText().equals(label + " 0"));
	}

	@Test
	void serverMessageComesWithTheNextResultAndShowsInADialog() throws Exception {
		ClientFixture.server.getPush().message("Maintenance at noon", "admin");
		// Any server result can carry the queued message, so creating an issue is enough to
		// deliver it.
		issue("message carrier");
		JDialog dialog = dialog(Translations.get("text.command.ShowServerMessage.title", "admin"));
		assertEquals("Maintenance at noon", find(dialog, JOptionPane.class, p -> true).getMessage());
		// Disposed so it no longer matches the window search in later tests.
		dialog.dispose();
	}

	@Test
	void aboutBoxShowsTheBuildInfoOfClientAndServerAndFitsTheScreen() throws Exception {
		ClientFixture.run(command("About"));
		JDialog about = dialog(Translations.get("about.title"));
		// The text is read before dispose; the dialog size checked below can still be read after
		// it.
		String text = find(about, JTextPane.class, t -> true).getText();
		about.dispose();
		// Fails if any build value came out as the word null; the text is passed as the message to
		// show what was found.
		assertTrue(text.contains("stand-in") && text.contains("StructureComparisonServices") && !text.contains("null"), text);
		// The dialog must fit a 1024 by 768 screen.
		assertTrue(about.getWidth() <= 1024 && about.getHeight() <= 768, about.getSize().toString());
	}

	@Test
	void helpPageOfTheServerOpensInTheXhtmlView() throws Exception {
		ClientFixture.run(command("ShowHelpPage"));
		Component view = Application.instance().getCurrentPerspective().get(new ViewDescription("xhtmlview", "web")).getContent();
		// All text of the rendered page, read from its document element.
		String text = find(view, XHTMLPanel.class, p -> true).getDocument().getDocumentElement().getTextContent();
		assertTrue(text.contains("Server stand-in") && text.contains("Issue"), text);
	}

	@Test
	void inspectedObjectShowsItsValues() throws Exception {
		Command inspect = command("InspectEntity");
		// Hands the command the handle of a newly created issue before it runs.
		inspect.getParameter(new EntityHandle(issue("inspected")));
		ClientFixture.run(inspect);
		JTable table = find(Application.instance().getCurrentPerspective().get(new ViewDescription("entitybrowser", "inspect")).getContent(), JTable.class,
				t -> true);
		// The values may fill in after the view opens, so the third column is polled until one row
		// shows the title.
		await(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				if ("inspected".equals(String.valueOf(table.getValueAt(row, 2)))) {
					return true;
				}
			}
			return false;
		});
	}

	static Command command(String name) {
		// Empty system and type strings, with the User perspective, form the command's lookup key.
		return CommandFactory.getInstance().get(name, "", "", "User");
	}

	static Entity issue(String title) throws Exception {
		return ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title)).getValue();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 100 ms apart, about ten seconds; the final check asserts, so a timeout
		// fails the test instead of returning quietly.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The showing dialog with the title, once it shows. */
	static JDialog dialog(String title) throws InterruptedException {
		// A one-element array, since the lambda cannot assign a local variable; if several dialogs
		// match, the last in window order is kept.
		JDialog[] dialog = new JDialog[1];
		await(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					dialog[0] = (JDialog) window;
				}
			}
			return dialog[0] != null;
		});
		return dialog[0];
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component component, Class<T> type, Predicate<T> match) {
		// Depth first: a component is tested before its children and the first match wins. The
		// result is null when nothing matches, which callers that dereference it turn into a
		// NullPointerException.
		if (type.isInstance(component) && match.test((T) component)) {
			return (T) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
