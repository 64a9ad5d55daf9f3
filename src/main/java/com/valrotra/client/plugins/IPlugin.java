/*
 * Base contract of every plugin: configure receives a configuration node and command key.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.tools.configuration.CfgNode;

public interface IPlugin {
	public void configure(CfgNode pluginsConfig, CommandKey key);
}
