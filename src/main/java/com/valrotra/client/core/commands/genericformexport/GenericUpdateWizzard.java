/*
 * Exports the update form of the context's entity. getUpdateFormForType builds it from the entity
 * and its type, then the form is written to file and the command finished; a GenericFormException
 * fails the command and returns early.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class GenericUpdateWizzard extends GenericWizzard
{
    /* (non-Javadoc)
     * @see com.valrotra.client.kernel.Wizzard#performAction(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
     */
    public void performAction(Command command, CommandContext context)
            throws CommandException
    {
        FormComponent form = null;
        try {
            form = getUpdateFormForType(context.getEntity(), 
                     context.getEntity().getType(), command, context);
        } catch (GenericFormException e) {
            context.commandFailed(e); return;
        }
        
        writeFormToFile(form, context);
        context.commandFinished();        
    }   
}
