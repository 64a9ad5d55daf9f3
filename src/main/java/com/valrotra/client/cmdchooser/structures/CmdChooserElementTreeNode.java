package com.valrotra.client.cmdchooser.structures;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tree node class.
 */
public class CmdChooserElementTreeNode extends DefaultMutableTreeNode
{

	/** Our tree node descriptor */
	private CmdChooserElement data = new CmdChooserElement();



	/**
	 * Constructor.
	 * 
	 * Uses an empty {@link CmdChooserElement} as data, which
	 * can be used as "empty object" fallback in some operations.
	 */
	public CmdChooserElementTreeNode()
	{
	}



	/**
	 * Constructor.
	 * 
	 * @param name			The name of the command.
	 * @param clazz			The class of the command.
	 * @param iconName		The name of the icon used to display this command.
	 * @param displayName	The display name (e.g. for the command itself).
	 * @param description	The description of the command
	 */
	public CmdChooserElementTreeNode( final String name,
									  final String clazz,
									  final String iconName,
									  final String displayName,
									  final String description )
	{
		// Each node gets a fresh element, so nodes do not share the data object passed to them.
		data = new CmdChooserElement( name, clazz, iconName, displayName, description );
	}



	/**
	 * Constructor (copy).
	 * 
	 * @param data				This nodes data object.
	 */
	public CmdChooserElementTreeNode( final CmdChooserElement data )
	{
		// Only the five strings are copied, so the new node's command is looked up again by name
		// instead of copied.
		this( data.getName(), data.getClazz(), data.getIconName(), data.getDisplayName(), data.getDescription() );
	}



	/**
	 * Constructor (copy).
	 * 
	 * @param other	The other object.
	 */
	public CmdChooserElementTreeNode( final CmdChooserElementTreeNode other )
	{
		this( other.getData() );
	}



	/**
	 * Gets this objects data object.
	 * 
	 * @return	This objects data.
	 */
	public CmdChooserElement getData()
	{
		return data;
	}



	/**
	 * Sets this objects data.
	 * 
	 * @param data	The object to be stored in this node.
	 */
	public void setData( final CmdChooserElement data )
	{
		// Unlike the constructors, this stores the given object without copying and accepts null,
		// after which toString throws.
		this.data = data;
	}



	/*
	 * (non-Javadoc)
	 * @see javax.swing.tree.DefaultMutableTreeNode.toString()
	 */
	@Override
	public String toString()
	{
		return data.toString();
	}
}
