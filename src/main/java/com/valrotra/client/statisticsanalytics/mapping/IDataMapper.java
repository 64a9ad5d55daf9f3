package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.IPipelineStep;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;

/**
 * A pipeline step that maps one source attribute to one target attribute.
 */
public interface IDataMapper extends IPipelineStep
{
	/**
	 * Maps the source attribute to the target attribute.
	 * 
	 * @param config
	 *        the current configuration.
	 * @param data
	 *        the current data.
	 */
	void apply(VisualizationConfig config, VisualizationData data);

	/**
	 * Sets the index of this mapper.
	 * 
	 * @param index
	 *        The index to set.
	 */
	void setIndex(int index);

	/**
	 * Returns the index of this mapper.
	 * 
	 * @return The index of this mapper.
	 */
	int getIndex();

	/**
	 * Returns the name of the target attribute, as configured.
	 * 
	 * @return the name of the target attribute.
	 */
	String getTarget();

	/**
	 * Returns the name of the source attribute, as configured.
	 * 
	 * @return the name of the source attribute.
	 */
	String getSource();
}
