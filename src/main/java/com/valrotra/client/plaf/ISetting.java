/*
 * Identifies one setting as a category plus an entry, with a string key.
 */
package com.valrotra.client.plaf;

public interface ISetting {

	public ICategory getCategory();

	public IEntry getEntry();

	public String getKey();
}
