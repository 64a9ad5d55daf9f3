/*
 * Rewrites text after configuration from a CfgNode; transform maps each input string to an output.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public interface ITransformer
{
	public void configure(CfgNode pConfigNode) throws CfgException;
	public String transform(String pText);
}
