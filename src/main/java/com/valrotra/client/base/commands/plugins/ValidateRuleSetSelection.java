/*
 * Rejects a selection when any selected entity has a null or empty Name attribute, throwing a
 * CommandException with a translated message that names the entity's display text.
 */
package com.valrotra.client.base.commands.plugins;

import com.valrotra.client.core.plugins.IQueryAndSelectEntityValidator;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

public class ValidateRuleSetSelection implements IQueryAndSelectEntityValidator
{
	@Override
	public boolean validate(EntityHandle[] selectionList, CommandContext commandContext) throws CommandException {
		for (EntityHandle entityHandle : selectionList) {
			String ruleSetName = entityHandle.getEntity().getStringAttribute("Name");
			if (ruleSetName == null || ruleSetName.isEmpty()) {
				// Uses the same translation key as the rule instance validator, with the entity's
				// display text as argument.
				throw new CommandException(Translations.get("command.ValidateRuleSetSelection.invalidSelection",entityHandle.getEntity().getDisplay()));
			}
		}
   		return true;
   	}
       
    @Override
    public void configure(CfgNode config, CommandKey key) {}
}
