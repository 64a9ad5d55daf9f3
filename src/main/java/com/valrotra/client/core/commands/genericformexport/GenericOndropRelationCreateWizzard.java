/*
 * Builds and exports a create form for a relation made by a drop. A role dialog asks for role,
 * relation class and system. The dropped context entity and the drop destination then go into a
 * form configuration, whose dialog feeds a dynamic Create form with a default button bar. The form
 * is written to file and the command finished, and cancelling the role dialog cancels the command
 * before anything is built.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.commands.GenericInfo;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

public class GenericOndropRelationCreateWizzard extends GenericWizzard
{

    /* (non-Javadoc)
     * @see com.valrotra.client.kernel.Wizzard#performAction(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
     */
    public void performAction(Command command, CommandContext context)
            throws CommandException
    {
        //call dialog
        RoleInputDialog rid = new RoleInputDialog(command, context, true);
        // showDialog returning false means the user did not confirm, so no form is built or
        // written.
        if(!rid.showDialog())
        {
            context.commandCanceled();
            return;
        }
                
        String rolestring = rid.getRole();
        String relationstring = rid.getRelation();
        
        //get the destinationHandle
        EntityHandle destinationHandle = context.getCommandParameter().getDestinationHandle();                
        
        //we need to pass the Rolestrinf and RelationString to the Dialog
        Dialog dialog = new Dialog();
        // The three MP attributes carry the dropped entity's ID, the chosen role and the relation
        // class into the Relater dialog as additional attributes.
        dialog.addAttribute(new Attribute("RIGHT_ID", "MP", context.getEntity().getID()));
        dialog.addAttribute(new Attribute("RELATION_ROLE_PARAMETER", "MP", rolestring));
        dialog.addAttribute(new Attribute("RELATION_CLASS", "MP", relationstring));
            
        FormConfiguration config = new FormConfiguration(command, context, this);
        // Whether server dialog values are fetched follows the getDialogValues command parameter,
        // with true passed as the fallback.
        config.setFetchServerDialog(context.getCommandParameter().getBooleanParameter("getDialogValues", true));
        config.setAdditionalDialogAttributes(dialog);
        config.setDialogCommand("Relater");
        config.setSelectedEntityHandle(destinationHandle);
        // The context entity is the dropped side and the destination handle the selected side of
        // the configured relation.
        config.setDroppedEntityHandle(EntityHandle.createHandle(context.getEntity()));
        config.setEntityCommand(true);
        config.setEntityType(EntityType.getInstance(rid.getSystem(), relationstring));
        
        Dialog d = config.constructDialogObject();        
         
        // The Create command is looked up for the chosen system and relation type in the current
        // perspective. Together with the constructed dialog it drives both the generated form and
        // its button bar.
        Command c = CommandFactory.getInstance().get("Create", EntityType.getInstance(rid.getSystem(),rid.getRelation()), context.getPerspectiveName());
        FormComponent form = GenericInfo.generateDynamicForm(c, EntityType.getInstance(rid.getSystem(),rid.getRelation()), d,"Create", true);
        form.setButtonBar(GenericInfo.generateDefaultButtonBar(c, d));
        
        writeFormToFile(form, context);        
        context.commandFinished();
        
    }   
}
