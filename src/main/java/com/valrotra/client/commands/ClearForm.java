/*
 * Stops the command currently running in the context's form view. If the form has a dialog form
 * and this command carries "hideEnclosingFloatingView", that flag is first copied into the dialog
 * form's own context, so the aborted form command sees it. Without a form view the command only
 * finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * command to clear (newform content) the dialogform 
 *
 */
public final class ClearForm extends DefaultExecutable
{

    public void performAction(Command command, CommandContext context) throws CommandException
    {
        IForm formView = context.getFormView(false);
        if (formView != null)
        {
        	if (formView.getDialogForm() != null)
        	{
	        	CommandContext ctx = formView.getDialogForm().getFormContext();
	        	// The flag is copied only when this command defines it; otherwise the dialog
	        	// form's context keeps its own setting.
	        	if (context.getCommandParameter().hasParameter("hideEnclosingFloatingView"))
	        	{
	                boolean desiredCloseMode = context.getCommandParameter().getBooleanParameter("hideEnclosingFloatingView", true);
	                ctx.getCommandParameter().setBooleanParameter("hideEnclosingFloatingView", desiredCloseMode);
	        	}
        	}
            
            // abort the command currently running in the form
        	formView.abortCommandExternal();
        }
        context.commandFinished();
    }
}
