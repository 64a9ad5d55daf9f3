/*
 * Keeps a static registry from mapper names to classes, filled by configure from "mapper" child
 * nodes, and builds configured mapper instances. getMapper resolves the class from a name that is
 * either registered or "custom", creates it through its public no-argument constructor and
 * configures it with the node and a default parameter. The registry is shared by all callers, so
 * configure must run before getMapper.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.statisticsanalytics.techniques.Parameter;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class DataMapperFactory
{
	private static Map<String, Class> mappers = new HashMap<>();

	public static void configure(CfgNode node) throws CfgException
	{
		// Clearing makes each call a full replacement, and a repeated name keeps its last class.
		mappers.clear();
		CfgNode[] mapperNodes = node.getChildren("mapper");
		for (CfgNode mapperNode : mapperNodes)
		{
			mappers.put(mapperNode.getAttribute("name"), getImplementingClass(mapperNode));
		}
	}

	private static Class getImplementingClass(CfgNode mapperNode) throws CfgException
	{
		String className = mapperNode.getAttribute("class");
		Class implementingClass;
		try
		{
			implementingClass = Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new CfgException(mapperNode, e);
		}
		// A wrong class is rejected when the registry is loaded rather than on first use.
		if (!IDataMapper.class.isAssignableFrom(implementingClass))
		{
			throw new CfgException(mapperNode, className + " does not implement " + IDataMapper.class.getSimpleName());
		}
		return implementingClass;
	}

	/**
	 * The mapper type is passed separately from the node, so callers can choose it independently
	 * of the node's key. The defaultParameter is passed on to configure.
	 */
	public static IDataMapper getMapper(String name, CfgNode node, Parameter defaultParameter) throws CfgException
	{
		Class mapperClass = getMapperClass(name, node);

		if (null == mapperClass)
		{
			throw new CfgException(node, "no valid mapper type");
		}

		IDataMapper mapper = getMapperInstance(node, mapperClass);
		if (null == mapper)
		{
			throw new CfgException(node, "is no valid mapper");
		}

		mapper.configure(node, defaultParameter);
		return mapper;
	}

	public static IDataMapper getMapper(CfgNode node, Parameter defaultParameter) throws CfgException
	{
		// Uses the node's own key as the mapper name.
		return getMapper(node.getKey(), node, defaultParameter);
	}

	private static IDataMapper getMapperInstance(CfgNode node, Class mapperClass) throws CfgException
	{
		try
		{
			// A public no-argument constructor is required, and reflection failures become
			// configuration errors tied to the node.
			return (IDataMapper) mapperClass.getConstructor().newInstance();
		} catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e)
		{
			throw new CfgException(node, "Error creating mapper", e);
		}
	}

	private static Class getMapperClass(String mapperName, CfgNode node) throws CfgException
	{
		Class mapperClass = null;
		// A registered name takes priority over "custom", and any other unknown name returns null,
		// which getMapper reports as "no valid mapper type".
		if (mappers.containsKey(mapperName))
		{
			mapperClass = mappers.get(mapperName);
		} else if (mapperName.equals("custom"))
		{
			String customMapperClassName = node.getAttribute("class");
			try
			{
				mapperClass = Class.forName(customMapperClassName);
			} catch (ClassNotFoundException e)
			{
				throw new CfgException(node, "Error creating custom mapper", e);
			}
		}
		return mapperClass;
	}
}
