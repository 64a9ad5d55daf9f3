/*
 * Named store of settings and mappings that can also hold its own faces by name.
 */
package com.valrotra.client.plaf;

public interface ITheme extends ISettingStore, IMappingStore {

	public String getName();

	public boolean hasFace(String name);

	public IFace getFace(String name);
}
