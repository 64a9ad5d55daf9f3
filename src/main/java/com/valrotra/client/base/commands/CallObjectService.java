/*
 * Calls a server object service once for each selected entity. isAvailable enables the command
 * only when every selected entity has the attribute "rule." plus the command name set to "true".
 * At the first entity that lacks the attribute or holds another value, it records a disabled
 * reason and returns false. performAction calls the configured service, or else the service named
 * after the command, and finishes without a result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class CallObjectService extends DefaultExecutable {

	/**
	 * service to call; defaults to the command name
	 */
	@CommandPlugin(required=false)
	private String service = null;
	
	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context))
			return false;

		// With no selected handles the loop is skipped, so availability rests only on the base
		// check.
		for (EntityHandle entityHandle : context.getEntityHandles()) {
			String ruleValue = entityHandle.getEntity().getStringAttribute("rule."+context.getCommand().getCommandKey().getCommandName());
			if (ruleValue==null) {
				context.getCommandConfiguration().setDisabledReason("rule."+context.getCommand().getCommandKey().getCommandName()+" is missing.");
				return false;
			}
			// Only the exact string "true" enables the command; a value such as "TRUE" or "yes"
			// disables it, and the attribute's display value goes into the reason.
			if (!(ruleValue.equals("true"))) {
				context.getCommandConfiguration().setDisabledReason("rule."+context.getCommand().getCommandKey().getCommandName()+" not allowed:"+entityHandle.getEntity().getAttributeDisplay("rule."+context.getCommand().getCommandKey().getCommandName()));
				return false;
			}
		}

		return true;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void performAction(Command command, CommandContext context) throws CommandException {
		String serviceName = service != null ? service : command.getCommandKey().getCommandName();
		
		for (EntityHandle handle : context.getEntityHandles()) {
			Entity entity = handle.getEntity();
			// Each result is discarded. If a call throws, the entities after it are not processed
			// and commandFinished is not reached.
			ServerApi.getClient().callObjectService(EntityResult.class, serviceName, entity.getType(), entity);
		}

		context.commandFinished();
	}
}
