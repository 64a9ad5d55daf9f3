/*
 * Deletes or stores a form layout configuration on the server, chosen by the "action" parameter.
 * The store path turns the FormConfig's dialog node into text and sends it as a "Form"
 * ConfigItemObject named by the dialog path, carrying the configuration's initial hash and a
 * translated description.
 */
package com.valrotra.client.commands;

import com.valrotra.client.configuration.FormConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public final class StoreFormConfiguration extends DefaultExecutable 
{

	private static Logger log = Logger.getLogger(StoreFormConfiguration.class);
	
	@Override
	public void performAction( Command command, CommandContext context ) throws CommandException
	{
		// Only the exact value "delete" removes the configuration named by "formName"; any other
		// action value stores the "formConfig" parameter.
		String action = context.getCommandParameter().getParameter("action").toString();

		if (action.equals("delete")){

			String formName = context.getCommandParameter().getParameter("formName").toString();

			ServerApi.getClient().deleteClientConfig("Form", formName);

		}else{

			FormConfig config = (FormConfig)context.getCommandParameter().getParameter("formConfig");

			ConfigItemObject configItem = new ConfigItemObject();
			
			configItem.setName(config.getDialogPath());
			
			// The guard keeps the dialog node from being turned into a string when debug logging
			// is off.
			if ( log.isDebugEnabled() )
			{
				log.debug( config.getDialogPath()+":" + config.getDialogNode().toString() );
			}
			
			configItem.setData(CfgTools.toString(config.getDialogNode()));
			configItem.setOriginalHash(config.getInitialConfigHash());
			configItem.setConfigType("Form");
			
			configItem.setDescription(Translations.get("text.configitem.form.description", 
					config.getDialogPath()));
			
			ServerApi.getClient().storeClientConfig(configItem);

		}
		context.commandFinished();
	}
}
