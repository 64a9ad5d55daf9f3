/*
 * Builds the working data for one visualization run: one VisualizationEntry per entity handle, and
 * a list of MappedAttributeData for each target visual attribute named by the configured mappers.
 * The constructor reads the manager's selected technique and config and looks up the renderer
 * config by technique name. It then fills the entries and the per-target lists in that order. Each
 * list item wraps a default mapper built from the target attribute's settings, and callers later
 * fetch an item by a mapper's target and index.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.statisticsanalytics.mapping.DataMapperFactory;
import com.valrotra.client.statisticsanalytics.mapping.IDataMapper;
import com.valrotra.client.statisticsanalytics.techniques.IVisualizationTechnique;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfig;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfigManager;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.configuration.CfgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VisualizationData
{

	private List<VisualizationEntry> entries;
	private Map<String, List<MappedAttributeData<Object>>> mappedData;
	private Map<String, VisualAttribute> visualAttributes;
	private VisualizationConfig visualizationConfig;
	private RendererConfig rendererConfig;

	public VisualizationData(VisualizationManager manager, List<EntityHandle> handles)
	{
		IVisualizationTechnique technique = manager.getSelectedTechnique();
		this.visualizationConfig = manager.getSelectedConfig();
		this.rendererConfig = RendererConfigManager.getInstance().getRendererConfig(technique.getName());
		// Entries must exist before the attribute maps are built, because every
		// MappedAttributeData is handed the entries list.
		initEntries(handles);
		initAttributeMaps();
	}

	private void initEntries(List<EntityHandle> handles)
	{
		entries = new ArrayList<>(handles.size());
		// Each entry's own attribute map is presized to the config's artificial attribute count.
		int capacity = visualizationConfig.getArtificalAttributeCount();
		for (EntityHandle entityHandle : handles)
		{
			entries.add(new VisualizationEntry(entityHandle, capacity));
		}
	}

	private void initAttributeMaps()
	{
		List<VisualAttribute> visualAttributeList = rendererConfig.getAttributes();
		int capacity = visualAttributeList.size();
		visualAttributes = new HashMap<>(capacity);
		for (VisualAttribute attribute : visualAttributeList)
		{
			visualAttributes.put(attribute.getName(), attribute);
		}
		mappedData = new HashMap<>(capacity);
		List<IDataMapper> mapperList = visualizationConfig.getMappings(rendererConfig.getName());
		Map<String, List<IDataMapper>> sortedMappers = getSortedMappers(mapperList);
		String system = visualizationConfig.getRequiredType().getSystem();
		Set<String> targetNames = sortedMappers.keySet();
		// Only targets that at least one configured mapper points to get a list, so a renderer
		// attribute with no mapper has no key in mappedData.
		for (String targetName : targetNames)
		{
			List<IDataMapper> targetMappers = sortedMappers.get(targetName);
			VisualAttribute targetAttribute = rendererConfig.getVisualAttribute(targetName);
			List<MappedAttributeData<Object>> datas = createDataForTargetMappers(targetMappers, targetAttribute, system);
			mappedData.put(targetName, datas);
		}
	}

	private List<MappedAttributeData<Object>> createDataForTargetMappers(List<IDataMapper> targetMappers, VisualAttribute targetAttribute, String system)
	{
		ArrayList<MappedAttributeData<Object>> datas = new ArrayList<>(targetMappers.size());
		for (IDataMapper mapper : targetMappers)
		{
			AttributeKey source = AttributeKey.getInstance(mapper.getSource(), system);
			AttributeEntry sourceEntry = visualizationConfig.getAttributeEntry(source);
			String defaultMapperName = targetAttribute.getDefaultMapperName();
			try
			{
				// The stored mapper is a new default mapper named by the target attribute, built
				// from the configured mapper's node and the attribute's default parameter. It
				// takes over the configured mapper's index so that later lookups by index line up.
				IDataMapper defaultMapper = DataMapperFactory.getMapper(defaultMapperName, mapper.getNode(),
						targetAttribute.getDefaultParameter());
				defaultMapper.setIndex(mapper.getIndex());
				datas.add(new MappedAttributeData<>(defaultMapper, sourceEntry, targetAttribute, entries));
			}
			catch (CfgException e)
			{
				// A config error aborts the whole constructor with an unchecked exception.
				throw new IllegalArgumentException("unable to instantiate defaultmapper: " + defaultMapperName, e);
			}
		}
		return datas;
	}

	private Map<String, List<IDataMapper>> getSortedMappers(List<IDataMapper> mapperList)
	{
		Map<String, List<IDataMapper>> targetMappers = new HashMap<>(3);
		// Groups mappers by target name and keeps their config-list order within each group; e.g.
		// mappers targeting color, size, color give color -> [first, third] and size -> [second].
		for (IDataMapper mapper : mapperList)
		{
			String targetName = mapper.getTarget();
			if (!targetMappers.containsKey(targetName))
			{
				targetMappers.put(targetName, new ArrayList<IDataMapper>());
			}
			targetMappers.get(targetName).add(mapper);
		}
		return targetMappers;
	}

	public List<VisualizationEntry> getEntries()
	{
		return entries;
	}

	@SuppressWarnings("unchecked")
	public <S> MappedAttributeData<S> getMappedData(IDataMapper mapper)
	{
		String target = mapper.getTarget();
		if (!visualAttributes.containsKey(target))
		{
			throw new IllegalArgumentException("unknown visual attribute '" + target + "' in rendering rechnique '" + rendererConfig.getName() + "'");
		}
		if (!mappedData.containsKey(target))
		{
			throw new IllegalArgumentException("missing mapped data for : " + target);
		}
		// The lookup assumes a mapper's index equals its position among the mappers for the same
		// target; in the example above the third mapper needs index 1.
		return (MappedAttributeData<S>) mappedData.get(target).get(mapper.getIndex());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <S, T extends MappedAttributeData<S>> List<T> getMappedData(String target)
	{
		// Returns null for a target with no mapped data, unlike the overload above, which throws.
		return (List<T>) (List) mappedData.get(target);
	}

	public void clear()
	{
		entries.clear();
		mappedData.clear();
	}
}
