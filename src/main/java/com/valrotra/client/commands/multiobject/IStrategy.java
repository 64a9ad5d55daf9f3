package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.tools.configuration.CfgException;

/**
 * Common root interface for all multi object execution strategies.
 */

interface IStrategy
{
	/**
	 * Called when the context is available.
	 * @param context
	 * @throws CfgException
	 */
	public void configure(CommandContext context) throws CfgException;
}
