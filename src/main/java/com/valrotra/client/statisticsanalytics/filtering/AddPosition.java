/*
 * Writes each entry's index in the data list, as a double, into the configured output attribute,
 * so the first entry gets 0.0 and the third gets 2.0.
 */
package com.valrotra.client.statisticsanalytics.filtering;

import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.datamodel.AttributeKey;

import java.util.List;

public class AddPosition extends AbstractDataFilter
{
	@Override
	public void apply(VisualizationConfig config, VisualizationData data)
	{
		List<VisualizationEntry> entries = data.getEntries();
		// An output attribute must be configured, because getOutput returns null when there is
		// none.
		AttributeKey key = getOutput(getSystem(config)).getKey();
		for (int i = 0; i < entries.size(); i++)
		{
			entries.get(i).setAttribute(key, (double) i);
		}
	}
}
