/*
 * Removes, in place, each entry whose entity type does not fit the configuration's required type.
 * When subclasses are off, the type must be equal to the required type. When they are on, a
 * subtype test is asked through the server client.
 */
package com.valrotra.client.statisticsanalytics.filtering;

import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.datamodel.Entity;

import java.util.ArrayList;
import java.util.List;

public class RemoveWrongTypes extends AbstractDataFilter
{
	@Override
	public void apply(VisualizationConfig config, VisualizationData data)
	{
		List<VisualizationEntry> entries = data.getEntries();
		List<VisualizationEntry> remove = new ArrayList<VisualizationEntry>();

		for (VisualizationEntry entry : entries)
		{
			Entity entity = entry.getHandle().getEntity();
			if (!config.isSubclasses())
			{
				if (!config.getRequiredType().equals(entity.getType()))
				{
					remove.add(entry);
				}
			} else
			{
				// This makes one client query per entry, in list order.
				if (!ServerApi.getClient().isSubType(config.getRequiredType(), entity.getType()).getValue())
				{
					remove.add(entry);
				}
			}
		}

		// Removal is deferred until after the loop so the list is not changed while it is being
		// iterated.
		for (VisualizationEntry visualizationEntry : remove)
		{
			entries.remove(visualizationEntry);
		}
	}
}
