/*
 * Lists the rule instances of the context entity in the target browser, using the same pattern as
 * the other query commands. It remembers the selection, empties the browser, calls
 * "AddRuleInstance.getRuleList" and, if not canceled, shows the results with the RuleInstance
 * browser config. It also holds selectOldSelection, which the other query commands use to restore
 * the previous selection after the rows are rebuilt.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.RelationListResult;

public class QueryRuleInstances extends DefaultExecutable
{
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		IBrowser browser = (IBrowser) context.getTargetView(true);
		EntitySelection oldSelection = browser.getSelection();
		browser.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);
		// An empty Dialog is passed as the only argument.
		RelationListResult result = ServerApi.getClient().callObjectService(RelationListResult.class, "AddRuleInstance.getRuleList", 
				command.getCommandEntityType(), context.getEntity(), new Object[]{new Dialog()});
		if (!context.isCanceled())
		{
			((IBrowser) context.getTargetView(true)).show(result.getValue(), context.getBrowserConfig(EntityType.getInstance(command.getCommandEntityType().getSystem(), "RuleInstance")), false);
			QueryRuleInstances.selectOldSelection(browser, oldSelection);
		}
		context.commandFinished(result.getValue());
	}
	
    /**
     * Static helper method to reselect the element which was selected before.
     * This is used after refresh to always show the same item beeing selected.
     * @param browser The browser which needs a preselected element.
     * @param oldSelection The old selection of the browser.
     */
    public static void selectOldSelection(IBrowser browser, EntitySelection oldSelection)
	{
		// With nothing selected before, there is nothing to restore.
		if (oldSelection.getSelection() != null)
		{
			// Lookup is by entity because show rebuilt the handles; when the entity occurs in
			// several rows, the first handle is used.
			EntityHandle[] handles = browser.getHandlesForEntity(oldSelection.getSelection().getEntity());
			if (handles.length > 0)
			{
				// Each wait lets Swing finish the previous tree change, so expanding, scrolling
				// and selecting act on rows that already exist.
				SwingThreadRunner.waitForSwingUpdate();
				browser.expandRow(handles[0], true);
				SwingThreadRunner.waitForSwingUpdate();
				browser.ensureRowIsVisible(handles[0]);
				SwingThreadRunner.waitForSwingUpdate();
				browser.setSelection(handles[0], true);
			}
		}
	}
}
