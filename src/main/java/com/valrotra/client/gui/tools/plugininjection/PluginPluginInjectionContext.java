/*
 * Injection context for configuring a plugin: the plugin is the target, and its configuration node
 * supplies the values through CfgNodePluginValueProvider for the PLUGIN injector.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.plugins.IPlugin;
import com.valrotra.tools.configuration.CfgNode;

public class PluginPluginInjectionContext implements CfgNodePluginValueProvider.Context {

    private final IPlugin plugin;
    private final CfgNode node;

    public PluginPluginInjectionContext(IPlugin plugin, CfgNode node) {
        this.plugin = plugin;
        this.node = node;
    }

    @Override
    public Object getTarget() {
        return plugin;
    }

    @Override
    public CfgNode getCfgNode() {
        return node;
    }
}
