package com.valrotra.client.commands.multiobject;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.tools.configuration.CfgException;

/**
 * Multi-object command is available only when a single-object sub-command for every selected
 * entity is available.
 */
public class AvailableIfAllSingleAvailable implements IAvailabilityStrategy
{
	String disabledReason = "";
	
	@Override
	public void configure(CommandContext context) throws CfgException {
	}
	
	/**
	 * Checks for each selected object if its corresponding single object command is available
	 */
	@Override
	public boolean isAvailable(IMultiObjectExecutable executable, Command command, CommandContext context)
	{
		// Reset on every check so a reason from an earlier, failed check does not survive a
		// passing one.
		disabledReason = "";
		
		EntityHandle[] objects = context.getEntityHandles();
		// Stops at the first unavailable entity and keeps only that entity's reason. An empty
		// selection counts as available.
		for (EntityHandle object : objects) {
			Command partial = createPartialCommand(executable, command, context, object);
			if (!partial.isAvailable()) {
				//We save the disabled reason from the single object executable
				//in order to display it to the user.
				disabledReason = partial.getConfiguration().getDisabledReason();
				return false;
			}
		}
		return true;
	}

	private Command createPartialCommand(
			IMultiObjectExecutable executable, 
			Command command, 
			CommandContext context,
			EntityHandle object) 
	{
		// Marking the sub-command partial makes its isAvailable test this one entity and skip the
		// strategy, which avoids recursing into this check.
		Command subCommand = executable.createSingleObjectCommand(command, context, object);
		((IMultiObjectExecutable)subCommand.getExecutable()).setPartialCommand(true);
		CommandTools.setPartOfMultiSelection(subCommand);
		return subCommand;
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.commands.multiobject.IAvailabilityStrategy#getDisabledReason()
	 */
	@Override
	public String getDisabledReason() {
		return disabledReason;
	}
}
