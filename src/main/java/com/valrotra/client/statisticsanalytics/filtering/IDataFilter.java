package com.valrotra.client.statisticsanalytics.filtering;

import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.IPipelineStep;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;

/**
 * A pipeline step that rewrites the entry list or entry attributes in place.
 */
public interface IDataFilter extends IPipelineStep
{
	/**
	 * Applies the filter to the given data.
	 * 
	 * @param config
	 *        The current configuration.
	 * @param data
	 *        The data to apply the filter to.
	 */
	void apply(VisualizationConfig config, VisualizationData data);

	/**
	 * Returns the output defined by this {@link IDataFilter} instance.
	 * 
	 * @param system
	 *        The system to load attributes against.
	 * @return The attribute describing the filter output.
	 */
	AttributeEntry getOutput(String system);
}
