package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

import org.apache.log4j.Logger;

/**
 * UpdateUserProfile allows the editing of the user profile settings
 */
public class UpdateUserProfile extends DefaultExecutable {
	private static Logger log = Logger.getLogger(UpdateUserProfile.class);

	public UpdateUserProfile() {
		super();
	}

	/**
	 * Command that launches dialog to get attributevalues and calls the
	 * dialogmethod
	 * 
	 * @param command
	 *            the command
	 * @param commandContext
	 *            command context for callbacks from the command
	 * @throws CommandException
	 */
	public void performAction(Command command, final CommandContext commandContext) throws CommandException {
		// On an automatic run, the user setting "show-update-user-profile-dialog" (default true)
		// can turn the dialog off; the command then just finishes.
		if (command.getParameter().getBooleanParameter("automaticUpdate", false)) {
			// show the dialog only if the user did not switch the flag
			// 'use of UpdateUserProfile on startup'
			if (!Application.instance().getBooleanSetting("show-update-user-profile-dialog", true)) {
				commandContext.commandFinished();
				return;
			}
		}

		// show empty dialog
		showDialogWithoutEntity(command, commandContext, "UpdateUserProfile");

		// update dialog values in swing thread
		final Dialog dialog = ServerApi.getClient().getDialogValues("UpdateUserProfile", null, command.getCommandEntityType(), new Dialog());
		// The form view must be changed on the Swing thread, and the server call above runs off
		// it.
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				commandContext.getFormView(false).overwriteDialog(dialog);
			}
		});

	}

	/**
	 * Stores the dialog values as user profile settings.
	 * 
	 * @param command
	 *            the command
	 * @param commandContext
	 *            command context for callbacks from the command
	 * @throws CommandException
	 */
	public void okButtonPressed(Command command, CommandContext commandContext) throws CommandException {
		Dialog dialogValues = commandContext.getDialogValues();
		// The whole dialog is sent to the server as the new profile settings.
		ServerApi.getClient().setUserProfileSetting(dialogValues);
		commandContext.closeDialogAndFinish(null);
	}

	@Override
	public boolean isShowWaitCursor(CommandContext commandContext, String commandName) {
		return false;
	}
}
