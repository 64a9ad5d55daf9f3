/*
 * Lets the user leave edit mode on the selected entity handles. isAvailable enables the command
 * only while at least one handle in the context is being edited. performAction stops table editing
 * in any browser showing a handle, drops the handle's pending entity and relation dialogs and
 * clears both modified flags, then recomputes command states for the current selection.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

public final class CancelEditTreetableRow extends DefaultExecutable
{
    public boolean isAvailable(Command command, CommandContext context)
    {
        if (!super.isAvailable(command, context))
            return false;
        
        CommandContext cc = context;
        
        EntityHandle[] hs = cc.getEntityHandles();
        
        // One handle in edit mode is enough to enable the command. With an empty handle array the
        // loop does nothing, and the command is disabled with a translated reason.
        for (EntityHandle h : hs)
        {
        	if (h.isInEditMode())
        		return true;        	
        }
        
        context.getCommandConfiguration().setDisabledReason(Translations.get("command.CancelEditTreetableRow.disabled.reason"));
        return false;
    }

    public void performAction(Command command, CommandContext context) throws CommandException
    {
        EntityHandle[] hs = context.getEntityHandles();
        
        for (EntityHandle h : hs)
        {
        	// Only a handle whose view is a browser has a table editor to stop; for any other view
        	// the loop goes straight to clearing the handle state.
        	if (h.getEntityView() instanceof IBrowser b)
        		b.stopTableEditing();
        	
            h.setEntityDialog(null);
            h.setModifiedEntity(false);
    		h.setRelationDialog(null);
    		h.setModifiedRelation(false);
        }
        
        // This runs after the loop, so command availability is worked out from handles that have
        // already been reset.
        CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
        context.commandFinished();
    }    
}
