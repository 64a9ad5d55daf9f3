/*
 * Turns drawing of lines between all rows of the JIDETable given as "view" on or off.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.webservice.CommandException;

/** switches the display of lines between all rows in browser on or off */
public class BrowserLines extends AbstractFilterableTableHeaderCommand {

	public BrowserLines() {}
	
	@Override
	public void performAction(Command cmd, CommandContext context) throws CommandException
	{
		JIDETable target = getJIDETable(context);
		
		// When "drawLines" is missing the default true is used, so a bare call switches the lines
		// on.
		boolean drawLines = context.getCommandParameter().getBooleanParameter("drawLines", true);
		target.setDrawLines(drawLines);
		
		context.commandFinished();
	}

}
