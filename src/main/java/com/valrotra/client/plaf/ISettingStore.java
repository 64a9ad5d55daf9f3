/*
 * Holds setting values keyed by ISetting, with a count, a lookup and a membership test.
 */
package com.valrotra.client.plaf;

public interface ISettingStore {

	public int size();

	public Object get(ISetting setting);

	public boolean contains(ISetting setting);
}
