/*
 * Hands mapping to the default mapper held by the mapped data registered for this instance. It
 * overrides the public apply, so the base class's logging and subclass hook are skipped.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;

import java.util.List;

/**
 * Placeholder for default mappers when activating default mapping.
 */
public class DefaultMapper extends AbstractDataMapper<Object>
{
	@Override
	public void apply(VisualizationConfig config, VisualizationData data)
	{
		// The mapped data for this instance must provide a default mapper, or this call throws
		// NullPointerException.
		data.getMappedData(this).getDefaultMapper().apply(config, data);
	}

	/**
	 * Required by the abstract base, but the public apply above never calls it.
	 */
	@Override
	protected void apply(VisualizationConfig config, VisualizationData data, MappedAttributeData<Object> visualData, AttributeEntry sourceEntry, VisualAttribute targetAttribute, List<VisualizationEntry> entries)
	{
		// unsupported in this mapper, see above for default mapping
	}
}
