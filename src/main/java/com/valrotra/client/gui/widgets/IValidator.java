/*
 * Checks a parameter string after configuration from a CfgNode, writing message text into the
 * caller's buffer.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public interface IValidator
{
	public void configure(CfgNode pConfigNode) throws CfgException;
	public boolean validate(String pParameter, StringBuffer pMessage);
}
