/*
 * Lets a user set a new password with a recovery key: a modal form collects e-mail, key and the
 * password twice, and on OK the listener logs into the first configured adapter as the recovery
 * service account and forwards the four values. A failed login or service error keeps the form
 * open via the base listener; performAction then maps the listener's userAbort flag to cancelled
 * or finished.
 */
package com.valrotra.client.base.commands.loginviewcommands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.ConnectionUrlParser;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.StringResult;

public class EnterRecoveryKey extends DefaultExecutable
{
	protected static class EmailFormListener extends AbstractFormListener
	{
		private String system;

		public EmailFormListener(String system)
		{
			this.system = system;
		}

		@Override
		public boolean okButtonPressed() throws CommandException
		{
			// All four values are read under the fixed system BASE that performAction passes in.
			String email = panel.getDialogValues().getStringAttribute("Email", system);
			String key = panel.getDialogValues().getStringAttribute("RecoveryKey", system);
			String password = panel.getDialogValues().getStringAttribute("Password", system);
			// Both password entries are passed on unchanged; nothing here compares them.
			String repeatPassword = panel.getDialogValues().getStringAttribute("RepeatPassword", system);

			ConnectionUrlParser.AdapterUrl primaryAdapter = (ConnectionUrlParser.AdapterUrl) Application.instance().getUrls().get(0);
			JsonWebserviceClient client = new JsonWebserviceClient(primaryAdapter.getName(), primaryAdapter.getUrl(), null);

			try
			{
				Dialog d = new Dialog();
				d.addAttribute(new Attribute("InteractiveLogin", system, "false"));

				boolean loginSuccessful = client.login("PasswordRecoveryService", "PasswordRecoveryService", "", "de_DE", d).isLoginSuccesful();
				if (loginSuccessful)
				{
					// The four strings go as separate varargs, in the order email, key, password,
					// repeat.
					client.callService(StringResult.class, "PasswordRecoveryService.enterRecoveryKey", "", EntityType.getInstance(
							primaryAdapter.getName(), "BaseUser"), null, email, key, password, repeatPassword);
				}
				else
				{
					throw new CommandException("Password recovery not available!");
				}
			}
			finally
			{
				// Logout runs whether the call succeeded, failed, or login was refused.
				client.logout();
			}
			return true;
		}
	}

	@Override
	public void performAction(Command cmd, CommandContext ctx) throws CommandException
	{
		EmailFormListener formListener = new EmailFormListener("BASE");
		FormHelper.showForm("commands/recoverpassword/enterrecoverykey/dialog", formListener, "", "BASE");
		if (formListener.isUserAbort())
			ctx.commandCanceled();
		else
			ctx.commandFinished();
	}
	
}
