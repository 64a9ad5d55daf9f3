package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;

/**
 * Executes a relation query based on the current browser selection. Based on the resultType configured in the command 
 * the result is shown in the set table.
 * 
 */
public class GenericExpandRelation extends GenericWizzard
{
	public GenericExpandRelation()
	{
	}

	@Override
	public boolean isAvailable(Command command, CommandContext context)
	{
		if (context.getEntity() == null)
		{
			return false;
		}

		return true;
	}

	/**
	 * Collects all relations of the current command entity and shows them in
	 * the browser window.
	 */
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		// showRoot defaults to true: results are appended under the root entity's row rather than
		// replacing the table.
		boolean showRoot = context.getCommandParameter().getBooleanParameter("showRoot", true);
		// show the root entity if it is not present yet
		IBrowser browser = (IBrowser) context.getTargetView(true);
		if (context.isClearBrowser() && context.isShowResult())
		{
			// Clears the table first; the root is added only when the browser does not already
			// hold it.
			browser.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);

			if (showRoot)
			{
				EntityHandle[] handles = browser.getHandlesForEntity(context.getEntity());
				if(handles.length == 0)
				{
					EntityHandle handle = EntityHandle.copyHandle(context.getEntityHandle());
					browser.show(new EntityHandle[] { handle }, context.getResultType(command.getCommandEntityType()), context);
				}
			}
		}

		Relation[] result = getAllRelationsforEntityWithRoleInput(command, context);

		// A null result cancels but does not return; the isCanceled check skips the display, and
		// commandFinished is still called with null.
		if (result == null)
		{
			context.commandCanceled();
		}

		if (!context.isCanceled() && context.isShowResult())
		{
			if(showRoot)
			{
				// Waits until pending Swing updates have run so the root row shown above can be
				// found.
				SwingThreadRunner.waitForSwingUpdate();
				EntityHandle[] handles = browser.getHandlesForEntity(context.getEntity());
				// With no root row in the browser the relations are not shown, though the count
				// still is.
				if(handles.length > 0)
					browser.append(handles[0], result, context.getBrowserConfig(command.getCommandEntityType()), context.getTableName(),  true);
			}
			else
			{
				browser.show(result, context.getBrowserConfig(command.getCommandEntityType()), true,false);
			}

			context.showResultCount(result.length, context.isCloseDialogOnOk());
		}
		context.commandFinished(result);
	}
}
