/*
 * Has the server export the files of the command's entity type into a directory the user picks.
 * Cancelling the chooser cancels the command. Otherwise the directory's canonical path is sent to
 * "IDataExport.exportFilesToDisk" and the command finishes.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.tools.translator.Translations;

import java.io.IOException;

import javax.swing.JFileChooser;

public class ExportFilesToDisk extends DefaultExecutable {
	

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
			JFileChooser chooser = new RememberDirectoryFileChooser(context, "DumpFilesToDisk",Translations.get("command.ExportFilesToDisk.dialog.title"));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			// Any chooser outcome other than approve, such as cancel or error, cancels the
			// command.
			if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(Application.instance().getFrame())) {
				context.commandCanceled();
				return;
			}

			try {
				// The canonical path is resolved before the call, so if it throws, the command
				// fails and the service is never called.
				BooleanResult result = (BooleanResult) ServerApi.getClient().callTypeService(BooleanResult.class, "IDataExport.exportFilesToDisk", command.getCommandEntityType(), chooser.getSelectedFile().getCanonicalPath());
			} catch (IOException e) {
				context.commandFailed(e);
				return;
			}

			context.commandFinished();
	}

}
