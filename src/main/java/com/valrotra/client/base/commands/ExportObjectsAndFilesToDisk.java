/*
 * Exports both the objects and the files of the command's entity type into one directory the user
 * picks. Once the chooser is approved, "IDataExport.exportObjectsToDisk" writes export.xml in
 * UTF-8 into that directory. Then "IDataExport.exportFilesToDisk" exports the files to the same
 * directory. Cancelling the chooser cancels the command.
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

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ExportObjectsAndFilesToDisk extends DefaultExecutable {
	

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
			JFileChooser chooser = new RememberDirectoryFileChooser(context, "DumpFilesToDisk",Translations.get("command.ExportObjectsAndFilesToDisk.dialog.title"));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(Application.instance().getFrame())) {
				context.commandCanceled();
				return;
			}

			try {
			    // The path is built with the client's separator, so on a Unix-like client a chosen
			    // directory /data/out gives /data/out/export.xml.
			    ServerApi.getClient().callTypeService(BooleanResult.class, "IDataExport.exportObjectsToDisk", command.getCommandEntityType(), "UTF-8", chooser.getSelectedFile().getCanonicalPath()+File.separatorChar+"export.xml");
				ServerApi.getClient().callTypeService(BooleanResult.class, "IDataExport.exportFilesToDisk", command.getCommandEntityType(), chooser.getSelectedFile().getCanonicalPath());
				
			} catch (IOException e) {
				// The path is resolved separately for each call, so if the second resolution
				// throws, the object export has already run when the command fails.
				context.commandFailed(e);
				return;
			}

			context.commandFinished();
	}

}
