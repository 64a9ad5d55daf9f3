/*
 * Named group of entries, looked up by name and able to merge another category's entries.
 */
package com.valrotra.client.plaf;

public interface ICategory {

	public String getName();

	public boolean hasEntry(String name);

	public IEntry getEntry(String name);

	public IEntry[] getEntries();

	public void mergeEntries(ICategory category);
}
