package com.valrotra.client.commands.multiobject;

import com.valrotra.datamodel.Dialog;

/**
 * Attributes live for one run only, so they can pass data between pre- and post-processing of that
 * run.
 */
public interface IExecutionStatus
{
	/**
	 * [pre|post]Process is called for each object in the order in which it is executed,
	 * multiple times per object.
	 * For every run of a command there is a unique instance of IExecutionStatus.
	 * This interface allows to store attributes for this execution.
	 * @param name
	 * @param value
	 */
	public void set(String name, String value);

	public void set(String name, Object value);

	public void set(String name, boolean value);

	public String get(String name, String defaultValue);

	public boolean get(String name, boolean defaultValue);

	public Object get(String name, Object defaultValue);

	public Object get(String name);

	/**
	 * Returns the index of the current object from 1 to length.
	 * Returns 0 if there are no objects at all.
	 */
	public int getIndex();

	/**
	 * Returns the number of objects.
	 */
	public int getLength();

	/**
	 * Returns the dialog that was last displayed.
	 * Returns null if no dialog was displayed.
	 */
	public Dialog getLastDialog();

}
