package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;

/**
 * The availability strategy checks whether a certain strategy
 * should be available (menu item appears) and enabled (menu
 * item is enabled).
 */

public interface IAvailabilityStrategy extends IStrategy
{
	/**
	 * Checks whether the multi object command is available (i.e. whether the menu item
	 * appears). If this method returns false there is no reason to call any of the other
	 * methods in this class, as the command will not be executed.
	 */
	public boolean isAvailable(IMultiObjectExecutable executable, Command command, CommandContext context);

	/**
	 * If {@link #isAvailable} returns false this method returns
	 * the reason why the command is not available as a translation key (without the "." prefix)
	 */
	public String getDisabledReason();
}
