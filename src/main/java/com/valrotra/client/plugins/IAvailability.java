/*
 * Plugin contract that tells whether a command may be offered in a given command context.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;

public interface IAvailability extends IPlugin {

	/**
	 * Check availability of a command
	 */
	public boolean isAvailable(Command command, CommandContext context);
}
