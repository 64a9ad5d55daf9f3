/*
 * Builds the text for the About dialog. It gathers the client build, the server build and instance
 * name, the server URLs and the module list and version reported by the "BaseBuildInfo.buildInfo"
 * type service. These values fill the translated "about.text" template. Any value that is missing
 * comes out as "not connected".
 */
package com.valrotra.client.base.plugins;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.IAboutPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BaseAboutPlugin implements IAboutPlugin{

   private static Logger log = Logger.getLogger(BaseAboutPlugin.class);
   
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String createAboutString(Map info)
	{
		// Both build strings come from the manifest of the package holding IAboutPlugin.
		// Package.getImplementationVersion returns null when that entry is absent.
		String clientBuild = IAboutPlugin.class.getPackage().getImplementationVersion();
		String irisClientBuild = IAboutPlugin.class.getPackage().getImplementationVersion();
		String serverBuild = getInfo(info, "Implementation-Version");
		String serverName = getInfo(info, "InstanceName");
		String url = StringUtils.getReadableList(ServerApi.getClient().getURLs(), "\n");

		// The empty map is the fallback if the service call fails, so both base values then read
		// "not connected".
		Map<String, String> baseInfo = new HashMap<String, String>();
		try {
			baseInfo = ServerApi.getClient().callTypeService(MapResult.class, "BaseBuildInfo.buildInfo", EntityType.getInstance("BASE","Root")).getValue(String.class, String.class);
		} catch(CommandException e) {
			log.error("Unable to fetch BASE server info",e);
		}
		String baseModules = getInfo(baseInfo, "base.version.base.module.list");
		String baseVersion = getInfo(baseInfo, "base.version.version");

		// The arguments are positional in the template. The literal "<>" fills slot 6, between the
		// base version and the module list.
		String aboutString = Translations.getTranslator().translate(
		   "about.text", 
		   new String [] { clientBuild, irisClientBuild, serverBuild, serverName, url, baseVersion, "<>", baseModules });
		// For an HTML template, the newlines that join the URL list become <br/> so that each URL
		// keeps its own line.
		if (aboutString.startsWith("<html>")) {
		   aboutString = aboutString.replace("\n", "<br/>"); 
		}
		return aboutString;
	}
	
	@Override
	public void configure(CfgNode node, CommandKey msgKey)
	{

	}
	
	@SuppressWarnings("rawtypes")
	private static String getInfo(Map info, String key)
	{
		// A missing key or a null value gives "not connected". Any other value is rendered with
		// toString.
		return info.get(key) == null ? "not connected" : info.get(key).toString();
	}
}
