/*
 * Describes one setting entry: its name, type, default value and internal flag.
 */
package com.valrotra.client.plaf;

public interface IEntry {

	public String getName();

	public EntryType getType();

	public Object getDefault();

	public boolean isInternal();
	
}
