/*
 * Keeps a static registry from filter names to classes, filled by configure from "filter" child
 * nodes. getFilter uses the node's key to pick a registered class, or treats the key "custom" as
 * naming a class directly. It creates the filter through the public no-argument constructor and
 * configures it with the node and no default parameter. The registry is shared by all callers, so
 * configure must run before getFilter.
 */
package com.valrotra.client.statisticsanalytics.filtering;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class DataFilterFactory
{
	private static Map<String, Class> filters = new HashMap<>();

	public static void configure(CfgNode node) throws CfgException
	{
		// Clearing first makes each call a full replacement, and a name repeated within one call
		// keeps its last class.
		filters.clear();
		CfgNode[] filterNodes = node.getChildren("filter");
		for (CfgNode filterNode : filterNodes)
		{
			filters.put(filterNode.getAttribute("name"), getImplementingClass(filterNode));
		}
	}

	private static Class getImplementingClass(CfgNode filterNode) throws CfgException
	{
		String className = filterNode.getAttribute("class");
		Class implementingClass;
		try
		{
			implementingClass = Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new CfgException(filterNode, e);
		}
		// Checking here makes a class that does not implement IDataFilter fail when the registry
		// is loaded, not when the first filter is built.
		if (!IDataFilter.class.isAssignableFrom(implementingClass))
		{
			throw new CfgException(filterNode, className + " does not implement " + IDataFilter.class.getSimpleName());
		}
		return implementingClass;
	}

	public static IDataFilter getFilter(CfgNode node) throws CfgException
	{
		Class filterClass = getFilterClass(node);

		if (null == filterClass)
		{
			throw new CfgException(node, "no valid filter type");
		}

		IDataFilter filter = getFilterInstance(node, filterClass);
		if (null == filter)
		{
			throw new CfgException(node, "is no valid filter");
		}

		filter.configure(node, null);
		return filter;
	}

	private static IDataFilter getFilterInstance(CfgNode node, Class filterClass) throws CfgException
	{
		try
		{
			// Reflection failures, including a missing public no-argument constructor, are wrapped
			// as configuration errors tied to the node.
			return (IDataFilter) filterClass.getConstructor().newInstance();
		} catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e)
		{
			throw new CfgException(node, "Error creating filter", e);
		}
	}

	private static Class getFilterClass(CfgNode node) throws CfgException
	{
		Class filterClass = null;
		String filterName = node.getKey();
		// A registered name wins over "custom", so a filter registered as "custom" ignores the
		// node's class attribute. Any other unknown key returns null, which getFilter reports as
		// "no valid filter type".
		if (filters.containsKey(filterName))
		{
			filterClass = filters.get(filterName);
		} else if (filterName.equals("custom"))
		{
			String customFilterClassName = node.getAttribute("class");
			try
			{
				filterClass = Class.forName(customFilterClassName);
			} catch (ClassNotFoundException e)
			{
				throw new CfgException(node, "Error creating custom filter", e);
			}
		}
		return filterClass;
	}
}
