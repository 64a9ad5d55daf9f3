/*
 * Exports the info form of the relation behind the context's entity handle. isAvailable requires a
 * handle that carries a relation. performAction looks up the Info command for the relation's type
 * in the current perspective and passes it, rather than the invoking command, to
 * getInfoFormForType. The form is then written to file, or the command fails on a
 * GenericFormException.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;

public class GenericRelationInfoWizzard extends GenericWizzard
{

    /* (non-Javadoc)
     * @see com.valrotra.client.kernel.Wizzard#isAvailable(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
     */
    public boolean isAvailable(Command command, CommandContext context)
    {
        //check handle
        if(context.getEntityHandle() == null) {
            return false;
        }
     
        //check that the entityhandle is a relation
        if(context.getEntityHandle().getRelation() == null) {
            return false;
        }
        
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.valrotra.client.kernel.Wizzard#performAction(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
     */
    public void performAction(Command command, CommandContext context)
            throws CommandException
    {
        EntityHandle eh = context.getEntityHandle();
        // Both the command lookup and the form use the relation's type, not the type of the entity
        // the handle was opened from.
        Command c = CommandFactory.getInstance().get("Info", eh.getRelation().getType(), context.getPerspectiveName());
        FormComponent form = null;
        try {
            form = getInfoFormForType(eh.getRelation(), 
                     eh.getRelation().getType(), c, context);
        } catch (GenericFormException e) {
            // Returning keeps a failed command from also being finished and a null form from being
            // written.
            context.commandFailed(e); return;
        }
        
        writeFormToFile(form, context);
        context.commandFinished();        
        
    }
}
