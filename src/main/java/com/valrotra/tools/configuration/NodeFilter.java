package com.valrotra.tools.configuration;

/**
 * NodeFilter is an interface that describes a filter for {@link CfgNode} objects.
 * Implementors define whether a node is accepted by a filter or not.
 *
 */
public interface NodeFilter
{
	/**
	 * Determines whether the specified node is accepted by this filter.
	 *
	 * @param cfgNode the node which is to be checked
	 * @return <code>true</code> if the node is accepted by this filter, <code>false</code> if not
	 */
	public boolean accepts(CfgNode cfgNode);
}
