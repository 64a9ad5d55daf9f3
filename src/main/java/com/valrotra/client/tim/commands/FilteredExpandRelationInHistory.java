/*
 * Shows an entity's relations in a history view. isAvailable requires the base checks and an
 * entity that supports the command type's system, and otherwise records a translated reason for
 * the disabled state. performAction reads the relation and role from the context and asks the
 * server for the source entity's relations. It uses the expand attributes of the current browser's
 * root configuration. The relations are shown in the target history view, and a null answer clears
 * that view and raises an error.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.translator.Translations;

public class FilteredExpandRelationInHistory extends DefaultExecutable
{

	@Override
	public boolean isAvailable(Command command, CommandContext context)
	{
		// The base availability rules are checked first. The system check below runs only when
		// they pass.
		if (!super.isAvailable(command, context))
		{
			return false;
		}

		if (context.getEntity().isSupportedSystem(command.getCommandEntityType().getSystem()))
		{
			return true;
		}
		// The reason is set on the command configuration before returning false, so the disabled
		// command can show why.
		context.getCommandConfiguration().setDisabledReason(Translations.get("command.ExpandRelationTreeInBrowser.disabled.reason"));
		return false;
	}

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		String relation = CommandTools.getRelation(context);
		String role = CommandTools.getRole(context);
		context.getCommandParameter().getSourceHandle().getEntity();


		// The target view must be an IHistoryView and the entity's view an IBrowser. Any other
		// view makes the cast throw ClassCastException.
		IHistoryView historyView = (IHistoryView)context.getTargetView(true);
		IBrowser browser = (IBrowser)context.getEntityHandle().getEntityView();
		RelationListResult result;
		// Building the expand attributes from the root browser configuration makes the server fill
		// the same attributes that browser displays. An empty Dialog is passed as the filter.
		result = ServerApi.getClient().getRelations(browser.getRootBrowserConfig().
				buildExpandAttributes(), command.getCommandEntityType(), context.getCommandParameter().getSourceHandle().getEntity(), role, relation, new Dialog());

		// A null result clears the history view first, so no stale relations remain, and then
		// aborts with a translated CommandException instead of finishing.
		if (result==null)
		{
			historyView.clear();
			throw new CommandException(Translations.get("No history available."));
		}

		Relation[] relations = result.getValue();
		historyView.show(relations, command, null);
		context.commandFinished();
	}

}
