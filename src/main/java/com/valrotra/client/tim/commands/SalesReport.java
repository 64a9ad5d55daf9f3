/*
 * Builds a sales report from dialog input and lists it in a browser. performAction opens an
 * entity-less dialog for MonthlyOrderReport.reportSales. When it is confirmed, okButtonPressed
 * sends the dialog values to the same service, shows the returned entities and closes the dialog
 * with a null result.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityListResult;

public class SalesReport extends DefaultExecutable
{

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        showDialogWithoutEntity(command, context, "MonthlyOrderReport.reportSales");
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {

        EntityListResult result = ServerApi.getClient().callTypeService(
                EntityListResult.class,
                "MonthlyOrderReport.reportSales",
                command.getCommandEntityType(),
                context.getDialogValues()
                        );
        showInBrowser(result.getValue(), context, command);
        
        context.closeDialogAndFinish(null); 
    }

}
