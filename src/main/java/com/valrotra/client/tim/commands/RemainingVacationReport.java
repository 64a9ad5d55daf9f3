/*
 * Shows a report of remaining vacation days in a browser without asking for input. Starting the
 * command goes straight to okButtonPressed, which calls the report type service with only the
 * command's entity type, displays the returned entities and closes the dialog with a null result.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityListResult;

public class RemainingVacationReport extends DefaultExecutable
{

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        okButtonPressed(command, context);
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {

        EntityListResult result = ServerApi.getClient().callTypeService(
                EntityListResult.class,
                "MonthlyOrderReport.reportVacationDaysLeft",
                command.getCommandEntityType()
                        );
        showInBrowser(result.getValue(), context, command);
        
        context.closeDialogAndFinish(null); 
    }

}
