/*
 * Models a command's single "target" element, both as documentation and as use. The documentation
 * is a description plus a list of required interface names, read from the reference if one is
 * given, otherwise from the node. createDocumentationNode returns a copy of the loaded node when
 * there is one and only builds a node from the fields when there is none. Usage loading records
 * the command's "target" node and its configuration's target ViewDescription. doClear/doRestore
 * move only the ViewDescription through a Memento, and createDocumentation/doRestore snapshot the
 * description and the interface list.
 */
package com.valrotra.client.specification;

import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that represents a target node, both from the documentation and from the configuration.
 * 
 */
public class TargetElement extends AbstractElement
{

	public TargetElement(IElementContext containingContext)
	{
		super(containingContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUsed(Command command, String name)
	{
		// True when the command has a "target" node. The name argument is ignored.
		return hasNode(command, "target");
	}

	/**
	 * The documentation memento of the target element.
	 * 
	 */
	private static class Documentation implements IDocumentationMemento
	{
		String description;

		public Documentation(String description, List<String> requiredInterfaces)
		{
			super();
			// Copies the list, so later changes to the element's interfaces do not reach the
			// snapshot.
			this.requiredInterfaces = new ArrayList<String>(requiredInterfaces);
			this.description = description;
		}

		List<String> requiredInterfaces;

		/**
		 * {@inheritDoc}
		 */
		public boolean isDocumented()
		{
			return true;
		}

	}

	/**
	 * Memento for the element use.
	 */
	private static class Memento implements IUsageMemento
	{

		public Memento(ViewDescription viewDescription)
		{
			super();
			this.viewDescription = viewDescription;
		}

		ViewDescription viewDescription;

		/**
		 * {@inheritDoc}
		 */
		public boolean isUsed()
		{
			return true;
		}

	}

	/**
	 * Set by doLoadUsage and null after doClear; hasTargetDescription tests this field.
	 */
	private ViewDescription targetDescription;
	private String description = "";
	private ArrayList<String> requiredInterfaces = new ArrayList<String>();
	/**
	 * Holds the documentation node as given, even when the fields were read from a reference.
	 * While it is non-null, its copy is what gets written, so fields changed later by doRestore do
	 * not show up in the output.
	 */
	private CfgNode node;
	private CfgNode usageNode;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode reference)
	{
		this.node = node;
		// Interfaces are appended to the current list, so loading twice repeats them.
		init(reference == null ? node : reference);
	}

	private void init(CfgNode node)
	{
		if (node.hasChild("description"))
			setDescription(node.getChild("description").getValue());
		CfgNode[] children = node.getChildren("interface");
		for (CfgNode child : children)
			requiredInterfaces.add(child.getValue());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doLoadUsage(Command command, String name)
	{
		// May leave usageNode null; createUsageNode then returns null.
		usageNode = getNode(command, "target");
		targetDescription = command.getConfiguration().getTargetDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CfgNode createDocumentationNode()
	{
		if (node == null)
		{
			// This local variable hides the node field, which is null on this branch.
			ListNode node = new ListNode("target");
			addValueNode(node, "description", getDescription());
			for (String requiredInterface : requiredInterfaces)
				addValueNode(node, "interface", requiredInterface);
			return node;
		}
		else return node.copy(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CfgNode createUsageNode()
	{
		if (usageNode == null)
			return null;
		else return usageNode.copy(null);
	}

	private void setDescription(String description)
	{
		this.description = description == null ? "" : description;

	}

	public boolean hasTargetDescription()
	{
		return targetDescription != null;
	}

	public String getDescription()
	{
		return description;
	}

	public ViewDescription getTargetDescription()
	{
		return targetDescription;
	}

	public List<String> getRequiredInterfaces()
	{
		// A read-only view of the current list. doRestore swaps in a new list, so a view taken
		// earlier keeps showing the old one.
		return Collections.unmodifiableList(requiredInterfaces);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IUsageMemento doClear()
	{
		// Only the view description is kept; usageNode stays as loaded.
		Memento memento = new Memento(targetDescription);
		targetDescription = null;
		return memento;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doRestore(IUsageMemento usage)
	{
		targetDescription = ((Memento) usage).viewDescription;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IDocumentationMemento createDocumentation()
	{
		return new Documentation(description, requiredInterfaces);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doRestore(IDocumentationMemento documentation)
	{
		setDescription(((Documentation) documentation).description);
		// Copies the list, so the element and the memento share no list.
		requiredInterfaces = new ArrayList<String>(((Documentation) documentation).requiredInterfaces);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "target";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType()
	{
		return "element";
	}

}
