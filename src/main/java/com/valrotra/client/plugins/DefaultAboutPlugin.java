package com.valrotra.client.plugins;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.Map;

public class DefaultAboutPlugin implements IAboutPlugin {

	@Override
	public String createAboutString(Map<String,String> serverInfo) {
		// Null when the package manifest has no Implementation-Version, e.g. when the client is
		// run from unpacked classes.
		String clientBuild = getClass().getPackage().getImplementationVersion();
		String serverBuild = getInfo(serverInfo,"Implementation-Version");
		String serverName = getInfo(serverInfo,"InstanceName");
		String url = StringUtils.getReadableList(ServerApi.getClient().getURLs(), "\n");
		
		String aboutString = Translations.getTranslator().translate("about.text", new String[] {
			clientBuild,
			serverBuild,
			serverName,
			url});

		// HTML labels ignore newlines, so the line breaks of the URL list are turned into <br/>.
		if (aboutString.startsWith("<html>")) {
			aboutString = aboutString.replace("\n", "<br/>");
		}

		return aboutString;
	}

	@Override
	public void configure(CfgNode node, CommandKey copy) {
	}
	/**
	 * Simple getter for a value.
	 * 
	 * @param serverInfo
	 * 		The map containing the data
	 * @param key
	 * 		Key of the map entry
	 * @return String
	 * 		The value for the key or "not connected" if the value is <code>null</code>
	 */
	private static String getInfo(Map<String,String> serverInfo, String key)
	{
		// Missing keys, and keys mapped to null, both show as "not connected".
		return serverInfo.get(key)==null?"not connected":serverInfo.get(key);
	}
}
