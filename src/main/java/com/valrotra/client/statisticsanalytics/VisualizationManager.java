/*
 * Keeps the named visualization configs, the selected config, the techniques that config offers,
 * the entity handles and the VisualizationData built from them. init must come before the
 * selection and name methods, since the config and technique maps are null until then. Selecting a
 * config rebuilds the technique map and selects that config's default technique. Selecting a
 * technique records it as the config's default and rebuilds the data from scratch.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.statisticsanalytics.filtering.IDataFilter;
import com.valrotra.client.statisticsanalytics.mapping.IDataMapper;
import com.valrotra.client.statisticsanalytics.techniques.IVisualizationTechnique;
import com.valrotra.client.statisticsanalytics.techniques.TechniqueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VisualizationManager
{

	private IVisualizationView view;
	private Map<String, VisualizationConfig> configs;
	private VisualizationConfig selectedConfig;
	private Map<String, IVisualizationTechnique> techniques;
	private IVisualizationTechnique selectedTechnique;
	private List<EntityHandle> handles;
	private VisualizationData data;

	public VisualizationManager(IVisualizationView view)
	{
		this.view = view;
	}

	public void dismiss()
	{
		if (configs != null)
		{
			configs.clear();
		}
		if (techniques != null)
		{
			techniques.clear();
		}
		if (handles != null)
		{
			// This empties the very list given to init, which stores it without copying.
			handles.clear();
		}
		if (data != null)
		{
			data.clear();
		}
		view = null;
	}

	public void init(List<VisualizationConfig> configs, List<EntityHandle> handles)
	{
		this.handles = handles;
		setConfigs(configs);
	}

	private void initData()
	{
		data = new VisualizationData(this, handles);
	}

	public void setConfigs(List<VisualizationConfig> configs)
	{
		this.configs = new HashMap<>(configs.size());
		for (VisualizationConfig config : configs)
		{
			String name = config.getName();
			// Duplicate config names are rejected; an empty list throws at get(0) below.
			if (this.configs.containsKey(name))
			{
				throw new IllegalArgumentException("config " + name + " already contained");
			}
			this.configs.put(name, config);
		}
		// A previous selection that is still in the new list is kept, and only its data is
		// rebuilt, not its techniques; otherwise the first config in list order is selected.
		if (selectedConfig != null && configs.contains(selectedConfig))
		{
			initData();
		}
		else
		{
			setSelectedConfig(configs.get(0));
		}
	}

	public String[] getConfigNames()
	{
		Set<String> nameSet = configs.keySet();
		// Names come out in hash order, not config-list order.
		return nameSet.toArray(new String[0]);
	}

	private void setSelectedConfig(VisualizationConfig selectedConfig)
	{
		this.selectedConfig = selectedConfig;
		List<String> techniqueNames = selectedConfig.getAvailableTechniqueNames();
		techniques = new HashMap<>(techniqueNames.size());
		for (String techniqueName : techniqueNames)
		{
			IVisualizationTechnique technique = TechniqueFactory.getInstance().getTechnique(techniqueName);
			// Keyed by the technique's own name, so lookups use that name rather than the
			// requested one.
			techniques.put(technique.getName(), technique);
		}
		// Goes through the String overload, which throws if the config's default name is not among
		// the loaded techniques.
		setSelectedTechnique(selectedConfig.getDefaultTechniqueName());
	}

	public void setSelectedConfig(String name)
	{
		VisualizationConfig visualizationConfig = configs.get(name);
		if (visualizationConfig == null)
		{
			throw new IllegalArgumentException("unknown config: " + name);
		}
		setSelectedConfig(visualizationConfig);
	}

	public VisualizationConfig getSelectedConfig()
	{
		return selectedConfig;
	}

	public String[] getTechniqueNames()
	{
		Set<String> nameSet = techniques.keySet();
		return nameSet.toArray(new String[0]);
	}

	private void setSelectedTechnique(IVisualizationTechnique selectedTechnique)
	{
		// Clearing happens only when a different technique replaces the old one, so re-selecting
		// the same technique keeps its handler.
		if (this.selectedTechnique != null && !this.selectedTechnique.equals(selectedTechnique))
		{
			// detach the handler from the technique being replaced
			this.selectedTechnique.setHandler(null);
		}
		if (selectedTechnique != null)
		{
			// Writing the choice back to the config makes it the default when that config is
			// selected again.
			selectedConfig.setDefaultTechniqueName(selectedTechnique.getName());
		}
		this.selectedTechnique = selectedTechnique;
		// Data is rebuilt on every selection, including re-selecting the same technique.
		initData();
	}

	public void setSelectedTechnique(String name)
	{
		IVisualizationTechnique technique = techniques.get(name);
		if (technique == null)
		{
			throw new IllegalArgumentException("unknown technique: " + name);
		}
		setSelectedTechnique(technique);
	}

	public IVisualizationTechnique getSelectedTechnique()
	{
		return selectedTechnique;
	}

	public List<IDataFilter> getActiveFilters()
	{
		return getSelectedConfig().getFilters();
	}

	public List<IDataMapper> getActiveMappers()
	{
		return getSelectedConfig().getMappings(getSelectedTechnique().getName());
	}

	public VisualizationData getData()
	{
		return data;
	}
}
