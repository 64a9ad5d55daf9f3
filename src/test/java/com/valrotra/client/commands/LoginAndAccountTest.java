/*
 * Drives the client's login, password, account and logout commands end to end through
 * CommandFactory and the Swing windows, against the server that ClientFixture starts once for the
 * class. The tests run in @Order sequence and share one client, so each relies on the state the
 * one before leaves. Test 3 changes the password of "user", test 5 logs out, and test 6 creates
 * the "dora" account that tests 7 and 8 log in with. Helpers poll the event thread until a dialog,
 * button or value is there. They check credentials through a separate webservice client, so the
 * session under test is not touched.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.Application;
import com.valrotra.client.ClientFixture;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.standin.AccountServices;
import com.valrotra.standin.StandinServer;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Log in and out, passwords and accounts, role and server in the title: the commands of
 * the shipped configuration, their forms and the login view's buttons, against the server stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginAndAccountTest
{
	/**
	 * Shared by all tests: canLogIn reads its base URL, lastMail its handlers, and test 7 its
	 * session timeout.
	 */
	static StandinServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// The first test expects no session yet, so nothing here logs in.
		server = ClientFixture.start(null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		ClientFixture.stop();
	}

	/**
	 * Polls the supplier on the event thread up to 200 times, 50 ms apart (about ten seconds). It
	 * returns the first value that is neither null nor Boolean.FALSE, so a Boolean supplier works
	 * as a condition: false keeps waiting, true is returned. A RuntimeException thrown by the
	 * supplier counts as not ready yet.
	 */
	static <T> T waitFor(Supplier<T> value) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			// A one-slot array carries the result out of the lambda, which cannot assign a local
			// variable.
			T[] result = (T[]) new Object[1];
			EventQueue.invokeAndWait(() -> {
				try
				{
					result[0] = value.get();
				}
				catch (RuntimeException notYet)
				{
					// the view is not filled yet
				}
			});
			if (result[0] != null && !Boolean.FALSE.equals(result[0]))
			{
				return result[0];
			}
			Thread.sleep(50);
		}
		// Reached only after all 200 tries gave null, FALSE or an exception.
		throw new AssertionError("timed out");
	}

	/**
	 * The title must match exactly, so dialog("") finds a showing dialog whose title is the empty
	 * string.
	 */
	static JDialog dialog(String title) throws Exception
	{
		return waitFor(() -> {
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
				{
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	/**
	 * Collects matching showing components depth-first in component order. fillAndPress relies on
	 * that order to pair its texts with fields. The search still descends into every container,
	 * showing or not.
	 */
	static <C extends Component> List<C> find(Container container, Class<C> type, List<C> found)
	{
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c) && c.isShowing())
			{
				found.add(type.cast(c));
			}
			if (c instanceof Container)
			{
				find((Container) c, type, found);
			}
		}
		return found;
	}

	/** Types the texts into the text fields of the container, in order, and presses the button. */
	static void fillAndPress(Container container, String button, String... texts) throws Exception
	{
		// Waits until a showing button with exactly this text exists, then fills and clicks in one
		// event-thread task. The click therefore sees the typed values.
		AbstractButton pressed = waitFor(() -> find(container, AbstractButton.class, new ArrayList<>()).stream().filter(b -> button.equals(b.getText())).findFirst().orElse(null));
		EventQueue.invokeAndWait(() -> {
			// The fields are taken as they are at this moment. With fewer texts than fields, the
			// rest keep their contents. With more texts than fields, get throws on the event
			// thread and the task fails.
			List<JTextComponent> fields = find(container, JTextComponent.class, new ArrayList<>());
			for (int i = 0; i < texts.length; i++)
			{
				fields.get(i).setText(texts[i]);
			}
			pressed.doClick();
		});
	}

	/**
	 * Returns the Future without waiting, so a caller can first deal with a dialog the login
	 * opens, as test 1 does with the failure message.
	 */
	static Future login(String user, String password)
	{
		Command login = CommandFactory.getInstance().get("Login");
		login.getParameter().setParameter("login", user);
		login.getParameter().setParameter("passwd", password);
		login.getParameter().setParameter("language", "en");
		return login.execute();
	}

	/**
	 * Only whether the call throws counts; the value of isLoginSuccesful is not used. Any
	 * exception, including a refused login, gives false.
	 */
	static boolean canLogIn(String user, String password)
	{
		try
		{
			new JsonWebserviceClient("CORE", server.getBaseUrl() + "/CORE", null).login(user, password, "", "en").isLoginSuccesful();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the text of the newest mail in the first AccountServices handler's outbox. An empty
	 * outbox throws, and null is returned when no such handler exists. Callers take the last
	 * space-separated word as the password or key the mail carries.
	 */
	static String lastMail()
	{
		for (Object handler : server.getHandlers())
		{
			if (handler instanceof AccountServices)
			{
				List<AccountServices.Mail> mails = ((AccountServices) handler).getOutbox();
				return mails.get(mails.size() - 1).text;
			}
		}
		return null;
	}

	@Test
	@Order(1)
	void loginRefusesWrongPasswordAndOpensMainPerspective() throws Exception
	{
		Future refused = login("user", "wrong");
		// The refused Future is read only after the failure dialog has been found and disposed.
		JDialog failed = dialog("Login failed");
		assertEquals("Login not successful", ((JOptionPane) failed.getContentPane().getComponent(0)).getMessage());
		EventQueue.invokeAndWait(failed::dispose);
		// The failure surfaces from getValue as FailedException, and the Future reports an
		// unsuccessful end.
		assertThrows(FailedException.class, refused::getValue);
		assertTrue(refused.isFinishedUnsuccessful() && !refused.isFinishedSuccessful());
		assertFalse(Application.isLoggedIn());

		login("user", "user").getValue();
		assertTrue(Application.isLoggedIn());
		assertEquals("User", Application.instance().getCurrentPerspectiveName());

		// the login and the tree's query report their end, the commands run in the background nothing
		String queryDone = Translations.get("command.ok", Translations.get("command.Query.display"));
		waitFor(() -> ClientFixture.statusMessages().contains(queryDone));
		CommandFactory.waitUntilAllCommandThreadsFinished();
		// An empty task flushes the event queue, so any status message posted by the finished
		// commands is already in the list.
		EventQueue.invokeAndWait(() -> { });
		List<String> messages = ClientFixture.statusMessages();
		assertTrue(messages.contains(Translations.get("command.ok", Translations.get("command.Login.display"))), messages.toString());
		// Commands run in the background, such as UpdateTitlebar and TreeCommand, must not post an
		// ok message.
		assertFalse(messages.contains(Translations.get("command.ok", "UpdateTitlebar")), messages.toString());
		assertFalse(messages.contains(Translations.get("command.ok", "TreeCommand")), messages.toString());
	}

	@Test
	@Order(2)
	void titleShowsServerAndTitlebarUserAndRole() throws Exception
	{
		// The frame title ends with the server's base URL in parentheses.
		waitFor(() -> Application.instance().getFrame().getTitle().endsWith("(stand-in " + server.getBaseUrl() + ")"));
		assertEquals("User", ServerApi.getClient().getClientSessionData().getSessionParameter("${PreferredIrisRole}", null));
		IView titlebar = Application.instance().getCurrentPerspective().get(new ViewDescription("titlebar", "title"));
		List<String> labels = waitFor(() -> {
			List<String> texts = new ArrayList<>();
			find(titlebar.getContent(), JLabel.class, new ArrayList<>()).forEach(l -> texts.add(l.getText()));
			// Polls until the titlebar shows the login name "user", then checks that the role
			// label "User" is among the same labels.
			return texts.contains("user") ? texts : null;
		});
		assertTrue(labels.contains("User"), labels.toString());
	}

	@Test
	@Order(3)
	void changedPasswordReplacesTheOldOne() throws Exception
	{
		Future change = CommandFactory.getInstance().get("ChangePrimaryPassword").execute();
		IForm form = (IForm) waitFor(() -> Application.instance().getCurrentPerspective().get(new ViewDescription("form", "form")));
		// The form fills asynchronously, so the values are set only once the OldPassword field
		// exists.
		waitFor(() -> form.getDialogValueField(AttributeKey.getInstance("OldPassword", "common")));
		EventQueue.invokeAndWait(() -> {
			form.setDialogAttributeValue(AttributeKey.getInstance("OldPassword", "common"), "user");
			form.setDialogAttributeValue(AttributeKey.getInstance("NewPassword", "common"), "n3w");
			form.setDialogAttributeValue(AttributeKey.getInstance("NewPasswordAgain", "common"), "n3w");
		});
		// No texts are passed, because the values are already in the form; only OK is pressed.
		fillAndPress(form.getContent(), "OK");
		change.getValue();
		// Both checks use fresh logins, so the old password must now be refused and the new one
		// accepted.
		assertFalse(canLogIn("user", "user"));
		assertTrue(canLogIn("user", "n3w"));
	}

	@Test
	@Order(4)
	void sendNewPasswordMailsItToTheSelectedUser() throws Exception
	{
		ClientFixture.run(CommandFactory.getInstance().get("Logout"));
		login("admin", "admin").getValue();
		Entity user = null;
		// Queries every BaseUser with an empty dialog and keeps the last one named "user"; user
		// stays null if none is found.
		for (Entity e : ServerApi.getClient().query(null, EntityType.getInstance("BASE", "BaseUser"), new Dialog()).getValue())
		{
			user = "user".equals(e.getStringAttribute("Name")) ? e : user;
		}
		Command send = CommandFactory.getInstance().get("SendNewPassword");
		send.getParameter().setSourceHandles(new EntitySelection(new EntityHandle(user)));
		Future sent = send.execute();
		fillAndPress(dialog("Send a new password to these users?"), "OK");
		sent.getValue();
		// The new password is the last word of the mail that SendNewPassword caused.
		String password = lastMail().substring(lastMail().lastIndexOf(' ') + 1);
		assertTrue(canLogIn("user", password));
	}

	@Test
	@Order(5)
	void exitAsksFirstAndLogoutReturnsToTheLoginView() throws Exception
	{
		Future exit = CommandFactory.getInstance().get("Exit").execute();
		JDialog asking = dialog("Exit");
		// everyone waiting for the running commands goes on once they end
		List<Thread> waiting = new ArrayList<>();
		for (int i = 0; i < 2; i++)
		{
			waiting.add(new Thread(() -> {
				try
				{
					CommandFactory.waitUntilAllCommandThreadsFinished();
				}
				catch (InterruptedException e)
				{
					// ends the thread
				}
			}));
			waiting.get(i).start();
		}
		Thread.sleep(200);
		fillAndPress(asking, "Cancel");
		// Cancel ends Exit with AbortException and leaves the session logged in.
		assertThrows(AbortException.class, exit::getValue);
		assertTrue(Application.isLoggedIn());
		for (Thread thread : waiting)
		{
			thread.join(5000);
			assertFalse(thread.isAlive());
		}

		ClientFixture.run(CommandFactory.getInstance().get("Logout"));
		assertFalse(Application.isLoggedIn());
		IView loginView = Application.instance().getFrame().getLoginView();
		assertTrue(waitFor(() -> loginView.getContent().isShowing()));
	}

	@Test
	@Order(6)
	void recoveryKeyAndNewUserFromTheLoginView() throws Exception
	{
		Container loginView = Application.instance().getFrame().getLoginView().getContent();
		// The untitled dialog takes the mail address. The mail sent back ends with the recovery
		// key.
		fillAndPress(loginView, "Forgot password");
		fillAndPress(dialog(""), "OK", "admin@localhost");
		String key = lastMail().substring(lastMail().lastIndexOf(' ') + 1);
		fillAndPress(loginView, "Enter recovery key");
		// In field order: address, recovery key, then the new password twice.
		fillAndPress(dialog(""), "OK", "admin@localhost", key, "s3cret", "s3cret");
		assertTrue(canLogIn("admin", "s3cret"));

		fillAndPress(loginView, "New user");
		fillAndPress(dialog(""), "OK", "dora", "Dora", "Diaz", "dora@localhost", "pw", "pw");
		assertTrue(canLogIn("dora", "pw"));
	}

	@Test
	@Order(7)
	void timedOutSessionLogsOutAndKerberosFailsWithTheClientsMessage() throws Exception
	{
		login("dora", "pw").getValue();
		// A timeout of zero plus a 10 ms pause makes the current session expire before the next
		// call.
		server.getSessions().setTimeoutSeconds(0);
		Thread.sleep(10);
		// the timed-out call fails, or is aborted by the logout it starts
		assertThrows(CommandException.class, () -> CommandFactory.getInstance().get("GetUserInternalFlag").execute().getValue());
		// Restored at once so later sessions, such as the one in test 8, do not expire.
		server.getSessions().setTimeoutSeconds(600);
		assertTrue(waitFor(() -> !Application.isLoggedIn()));

		FailedException kerberos = assertThrows(FailedException.class, () -> CommandFactory.getInstance().get("KerberosLogin").execute().getValue());
		// The message comes from the cause, not from the FailedException itself.
		assertEquals("Login failed", kerberos.getCause().getMessage());
	}

	@Test
	@Order(8)
	void enterInThePasswordFieldLogsIn() throws Exception
	{
		Container loginView = Application.instance().getFrame().getLoginView().getContent();
		EventQueue.invokeAndWait(() -> {
			List<JTextComponent> fields = find(loginView, JTextComponent.class, new ArrayList<>());
			// The first two text components of the login view are login and password.
			// postActionEvent then fires the password field's action as the Enter key would.
			fields.get(0).setText("dora");
			fields.get(1).setText("pw");
			((JTextField) fields.get(1)).postActionEvent();
		});
		assertTrue(waitFor(() -> Application.isLoggedIn()));
	}
}
