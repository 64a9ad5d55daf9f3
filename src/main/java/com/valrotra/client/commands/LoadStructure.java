/*
 * Loads the stored structure named by the current entity's "Name" attribute through the
 * "StoreStructure.load" type service and shows the returned relations. The browser config defaults
 * to the one for the command's entity type. It is replaced by the stored browser type and name
 * from the entity's CORE attributes when useStoredResultBrowserType, true by default, allows it.
 * If the handle's view is a browser, the sub-structure under the handle is replaced; otherwise the
 * results go to the target browser.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.RelationListResult;

public final class LoadStructure extends DefaultExecutable
{
	
	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException
	{
		String entityName = cmdContext.getEntity().getStringAttribute("Name");
		RelationListResult children = ServerApi.getClient().callTypeService(RelationListResult.class, "StoreStructure.load", cmd.getCommandEntityType(), entityName);
		BrowserConfig config = cmdContext.getBrowserConfig(cmd.getCommandEntityType());
		if (cmdContext.getCommandParameter().getBooleanParameter("useStoredResultBrowserType", true) && cmdContext.getEntity().getAttribute("BrowserType", "CORE") != null && cmdContext.getEntity().getAttribute("BrowserName", "CORE") != null)
		{
			EntityType browserType = (EntityType) cmdContext.getEntity().getAttribute("BrowserType", "CORE").getValue();
			String browserName = (String) cmdContext.getEntity().getAttribute("BrowserName", "CORE").getValue();
			// Both attributes must exist and hold non-null values; otherwise the default config
			// stays.
			if (browserType != null && browserName != null)
			{
				config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(browserType, browserName);
			}
		}
		if (cmdContext.getEntityHandle().getEntityView() instanceof IBrowser)
		{
			IBrowser browser = (IBrowser) cmdContext.getEntityHandle().getEntityView();
			browser.removeSubStructure(cmdContext.getEntityHandle());
			browser.append(cmdContext.getEntityHandle(), children.getValue(), config, cmdContext.getTableName(), true);
		}
		else
		{
			IBrowser browser = cmdContext.getTargetBrowser(false);
			browser.show(children.getValue(), config, false, false);
		}
		cmdContext.commandFinished();
	}
}
