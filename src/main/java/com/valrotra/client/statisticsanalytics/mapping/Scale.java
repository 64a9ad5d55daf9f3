package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;

import java.util.List;

public class Scale extends AbstractDataMapper<Double> {

	@Override
	protected void apply(VisualizationConfig config, VisualizationData data,
			MappedAttributeData<Double> visualData,
			AttributeEntry sourceEntry, VisualAttribute targetAttribute,
			List<VisualizationEntry> entries) {
		// Both parameters are optional; null is passed on to the initial min/max lookups.
		String minString = getParameter().getValue("min", null);
		String maxString = getParameter().getValue("max", null);

		// "total" as max means the upper bound is the sum of all values
		boolean maxTotal = "total".equals(maxString);

		Double min = getInitialMinValue(minString);
		Double max = getInitialMaxValue(maxString);
		Double value;

		for(VisualizationEntry entry:entries){
			value = MapperTools.getDoubleValue(entry, sourceEntry);
			if(value == null){
				continue;
			}

			// With "total" the upper bound accumulates every value, so max ends as the initial max
			// plus the sum.
			min = Math.min(value, min);
			max = maxTotal ? max + value : Math.max(value, max);
		}

		visualData.setMin(min);
		visualData.setMax(max);

		Double defaultValue = getDefaultValue(min, max);
		visualData.setDefaultValue(defaultValue);

		// Normalizes each value to (value - min) / range; for min 2, max 10, a value of 6 becomes
		// 0.5. If min equals max the range is treated as 1, so values equal to min become 0.
		double range = max - min;
		if(range == 0){
			range = 1;
		}
		for(VisualizationEntry entry:entries){
			value = MapperTools.getDoubleValue(entry, sourceEntry, defaultValue);

			if(value == null){
				value = defaultValue;
			}

			// Entries are skipped only when both the value and the default are null, so the output
			// list can be shorter than entries.
			if(value != null){
				value = (value - min) / range;
				visualData.getValues().add(value);
			}
			
		}
	}
}
