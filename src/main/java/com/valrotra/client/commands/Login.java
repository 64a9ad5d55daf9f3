/*
 * Logs in through the adapter login plugin with the login, passwd, role, language and dialog
 * parameters, then starts the application on success. A static volatile flag, together with
 * Application.isLoggedIn, rejects a new attempt while one runs or a user is logged in. During the
 * call the login view's fields are disabled and a wait cursor is shown. Any throwable is turned by
 * handleExceptionDuringLogin into an error dialog, a status entry and a logout attempt.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.views.ILoginView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IAuthenticationCallback;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.tools.translator.Translations;

import java.awt.Cursor;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * login command
 */
public final class Login extends DefaultExecutable
{
	/**
	 * Performs the actual authentication; its LoginResult drives the rest of startLogin.
	 */
	@CommandPlugin(required = false)
	private ILoginPlugin adapterLoginPlugin;

	private static Logger              log = Logger.getLogger(Login.class);

	private CommandContext context;

	@Override
	public boolean isAvailable(Command cmd, CommandContext cmdContext)
	{
		return true;
	}
	
	@Override
	public boolean isShowWaitCursor(CommandContext context, String name)
	{
		return true;
	}

	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException
	{
		this.context = cmdContext;
		ILoginView loginView = Application.instance().getFrame().getLoginView();

		startLogin(loginView, cmdContext);
	}

	/**
	 * Set before the plugin call and cleared in the finally block, so a failed login cannot leave
	 * further attempts blocked.
	 */
	private static volatile boolean isLoginMethodActive = false;

	private void startLogin(ILoginView loginView, CommandContext cmdContext)
	{
		if (Application.isLoggedIn()||isLoginMethodActive)
		{
			cmdContext.setResultMessage(Translations.get("login.webservice.already.active"));
			cmdContext.commandFailed(new CommandException("login.webservice.already.active"));
			return;			
		}
		
		// The early return above comes before this, so a rejected attempt leaves the view
		// untouched; every path through the try block re-enables the fields after it.
		LoginButtonEnabler loginButtonEnabler = new LoginButtonEnabler(loginView);
		loginButtonEnabler.setEnabled(false);
		try
		{

			isLoginMethodActive = true;

			Application.instance().getStatusContext().info(Translations.get("login.started"));
			if (log.isDebugEnabled()) 
			{
				log.debug("for user: " + cmdContext.getCommandParameter().getParameter("login", "defaultLogin"));
				log.debug("for password: *******");
				log.debug("for role: " + cmdContext.getCommandParameter().getParameter("role", null));
				log.debug("for language: " + cmdContext.getCommandParameter().getParameter("language", null));
				log.debug("for dialog: " + cmdContext.getCommandParameter().getParameter("dialog"));
			}
			// Missing login or password parameters fall back to fixed default strings.
			IAuthenticationCallback authCallback = new JsonWebserviceClient.StoredPassword(cmdContext.getCommandParameter().getParameter("login", "defaultLogin"), cmdContext.getCommandParameter().getParameter("passwd", "defaultPasswd"));
			LoginResult result = adapterLoginPlugin.login(authCallback, cmdContext.getCommandParameter().getParameter("role", null), cmdContext.getCommandParameter().getParameter("language", null), (Dialog) cmdContext.getCommandParameter().getParameter("dialog"));

			// Log entries collected for status WARNING are shown even on success; the dialog is
			// non-modal, so the login goes on without waiting for it.
			String errorMsg = result.getErrorLogString(ServerLogEntry.Status.WARNING);
			if(!errorMsg.isEmpty()) {
				
				JOptionPane jop = new JOptionPane( errorMsg, JOptionPane.ERROR_MESSAGE );
				JDialog dialog = jop.createDialog( Application.instance().getFrame(), Translations.get("Login"));
				dialog.setModal(false);
				dialog.setVisible(true);
			}

			if (result.isLoginSuccesful())
			{
				// When the result carries proceed hints, the job is marked not busy before the
				// application starts with them.
				if(result.getProceedHint().length > 0) {
					cmdContext.getJob().setBusy(false);
				}
				Application.instance().start(result.getProceedHint(), cmdContext.getCommandParameter().getParameter("language", null), cmdContext.getCommandParameter().getParameter("role", null));
				loginView.loginPerformed();
				cmdContext.commandFinished(Boolean.TRUE);
			}
			else
			{
				// A refused login logs the client out and fails the command with a null cause and
				// a translated error message.
				ServerApi.getClient().logout();
				cmdContext.setResultMessage(ServerLogEntry.Status.ERROR,Translations.get("login.failed"), null);
				cmdContext.commandFailed(null);
			}
		}
		catch (Throwable e) 
		{
			// The handler has already shown its dialog and set the result message before the
			// command is failed here.
			handleExceptionDuringLogin(loginView,cmdContext, e);
			cmdContext.commandFailed(e);
		}
		finally
		{
			isLoginMethodActive =false;
		}

		loginButtonEnabler.setEnabled(true);
	}

	/**
	 * Builds the dialog text from the translated message of e, then walks the cause chain. A cause
	 * is skipped if its message is null, equals the text so far or is contained in it; otherwise
	 * its translation is appended on a new line. For example, if e's message translates to
	 * "Wrapper: io down" and its cause says "io down", the cause adds nothing.
	 */
	public static void handleExceptionDuringLogin(ILoginView loginView,CommandContext cmdContext, Throwable e)
	{
		log.error(e.getMessage(), e);
		
		// A null translation starts the text empty, so the first appended cause leaves it
		// beginning with a line break.
		String errorMsg = Translations.get(e.getMessage());		
		if(errorMsg == null) {
			errorMsg = "";
		}
		Throwable cause = e;		
		while(cause.getCause() != null) {
			cause = cause.getCause();
			if(cause.getMessage() == null) {
				continue;
			}
			if(cause.getMessage().equals(errorMsg)) {
				continue;
			}
			if(errorMsg.contains(cause.getMessage())) {
				continue;
			}
			errorMsg += "\n" + Translations.get(cause.getMessage());
		}

		JOptionPane.showMessageDialog(loginView.getContent(), errorMsg, Translations.get("login.failed"), JOptionPane.ERROR_MESSAGE);

		cmdContext.getStatusLogger().fatal(Translations.get("login.failed.message", e.getMessage()), cmdContext.getJob(), StatusHidePolicy.JOB_SUCCESSFUL);
		cmdContext.setResultMessage(errorMsg);

		// Logout failures are only logged, so they cannot replace the error already reported.
		try
		{
			ServerApi.getClient().logout();
		}
		catch (Throwable logoutException)
		{
			log.error(logoutException.getMessage(), logoutException);
		}
	}

	/**
	 * Switches the view's fields and its content cursor together: disabled with a wait cursor,
	 * enabled with the default cursor.
	 */
	private static class LoginButtonEnabler
	{
		private ILoginView view;

		LoginButtonEnabler(ILoginView view)
		{
			this.view = view;
		}

		void setEnabled(final boolean value)
		{
			view.setFieldsEnabled(value);	

			if (!value)
				view.getContent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			else
				view.getContent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
