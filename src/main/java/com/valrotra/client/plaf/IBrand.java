/*
 * Named brand that supplies setting values and setting mappings.
 */
package com.valrotra.client.plaf;

public interface IBrand extends ISettingStore, IMappingStore {

	public String getName();
}
