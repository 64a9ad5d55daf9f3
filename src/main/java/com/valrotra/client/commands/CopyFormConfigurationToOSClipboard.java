package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

/**
 * From currently open edit dialog, 
 * copy XML configuration version to operating system clip board.
 */
public class CopyFormConfigurationToOSClipboard extends EditFormCommand {

    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {
        // The form comes from the currently open edit dialog.
        final DialogForm form = getDialogForm(command, context);

        // Get node for display configuration
        final CfgNode formConfigurationNode = form.getFormModel().createNode();

        // Convert to configuration to string
        String configValue = CfgTools.toString(formConfigurationNode);

        // Copy config string to operating system copy-paste
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // No clipboard owner is passed, so the command is not notified when other content replaces
        // this text.
        clipboard.setContents(new StringSelection(configValue), null);
        
        
        context.commandFinished();
    }
}
