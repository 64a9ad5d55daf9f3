/*
 * Runs one processing pass over the manager's current VisualizationData. Every active filter of
 * the selected config is applied first, then every mapper registered for the selected technique,
 * each given the same config and data object. Data and config are fetched once at the start, so
 * all steps work on the same instances.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.statisticsanalytics.filtering.IDataFilter;
import com.valrotra.client.statisticsanalytics.mapping.IDataMapper;

import java.util.List;

public class VisualizationDataHandler
{

	private VisualizationManager manager;

	public VisualizationDataHandler(VisualizationManager manager)
	{
		this.manager = manager;
	}

	public VisualizationManager getManager()
	{
		return manager;
	}

	public void processData()
	{
		VisualizationData data = manager.getData();
		VisualizationConfig config = manager.getSelectedConfig();
		List<IDataFilter> filters = manager.getActiveFilters();
		for (IDataFilter filter : filters)
		{
			filter.apply(config, data);
		}
		List<IDataMapper> mappers = manager.getActiveMappers();
		for (IDataMapper mapper : mappers)
		{
			mapper.apply(config, data);
		}
		@SuppressWarnings("unused")
		List<VisualizationEntry> entries = data.getEntries();
	}
}
