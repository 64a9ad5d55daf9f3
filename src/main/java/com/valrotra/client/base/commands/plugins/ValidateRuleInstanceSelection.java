/*
 * Rejects a selection of entities when any of them lacks a rule class name, so the
 * query-and-select step fails with a translated message naming that entity.
 */
package com.valrotra.client.base.commands.plugins;

import com.valrotra.client.core.plugins.IQueryAndSelectEntityValidator;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

public class ValidateRuleInstanceSelection implements IQueryAndSelectEntityValidator {

	@Override
	public boolean validate(EntityHandle[] handle, CommandContext context) throws CommandException {
		// Stops at the first bad entity; an empty array passes and returns true.
		for (EntityHandle entityHandle : handle) {
			String className = entityHandle.getEntity().getStringAttribute("RuleClassName");
			// Null and empty string are both treated as missing.
			if (className == null || className.equals("")) {
				throw new CommandException(Translations.get("command.ValidateRuleSetSelection.invalidSelection",
						entityHandle.getEntity().getDisplay()));
			}
		}
		return true;
	}

	@Override
	public void configure(CfgNode node, CommandKey commandKey) {
	}

}
