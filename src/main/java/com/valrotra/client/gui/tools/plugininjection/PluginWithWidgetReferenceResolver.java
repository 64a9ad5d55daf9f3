package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.IWidgetFactory;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.gui.widgets.WidgetReference;
import com.valrotra.client.kernel.DefaultPluginResolver;
import com.valrotra.client.kernel.PluginInjector;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;

import java.lang.reflect.Field;

/**
 * {@link PluginInjector.PluginResolver} that inject the proxied widget if possible,
 * and falls back to the DefaultPluginResolver otherwise.
 */
public class PluginWithWidgetReferenceResolver<C extends PluginWithWidgetReferenceResolver.Context> implements PluginInjector.PluginResolver<C> {

    /**
     * Fetched once per resolver instance, when the resolver is created.
     */
    private final IWidgetFactory factory = WidgetFactory.instance();
    /**
     * Handles every field that is not declared as WidgetReference, using the same context type.
     */
    private final DefaultPluginResolver<C> defaultPluginResolver = new DefaultPluginResolver<C>();

    public interface Context extends PluginInjector.PluginInjectionContext {
        IView getView();
    }

    @Override
    public Object resolvePlugin(C context, Field field, Class pluginType, CommandPlugin annotation, Object value, PluginInjector.PluginValueProvider provider) throws CommandException {
        if (field.getType() == WidgetReference.class) {
            // The null check comes before the type-argument check, so a field with no configured
            // value yields null and never throws.
            if (value == null) {
                return null;
            }
            // Without a type argument the plugin type is WidgetReference itself, so the reference
            // could not know the widget type it should point to.
            if (pluginType == WidgetReference.class) {
                throw new CommandException("WidgetReference needs the generic type <T> !");
            }
            // The value must be a String; any other non-null type throws a ClassCastException
            // here.
            return new WidgetReference(pluginType, factory, context.getView(), (String) value);
        } else{
            // if not a reference to a widget, let's try the default PluginResolver
            return defaultPluginResolver.resolvePlugin(context, field, pluginType, annotation, value, provider);
        }
    }
}
