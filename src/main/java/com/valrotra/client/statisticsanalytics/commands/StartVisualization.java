/*
 * Command that opens the configured visualization view and starts it on the target browser's
 * content. isAvailable adds a check that the browser exports at least one content item.
 * performAction reads a configuration node from the command parameter, loads a view description
 * from its "view" child, obtains that view through the context and hands it the browser.
 */
package com.valrotra.client.statisticsanalytics.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IBrowser.Content;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.statisticsanalytics.IVisualizationView;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * {@link StartVisualization} is a command which provides visualizations for
 * the contents of the target browser. The configured view is initialized with
 * the visualization configuration and the contents.
 */
public class StartVisualization extends DefaultExecutable
{

	private static final String VISUALIZATION_VIEW_PARAMETER = "visualizationView";
	private static final String VIEW_ELEMENT = "view";

	@Override
	public boolean isAvailable(Command command, CommandContext context)
	{
		if (!super.isAvailable(command, context))
		{
			return false;
		}
		IBrowser browser = context.getTargetBrowser(false);
		// The content is exported only to count it; a null or empty array makes the command
		// unavailable.
		Content[] contents = browser.exportContent();
		return ((contents != null) && (contents.length != 0));
	}
	
    public void performAction(Command command, CommandContext context) throws CommandException
    {
		// The parameter has to be a CfgNode with a "view" child, or the cast or the load fails.
		CfgNode node = (CfgNode) context.getCommandParameter().getParameter(VISUALIZATION_VIEW_PARAMETER);
		ViewDescription visViewDesc = ViewDescription.load(node.getChild(VIEW_ELEMENT));
		IVisualizationView visView = (IVisualizationView) context.getView(visViewDesc, IVisualizationView.class, true);
		IBrowser browser = context.getTargetBrowser(false);
		// The view may do nothing if the browser's configuration defines no visualizations, yet
		// commandFinished() is still called.
		visView.startVisualization(browser);		
		context.commandFinished();
    }
}
