/*
 * Maps a source attribute to colors. With "aggregateDistinctValues" on, it adds one color per
 * distinct value. Otherwise nominal sources get one color per entry, taken from their value's
 * group. Every other kind of source gets equidistant colors by entry count alone.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.AggregationInfo;
import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class MapToColor extends AbstractDataMapper<Color>
{
	public static final String AGGREGATE_DISTINCT_VALUES_PARAMETER = "aggregateDistinctValues";

	private static final MapperTools.AddAggregationInfoAction<Color> ADD_NOMINAL_AS_VALUE = (visualData, value, aggregationInfo) -> {
		visualData.getValues().add(aggregationInfo.getNominal());
	};

	@Override
	protected void apply(VisualizationConfig config, VisualizationData data, MappedAttributeData<Color> visualData, AttributeEntry sourceEntry, VisualAttribute targetAttribute,
			List<VisualizationEntry> entries)
	{
		// The parameter defaults to false when absent.
		if (getParameter().getValue(AGGREGATE_DISTINCT_VALUES_PARAMETER, false))
		{
			Map<Object, AggregationInfo> aggregationInfos = MapperTools.aggregateDistinctValues(entries, sourceEntry.getKey());
			MapperTools.generateEquidistantColors(aggregationInfos);
			MapperTools.addAggregationInfos(visualData, aggregationInfos, ADD_NOMINAL_AS_VALUE);
		} else
		{
			switch (sourceEntry.getVdt())
			{
			// Entries with equal values get the same color, because each one looks up the color of
			// its value's group. The aggregation infos are then added with no action.
			case NOMINAL:
				Map<Object, AggregationInfo> aggregationInfos = MapperTools.aggregateDistinctValues(entries, sourceEntry.getKey());
				Map<Object, Color> mappedColors = MapperTools.mapDistinctValuesToEquidistantColors(aggregationInfos);
				for (VisualizationEntry visualizationEntry : entries)
				{
					Object value = MapperTools.getValue(visualizationEntry, sourceEntry);
					visualData.getValues().add(mappedColors.get(value));
				}
				MapperTools.addAggregationInfos(visualData, aggregationInfos, null);
				break;
			default:
				// Source values are ignored here: colors depend only on the number of entries.
				MapperTools.generateEquidistantColors(visualData.getValues(), entries.size());
				break;
			}
		}
	}
}
