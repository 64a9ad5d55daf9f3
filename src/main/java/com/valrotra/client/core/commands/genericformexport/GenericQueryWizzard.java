/*
 * Exports query forms for one or more entity types picked in a multiselection dialog that starts
 * from the command's type. Each chosen type goes through getFormComponentAndAddInfomessage, which
 * may yield a form and adds to the info lines. The collected lines are shown in one message, then
 * all built forms are written to file together and the command is finished.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.List;

public class GenericQueryWizzard extends GenericWizzard
{
  
    /* (non-Javadoc)
     * @see com.valrotra.client.kernel.Wizzard#performAction(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
     */
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        EntityType type = command.getCommandEntityType();
        EntityType[] types = null;
        MultiselectionChooseTypeDialog dialog = new MultiselectionChooseTypeDialog(type, ServerApi.getClient());
        try {
            // Aborting the dialog cancels the command and a failure inside it fails the command;
            // either way the method ends here.
            types = dialog.getResult();
        }
        catch(AbortException e) {
            context.commandCanceled(); return;
        }
        catch(FailedException e) {
            context.commandFailed(e); return;
        }
        
        // A null or empty selection is handled like a cancel, so no message is shown and nothing
        // is written.
        if(types == null) {
            context.commandCanceled(); return;
        }
        
        if(types.length < 1) {
            context.commandCanceled(); return;
        }
        
        List<String> infotext = new ArrayList<String>();
        List<FormComponent> forms = new ArrayList<FormComponent>();
        for (EntityType entityType : types)
        {
            FormComponent f = getFormComponentAndAddInfomessage("Query", infotext, entityType, command, context);
            // A null form is left out of the list that is written.
            if(f != null) {
                forms.add(f);
            }
        }
        threadsafeShowInfoMessages(TYPERESULTHEADER, TYPERESULTMESSAGE, infotext.toArray());
        
        //write forms
        writeFormsToFile(forms, context);
        context.commandFinished();        
        return;
    }

}
