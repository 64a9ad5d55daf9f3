/*
 * Lists every RuleSet of the command's system in the target browser. It follows the same steps as
 * the other query commands: remember the selection, empty the browser, call the server, then show
 * the results and restore the selection unless canceled. Here the call is a type service with no
 * object and no arguments. The result is passed to commandFinished even after a cancel.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.RelationListResult;

public class QueryRuleSet extends DefaultExecutable
{
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		IBrowser browser = (IBrowser) context.getTargetView(true);
		EntitySelection oldSelection = browser.getSelection();
		browser.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);
		// Type-level call: unlike QueryMatchingRuleSet, no context entity is sent.
		RelationListResult result = ServerApi.getClient().callTypeService(RelationListResult.class, "ValidateStructure.queryRuleSet", 
				EntityType.getInstance(command.getCommandEntityType().getSystem(), "RuleSet"), new Object[] {});
		if (!context.isCanceled())
		{
			browser.show(result.getValue(), context.getBrowserConfig(EntityType.getInstance(command.getCommandEntityType().getSystem(), "RuleSet")), false);
			QueryRuleInstances.selectOldSelection(browser, oldSelection);
		}
		context.commandFinished(result.getValue());
	}
}
