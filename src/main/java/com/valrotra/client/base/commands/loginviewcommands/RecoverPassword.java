/*
 * Starts password recovery: a modal form asks for an e-mail address, and on OK the listener logs
 * into the first configured adapter as the recovery service account with interactive login off and
 * calls the recover operation with that address. Errors keep the form open; performAction turns
 * the listener's userAbort flag into a cancelled or finished command.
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

public class RecoverPassword extends DefaultExecutable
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
			String email = panel.getDialogValues().getStringAttribute("Email", system);
			ConnectionUrlParser.AdapterUrl primaryAdapter = (ConnectionUrlParser.AdapterUrl) Application.instance().getUrls().get(0);
			JsonWebserviceClient client = new JsonWebserviceClient(primaryAdapter.getName(), primaryAdapter.getUrl(), null);

			try
			{
				Dialog d = new Dialog();
				// The InteractiveLogin attribute is set to false for the form's system, BASE here.
				d.addAttribute(new Attribute("InteractiveLogin", system, "false"));

				boolean loginSuccessful = client.login("PasswordRecoveryService", "PasswordRecoveryService", "", "de_DE", d).isLoginSuccesful();
				if (loginSuccessful)
				{
					// Unlike the other recovery commands, the entity type here is Root rather than
					// BaseUser.
					client.callService(StringResult.class, "PasswordRecoveryService.recover", "", EntityType.getInstance(primaryAdapter.getName(),
								"Root"), null, new Object[] { email });
				}
				else
				{
					throw new CommandException("Password recovery not available!");
				}
			}
			finally
			{
				client.logout();
			}
			
			// Reached only after a successful call; the base performAction also clears the flag
			// after a true return.
			userAbort = false;
			
			return true;
		}
	}

	@Override
	public void performAction(Command cmd, CommandContext ctx) throws CommandException
	{
		EmailFormListener formListener = new EmailFormListener("BASE");
		FormHelper.showForm("commands/recoverpassword/recoverpassword/dialog", formListener, "", "BASE");
		if (formListener.isUserAbort())
			ctx.commandCanceled();
		else
			ctx.commandFinished();
	}
	
}
