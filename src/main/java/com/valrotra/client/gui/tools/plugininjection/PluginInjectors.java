/*
 * Holds one shared PluginInjector for each kind of injection target, each pairing a resolver with
 * a value provider for one context type. Command values come from command parameters; view, widget
 * and plugin values come from configuration nodes; dialog component values come from the field
 * component. Views and widgets use the widget-reference resolver, which falls back to the default
 * resolver.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.kernel.PluginInjector;

public class PluginInjectors {

    public static final PluginInjector<CommandPluginInjectionContext>  COMMAND = new PluginInjector<>(
            new CommandContextPluginResolver<CommandPluginInjectionContext>(),
            new CommandParameterValueProvider<CommandPluginInjectionContext>()
        );
    public static final PluginInjector<ViewPluginInjectionContext> VIEW = new PluginInjector<>(
            new PluginWithWidgetReferenceResolver<ViewPluginInjectionContext>(),
            new CfgNodePluginValueProvider<ViewPluginInjectionContext>()
        );
    public static final PluginInjector<WidgetPluginInjectionContext> WIDGET = new PluginInjector<>(
            new PluginWithWidgetReferenceResolver<WidgetPluginInjectionContext>(),
            new CfgNodePluginValueProvider<WidgetPluginInjectionContext>()
    );
    /**
     * PLUGIN and COMPONENT are built with a null resolver and only a value provider.
     */
    public static final PluginInjector<PluginPluginInjectionContext> PLUGIN = new PluginInjector<>(
            null,
            new CfgNodePluginValueProvider<PluginPluginInjectionContext>()
    );

    public static final PluginInjector<ComponentPluginInjectionContext> COMPONENT = new PluginInjector<>(
            null,
            new FieldComponentValueProvider<ComponentPluginInjectionContext>()
    );
}
