/*
 * Resets type and form configurations in the type configuration loader to their defaults. Then,
 * when the server client has the "CORE" adapter, it replaces the saved "Form" and "Browser" client
 * configs with empty arrays, so no saved customisations remain on the server.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ConfigItemObject;

public final class LoadClientConfigurationDefaults extends DefaultExecutable
{
	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException {
		Application.instance().getTypeConfigurationLoader().restoreConfigurationDefaults();
		Application.instance().getTypeConfigurationLoader().restoreFormDefaults();

		// delete saved client config
		if(ServerApi.getClient().containsAdapter("CORE")) {
			ServerApi.getClient().replaceClientConfig("Form", new ConfigItemObject[]{});
			ServerApi.getClient().replaceClientConfig("Browser", new ConfigItemObject[]{});
		}

		cmdContext.commandFinished();

	}
}
