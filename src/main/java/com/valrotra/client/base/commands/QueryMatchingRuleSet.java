/*
 * Lists the RuleSet entities that match the context entity in the target browser. The browser is
 * emptied and its selection remembered before the server call. The call is made on the RuleSet
 * type of the command's system. If the command was not canceled meanwhile, the results are shown
 * and the previous selection is restored through QueryRuleInstances.selectOldSelection. The result
 * is passed to commandFinished in both cases.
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

public class QueryMatchingRuleSet extends DefaultExecutable
{
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		IBrowser browser = (IBrowser) context.getTargetView(true);
		EntitySelection oldSelection = browser.getSelection();
		// Empties the browser before the server call so stale rows are not shown while waiting.
		browser.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);
		RelationListResult result = ServerApi.getClient().callObjectService(RelationListResult.class, "ValidateStructure.queryMatchingRuleSet", 
				EntityType.getInstance(command.getCommandEntityType().getSystem(), "RuleSet"), context.getEntity(), new Object[] {});
		// After a cancel during the call, the browser stays empty, yet the result still reaches
		// commandFinished.
		if (!context.isCanceled())
		{
			browser.show(result.getValue(), context.getBrowserConfig(EntityType.getInstance(command.getCommandEntityType().getSystem(), "RuleSet")), false);
			QueryRuleInstances.selectOldSelection(browser, oldSelection);
		}
		context.commandFinished(result.getValue());
	}
}
