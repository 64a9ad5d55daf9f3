/*
 * Calls getInstance() on RendererConfigManager and VisualizationConfigManager only for the side
 * effect of creating them, discarding the results, then reports the command finished.
 */
package com.valrotra.client.statisticsanalytics.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.statisticsanalytics.VisualizationConfigManager;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfigManager;
import com.valrotra.client.webservice.CommandException;

public class InitVisualization extends DefaultExecutable
{

	public void performAction(Command command, CommandContext context)
			throws CommandException
	{	
		RendererConfigManager.getInstance(); // Init
		VisualizationConfigManager.getInstance(); // Init
		
		context.commandFinished();
	}
}
