/*
 * Starts one logged-in client for the whole class, whose start argument runs a query link, and
 * creates three issues through the server API. Each test takes commands from CommandFactory for
 * the current perspective, runs them and then reads the titles of the main browser through shown,
 * which polls until the rows are the expected ones. Query commands get "noninteractive" and a
 * "dialog" so they run without a form; where a command does show a form, the test fills it and
 * clicks OK on the Swing thread. The issues and alphaOne from the setup are shared by every test.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries into the main browser, the full-text search, a saved query after a new login, and query
 * and object links run as the "execute" parameter (at start and handed to the running client),
 * through the commands of the shipped configuration against the server stand-in.
 */
class QueryAndLinkTest {

	/**
	 * Issue type of the BASE system, the type most commands here run on.
	 */
	static final EntityType ISSUE = EntityType.getInstance("BASE", "Issue");
	/**
	 * Root type of the BASE system, on which the full-text search runs.
	 */
	static final EntityType ROOT = EntityType.getInstance("BASE", "Root");
	/**
	 * Issue created in the setup, kept for the object link tests.
	 */
	static Entity alphaOne;
	/**
	 * Rows shown right after login, read in the setup because later queries replace them.
	 */
	static List<String> shownAtStart;

	@BeforeAll
	static void startClient() throws Exception {
		// a query link handed over as the start parameter runs once the user is logged in
		ClientFixture.start("user", "--execute=command=ExecuteQueryLink&system=BASE&type=BaseUser&BASE_ST_Name=adm*");
		// The start link queries users whose name starts with "adm", so the browser ends with the
		// single row "admin"; the test at the end compares the rows.
		shownAtStart = shown(List.of("admin")::equals);
		alphaOne = create("alpha one", "the printer is out of paper");
		create("alpha two", "screen flickers");
		create("beta", "mail queue is slow");
	}

	@AfterAll
	static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	static Entity create(String title, String description) throws CommandException {
		// getValue waits for the created entity the server returns.
		return ServerApi.getClient().create(ISSUE, new Dialog().setAttribute("Title", "BASE", title).setAttribute("Description", "BASE", description)).getValue();
	}

	static Command command(String name, EntityType type) {
		return CommandFactory.getInstance().get(name, type, Application.instance().getCurrentPerspectiveName());
	}

	static Command query(Dialog dialog) {
		// Without "noninteractive" the command would ask for its query form; "dialog" gives the
		// values the form would hold.
		Command query = command("Query", ISSUE);
		query.getParameter().setParameter("noninteractive", "true");
		query.getParameter().setParameter("dialog", dialog);
		return query;
	}

	static IBrowser browser() {
		// The main browser of the current perspective, where query results appear.
		return (IBrowser) Application.instance().getCurrentPerspective().get(new ViewDescription("browser", "main"));
	}

	/** The titles shown in the main browser, once they are what the test waits for. */
	static List<String> shown(Predicate<List<String>> ready) throws Exception {
		// The list is filled anew on each pass so the last read is returned even when the
		// predicate never matched, which lets assertEquals show what the browser holds.
		List<String> titles = new ArrayList<>();
		// The first pass always runs, since the empty list may match nothing yet; at most 100
		// passes of 50 ms wait about five seconds.
		for (int i = 0; i < 100 && (i == 0 || !ready.test(titles)); i++) {
			Thread.sleep(i == 0 ? 0 : 50);
			// Waiting for the Swing thread lets queued browser updates finish before the rows are
			// read.
			EventQueue.invokeAndWait(() -> { });
			titles.clear();
			for (IBrowser.Content content : browser().exportContent()) {
				titles.add(content.getHandle().getEntity().getDisplay());
				for (IBrowser.Content child : content.getChildren()) {
					// Children are marked with a single "-" and only one level deep, e.g.
					// "assembly A" followed by "-part A".
					titles.add("-" + child.getHandle().getEntity().getDisplay());
				}
			}
		}
		return titles;
	}

	static boolean showsText(Component component, String text) {
		// Only a showing label with exactly this text counts; containers are searched depth first.
		if (component instanceof JLabel && text.equals(((JLabel) component).getText()) && component.isShowing()) {
			return true;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				if (showsText(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void queryShowsTheMatchesOrSaysNothingIsFound() throws Exception {
		// Run returns the result of the command; "alpha*" matches "alpha one" and "alpha two" but
		// not "beta".
		Entity[] found = (Entity[]) ClientFixture.run(query(new Dialog().setAttribute("Title", "BASE", "alpha*")));
		assertEquals(2, found.length);
		assertEquals(List.of("alpha one", "alpha two"), shown(List.of("alpha one", "alpha two")::equals));

		// No title matches "gamma", so the browser empties.
		ClientFixture.run(query(new Dialog().setAttribute("Title", "BASE", "gamma")));
		assertEquals(List.of(), shown(List.of()::equals));
		// The label is read on the Swing thread, where Swing components are changed.
		EventQueue.invokeAndWait(() -> assertTrue(showsText(browser().getContent(), "Nothing found.")));
	}

	@Test
	void queryRelatedAndQueryAndExpandFollowTheSubIssuesTheClientRelates() throws Exception {
		// Each assembly gets its own part, so the results show which relation was followed.
		Entity left = create("assembly A", ""), right = create("assembly B", "");
		ClientFixture.relate(left, create("part A", ""));
		ClientFixture.relate(right, create("part B", ""));
		Command related = command("QueryRelated", ISSUE);
		// The query runs from "assembly A", so only its part is found.
		related.getParameter(new EntityHandle(left)).setParameter("noninteractive", "true");
		related.getParameter().setParameter("dialog", new Dialog());
		ClientFixture.run(related);
		assertEquals(List.of("part A"), shown(List.of("part A")::equals));

		// every hit keeps its expansion
		IForm form = (IForm) Application.instance().getCurrentPerspective().get(new ViewDescription("form", "form"));
		// The form shown before lets the loop notice when QueryAndExpand has put its own form in
		// place.
		Object before = form.getDialogForm();
		Future expanding = command("QueryAndExpand", ISSUE).execute();
		AttributeKey title = AttributeKey.getInstance("Title", "BASE");
		// The loop waits up to five seconds for a new form that has a Title field.
		for (int i = 0; i < 100 && (form.getDialogForm() == before || !form.getDialogForm().hasAttributeField(title)); i++) {
			Thread.sleep(50);
		}
		// Filling the field and clicking OK on the Swing thread acts as a user would.
		EventQueue.invokeAndWait(() -> form.setDialogAttributeValue(title, "assembly*"));
		EventQueue.invokeAndWait(() -> ((AbstractButton) form.getDialogForm().getDialogInfo().getButtonField("OK").getComponent()).doClick());
		// getValue waits until the command has ended.
		expanding.getValue();
		// "assembly*" matches both assemblies, each shown with its part below it.
		List<String> expanded = List.of("assembly A", "-part A", "assembly B", "-part B");
		assertEquals(expanded, shown(expanded::equals));
	}

	@Test
	void fullTextSearchFindsAWordOfAnyTextValue() throws Exception {
		Command search = command("FullTextQuery", ROOT);
		// Upper case "PRINTER" still has to find "the printer is out of paper" of "alpha one".
		search.getParameter().setParameter("searchFor", "PRINTER");
		search.getParameter().setParameter("maxItems", "10");
		ClientFixture.run(search);
		// The wait ends once "alpha one" is shown; the assertion then checks the other issues are
		// absent and prints the rows if not.
		List<String> found = shown(titles -> titles.contains("alpha one"));
		assertTrue(found.contains("alpha one") && !found.contains("alpha two") && !found.contains("beta"), found.toString());
	}

	@Test
	void savedQueryComesBackAfterANewLogin() throws Exception {
		Command save = command("SaveQuery", EntityType.getInstance("CORE", "ConfigItem"));
		// The saved query searches titles ending in "two".
		save.getParameter().setParameter("query", new Dialog().setAttribute("Title", "BASE", "*two"));
		save.getParameter().setParameter("system", "BASE");
		save.getParameter().setParameter("type", "Issue");
		save.getParameter().setParameter("dialog", "/commands/query/common_BASE_Issue");
		save.getParameter().setParameter("command", "Query");
		Future saving = save.execute();
		IForm form = (IForm) Application.instance().getCurrentPerspective().get(new ViewDescription("form", "form"));
		// SaveQuery asks for a name in a form; the loop waits up to five seconds until that form
		// exists.
		for (int i = 0; i < 100 && form.getDialogForm() == null; i++) {
			Thread.sleep(50);
		}
		EventQueue.invokeAndWait(() -> form.setDialogAttributeValue(AttributeKey.getInstance("Name", "CORE"), "second alpha"));
		EventQueue.invokeAndWait(() -> ((AbstractButton) form.getDialogForm().getDialogInfo().getButtonField("OK").getComponent()).doClick());
		saving.getValue();

		// Logging out and in again shows the saved query is read back from the server, not kept in
		// the client.
		ClientFixture.run(CommandFactory.getInstance().get("Logout"));
		Command login = CommandFactory.getInstance().get("Login");
		login.getParameter().setParameter("login", "user");
		login.getParameter().setParameter("passwd", "user");
		login.getParameter().setParameter("language", "en");
		ClientFixture.run(login);

		// The test takes the first saved query of the profile as the one just stored.
		Entity saved = ServerApi.getClient().getCurrentConfigurationProfile("SavedQuery")[0];
		assertEquals("second alpha", saved.getDisplay());
		Command execute = command("ExecuteSavedQuery", saved.getType());
		execute.getParameter(new EntityHandle(saved)).setParameter("noninteractive", "true");
		ClientFixture.run(execute);
		// "*two" matches only "alpha two".
		assertEquals(List.of("alpha two"), shown(List.of("alpha two")::equals));
	}

	@Test
	void queryAndObjectLinksOpenTheirResultWhenExecuted() throws Exception {
		// The start link queried users named "adm*", which showed "admin".
		assertEquals(List.of("admin"), shownAtStart);

		Command link = command("CreateQueryLink", ISSUE);
		link.getParameter().setParameter("command", command("Query", ISSUE));
		link.getParameter().setParameter("dialog", new Dialog().setAttribute("Title", "BASE", "beta"));
		link.getParameter().setParameter("type", ISSUE);
		// The command shows the link in a dialog; linkShown closes it and returns the link.
		String queryLink = linkShown(link.execute());
		// The text after "?" is the parameter part of the link, as a link handed to the client
		// carries it.
		execute(queryLink.substring(queryLink.indexOf('?') + 1));
		assertEquals(List.of("beta"), shown(List.of("beta")::equals));

		Command generate = command("GenerateLink", ISSUE);
		generate.getParameter(new EntityHandle(alphaOne));
		String objectLink = (String) ClientFixture.run(generate);
		// The 5 skips "data=" itself; decoding gives the text the link carries.
		String data = URLDecoder.decode(objectLink.substring(objectLink.indexOf("data=") + 5), StandardCharsets.UTF_8);
		// the object link carries its parameters encrypted
		assertFalse(data.contains("command="));
		// The decoded text still runs, so the client reads its own encrypted parameters.
		execute(data);
		assertEquals(List.of("alpha one"), shown(List.of("alpha one")::equals));

		// only commands flagged as link commands run from a link
		assertThrows(CommandException.class, () -> execute("command=Query&system=BASE&type=Issue"));
	}

	@Test
	void objectLinkThatSelectsNothingEndsOnceTheObjectIsShown() throws Exception {
		Properties link = new Properties();
		link.setProperty("system", "BASE");
		link.setProperty("type", "Issue");
		// The short ID representation is how the link names the object.
		link.setProperty("id", alphaOne.getID().getShortRepresentation());
		Command show = command("ShowIdInBrowser", ISSUE);
		show.getParameter().setParameter("linkParameter", link);
		show.getParameter().setParameter("selectEntity", "false");
		Future<?> showing = show.execute();
		// The supplier gives null while the command runs, so the wait ends when it stops.
		ClientFixture.waitFor(() -> showing.isRunning() ? null : Boolean.TRUE);
		showing.getValue();
		assertEquals(List.of("alpha one"), shown(List.of("alpha one")::equals));
	}

	@Test
	void queryLinkKeepsEveryFractionDigitOfANumber() throws Exception {
		EntityType order = EntityType.getInstance("BASE", "Order");
		Command link = command("CreateQueryLink", order);
		link.getParameter().setParameter("command", command("Query", order));
		// A number with four fraction digits shows whether the link shortens it.
		link.getParameter().setParameter("dialog", new Dialog().setAttribute("HourlyRate", "BASE", 12.3456));
		link.getParameter().setParameter("type", order);
		String queryLink = linkShown(link.execute());
		// The link must carry all four digits, e.g. "=12.3456", not a rounded value.
		assertTrue(queryLink.contains("=12.3456"), queryLink);
	}

	/** The link the command shows, once its dialog is closed. */
	static String linkShown(Future creating) throws Exception {
		Window shown = null;
		// The loop waits up to five seconds for a showing option dialog; if several show, the last
		// one found is kept.
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				shown = window instanceof OptionDialog && window.isShowing() ? window : shown;
			}
		}
		// A lambda needs an effectively final variable, so the found window is copied.
		Window dialog = shown;
		// Hiding the dialog lets the command go on, and getValue then returns the link.
		EventQueue.invokeLater(() -> dialog.setVisible(false));
		return (String) creating.getValue();
	}

	static void execute(String parameter) throws Exception {
		// The command runs the "execute" parameter the same way a start argument is run.
		Command execute = CommandFactory.getInstance().get("CheckAndExecuteStartParameter");
		execute.getParameter().setParameter("execute", parameter);
		ClientFixture.run(execute);
	}
}
