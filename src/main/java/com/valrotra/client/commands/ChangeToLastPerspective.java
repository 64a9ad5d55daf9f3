/*
 * Switches back to the perspective that preceded the current one, as reported by the
 * PerspectiveManager. isAvailable disables the command when there is no predecessor. performAction
 * hands the actual switch to the ChangePerspective command, passing along this command's
 * configuration and the predecessor's name.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

/**
 * switches to the predecessor of the current perspective
 * 
 */
public final class ChangeToLastPerspective extends DefaultExecutable
{
    private static PerspectiveManager getPerspectiveManager()
    {
        return Application.instance().getPerspectiveManager();
    }

    private static IPerspective getCurrentPerspective()
    {
        return Application.instance().getCurrentPerspective();
    }
    
    public boolean isAvailable(Command command, CommandContext context)
    {
        if (!super.isAvailable(command, context))
            return false;
        
        // The predecessor is looked up again on every check, so availability follows whichever
        // perspective is current.
        if (this.getPredecessor() != null)
            return true;
        
        context.getCommandConfiguration().setDisabledReason(Translations.get("command.ChangeToLastPerspective.disabled.reason"));
        return false;
    }

    private IPerspective getPredecessor()
    {
        return getPerspectiveManager().getPredecessor(getCurrentPerspective());
    }
    
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        // Precondition: a predecessor exists, as confirmed by isAvailable; otherwise
        // getPerspectiveName would be called on null.
        String perspectiveName = this.getPredecessor().getPerspectiveName();
        Command changePerspective = CommandFactory.getInstance().get("ChangePerspective");
        // fillParameter runs before setParameter, so the "perspective" value set afterwards is the
        // one ChangePerspective reads, whatever the copied configuration carried.
        changePerspective.getConfiguration().fillParameter(command.getConfiguration());
        changePerspective.getParameter().setParameter("perspective", perspectiveName);
        changePerspective.execute();
        context.commandFinished();
    }
}
