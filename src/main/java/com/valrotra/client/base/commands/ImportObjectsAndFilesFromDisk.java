/*
 * Asks the user for a directory and makes two calls to "IDataExport.importFilesFromDisk" for the
 * command's entity type: first with the file "export.xml.zip" inside it, then with the directory
 * itself. Cancelling ends the command as canceled, an IOException while resolving a path ends it
 * as failed, and otherwise it finishes.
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

public class ImportObjectsAndFilesFromDisk extends DefaultExecutable {

    public ImportObjectsAndFilesFromDisk() {
        super();
    }

    public void performAction(Command command, CommandContext context) throws CommandException {
        final JFileChooser chooser = new RememberDirectoryFileChooser(context, "DumpFilesToDisk", Translations.get("command.ImportObjectsAndFilesFromDisk.dialog.title"));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final int result = chooser.showOpenDialog(Application.instance().getFrame());
        if (JFileChooser.APPROVE_OPTION == result) {
            try {
                // Example: choosing /data/dump sends /data/dump/export.xml.zip, joined with the
                // client platform's File.separator.
                BooleanResult r = (BooleanResult) ServerApi.getClient().callTypeService(BooleanResult.class,
                                                                                        "IDataExport.importFilesFromDisk", command.getCommandEntityType(),
                                                                                        new Object[] { chooser.getSelectedFile().getCanonicalPath() + File.separator + "export.xml.zip" });

                // The second call runs only after the first has returned without an exception.
                r = (BooleanResult) ServerApi.getClient().callTypeService(BooleanResult.class,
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
