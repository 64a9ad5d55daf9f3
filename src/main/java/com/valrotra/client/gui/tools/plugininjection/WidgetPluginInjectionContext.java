/*
 * Injection context for a widget: the widget is the target and its configuration node supplies the
 * values. The separately held view, not the widget, is what PluginWithWidgetReferenceResolver
 * passes to each WidgetReference it creates.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.tools.configuration.CfgNode;

public class WidgetPluginInjectionContext implements CfgNodePluginValueProvider.Context, PluginWithWidgetReferenceResolver.Context {
    private final IWidget widget;
    private final IView view;
    private final CfgNode node;

    public WidgetPluginInjectionContext(IWidget widget, IView view, CfgNode node) {
        this.widget = widget;
        this.view = view;
        this.node = node;
    }

    @Override
    public Object getTarget() {
        return widget;
    }

    @Override
    public CfgNode getCfgNode() {
        return node;
    }

    @Override
    public IView getView() {
        return view;
    }
}
