/*
 * Starts a workflow in two steps: performAction opens the "StartWorkflow" dialog without an
 * entity, and okButtonPressed reads its values and calls the server. The workflow is bound to the
 * current item when either the command parameter or the dialog's ItemWorkflow field says so.
 * Otherwise a type-level workflow is started for the command's entity type.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.result.EntityResult;

public class StartWorkflow extends DefaultExecutable{

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		showDialogWithoutEntity(command, context, "StartWorkflow");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException
	{
		ClientIDAttribute itemId = null;
		// The dialog field is compared ignoring case, while the command parameter must be exactly
		// "true".
		boolean isItemWorkflow = context.getDialogValues().getStringAttribute("ItemWorkflow", command.getCommandEntityType().getSystem()).equalsIgnoreCase("true");
		if(context.getParameter("itemWorkflow", "false").equals("true") || isItemWorkflow)
		{			
			// Without a selected entity the command is canceled and an exception raised, so no
			// server call is made.
			if(context.getEntity() == null)
			{	
				context.commandCanceled();
				throw new CommandException("No item selected (itemWorkflow == true)");
			}
			itemId = context.getEntity().getID();
		}
		
		if(itemId != null)
		{
			ServerApi.getClient().callObjectService(EntityResult.class,
						"Workflow.startWorkflow",
						command.getCommandEntityType(),
						context.getEntity(),
						new Object[] 
							{context.getDialogValues()});		
		}
		else
		{
			ServerApi.getClient().callTypeService(EntityResult.class, 
					"Workflow.startTypeWorkflow", 
					command.getCommandEntityType(),
					new Object[] { context.getDialogValues() } );
		}
		
		// Only an item workflow works on a shown entity, so only then is that entity refreshed
		// before the dialog closes.
		if(itemId != null)
			CommandTools.forceEntityRefresh(context.getEntity()); 
		context.closeDialogAndFinish(null);
	}

}
