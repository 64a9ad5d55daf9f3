/*
 * Keeps only the first entry for each entity, comparing entities with equals, and removes the
 * later entries in place from the data's list.
 */
package com.valrotra.client.statisticsanalytics.filtering;

import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.datamodel.Entity;

import java.util.ArrayList;
import java.util.List;

public class RemoveDuplicateEntities extends AbstractDataFilter
{
	@Override
	public void apply(VisualizationConfig config, VisualizationData data)
	{
		List<VisualizationEntry> entries = data.getEntries();
		// Holds the entities seen so far. contains is a linear scan, so the pass grows
		// quadratically with the number of entries.
		List<Entity> entities = new ArrayList<Entity>();
		List<VisualizationEntry> remove = new ArrayList<VisualizationEntry>();

		for (VisualizationEntry entry : entries)
		{
			Entity entity = entry.getHandle().getEntity();
			if (!entities.contains(entity))
			{
				entities.add(entity);
			} else
			{
				remove.add(entry);
			}
		}

		// Removals are collected and applied after the loop, because removing inside the for-each
		// would throw ConcurrentModificationException.
		for (VisualizationEntry visualizationEntry : remove)
		{
			entries.remove(visualizationEntry);
		}
	}
}
