/*
 * Decides which object to inject into a command field marked with CommandPlugin. A field declared
 * as TypePlugin gets a new TypePlugin bound to the property name, plugin type, provider and
 * context. A plugin type implementing IPlugin is looked up in the CommandFactory singleton for the
 * command's entity type. Anything else yields null, with a warning first when its value looks like
 * a class name.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.PluginInjector;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.plugins.TypePlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.ResourceLoader;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

public class CommandContextPluginResolver<C extends CommandContextPluginResolver.Context> implements PluginInjector.PluginResolver<C> {
	/**
	 * Used only to warn about string values that name a loadable class that does not implement
	 * IPlugin.
	 */
	private static final Logger log = Logger.getLogger(CommandContextPluginResolver.class);

    public interface Context extends PluginInjector.PluginInjectionContext {
        CommandContext getCommandContext();
    }

    @Override
    public Object resolvePlugin(C context, Field field, Class pluginType,
            CommandPlugin annotation, Object value, PluginInjector.PluginValueProvider provider)
            throws CommandException {
        // A blank parameterName, such as "  ", makes the field's own name the property name; a
        // non-blank parameterName is used as given, without trimming.
        String propertyName = annotation.parameterName().trim().isEmpty() ? field.getName() : annotation.parameterName();
        if (field.getType() == TypePlugin.class) {
            // When pluginType is TypePlugin itself, no type argument was resolved, so there is
            // nothing to wrap and the field is rejected.
            if (pluginType == TypePlugin.class) {
                throw new CommandException("TypePlugin needs the generic type <T> !");
            }
            return new TypePlugin(propertyName, pluginType, provider, context, annotation.required());
        } else if (IPlugin.class.isAssignableFrom(pluginType)) {
            // hasPlugin is checked first so that a missing plugin yields null instead of a
            // getPlugin call; both calls pass the same entity type, provider, context and property
            // name.
            if (CommandFactory.getInstance()
                .hasPlugin(pluginType, context.getCommandContext().getCommand().getCommandEntityType(), 
                        provider, context, propertyName)) {
                return CommandFactory.getInstance()
                    .getPlugin(pluginType, context.getCommandContext().getCommand().getCommandEntityType(), 
                            provider, context, propertyName);
            }
        } else {
            // Only strings starting with "com." are probed; if the class loads, nothing is
            // injected but a warning is logged, and a failed load is ignored.
            if (value instanceof String && ((String) value).startsWith("com.")) {
                try {
                    ResourceLoader.getInstance().classForName((String) value);
                    log.warn("Command property '" + propertyName + "' with value '" + value +
                            "' seems to reference a class '" + value + "' but is not a subclass of " +
                            IPlugin.class.getName());
                } catch (Exception e) {
                    // ignore, apparently not a class
                }
            }
        }
        // Null tells the caller that this resolver produced no object for the field.
        return null;
    }
}
