package com.valrotra.tools.configuration;

/**
 * Node type used to store meta information. Meta information are stored in a
 * node called "_meta_" and has the form of a map node.
 * Meta nodes in meta nodes are processed as ordinary map nodes.
 */
public class MetaNode extends MapNode
{
	/**
	 * Both constructors only forward to MapNode, so a meta node keeps all map behaviour; only the
	 * copy factories below differ.
	 */
	public MetaNode(String key)
	{
		super(key);
	}


	public MetaNode(String key, CfgNode parent)
	{
		super(key, parent);
	}



	/**
	 * Copies keep the original key and stay MetaNode, so a copied "_meta_" child is not turned
	 * into a plain map node.
	 */
	@Override
	protected CfgNode newInstance(CfgNode parent, boolean removeReferences)
	{
		return new MetaNode(this.key, parent);
	}



	/**
	 * The removeReferences flag is ignored here; the copy is created with the given key and
	 * without a parent.
	 */
	@Override
	protected CfgNode newInstance(String key, boolean removeReferences)
	{
		return new MetaNode(key);
	}
}
