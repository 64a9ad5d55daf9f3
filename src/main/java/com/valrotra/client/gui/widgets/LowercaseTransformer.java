/*
 * Transformer that lowercases parameter text and needs no configuration.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public class LowercaseTransformer implements ITransformer
{

	public LowercaseTransformer()
	{
	}

	/**
	 * @see com.valrotra.client.gui.widgets.ITransformer#configure(com.valrotra.tools.configuration.CfgNode)
	 */
	public void configure(CfgNode pConfigNode) throws CfgException
	{

	}

	/**
	 * @see com.valrotra.client.gui.widgets.ITransformer#transform(java.lang.String)
	 */
	public String transform(String pText)
	{
		// Uses the default locale's case rules; a null pText throws NullPointerException.
		return pText.toLowerCase();
	}

}
