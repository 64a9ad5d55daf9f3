/*
 * Pairs an entity handle with a local attribute map that can shadow or extend the handle's
 * attributes. getAttribute sees local values first, while getOriginalAttribute prefers the handle
 * and falls back to the local map.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;

import java.util.HashMap;
import java.util.Map;

public class VisualizationEntry
{
	private EntityHandle handle;
	private Map<AttributeKey, Attribute> attributes;

	public VisualizationEntry(EntityHandle handle, int capacity)
	{
		this.handle = handle;
		this.attributes = new HashMap<>(capacity);
	}

	public EntityHandle getHandle()
	{
		return handle;
	}

	public void setHandle(EntityHandle handle)
	{
		this.handle = handle;
	}

	public Attribute getAttribute(AttributeKey sourceKey)
	{
		if (attributes.containsKey(sourceKey))
		{
			return attributes.get(sourceKey);
		}
		return handle.getAttribute(sourceKey);
	}

	public Attribute getOriginalAttribute(AttributeKey sourceKey)
	{
		if (handle.hasAttribute(sourceKey))
		{
			return handle.getAttribute(sourceKey);
		}
		return attributes.get(sourceKey);
	}

	/**
	 * An existing local Attribute is updated in place, so any reference already returned by
	 * getAttribute sees the new value.
	 */
	public void setAttribute(AttributeKey key, Object value)
	{
		if (attributes.containsKey(key))
		{
			attributes.get(key).setValue(value);
		}
		else
		{
			attributes.put(key, new Attribute(key, value));
		}
	}
}
