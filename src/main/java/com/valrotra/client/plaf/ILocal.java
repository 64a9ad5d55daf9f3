/*
 * Cloneable store of settings and mappings; GuiManager merges into a clone so the base stays
 * unchanged.
 */
package com.valrotra.client.plaf;

public interface ILocal extends ISettingStore, IMappingStore, Cloneable {

	public Object clone() throws CloneNotSupportedException;
}
