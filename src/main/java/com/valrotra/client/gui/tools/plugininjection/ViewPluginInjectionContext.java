/*
 * Serves a view to both CfgNodePluginValueProvider and PluginWithWidgetReferenceResolver. The same
 * view is the injection target and also the view that widget references are resolved against. Its
 * configuration node provides the values.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgNode;

public class ViewPluginInjectionContext implements CfgNodePluginValueProvider.Context, PluginWithWidgetReferenceResolver.Context {
    private final IView component;
    private final CfgNode node;

    public ViewPluginInjectionContext(IView component, CfgNode node) {
        this.component = component;
        this.node = node;
    }

    @Override
    public Object getTarget() {
        return component;
    }

    @Override
    public CfgNode getCfgNode() {
        return node;
    }

    @Override
    public IView getView() {
        return component;
    }
}
