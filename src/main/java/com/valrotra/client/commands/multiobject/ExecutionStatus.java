/*
 * Holds the state of one multi-object run: a position counter moved by next and previous, the
 * fixed number of objects, a name-keyed attribute store and the last dialog shown.
 */
package com.valrotra.client.commands.multiobject;

import com.valrotra.datamodel.Dialog;

import java.util.Properties;

class ExecutionStatus implements IExecutionStatus
{
	private IMultiObjectExecutable rootExecutable;
	private int index;
	private int length;
	private Properties attributes;
	private Dialog lastDialog;

	public ExecutionStatus(IMultiObjectExecutable rootExecutable, int length)
	{
		attributes = new Properties();
		this.rootExecutable = rootExecutable;
		this.length = length;
		// The index starts at 0, so next must be called before the first object for the index to
		// run from 1 to length.
		index = 0;
	}

	public void next()
	{
		index++;
	}

	public void previous()
	{
		// The index cannot go below 0, so a step back must follow at least one next.
		if(index == 0)
		{
			throw new IllegalStateException("already at first element");
		}
		index--;
	}

	public IMultiObjectExecutable getRootExecutable()
	{
		return rootExecutable;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public int getLength()
	{
		return length;
	}

	@Override
	public String toString()
	{
		return "[" + index + (length == 0 ? "" : "/" + length) + ", " + rootExecutable + "]";
	}

	@Override
	public void set(String attributeName, String attributeValue)
	{
		// Null values are skipped, since Properties rejects them, and any earlier value under the
		// same name stays in place.
		if(attributeValue != null)
		{
			attributes.put(attributeName, attributeValue);
		}
	}

	@Override
	public void set(String attributeName, Object attributeValue)
	{
		if(attributeValue != null)
		{
			attributes.put(attributeName, attributeValue);
		}
	}

	@Override
	public void set(String attributeName, boolean attributeValue)
	{
		// Booleans are stored as text so that get(name, boolean) can parse them back.
		attributes.put(attributeName, attributeValue ? "true" : "false");
	}

	@Override
	public String get(String name, String defaultValue)
	{
		return attributes.getProperty(name, defaultValue);
	}

	@Override
	public boolean get(String name, boolean defaultValue)
	{
		// getProperty returns the default for a value that is not a String, so an object stored
		// under the name reads here as the default.
		return Boolean.valueOf(get(name, Boolean.toString(defaultValue)));
	}

	@Override
	public Object get(String name, Object defaultValue)
	{
		// containsKey tells an absent name apart from a stored value.
		return attributes.containsKey(name) ? attributes.get(name) : defaultValue;
	}

	@Override
	public Object get(String name)
	{
		return attributes.get(name);
	}

	@Override
	public Dialog getLastDialog()
	{
		return lastDialog;
	}

	public void setLastDialog(Dialog lastDialog)
	{
		this.lastDialog = lastDialog;
	}

}
