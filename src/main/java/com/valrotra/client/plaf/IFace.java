/*
 * Named store of settings and mappings, resolvable globally or through a theme.
 */
package com.valrotra.client.plaf;

public interface IFace extends ISettingStore, IMappingStore {

	public String getName();
}
