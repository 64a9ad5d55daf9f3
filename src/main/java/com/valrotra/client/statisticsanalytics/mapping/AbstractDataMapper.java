/*
 * Base for mapping steps that turn a source attribute of each entry into values of type T for a
 * visual target attribute. configure reads the "source" and "target" names from the node. apply
 * looks up the mapped data for this mapper, extracts its source entry, target attribute and
 * entries, and passes them to the subclass hook. In development mode it logs the input values
 * before the hook and the produced values after it. Helpers turn the "min", "max" and "default"
 * parameters into starting bounds and a default value.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.Application;
import com.valrotra.client.statisticsanalytics.AbstractPipelineStep;
import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.client.statisticsanalytics.techniques.Parameter;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractDataMapper<T> extends AbstractPipelineStep implements IDataMapper
{
	private static Logger log = Logger.getLogger(AbstractDataMapper.class);

	public static final String MIN_PARAMETER = "min";
	public static final String MAX_PARAMETER = "max";

	public static final String MIN_VALUE = "min";
	public static final String MAX_VALUE = "max";
	public static final String TOTAL_VALUE = "total";
	public static final String CALC_VALUE = "calc";

	private String source;
	private String target;
	/**
	 * Set by the owner through setIndex, 0 until then, and only stored and returned here.
	 */
	private int index = 0;

	@Override
	public void configure(CfgNode node, Parameter defaultParameter) throws CfgException
	{
		super.configure(node, defaultParameter);
		source = node.getAttribute("source");
		target = node.getAttribute("target");
	}

	/**
	 * For the "default" parameter, "min" or "max" returns the given bound, and an absent value
	 * returns null. Anything else is parsed as a number, so "0.5" gives 0.5, while a non-numeric
	 * string throws NumberFormatException.
	 */
	protected Double getDefaultValue(Double minValue, Double maxValue)
	{
		String value = getParameter().getValue("default", null);
		if (MIN_VALUE.equals(value))
		{
			return minValue;
		} else if (MAX_VALUE.equals(value))
		{
			return maxValue;
		}
		return null == value ? null : Double.valueOf(value);
	}

	/**
	 * "total" starts at 0 so the caller can add every value into it. "calc" or no value starts at
	 * Double.MIN_VALUE, the smallest positive double, so a calculated maximum never drops below
	 * it. Any other string, such as "100", becomes a start of 100.0 that Math.max can only raise.
	 */
	protected double getInitialMaxValue(String maxString)
	{
		if (TOTAL_VALUE.equals(maxString))
		{
			return 0;
		} else if (CALC_VALUE.equals(maxString))
		{
			return Double.MIN_VALUE;
		} else
		{
			return null == maxString ? Double.MIN_VALUE : Double.valueOf(maxString);
		}
	}

	/**
	 * "calc" or no value starts at Double.MAX_VALUE, so the first value seen becomes the minimum.
	 * A numeric string is a start that Math.min can only lower.
	 */
	protected double getInitialMinValue(String minString)
	{
		if (CALC_VALUE.equals(minString))
		{
			return Double.MAX_VALUE;
		} else
		{
			return null == minString ? Double.MAX_VALUE : Double.valueOf(minString);
		}
	}

	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public String getTarget()
	{
		return target;
	}

	@Override
	public String getSource()
	{
		return source;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void apply(VisualizationConfig config, VisualizationData data)
	{
		// This is an unchecked cast, so the mapped data registered for this mapper must hold
		// values of type T.
		MappedAttributeData<T> visualData = (MappedAttributeData<T>) data.getMappedData(this);
		AttributeEntry sourceEntry = visualData.getSource();
		VisualAttribute targetAttribute = visualData.getTarget();
		List<VisualizationEntry> entries = visualData.getEntries();

		if (Application.isDevelopment())
		{
			log.info(StringUtils.getLastComponent(getClass().getName(), ".") + " ::: " + sourceEntry.getKey() + " (" + sourceEntry.getVdt() + ") ==> " + targetAttribute.getName() + " ("
					+ targetAttribute.getVdt() + ")");

			// Source values are gathered only for this log line, so this extra pass over the
			// entries runs only in development mode.
			List<Object> values = new ArrayList<>(entries.size());
			for (VisualizationEntry entry : entries)
			{
				values.add(MapperTools.getValue(entry.getAttribute(sourceEntry.getKey()), null));
			}

			log.info("input : " + StringUtils.getReadableList(values, ", "));
		}
		// The subclass fills visualData here, and the output log reads its values after this call.
		apply(config, data, visualData, sourceEntry, targetAttribute, entries);
		if (Application.isDevelopment())
		{
			log.info("output: " + StringUtils.getReadableList(visualData.getValues(), ", "));
		}
	}

	protected abstract void apply(VisualizationConfig config, VisualizationData data, MappedAttributeData<T> visualData, AttributeEntry sourceEntry, VisualAttribute targetAttribute,
			List<VisualizationEntry> entries);
}
