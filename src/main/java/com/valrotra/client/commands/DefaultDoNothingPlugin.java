package com.valrotra.client.commands;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Prints its configured message and then hands the call on to the next plugin, if one is set, so a
 * chain of plugins prints in order. configure ignores its arguments.
 */
public class DefaultDoNothingPlugin implements IDoNothingPlugin {

    /** Message to print */
    @CommandPlugin(required = false)
    String message = "default";

    /** Next plugin (if any) */
    @CommandPlugin(required = false)
    public IDoNothingPlugin plugin;

    @Override
    public void doNothing() {
        System.out.println("Hey, I do " + message + "!");
        // The chain ends at the first plugin that has no next plugin.
        if (plugin != null)
            plugin.doNothing();
    }

    @Override
    public void configure(CfgNode node, CommandKey key) {
    }
}
