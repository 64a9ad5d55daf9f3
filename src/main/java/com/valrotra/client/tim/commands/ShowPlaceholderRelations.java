/*
 * Either clears the relation area of a tabbed target view or fills it with relations for the
 * current entity. The choice depends on the boolean command parameter clearRelationArea, which
 * defaults to false. The relation browser configuration is looked up by the relationview
 * parameter, defaulting to placeholder, and the display is handed to
 * ShowRelationArea.showRelations.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.ShowRelationArea;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public class ShowPlaceholderRelations extends DefaultExecutable {
    
    @Override
    public boolean isAvailable(Command command, CommandContext context) {
        if (context.getEntity() == null) {
            return false;
        }
        return super.isAvailable(command, context);
    }
    
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        IView target = context.getTargetView(false);
        // Any other kind of target view makes the command do nothing.
        if (target instanceof ITabbedView) {
            if (context.getCommandParameter().getBooleanParameter("clearRelationArea", false)) {
                ((ITabbedView)target).clearRelationArea();
            } else {
                RelationBrowserConfig relationconfig;
                // A missing relationview parameter falls back to the placeholder configuration.
                relationconfig = context.getRelationBrowserConfig( context.getParameter("relationview", "placeholder") );         
                ShowRelationArea.showRelations(context, (ITabbedView) target, relationconfig);
            }
        }
    }
    
}
