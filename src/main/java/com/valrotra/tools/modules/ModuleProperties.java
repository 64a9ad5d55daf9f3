/*
 * Keeps one Properties object per module, filled by initialize from "<module>.properties"
 * resources through the shared ResourceLoader. It answers queries across modules: translation
 * bundle names and hibernate.xml paths. initialize must run before getModuleNames or
 * getTranslationBundleNames, because it sets the modules array. Entries from add go only into the
 * map, so they appear in getHibernateProperties but not in getTranslationBundleNames.
 */
package com.valrotra.tools.modules;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ToolsLogLevel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleProperties {
	private static final Logger log = LoggerFactory.getLogger(ModuleProperties.class);

	final Map<String, Properties> moduleProperties = new ConcurrentHashMap<String, Properties>();
	
	String[] modules;
	
	protected static final String TRANSLATION_BUNDLES = "translation.bundles";

	public void initialize(String[] modules) {
		this.modules = modules;

		for (String module : modules) {
			Properties moduleProps = new Properties();
			
			// The empty Properties is registered before loading, so a module whose URL lookup or
			// read fails still maps to an empty, non-null object.
			moduleProperties.put(module, moduleProps);
	

			URL moduleProperty;
			try {
				moduleProperty = ResourceLoader.getInstance().getResourceUrl(module + ".properties");
			} catch (MalformedURLException e) {
				log.error(e.getMessage(), e);
				continue;
			}

			// A missing descriptor is fatal, unlike a malformed URL or a read failure, which are
			// logged and skipped.
			if (moduleProperty == null) {
				log.error("MISSING MODULE DESCRIPTOR FILE {}.properties", module);
				throw new CfgRuntimeException("MISSING MODULE DESCRIPTOR FILE "+module + ".properties. "
						+ "Problem: module client/server jar/classes for module '"+module+"' are not contained in the classpath/server deployment.");

			}

			try {
				moduleProps.load(moduleProperty.openStream());
			} catch (IOException e) {
				log.error("Can't open property file {}.properties", module);
				continue;
			}
			log.info("Module properties for module {}:", module);
			StringUtils.dump(log, ToolsLogLevel.INFO, moduleProps);
		}		
	}

	public void add(String module, Properties moduleProps) {
		moduleProperties.put(module, moduleProps);
	}

	public String[] getModuleNames() {
		return modules;
	}

	/**
	 * Get names of the translation bundles listed under translation.bundles in the properties of each module.
	 * @return translation bundles, an empty array if there are no bundles
	 */
	public String[] getTranslationBundleNames() {
		List<String> propertiesFiles = new ArrayList<String>();
		
		// Walks modules in initialize order, so bundle names keep module order and duplicates are
		// kept.
		for (String module : modules) {
			String bundles = getProperties(module).getProperty(TRANSLATION_BUNDLES, "");

			// A missing or blank property adds nothing.
			if(!bundles.trim().isEmpty())
			{
				String[] props = StringUtils.parseString(bundles);		
				propertiesFiles.addAll(Arrays.asList(props));
			}
			
		}
		
		return propertiesFiles.toArray(new String[0]);
	}

	public Properties getProperties(String moduleName) {
		return moduleProperties.get(moduleName);
	}

	/**
	 * Iterates the map keys, so the order follows the map, not the module order. Blank values are
	 * skipped, and kept values are added untrimmed.
	 */
	public String[] getHibernateProperties() {
		List<String> paths = new ArrayList<String>();
		for(String s : moduleProperties.keySet())
		{
			Properties props = moduleProperties.get(s);
			if ( (props.containsKey("hibernate.xml")) && (props.get("hibernate.xml") != null) && (!props.get("hibernate.xml").toString().trim().isEmpty()))
			{
				paths.add(props.get("hibernate.xml").toString());
				if (log.isDebugEnabled())
					log.debug("Module {} hibernate.xml {}", s, props.get("hibernate.xml").toString());
			}
		}
		
		return paths.toArray(new String[0]);
	}
}
