package com.valrotra.client.cmdchooser.structures;

import com.valrotra.client.cmdchooser.CmdChooserComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.InvalidCommand;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

import java.io.Serializable;

/**
 * As the name says: The command chooser element.
 * 
 * The element is just a thin wrapper around the entity
 * class.
 */
public class CmdChooserElement implements Serializable
{

	/** The {@link Entity} object the {@link CmdChooserElement} represents */
	protected Entity entity = new Entity();



	/**
	 * Constructor.
	 * 
	 * Leaves the entity empty; the getters then return empty strings
	 * so that it can be used as "empty object" fallback in some operations.
	 */
	public CmdChooserElement()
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
	public CmdChooserElement( final String name, final String clazz, final String iconName, final String displayName, final String description )
	{
		// Passing a null command makes createEntityObject look it up by name in the command
		// factory.
		createEntityObject( name, clazz, iconName, displayName, description, null );
	}



	/**
	 * Constructor (copy).
	 * 
	 * @param other	The other object.
	 */
	public CmdChooserElement( final CmdChooserElement other )
	{
		// The copy keeps only the five strings; the command is looked up again by name, not copied
		// from the source.
		this( other.getName(), other.getClazz(), other.getIconName(), other.getDisplayName(), other.getDescription() );
	}



	/**
	 * Constructor.
	 * 
	 * Takes name and class from the command configuration.
	 * 
	 * @param command	The command.
	 */
	public CmdChooserElement( final Command command )
	{
		// Name and class come from the "name" and "class" attributes of the configuration node;
		// the given command is stored directly, with no lookup.
		final CfgNode data = command.getConfiguration().getCfgNode();
		final String name = data.getAttribute( "name" );
		final String clazz = data.getAttribute( "class" );
		createEntityObject( name, clazz, command.getConfiguration().getIconPath(), command.getConfiguration().getDisplay(),
		                    command.getConfiguration().getDescription(), command );

	}



	/**
	 * Looks up the command
	 * 
	 * @param name			The name of the command to lookup
	 * @return	The looked up command, <code>null</code> if it is invalid
	 */
	private Command lookupCommand( final String name )
	{
		final Command cmd = CommandFactory.getInstance().get( name );
		// An InvalidCommand from the factory is turned into null, so callers see a null command
		// rather than a placeholder.
		if ( (Object) cmd instanceof InvalidCommand )
		{
			return null;
		}
		else
		{
			return cmd;
		}
	}



	/**
	 * Creates the entity object.
	 * 
	 * @param name			The name of the command.
	 * @param clazz			The class of the command.
	 * @param iconName		The name of the icon used to display this command.
	 * @param displayName	The display name.
	 * @param description	The description.
	 * @param command		Might be <code>null</code>, will be looked up
	 * 						in this case if available for the command.
	 * 
	 * @return	The reference to the created (and assigned) entity
	 * 			this is all about.. :)
	 */
	protected final Entity createEntityObject( final String name,
											   final String clazz,
											   final String iconName,
											   final String displayName,
											   final String description,
											   final Command command )
	{
		Command cmdObj = command;
		if ( command == null )
		{
			// The parameter is left as passed; only the local copy receives the looked-up value.
			cmdObj = lookupCommand( name );	// use local variable - no overwriting here
		}

		// the empty entity
		entity = new Entity();

		// Name
		Attribute attr = new Attribute( "Name", "CORE", name );
		entity.addAttribute( attr );

		// Class
		attr = new Attribute( "Class", "CORE", clazz );
		entity.addAttribute( attr );

		// Icon name
		attr = new Attribute( "Icon", "CORE", iconName );
		entity.addAttribute( attr );

		// Description
		attr = new Attribute( "Description", "CORE", description );
		entity.addAttribute( attr );

		// Display name
		attr = new Attribute( "DisplayName", "CORE", displayName );
		entity.addAttribute( attr );

		// Command
		attr = new Attribute( "Command", "CORE", cmdObj );
		entity.addAttribute( attr );

		// The ID is always built with the core class type, whatever name or class the element has.
		entity.setID( new ClientIDAttribute( CmdChooserComponent.CORE_CLASS_TYPE, false, null ) );

		return entity;
	}



	/**
	 * Returns the desired attribute reference from
	 * the underlying entity model.
	 * 
	 * @param	attributeName	The attribute we need to get.
	 * 
	 * @return	The whole attribute object but not his
	 * 			value (e.g. a "String" object).
	 * 			If the attributeName does not match, <code>null</code>
	 * 			is returned.
	 */
	public Attribute getAttribute( final String attributeName )
	{
		// Every attribute is read under the "CORE" namespace; a null return means the attribute
		// was never added.
		return entity.getAttribute( AttributeKey.getInstance( attributeName, "CORE" ) );
	}



	/**
	 * Gets the name of the command.
	 * 
	 * @return	Returns the name of the command.
	 */
	public String getName()
	{
		// An element with no Name attribute reports "" instead of null, which keeps equals,
		// hashCode and toString from failing on the empty constructor.
		if ( getAttribute( "Name" ) == null )
			return "";
		else
			return getAttribute( "Name" ).getStringValue();
	}



	/**
	 * Sets the name of the command while also setting
	 * the command object.
	 * 
	 * @param name	The name of the command
	 */
	public void setName( final String name )
	{
		if ( getAttribute( "Name" ) == null )
		{
			entity.addAttribute( "Name", name );
		}
		else
		{
			getAttribute( "Name" ).setValue( name );
		}

		// consistency check: the command object
		if ( getAttribute( "Command" ) == null )
		{
			// A command already present is kept; a lookup happens only when there is none, so
			// renaming never replaces an existing command.
			entity.addAttribute( "Command", lookupCommand( name ) );
		}
		else if ( getAttribute( "Command" ).getValue() == null )
		{
			getAttribute( "Command" ).setValue( lookupCommand( name ) );
		}
	}



	/**
	 * Gets the clazz of the command.
	 * 
	 * @return	Returns the clazz of the command.
	 */
	public String getClazz()
	{
		if ( getAttribute( "Class" ) == null )
			return "";
		else
			return getAttribute( "Class" ).getStringValue();
	}



	/**
	 * Sets the clazz of the command while also setting
	 * the command object.
	 * 
	 * @param clazz	The clazz of the command
	 */
	public void setClazz( final String clazz )
	{
		if ( getAttribute( "Class" ) == null )
		{
			entity.addAttribute( "Class", clazz );
		}
		else
		{
			getAttribute( "Class" ).setValue( clazz );
		}

		// Without a name there is nothing to look up the command by, so only the class is stored.
		if ( getAttribute( "Name" ) == null )
		{
			return;
		}

		// consistency check: the command object
		final String name = getAttribute( "Name" ).getStringValue();
		if ( name == null )
		{
			return;
		}

		if ( getAttribute( "Command" ) == null )
		{
			entity.addAttribute( "Command", lookupCommand( name ) );
		}
		else if ( getAttribute( "Command" ).getValue() == null )
		{
			getAttribute( "Command" ).setValue( lookupCommand( name ) );
		}
	}



	/**
	 * Gets the icon name for visual representation of the item.
	 * 
	 * @return		Returns the icon name.
	 */
	public String getIconName()
	{
		if ( getAttribute( "Icon" ) == null )
			return "";
		else
			return getAttribute( "Icon" ).getStringValue();
	}



	/**
	 * Sets the icon name for visual representation of the item.
	 * 
	 * @param iconName	Icon name to set as representative
	 * 					for the elements' visual representation.
	 */
	public void setIconName( final String iconName )
	{
		if ( getAttribute( "Icon" ) == null )
		{
			entity.addAttribute( "Icon", iconName );
		}
		else
		{
			getAttribute( "Icon" ).setValue( iconName );
		}
	}



	/**
	 * Gets the description of the command.
	 * 
	 * @return	Returns the description of the command.
	 */
	public String getDescription()
	{
		if ( getAttribute( "Description" ) == null )
			return "";
		else
			return getAttribute( "Description" ).getStringValue();
	}



	/**
	 * Sets the description of the command.
	 * 
	 * @param description	The description of the command
	 */
	public void setDescription( final String description )
	{
		if ( getAttribute( "Description" ) == null )
		{
			entity.addAttribute( "Description", description );
		}
		else
		{
			getAttribute( "Description" ).setValue( description );
		}
	}



	/**
	 * Gets the display name of the command.
	 * 
	 * @return	Returns the display name of the command.
	 */
	public String getDisplayName()
	{
		if ( getAttribute( "DisplayName" ) == null )
			return "";
		else
			return getAttribute( "DisplayName" ).getStringValue();
	}



	/**
	 * Sets the display name of the command.
	 * 
	 * @param displayName	The displayName of the command
	 */
	public void setDisplayName( final String displayName )
	{
		if ( getAttribute( "DisplayName" ) == null )
		{
			entity.addAttribute( "DisplayName", displayName );
		}
		else
		{
			getAttribute( "DisplayName" ).setValue( displayName );
		}
	}



	/**
	 * Gets the actual command.
	 * 
	 * @return	Returns the command.
	 */
	public Command getCommand()
	{
		if ( getAttribute( "Command" ) == null )
			return null;
		else
			return (Command) getAttribute( "Command" ).getValue();
	}



	/**
	 * Sets the actual command of the command.
	 * 
	 * @param cmd	The actual command to be set during runtime,
	 * 				this is what gets executed.
	 */
	public void setCommand( final Command cmd )
	{
		if ( getAttribute( "Command" ) == null )
		{
			entity.addAttribute( "Command", cmd );
		}
		else
		{
			getAttribute( "Command" ).setValue( cmd );
		}
	}



	/**
	 * Gets the underlying {@link Entity} object.
	 * 
	 * @return	The {@link Entity} representing the {@link CmdChooserElement}.
	 */
	public Entity getEntity()
	{
		return entity;
	}



	/**
	 * Sets the underlying {@link Entity} object.
	 * 
	 * Of course, this also changes the name.
	 * <code>null</code> is ignored.
	 * 
	 * @param entity	The new underlying {@link Entity} object.
	 */
	public void setEntity( final Entity entity )
	{
		// A null entity is ignored and the current one stays.
		if ( entity == null )
			return; // safety first!

		this.entity = entity;
	}



	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals()
	 */
	@Override
	public boolean equals( final Object o )
	{
		if ( this == o )
			return true;
		if ( o == null || getClass() != o.getClass() )
			return false;

		final CmdChooserElement that = (CmdChooserElement) o;

		// Equality uses only class and name, so elements differing in icon, description or command
		// are still equal; hashCode uses the same two fields.
		if ( getClazz() != null ? !getClazz().equals( that.getClazz() ) : that.getClazz() != null )
			return false;
		if ( getName() != null ? !getName().equals( that.getName() ) : that.getName() != null )
			return false;

		return true;
	}



	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		int result = getName() != null ? getName().hashCode() : 0;
		result = 31 * result + ( getClazz() != null ? getClazz().hashCode() : 0 );
		return result;
	}



	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Returns "" rather than null when there is no name.
		return getName();
	}
}
