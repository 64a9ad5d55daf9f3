package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;

import java.awt.Desktop;
import java.net.URI;

/**
 * This is the implementation for a command calling an http-link
 * parameters:
 * link (required): URL to request
 * relative (optional): use a relative URL? if set to yes, the client query the iris-server for its root URL
 */
public class OpenURL extends DefaultExecutable {
	@CommandPlugin(required=true)
	String link;

	@CommandPlugin(required=false)
	Boolean relative = true;

	@CommandPlugin(required=false)
	String rootPathServerSetting = "";

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		String url;
		if (relative) {
			String root;
			// The server property is only used when a setting name is given and the server defines
			// it; otherwise the client root URL is used.
			if (!rootPathServerSetting.trim().isEmpty()
				&& ServerApi.getServerProperties().containsKey(rootPathServerSetting)) {
				root = (String)ServerApi.getServerProperties().get(rootPathServerSetting);
				if (!root.endsWith("/")) {
					root += "/";				}
			}
			else {
				root = ServerApi.getClient().getRootURL();
			}
			url = root + link;
		}
		else {
			url = link;
		}
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch(Throwable e) {
			throw new CommandException(e.getMessage(), e);
		}
		context.commandFinished();
	}

}
