/*
 * Supplies injection values for commands by reading the named parameter from the context's
 * CommandParameter.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.PluginInjector;

public class CommandParameterValueProvider<C extends CommandParameterValueProvider.Context> implements PluginInjector.PluginValueProvider<C> {
    public interface Context extends PluginInjector.PluginInjectionContext {
        CommandParameter getCommandParameter();
    }

    @Override
    public Object getValue(C context, String fieldName) {
        // The context must return a non-null CommandParameter, because this call is made without a
        // null check.
        return context.getCommandParameter().getParameter(fieldName);
    }
}
