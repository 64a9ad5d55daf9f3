/*
 * Lists the orders linked to the user held in the selected entity's UserEntity attribute.
 * isAvailable needs an entity that has that attribute. performAction fetches the user's
 * BaseUserOrderRelationLeft relations from the server and shows them in the target browser with
 * the Order browser configuration.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;

public class ShowOrdersForPlaceholder extends DefaultExecutable {
    
    @Override
    public boolean isAvailable( Command command, CommandContext context )
    {
        // The null check must come first because the next check calls getAttribute on the entity.
        if (context.getEntity() == null)
        { 
            return false;
        }
        if (context.getEntity().getAttribute("UserEntity", "BASE") == null)
        {
            return false;
        }
        return super.isAvailable(command, context);
    }
    
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {

        IView target = context.getTargetBrowser(true);
        
        // When the target is not a browser nothing is fetched, but the command is still finished
        // below.
        if (target instanceof IBrowser) {
            // The cast relies on the attribute value being an Entity; isAvailable only checks that
            // the attribute exists.
            Entity user = (Entity)context.getEntity().getAttribute("UserEntity", "BASE").getValue();    
            Relation[] relations = ServerApi.getClient().getRelations( null, user.getType(), user, "BaseUserOrderRelationLeft", "BaseUserOrderRelationLeft", new Dialog() ).getValue();  
            ((IBrowser)target).show(relations, context.getBrowserConfig( EntityType.getInstance("BASE", "Order") ), true);             
        }
        context.commandFinished();      
    }
}
