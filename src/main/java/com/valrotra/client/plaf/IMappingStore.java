/*
 * Reports whether a setting has a mapping and returns it as a string.
 */
package com.valrotra.client.plaf;

public interface IMappingStore {

	public boolean hasMapping(ISetting setting);

	public String getMapping(ISetting setting);
}
