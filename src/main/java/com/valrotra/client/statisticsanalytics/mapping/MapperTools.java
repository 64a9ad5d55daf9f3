/*
 * Groups visualization entries by the distinct value of one attribute, gives those groups evenly
 * spaced hues, and reads attribute values with fallbacks. aggregateDistinctValues builds the
 * value-to-AggregationInfo map that addAggregationInfos and the color methods then consume. The
 * color methods store each group's color in its AggregationInfo via setNominal, so they must run
 * after aggregation. The getValue and getDoubleValue overloads all funnel into the Attribute-level
 * versions, which return the default when the attribute is absent.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.AggregationInfo;
import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapperTools {

	/**
	 * Entries whose attribute is missing or holds null are skipped. Values are grouped by equals
	 * and hashCode, so three entries with value "A" and one with "B" give two keys. The first "A"
	 * creates the AggregationInfo, and every matching entry, including that first one, is passed
	 * to aggregate.
	 */
	public static Map<Object, AggregationInfo> aggregateDistinctValues(List<VisualizationEntry> entries, AttributeKey sourceKey){
		Map<Object, AggregationInfo> aggregationInfos = new HashMap<Object, AggregationInfo>();
		for(VisualizationEntry entry:entries){
			Object value = getValue(entry.getAttribute(sourceKey),null);

			if(value == null){
				continue;
			}

			if(!aggregationInfos.containsKey(value)){
				aggregationInfos.put(value, new AggregationInfo(value, sourceKey));
			}

			aggregationInfos.get(value).aggregate(entry);
		}

		return aggregationInfos;
	}


	/**
	 * Walks the map's keys in iteration order. The optional action sees each value and its info
	 * before the info is appended to visualData's aggregation list; with a null action the infos
	 * are simply appended.
	 */
	public static <U> void addAggregationInfos(MappedAttributeData<U> visualData, Map<Object, AggregationInfo> aggregationInfos, AddAggregationInfoAction<U> action){
		Set<Object> values = aggregationInfos.keySet();
		Iterator<Object> it = values.iterator();
		while(it.hasNext()){
			Object value = it.next();
			AggregationInfo aggregationInfo = aggregationInfos.get(value);

			if(action != null){
				action.process(visualData, value, aggregationInfo);
			}

			visualData.getAggregationInfos().add(aggregationInfo);
		}
	}

	/**
	 * Colors are paired with keys by position in a copy of the key set, so which value gets which
	 * hue follows the map's iteration order.
	 */
	public static void generateEquidistantColors(Map<Object, AggregationInfo> aggregationInfos) {
		List<Object> values = new ArrayList<Object>(aggregationInfos.keySet());
		List<Color> colors = generateEquidistantColors(values.size());
		for (int i = 0; i<colors.size();i++) {
			Color color = colors.get(i);
			Object value = values.get(i);
			aggregationInfos.get(value).setNominal(color);
		}
	}

	public static List<Color> generateEquidistantColors(int numberOfColors){
		List<Color> colors = new ArrayList<Color>(numberOfColors);
		generateEquidistantColors(colors, numberOfColors);
		return colors;
	}

	/**
	 * Appends to the given list rather than replacing its contents. Hues step by 1/numberOfColors
	 * at a fixed saturation and brightness of 0.6. For 4 colors the hues are 0, 0.25, 0.5 and
	 * 0.75, so the last never wraps back to hue 1. A count of zero adds nothing.
	 */
	public static void generateEquidistantColors(List<Color> colors, int numberOfColors){
		float s = 0.6f;
		float v = 0.6f;

		for(int n = 0;n < numberOfColors;n++){
			float hue = (float)n/(float)numberOfColors;
			colors.add(new Color(Color.HSBtoRGB(hue,s,v)));
		}
	}

	public static Object getValue(Attribute attribute, Object defaultValue) {
		return attribute == null ? defaultValue : attribute.getValue();
	}

	public static Object getValue(Attribute attribute) {
		return getValue(attribute, null);
	}

	public static Object getValue(VisualizationEntry visualizationEntry, AttributeEntry attributeEntry,Object defaultValue){
		return getValue(visualizationEntry.getAttribute(attributeEntry.getKey()), defaultValue);
	}

	public static Object getValue(VisualizationEntry visualizationEntry, AttributeEntry attributeEntry){
		return getValue(visualizationEntry, attributeEntry, null);
	}

	/**
	 * Only a value that is a Double instance is returned; any other type, such as an Integer,
	 * falls back to defaultValue.
	 */
	public static Double getDoubleValue(Attribute attribute, Double defaultValue) {
		if (attribute == null) {
			return defaultValue;
		}
		Object value = attribute.getValue();
		if (value instanceof Double) {
			return (Double)value;
		}
		return defaultValue;
	}
	
	public static Double getDoubleValue(Attribute attribute) {
		return getDoubleValue(attribute, null);
	}

	public static Double getDoubleValue(VisualizationEntry visualizationEntry, AttributeEntry attributeEntry, Double defaultValue){
		return getDoubleValue(visualizationEntry.getAttribute(attributeEntry.getKey()), defaultValue);
	}

	public static Double getDoubleValue(VisualizationEntry visualizationEntry, AttributeEntry attributeEntry){
		return getDoubleValue(visualizationEntry, attributeEntry, null);
	}

	public static Map<Object, Color> mapDistinctValuesToEquidistantColors(
			List<VisualizationEntry> entries, AttributeEntry sourceEntry) {		
		Map<Object,AggregationInfo> aggregationInfos = aggregateDistinctValues(entries, sourceEntry.getKey());

		return mapDistinctValuesToEquidistantColors(aggregationInfos);
	}

	public static Map<Object, Color> mapDistinctValuesToEquidistantColors(
			Map<Object, AggregationInfo> aggregationInfos) {
		// The list has exactly one color per key, so the color iterator below advances in step
		// with the key iterator and cannot run out while the map is unchanged.
		List<Color> colors = MapperTools.generateEquidistantColors(aggregationInfos.size());

		Map<Object, Color> mappedColors = new HashMap<Object, Color>(colors.size());

		Set<Object> objects = aggregationInfos.keySet();
		Iterator<Object> it = objects.iterator();
		Iterator<Color> colorIterator = colors.iterator();
		while(it.hasNext()){
			Object value = it.next();
			Color color = colorIterator.next();

			// Besides going into the returned map, the color is also kept on the group's
			// AggregationInfo.
			aggregationInfos.get(value).setNominal(color);

			mappedColors.put(value, color);
		}

		return mappedColors;
	}

	public interface AddAggregationInfoAction<T>{
		void process(MappedAttributeData<T> visualData,Object value, AggregationInfo aggregationInfo);
	}
}
