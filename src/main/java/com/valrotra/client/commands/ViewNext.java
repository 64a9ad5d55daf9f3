/*
 * Steps the target browser view forward one entry in that view's history, obtained from the
 * History singleton by the view's description. isAvailable enables the command only when the
 * inherited check passes, a target description is configured, the current perspective contains it,
 * and the history has a next state. performAction first closes the target browser's edit mode,
 * then restores the state after the current one and reports the command finished.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.IViewState;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.History;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

/**
 * Applies the 'Next' command of the currently active
 * browser view.
 * 
 */
public final class ViewNext extends DefaultExecutable {
	
    public boolean isAvailable(Command command, CommandContext context) {
        if(!super.isAvailable(command, context)) {
            return false;
        }
        ViewDescription viewDescription = command.getConfiguration().getTargetDescription();
        if(viewDescription == null) {
            return false;
        }
        IPerspective perspective = context.getPerspective();
        if(perspective == null || !perspective.contains(viewDescription)) {
            return false;
        }
        if(!History.getInstance().getHistory(context.getTargetView(false).getDescription()).hasNextState()) {
            // Only this failure path records a translated disabled reason; the earlier false
            // returns leave the reason unset.
            context.getCommandConfiguration().setDisabledReason(Translations.get("command.ViewNext.disabled.reason"));
            return false;
        }
        return true;
    }
	
	public void performAction(Command command, CommandContext context) throws CommandException {
        // If edit mode cannot be closed, the command is cancelled and no history state is
        // restored.
        if(!ensureTargetBrowserEditModeIsClosed(command, context, false)) {
            context.commandCanceled();
            return;
        }
	    IViewState state = context.getTargetView(true).getState();
	    // The next state is looked up relative to the view's current state.
	    IViewState newState = History.getInstance().getHistory(context.getTargetView(true).getDescription()).getNextState(state);
	    if(newState != null) {
	        context.getTargetView(true).restoreState(newState);
	    }
	    // Finishes even when no next state was found, leaving the view unchanged.
	    context.commandFinished();
	}
}
