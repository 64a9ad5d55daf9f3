/*
 * Exports the info form of the context's entity. The inherited getInfoFormForType builds the form
 * from the entity and its type, then the form is written to file and the command is finished. A
 * GenericFormException fails the command instead.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class GenericInfoWizzard extends GenericWizzard
{
 
    /* (non-Javadoc)
     * @see com.valrotra.client.kernel.Wizzard#performAction(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
     */
    public void performAction(Command command, CommandContext context)
            throws CommandException
    {
        FormComponent form = null;
        try {
            form = getInfoFormForType(context.getEntity(), 
                     context.getEntity().getType(), command, context);
        } catch (GenericFormException e) {
            // Returning here keeps a null form from reaching writeFormToFile and stops the command
            // from being reported as both failed and finished.
            context.commandFailed(e); return;
        }
        
        writeFormToFile(form, context);
        context.commandFinished();        
    }
}
