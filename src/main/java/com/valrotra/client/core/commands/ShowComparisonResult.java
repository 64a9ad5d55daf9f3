/*
 * Opens the result of a structure comparison in the target comparison view when the command runs
 * on a node shown in a browser. It finds the tree node for the context's entity handle and uses
 * that node's relation as the result. It reads the comparison configuration from the "CORE"
 * attribute "configuration" of the client-context dialog registered for the browser. It passes
 * both, with the handle's browser configuration, to the view. For a view that is not a browser
 * nothing is shown, but the command is still marked finished.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.structurecomparison.IStructureComparisonView;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.tools.IStructureComparisonConfiguration;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Relation;

/**
 * Zeigt das Ergebnis eines Vergleichs in einem Vergleichs-View an.
 * Kommando sollte auf einem Struktur-Vergleichs-Knoten ausgef??hrt werden.
 *
 */
public class ShowComparisonResult extends DefaultExecutable {

    /**
     * When true, performAction looks up a browser configuration named like the current one plus
     * ".diff" for the same entity type, and shows the result with it.
     */
    @CommandPlugin(required=false)
    protected Boolean deriveBrowserViewFromComparison = false;

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		EntityHandle handle = context.getEntityHandle();
		IView view = handle.getEntityView();
		if (view instanceof IBrowser) {
			IBrowser browser = (IBrowser) view;
			EntityTreeNode node = browser.getEntityModel().getTreeNodeByHandle(handle);
			IStructureComparisonView comparisonView = (IStructureComparisonView) context.getTargetView(IStructureComparisonView.class, true);

			BrowserConfig browserConfig = browser.getBrowserConfigForHandle(handle);
			Relation result = node.getRelationNode();
			ClientContextInfo configurationInfo = ClientContextInfo.get("IStructureComparisonConfiguration", browser);
			Dialog configurationDialog = ClientContextManager.getDialog(configurationInfo);
			IStructureComparisonConfiguration configuration = (IStructureComparisonConfiguration) configurationDialog.getAttribute("configuration", "CORE").getValue();
			
			if (deriveBrowserViewFromComparison) {
				// Example: a current configuration named "parts" leads to a lookup of "parts.diff"
				// for the same entity type.
				BrowserConfig derivedConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(browserConfig.getEntityType(), browserConfig.getName() + ".diff");
				// If the returned configuration's name does not end in ".diff", the handle's own
				// configuration stays in use.
				if (derivedConfig.getName().endsWith(".diff")) {
					// Treat only a correct derived ".diff" name as a change of configuration. 
					browserConfig = derivedConfig;
				}
			}
			comparisonView.show(configuration, result, browserConfig);
		}
		// Reached for every kind of view, so the command completes even when nothing was shown.
		context.commandFinished();
	}

}
