/*
 * Groups entries by distinct source value and produces one value per group: the group's size
 * scaled against the smallest and largest group sizes. The "min" and "max" parameters can fix the
 * starting bounds, and a "max" of "total" sums the sizes instead of taking the largest. The bounds
 * and default are stored on the mapped data before the per-group values are added.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.AggregationInfo;
import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;
import com.valrotra.datamodel.AttributeKey;

import java.util.List;
import java.util.Map;

public class AggregateDistinct extends AbstractDataMapper<Double>
{
	/**
	 * Reads min and max back from visualData, so both must be set before addAggregationInfos calls
	 * this action. The value argument is not used.
	 */
	private static final MapperTools.AddAggregationInfoAction<Double> ADD_SCALED_SIZE_AS_VALUE = (visualData, value, aggregationInfo) -> {
		Double max = visualData.getMax();
		Double min = visualData.getMin();

		// If min equals max, range is 0 and every scaled value is 0. Example: min 2,
		// max 10, size 6 gives (6-2)/8 = 0.5.
		double range = max - min;
		Double scaledSize = Double.valueOf(aggregationInfo.getSize());
		scaledSize = range == 0 ? 0.0 : (scaledSize - min) / range;

		visualData.getValues().add(scaledSize);
	};

	@Override
	protected void apply(VisualizationConfig config, VisualizationData data, MappedAttributeData<Double> visualData, AttributeEntry sourceEntry, VisualAttribute targetAttribute,
			List<VisualizationEntry> entries)
	{
		AttributeKey sourceKey = sourceEntry.getKey();
		Map<Object, AggregationInfo> aggregationInfos = MapperTools.aggregateDistinctValues(entries, sourceKey);

		String minString = getParameter().getValue(MIN_PARAMETER, null);
		String maxString = getParameter().getValue(MAX_PARAMETER, null);
		// With "total", max is the sum of the sizes. Groups of 2, 3 and 5 give min 2 and max 10,
		// so the scaled values are 0, 0.125 and 0.375.
		boolean maxTotal = TOTAL_VALUE.equals(maxString);

		Double min = getInitialMinValue(minString);
		Double max = getInitialMaxValue(maxString);

		for (AggregationInfo info : aggregationInfos.values())
		{
			Double value = Double.valueOf(info.getSize());
			if (null != value)
			{
				min = Math.min(value, min);
				max = maxTotal ? max + value : Math.max(value, max);
			}
		}
		// Order matters: the scaling action reads these bounds from visualData.
		visualData.setMin(min);
		visualData.setMax(max);
		// The default is worked out from the computed bounds, so a "min" default equals the
		// smallest group size.
		Double defaultValue = getDefaultValue(min, max);
		visualData.setDefaultValue(defaultValue);

		MapperTools.addAggregationInfos(visualData, aggregationInfos, ADD_SCALED_SIZE_AS_VALUE);
	}
}
