/*
 * Lets the user pick a PNG or GIF file and sends its bytes to the type service
 * UploadSignature.upload for the command's entity type, then finishes with the chosen file. If no
 * file is approved, the command is canceled and nothing is sent.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.FileUtils;

import java.io.IOException;

import javax.swing.filechooser.FileNameExtensionFilter;

public class UploadSignature extends DefaultExecutable {

    @Override
    public void performAction(final Command command, final CommandContext commandContext) throws CommandException {


        final RememberDirectoryFileChooser fileChooser = new RememberDirectoryFileChooser(commandContext, "");
        fileChooser.setFileFilter(new FileNameExtensionFilter("signature image", "png", "gif"));
        // Any chooser result other than 0 counts as no file chosen, so the command cancels and
        // returns before reading or uploading.
        if (0 != fileChooser.showSaveDialog(Application.instance().getFrame())) {
            commandContext.commandCanceled();
            return;
        }
        try {
            ServerApi.getClient().callTypeService(null, "UploadSignature.upload", command.getCommandEntityType(), new Object[] { FileUtils.getContent(fileChooser.getSelectedFile()) });
        } catch (IOException e) {
            throw new CommandException(e.getMessage(), e);
        }
        commandContext.closeDialogAndFinish(fileChooser.getSelectedFile());
    }
}
