/*
 * Gives access to a plugin of type T for one entity type through the CommandFactory singleton,
 * using the name, provider and injection context fixed at construction. Each get first asks
 * hasPlugin and then fetches the plugin. When none is configured, get throws CommandException if
 * required is set and otherwise returns null, so callers of optional plugins must handle null.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.PluginInjector;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;

/* =====================================================================================
 * TypePlugins: Plugins dependent to entity type<br>This Class is a Helper-Class for accessing Plugins in specific Entity-Type context.
 * ===================================================================================== */

public class TypePlugin<T extends IPlugin> {

	private Class<T> pluginClass;
	private PluginInjector.PluginValueProvider<PluginInjector.PluginInjectionContext> provider;
	private PluginInjector.PluginInjectionContext context;
	private boolean required;
	private String name;

	public TypePlugin(String name, Class<T> pluginClass,
			PluginInjector.PluginValueProvider<PluginInjector.PluginInjectionContext> provider,
			PluginInjector.PluginInjectionContext context, boolean required) {
		this.name = name;
		this.pluginClass = pluginClass;
		this.provider = provider;
		this.context = context;
		this.required = required;
	}

	public T get(EntityType type) throws CommandException {
		// hasPlugin and getPlugin receive the same arguments, so the check matches what is
		// fetched.
		if(CommandFactory.getInstance().hasPlugin(pluginClass, type, provider, context, name))
			return CommandFactory.getInstance().getPlugin(pluginClass, type, provider, context, name);
		else if(required)
			throw new CommandException("Required plugin " + pluginClass + " is not configured!");
		else
			return null;
	}
}
