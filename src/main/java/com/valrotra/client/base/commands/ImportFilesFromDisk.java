/*
 * Asks the user for a directory and hands its canonical path to the server's
 * "IDataExport.importFilesFromDisk" service for the command's entity type. Cancelling ends the
 * command as canceled, an IOException while resolving the path ends it as failed, and otherwise it
 * finishes.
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

public class ImportFilesFromDisk extends DefaultExecutable {

    public ImportFilesFromDisk() {
        super();
    }

    public void performAction(Command command, CommandContext context) throws CommandException {
        // The chooser key "DumpFilesToDisk" is the same one ImportObjectsAndFilesFromDisk uses.
        final JFileChooser chooser = new RememberDirectoryFileChooser(context, "DumpFilesToDisk", Translations.get("command.ImportFilesFromDisk.dialog.title"));
        // Only directories can be chosen, so the selected file is the directory itself.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final int result = chooser.showOpenDialog(Application.instance().getFrame());
        if (JFileChooser.APPROVE_OPTION == result) {
            try {
                BooleanResult r = (BooleanResult) ServerApi.getClient().callTypeService(BooleanResult.class,
                                                                                        "IDataExport.importFilesFromDisk", command.getCommandEntityType(),
                                                                                        new Object[] { chooser.getSelectedFile().getCanonicalPath() });
            } catch (IOException ioe) {
                context.commandFailed(ioe);
                return;
            }
        } else {
            context.commandCanceled();
            return;
        }

        context.commandFinished();
    }
}
