/*
 * Shows the "message" parameter, default "no message", in a non-modal information dialog over the
 * main frame, with a translated title that includes the "creator" parameter. The command finishes
 * at once without waiting for the user to close the dialog.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.views.Statusbar;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.translator.Translations;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Show a server message 
 *
 */
public class ShowServerMessage extends DefaultExecutable
{
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException 
    {
        String message = context.getParameter( "message", "no message" );
        String creator=context.getParameter( "creator", "" );
     
        // The message type is the one the status bar uses for MESSAGE entries.
        JOptionPane optionPane = new JOptionPane(message, Statusbar.getMessageType(ServerLogEntry.Status.MESSAGE));
        JDialog dialog=optionPane.createDialog(Application.instance().getFrame(), Translations.get("text.command.ShowServerMessage.title",creator));
        // Non-modal, so setVisible returns immediately and commandFinished runs while the dialog
        // stays open.
        dialog.setModal( false );
        dialog.setVisible( true );
        
        context.commandFinished();
    }
    
    /**
     * No wait cursor is shown for this command.
     */
    @Override
    public boolean isShowWaitCursor( CommandContext context, String commandName ) {
        return false;
    }

}
