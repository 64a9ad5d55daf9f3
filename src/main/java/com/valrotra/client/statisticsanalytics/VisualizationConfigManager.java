/*
 * Lazily creates one process-wide registry of visualization configurations from the application
 * configuration and looks them up by name; the static getVdt turns datatype text into a
 * VisualizationDataType for attribute loading.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.Application;
import com.valrotra.client.statisticsanalytics.filtering.DataFilterFactory;
import com.valrotra.client.statisticsanalytics.mapping.DataMapperFactory;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.RootNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisualizationConfigManager {

	private static VisualizationConfigManager instance = null;
	
	/**
	 * Synchronized so only one instance is built; the first call checks that all three
	 * configuration paths resolve, then configures the filter and mapper factories before reading
	 * the visualizations, whose filter and mapping nodes are built through those factories. Any
	 * CfgException is rethrown unchecked as a CfgRuntimeException.
	 */
	public synchronized static VisualizationConfigManager getInstance() {
		if (instance == null) {
			instance = new VisualizationConfigManager();
			RootNode configRoot = Application.getConfiguration();
			if (!configRoot.canResolve(VISUAL_CONFIG_PATH)) {
				throw new CfgRuntimeException("missing visualization definitions");
			}
			if (!configRoot.canResolve(FILTER_CONFIG_PATH)) {
				throw new CfgRuntimeException("missing filter definitions");
			}
			if (!configRoot.canResolve(MAPPER_CONFIG_PATH)) {
				throw new CfgRuntimeException("missing mapper definitions");
			}
			try {
				DataFilterFactory.configure(configRoot.get(FILTER_CONFIG_PATH));
				DataMapperFactory.configure(configRoot.get(MAPPER_CONFIG_PATH));
				instance.configure(configRoot.get(VISUAL_CONFIG_PATH));
			} catch (CfgException e) {
				throw new CfgRuntimeException("error configuring VisualizationConfigManager", e);
			}
		}
		return instance;		
	}
	
	private static final String VISUAL_CONFIG_PATH = "visualization/visualizationdefinition/visualizations";
	
	private static final String FILTER_CONFIG_PATH = "visualization/filterdefinition/filters";
	
	private static final String MAPPER_CONFIG_PATH = "visualization/mapperdefinition/mappers";
	
	private Map<String,VisualizationConfig> configs = new HashMap<String, VisualizationConfig>();
	
	public void configure(CfgNode node) throws CfgException{
		CfgNode[] vNodes = node.getChildren("visualization");
		for (CfgNode vn : vNodes){
			VisualizationConfig config = VisualizationConfig.load(vn);
			// Visualization names must be unique across the whole definition section.
			if (configs.containsKey(config.getName())) throw new CfgException(vn, "visualization '"+config.getName()+"' already contained");
			configs.put(config.getName(),config);
		}
	}
	
	public VisualizationConfig getVisualizationConfig(String visualizationName) {
		// Returns null for an unknown name.
		return configs.get(visualizationName);
	}
	
	public List<VisualizationConfig> getVisualizationConfigs() {
		// A new list in hash order, so callers may change it without touching the registry.
		return new ArrayList<VisualizationConfig>(configs.values());
	}
	
	/**
	 * Only the four exact lowercase names match; any other text, including null, gives null, which
	 * AttributeEntry.load reports as a CfgException.
	 */
	public static VisualizationDataType getVdt(String text){
		if ("nominal".equals(text)) return VisualizationDataType.NOMINAL;
		if ("ordinal".equals(text)) return VisualizationDataType.ORDINAL;
		if (("qualitative").equals(text)) return VisualizationDataType.QUALITATIVE;
		if ("quantitative".equals(text)) return VisualizationDataType.QUANTITATIVE;
		return null;
	}
	
}
