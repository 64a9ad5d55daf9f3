package com.valrotra.client.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * This plugin is used by various commands to determine whether or not a certain command 
 * or action may be executed on the server for the current user. 
 */
public interface IAccessCheck extends IPlugin{

	/**
	 * Returns whether the action named by accessKey is allowed for the current user.
	 */
	public boolean isAccessValid(String accessKey, Command command, CommandContext context) throws CommandException;
	
	/**
	 * Message shown when isAccessValid returns false.
	 */
	public String getAccessDeniedMessage(String accessKey, Command command, CommandContext context);
}
