/*
 * Holds every renderer configuration read from the application configuration as a lazily built
 * singleton. The first getInstance call creates and configures it under the class lock, and turns
 * a missing path or a configuration error into CfgRuntimeException. configure loads each renderer
 * child in order, keeping a name lookup map and a list that preserves configuration order.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.Application;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.RootNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RendererConfigManager {
    private static RendererConfigManager instance = null;
    public synchronized static RendererConfigManager getInstance() {
        if (instance == null) {
            instance = new RendererConfigManager();
            RootNode configRoot = Application.getConfiguration();
            // Without the renderer path there is nothing to load, so startup fails here.
            if (!configRoot.canResolve(CONFIG_PATH)) {
                throw new CfgRuntimeException("missing renderer definition");
            }
            try {
                instance.configure(configRoot.get(CONFIG_PATH));
            }
            catch (CfgException e) {
                throw new CfgRuntimeException("error configuring RendererConfigManager", e);
            }
        }
        return instance;
    }

    private static final String CONFIG_PATH = "visualization/rendererdefinition/renderers";

    private Map<String, RendererConfig> configs;
    private List<String> configNames;

    public void configure(CfgNode node)
        throws CfgException
    {
        CfgNode[] nodes = node.getChildren("renderer"); 
        // Both collections are replaced, so calling configure again drops all earlier renderers.
        configs = new HashMap<String, RendererConfig>(nodes.length);
        configNames = new ArrayList<String>(nodes.length);
        for (CfgNode rendererNode : nodes) {
            RendererConfig config = RendererConfig.load(rendererNode);
            String name = config.getName();
            if (configs.containsKey(name)) {
                // A repeated renderer name fails the whole configure call and names the offending
                // node.
                throw new CfgException(rendererNode, "renderer '"+name+"' already contained");
            }
            configs.put(name, config);
            configNames.add(name);
        }
    }

    public RendererConfig getRendererConfig(String name)
    {
        // Returns null for an unknown name.
        return configs.get(name);
    }

    public List<String> getConfigNames() {
        // A copy, so callers can neither reorder nor change the stored names.
        return new ArrayList<String>(configNames);
    }
}
