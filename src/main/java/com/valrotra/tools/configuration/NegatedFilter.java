package com.valrotra.tools.configuration;

/**
 * Inverts a filter: NOT(filter).
 *
 */
public class NegatedFilter implements NodeFilter
{
	/**
	 * Fixed at construction, so the negation always wraps the same filter for the lifetime of this
	 * instance.
	 */
	private final NodeFilter filter;


	/**
	 * Constructor, creates a NegatedFilter instance using the specified filter.
	 *
	 * @param filter the filter to be used
	 */
	public NegatedFilter(NodeFilter filter)
	{
		this.filter = filter;
	}



	/**
	 * Returns whether the specified node is accepted.
	 *
	 * @param cfgNode the node that is to be checked
	 * @return <code>true</code> if the node is accepted, <code>false</code> if not
	 */
	@Override
	public boolean accepts(CfgNode cfgNode)
	{
		// A null wrapped filter fails here rather than in the constructor, which stores any value
		// it is given.
		return !filter.accepts(cfgNode);
	}

}
