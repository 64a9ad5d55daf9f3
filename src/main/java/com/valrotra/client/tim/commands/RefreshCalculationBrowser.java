/*
 * Asks the resource plan service for calculation results over a period and shows them in the
 * target browser. The optional plugin fields startDate and weeks are sent as BASE attributes of a
 * ResourcePlanEntry Dialog. isAvailable hides the command until a start date is set.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.EntityListResult;

public class RefreshCalculationBrowser extends DefaultExecutable
{

    @CommandPlugin(required = false)
    ShortDate startDate;

    @CommandPlugin(required = false)
    Integer weeks;
    
    @Override
    public boolean isAvailable(Command command, CommandContext context)
    {
        if (startDate == null)
            return false;
        
        return super.isAvailable(command, context);
    }
    
    @Override
    public void performAction( Command command, final CommandContext context ) throws CommandException
    {

        Dialog d = new Dialog();
        d.setType(EntityType.getInstance("BASE", "ResourcePlanEntry"));
        
        d.addAttribute(new Attribute("StartDate", "BASE", startDate));
        d.addAttribute(new Attribute("Weeks", "BASE", weeks));
        
        EntityListResult calculationResult = ServerApi.getClient().callTypeService(
            EntityListResult.class,
            "ResourcePlanService.queryCalculation",
            command.getCommandEntityType(),
            d);
        
        IBrowser calculationBrowser = context.getTargetBrowser(false);
        // The result is shown with the browser configuration of BASE OrderSum rather than that of
        // the command's entity type, and the target browser is requested with false, where the
        // query commands pass true.
        calculationBrowser.show(EntityHandle.createHandle(calculationResult.getValue()),
            context.getBrowserConfig( EntityType.getInstance( "BASE", "OrderSum" ) ), true );
        
        context.commandFinished();
    }

}
