/*
 * Stands for an element that cannot be interpreted. It keeps the raw documentation node so a copy
 * of it can be written back as loaded. The element is never used by a command: isUsed returns
 * false, createUsageNode returns null, and loading, clearing or restoring usage throws
 * UnsupportedOperationException. Its documentation memento stores a copy of the node and restoring
 * copies it again, so the memento and the element never share a node.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.RepositoryNode;

/**
 * This class represents an element that cannot be understood.
 */
public class UnknownElement extends AbstractElement
{
	private CfgNode node;

	public UnknownElement(IElementContext containingContext)
	{
		super(containingContext);
	}

	@Override
	protected String getReferencePrefix()
	{
		// An unknown element cannot be a reference, so asking for a prefix fails.
		throw new UnsupportedOperationException("Unkown element can't be reference");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUsed(Command command, String name)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CfgNode createDocumentationNode()
	{
		// Null until doLoadDocumentation has stored a node.
		if (node == null)
			return null;
		return node.copy(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CfgNode createUsageNode()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode reference)
	{
		// The reference is ignored; only the node is kept.
		this.node = node;
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected void doLoadUsage(Command command, String name)
	{
		throw new UnsupportedOperationException("UnknownElement may not be used");
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected IUsageMemento doClear()
	{
		throw new UnsupportedOperationException("UnknownElement may not be used");
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected void doRestore(IUsageMemento usage)
	{
		throw new UnsupportedOperationException("UnknownElement may not be used");
	}

	private static class Documentation implements IDocumentationMemento
	{
		public Documentation(CfgNode node)
		{
			super();
			// Needs a non-null node, so createDocumentation must come after doLoadDocumentation
			// has set it.
			this.node = node.copy(null);
		}

		CfgNode node;

		/**
		 * {@inheritDoc}
		 */
		public boolean isDocumented()
		{
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected IDocumentationMemento createDocumentation()
	{
		return new Documentation(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doRestore(IDocumentationMemento documentation)
	{
		// Copies again, so the memento's node stays unchanged if this element's node is later
		// changed.
		node = ((Documentation) documentation).node.copy(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "unknown";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType()
	{
		return "unknown";
	}

}
