/*
 * Runs a modal form that collects new user data and submits it to the password recovery service in
 * a separate, non-interactive session. performAction blocks in FormHelper.showForm until the
 * dialog closes, then reports the command cancelled or finished from the listener's userAbort
 * flag.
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

public class CreateNewUser extends DefaultExecutable
{
	/**
	 * Creates a user through a separate client built for the first configured adapter, logged in as
	 * the recovery service account.
	 */
	protected static class CreateNewUserFormListener extends AbstractFormListener
	{
		Dialog userData;
		private String system;

		public CreateNewUserFormListener(String system)
		{
			this.system = system;
		}

		@Override
		public boolean okButtonPressed() throws CommandException
		{
			// The whole dialog is sent as a single argument, so the service receives every field
			// the form holds.
			userData = panel.getDialogValues();
			// An empty URL list makes get(0) throw, which the base listener reports while keeping
			// the form open.
			ConnectionUrlParser.AdapterUrl primaryAdapter = Application.instance().getUrls().get(0);
			JsonWebserviceClient client = new JsonWebserviceClient(primaryAdapter.getName(), primaryAdapter.getUrl(), null);
			try
			{
				Dialog d = new Dialog();
				d.addAttribute(new Attribute("InteractiveLogin", system, "false"));

				// Non-interactive login with the recovery service account.
				boolean loginSuccessful = client.login("PasswordRecoveryService", "PasswordRecoveryService", "", "de_DE", d).isLoginSuccesful();
				// A failed login throws, so the base listener shows the message and the form stays
				// open for another attempt.
				if (loginSuccessful)
				{
					client.callService(StringResult.class, "PasswordRecoveryService.createNewUser", "", EntityType
							.getInstance(primaryAdapter.getName(), "BaseUser"), null, new Object[] { userData });
				}
				else
				{
					throw new CommandException("Password recovery not available!");
				}
			}
			finally
			{
				// Runs on success and failure alike, ending the recovery session.
				client.logout();
			}
			return true;
		}
	}

	@Override
	public void performAction(Command cmd, CommandContext ctx) throws CommandException
	{
		// The form and its fields use the system of the command's entity type rather than a fixed
		// one.
		CreateNewUserFormListener formListener = new CreateNewUserFormListener(cmd.getCommandEntityType().getSystem());
		FormHelper.showForm("commands/recoverpassword/createnewuser/dialog", formListener, "", cmd.getCommandEntityType().getSystem());
		if (formListener.isUserAbort())
			ctx.commandCanceled();
		else
			ctx.commandFinished();
	}
	
}
