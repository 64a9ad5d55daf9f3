/*
 * Turns the 'input' command parameter into the command's result. Input starting with user-counter,
 * global-counter or type-counter gets the next ID from a server counter, left-padded with zeros to
 * the required length. Any other input is returned unchanged. Missing input, bad syntax or a bad
 * length ends the command with a CommandException.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.StringUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * Command to generate a default value from the 'input' parameter, using a user, global or type counter
 * zero-padded to the given length.
 *
 */
public final class GenerateDefaultValue extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		if(context.getCommandParameter().getParameter().getProperty("input") == null)
			throw new CommandException("'input' parameter is missing!");
		
		String input = context.getCommandParameter().getParameter().getProperty("input");
		
		try {	
			// The branches are not exclusive by else; a counter branch returns after it finishes, so the
			// final commandFinished(input) runs only for other input.
			if(input.startsWith("user-counter")){
				// createMessage always throws, so counter input without a ':' stops here.
				if(!input.contains(":"))
					createMessage(input, new String[] {"length"});
				
				// For example, "user-counter:length=6" parses "length=6"; pairs are split on ';'
				// and each key from its value on '='.
				Properties parameter = StringUtils.parseParameter(input.substring(input.indexOf(":")+1), new String[] {"length"}, ";", "=");
				// Passes the logged-in user's name as the first argument, where the global counter
				// passes "global-id".
				String id = ServerApi.getClient().generateUniqueID(ServerApi.getClient().getUsername(), "CORE", "Root");
				context.commandFinished(formatID(parameter, id));
				return;
			}
			
			if(input.startsWith("global-counter")){
				if(!input.contains(":"))
					createMessage(input, new String[] {"length"});
				
				Properties parameter = StringUtils.parseParameter(input.substring(input.indexOf(":")+1), new String[] {"length"}, ";", "=");
				String id = ServerApi.getClient().generateUniqueID("global-id", "CORE", "Root");
				context.commandFinished(formatID(parameter, id));
				return;
			}
			
			if(input.startsWith("type-counter")){
				if(!input.contains(":"))
					createMessage(input, new String[] {"system", "type", "length"});
				
				Properties parameter = StringUtils.parseParameter(input.substring(input.indexOf(":")+1), new String[] {"system", "type", "length"}, ";", "=");
				// The system and type given in the input pick the counter.
				String id = ServerApi.getClient().generateUniqueID("global-id", parameter.getProperty("system"), parameter.getProperty("type"));
				context.commandFinished(formatID(parameter, id));
				return;
			}
		}
		catch (Exception e){
			// Also wraps the CommandExceptions thrown by createMessage and formatID.
			throw new CommandException(e);
		}
		
		// Reached only for input that matches no counter prefix.
		context.commandFinished(input);
	}
	
	/**
	 * For example, id "42" with length 5 becomes "00042". An id already that long stays as it is.
	 * A missing or non-numeric length raises a CommandException.
	 */
	private Object formatID(Properties parameter, String id) throws CommandException {
		int length = 0;
		try{
			length = Integer.parseInt(parameter.getProperty("length"));
		}
		catch(NumberFormatException e){
			throw new CommandException(e);
		}
		
		while(id.length() < length)
			id = "0" + id;
		
		return id;
	}
	
	/**
	 * Declared void but always throws, so callers never continue past it.
	 */
	private void createMessage(String input, String[] requiredParameter) throws CommandException{
		throw new CommandException("parameter " + input + " has wrong syntax, usage ${something:key=value;key=value...}, keys:" + Arrays.asList(requiredParameter));
	}
}
