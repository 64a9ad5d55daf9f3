package com.valrotra.client.gui.widgets;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public class UppercaseTransformer implements ITransformer{
	
	/**
	 *
	 * @param transformerNode = <nothing/>
	 */
	public void configure(CfgNode transformerNode) throws CfgException
	{
	}
	/**
	 *
	 * @param source the string to be transformed
	 */
	public String transform(String source)
	{
		// Uses the default locale. A null source throws NullPointerException.
		return source.toUpperCase();
	}
}
