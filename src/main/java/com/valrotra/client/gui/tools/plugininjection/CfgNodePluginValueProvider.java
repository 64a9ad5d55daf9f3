/*
 * Supplies injectable field values from the configuration node held by the context. It fetches the
 * node's parameter map and looks up the requested name as the key.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.kernel.PluginInjector;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.util.Map;

public class CfgNodePluginValueProvider<C extends CfgNodePluginValueProvider.Context> implements PluginInjector.PluginValueProvider<C> {
    public interface Context extends PluginInjector.PluginInjectionContext {
        CfgNode getCfgNode();
    }

    @Override
    public Object getValue(C context, String fieldName) {
        CfgNode node = context.getCfgNode();
        // Without a configuration node there is nothing to read, so null is returned instead of
        // failing.
        if (node == null) {
            return null;
        }
        Map<String, Object> parameterMap = CfgTools.getParameterMap(node);
        return parameterMap.get(fieldName);
    }
}
