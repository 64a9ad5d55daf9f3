/*
 * Asks the user where to save and then saves every entity handle of the command context there
 * through View.saveAs. Before the chooser is shown it is set up: with several handles it picks a
 * directory, and with one handle it preselects a file name guessed by the file transfer plugin.
 * Cancelling the dialog cancels the command, and the first IOException fails it.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IFileTransfer;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

public class SaveAs extends DefaultExecutable {
    private static Logger log = Logger.getLogger(SaveAs.class);
    @CommandPlugin
    public IFileTransfer fileTransferPlugin;

    @Override
    public void performAction(Command command, CommandContext context)
            throws CommandException {
        EntityHandle handle = context.getCommandParameter()
                                    .getSourceHandle();
        JFileChooser chooser = new RememberDirectoryFileChooser(context,
                "SaveFileChooserDirectory",
                Translations.get("command.saveas.dialog.title"));

        // Several handles share one destination, so the user picks a folder instead of a file
        // name.
        if (context.getEntityHandles().length > 1) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            String pathtail = fileTransferPlugin.guessFileName(handle, null);

            if (pathtail != null && !pathtail.isEmpty()) {
                chooser.setSelectedFile(new File(pathtail));
            }
        }

        // Zero is JFileChooser.APPROVE_OPTION; closing the dialog any other way ends the command
        // as cancelled.
        if (0 != chooser.showSaveDialog(Application.instance().getFrame())) {
            context.commandCanceled();

            return;
        }

        File destinationFile = chooser.getSelectedFile();

        // Handles saved before an IOException stay saved, and the remaining handles are skipped.
        for (int i = 0; i < context.getEntityHandles().length; i++) {
            try {
                View.saveAs(command, context,
                    context.getEntityHandles()[i], destinationFile);
            } catch (IOException e) {
                context.commandFailed(e);

                return;
            }
        }

        context.commandFinished();
    }
}
