/*
 * Opens the "ResourcePlanService.fillWeek" dialog without an entity. On OK it calls that service
 * at type level with the dialog values alone and closes the dialog.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityListResult;

public class FillWeekResourcePlanEntry extends DefaultExecutable
{
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		showDialogWithoutEntity(command, context, "ResourcePlanService.fillWeek");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException
	{
		// No selected entity is passed and the returned list is not used, so no view is refreshed
		// here.
		ServerApi.getClient().callTypeService(EntityListResult.class, "ResourcePlanService.fillWeek", command.getCommandEntityType(), new Object[] { context.getDialogValues() });
		context.closeDialogAndFinish(null);
	}
}
