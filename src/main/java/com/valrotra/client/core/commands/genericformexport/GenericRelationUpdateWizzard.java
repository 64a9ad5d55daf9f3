/*
 * Exports an Update form for the relation behind the context's entity handle, and is available
 * only when that handle carries a relation. The server fills a fresh Dialog with the relation's
 * Update values. Those values and the relation type's Update command generate a dynamic form,
 * which is written to file.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.commands.GenericInfo;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

public class GenericRelationUpdateWizzard extends GenericWizzard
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
        Command c = CommandFactory.getInstance().get("Update", eh.getRelation().getType(), context.getPerspectiveName());
        Dialog d;
        try 
        {
            // The server call takes the relation's ID and type with an empty Dialog as input, and
            // returns the dialog the form is generated from.
            d = ServerApi.getClient().getDialogValues("Update", eh.getRelation().getID(), eh.getRelation().getType(), new Dialog());
            FormComponent form = GenericInfo.generateDynamicForm(c, eh.getRelation().getType(), d, "Update", true);
            writeFormToFile(form, context);
        } catch (CommandException e1)
        {
            // There is no return after commandFailed, so control continues and commandFinished
            // below runs on both the success and the failure path.
            context.commandFailed(e1);
        }
        context.commandFinished();        
        
    }
}
