/*
 * Deletes or stores a browser configuration on the server, chosen by the "action" parameter. On
 * the store path the edited BrowserConfig becomes a config node, is wrapped in a "Browser"
 * ConfigItemObject carrying the initial hash of the loaded "attribute" configuration, and is sent
 * to the server; afterwards the node is registered locally as a user configuration together with
 * the previous configuration.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

public final class StoreClientConfiguration  extends DefaultExecutable 
{
	@Override
	public void performAction( Command command, CommandContext context ) throws CommandException
	{		
		// Only the exact value "delete" removes the named configuration; any other value is
		// handled as a store request.
		String action = command.getParameter().getParameter("action").toString();

		if (action.equals("delete")){

			String name = command.getParameter().getParameter("browserName").toString();

			ServerApi.getClient().deleteClientConfig("Browser", name);
		}
		else{

			BrowserConfig config = (BrowserConfig)command.getParameter().getParameter("browserConfig");

			CfgNode node = config.createNode();

			ConfigItemObject configObject = new ConfigItemObject();
			configObject.setConfigType("Browser");
			configObject.setData(CfgTools.toString(node));
			// The key is read back from the serialized node, so the hash comes from the loaded
			// "attribute" browser configuration of the same type and view.
			BrowserKey key = BrowserKey.get(node);
			BrowserConfig configHashBrowser = Application.instance().getTypeConfigurationLoader().getBrowserConfig(key.getType(), key.getView(), "attribute");			
			configObject.setOriginalHash(configHashBrowser.getInitialConfigHash());
			// Item name is the browser name, a space and the type's string form.
			configObject.setName(config.getName() +
					" " +
					config.getKey().getType().toString());
			configObject.setDescription(Translations.get("text.configitem.browser.description",
					config.getKey().getType().getType(),
					config.getKey().getType().getSystem(),
					config.getName()));
			ServerApi.getClient().storeClientConfig(configObject);

			BrowserConfig oldConfig = (BrowserConfig)command.getParameter().getParameter("oldConfig");
			// This runs only after storeClientConfig returns, so if the server call throws, the
			// local loader is not updated.
			Application.instance().getTypeConfigurationLoader().addUserConfiguration(node, oldConfig);
		}
		context.commandFinished();
	}
}
