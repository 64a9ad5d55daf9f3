/*
 * Offers and runs a create-relation form export for a relation handle shown in a browser view.
 * isAvailable requires a handle that carries a relation and sits in an IBrowser view.
 * performAction then searches the browser's handles for the entity whose OBID equals the
 * relation's Left attribute and uses it as the selected handle of a Relater form configuration.
 * The resulting dialog drives a dynamic Create form for the relation type in the context entity's
 * system, and that form is written to file.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.commands.GenericInfo;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.util.Iterator;
import java.util.List;

public class GenericRelationCreateWizzard extends GenericWizzard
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
        
        //check the view
        if(context.getEntityHandle().getEntityView() == null) {
            return false;
        }
        
        //check the view Type
        if(!(context.getEntityHandle().getEntityView() instanceof IBrowser)) {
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
        // Role and relation name come from the clicked relation handle, not from a dialog.
        String rolestring = context.getEntityHandle().getRelationRole();
        String relationstring = context.getEntityHandle().getRelationName();                
        
       Dialog dialog = new Dialog();
       EntityHandle eh;
       IView  iv = context.getEntityHandle().getEntityView();
       IBrowser ib =(IBrowser) iv;
     
       List<?> l = ib.getEntityModel().getAllHandles();
       Iterator<?> it = l.iterator();
       eh = null;
       // The relation's Left MP attribute names the OBID to look for. Without it, target is null
       // and no entity can match, because equals against null is false.
       Attribute at = context.getEntityHandle().getRelation().getAttribute("Left", "MP");
       String target = at==null?null:at.getValue().toString();
       // eh stays set only when the loop breaks on a match; every other path leaves it null. For
       // example, with target "42" and handles whose OBIDs are "7" and "42", the first handle
       // resets eh to null and the second breaks with eh on it.
       while (it.hasNext()) {
           Object o = it.next();
           if (o instanceof EntityHandle) {
               eh = (EntityHandle) o;
           }
           else
           {
               continue;
           }
           Entity entity = eh.getEntity();
           if (entity == null) {
               eh = null;
               continue;
           }
           Attribute attribute = entity.getAttribute("OBID", "MP");
           if (attribute == null) {
               eh = null;
               continue;
           }
           Object val = attribute.getValue();
           if (val.toString().equals(target)) {
               // hit it
               break;
           }
           // doesn't match
           eh = null;
       }
       // No matching entity among the browser's handles ends the command as failed with
       // ERR_NOENTITY.
       if (eh == null) {
           context.commandFailed(new Throwable(ERR_NOENTITY)); return;
       }
       
       //we need to pass the Rolestrinf and RelationString to the Dialog
        dialog.addAttribute(new Attribute("RIGHT_ID", "MP", context.getEntity().getID()));
        dialog.addAttribute(new Attribute("RELATION_ROLE_PARAMETER", "MP", rolestring));
        dialog.addAttribute(new Attribute("RELATION_CLASS", "MP", relationstring));

        
        FormConfiguration config = new FormConfiguration(command, context, this);
        config.setFetchServerDialog(context.getCommandParameter().getBooleanParameter("getDialogValues", true));
        config.setAdditionalDialogAttributes(dialog);
        config.setDialogCommand("Relater");
        // The handle found in the browser becomes the selected side, and the context entity
        // becomes the dropped side.
        config.setSelectedEntityHandle(eh);
        config.setDroppedEntityHandle(EntityHandle.createHandle(context.getEntity()));
        config.setEntityCommand(true);
        // The relation type is resolved in the system of the context entity's type, and the same
        // resolution is repeated for the command lookup and form generation below.
        config.setEntityType(EntityType.getInstance(context.getEntity().getType().getSystem(), relationstring));
        
        Dialog d = config.constructDialogObject();        
         
        Command c = CommandFactory.getInstance().get("Create", EntityType.getInstance(context.getEntity().getType().getSystem(),relationstring), context.getPerspectiveName());
        FormComponent form = GenericInfo.generateDynamicForm(c, EntityType.getInstance(context.getEntity().getType().getSystem(),relationstring), d,"Create", true);
        form.setButtonBar(GenericInfo.generateDefaultButtonBar(c, d));
        
        writeFormToFile(form, context);        
        context.commandFinished();
        
    }

}
