/*
 * Callbacks a ModuleManager fires on reset and on each module added or removed.
 */
package com.valrotra.tools.modules;

public interface ModulesListener {
	public void resetted(ModuleManager modules);

	public void added(ModuleManager modules, Module module);

	public void removed(ModuleManager modules, Module module);
}
