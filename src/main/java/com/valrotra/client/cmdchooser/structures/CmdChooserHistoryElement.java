package com.valrotra.client.cmdchooser.structures;

import com.valrotra.client.kernel.Command;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The chooser history element as a extension
 * of the chooser element.
 * <p>
 * This means that the unique id is set implicitly
 * in the setter methods if name/clazz changes.
 */
public class CmdChooserHistoryElement extends CmdChooserElement implements Serializable, Comparable<CmdChooserHistoryElement>
{

	/**
	 * Constructor.
	 * 
	 * Leaves the entity empty; the getters then return empty values
	 * so that it can be used as "empty object" fallback in some operations.
	 */
	public CmdChooserHistoryElement()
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
	 * @param cmd			The actual command to be set during runtime,
	 * 						this is what gets executed.
	 * @param accessCount	The number of times this command was accessed
	 * 						to get executed.
	 */
	public CmdChooserHistoryElement( final String name,
									 final String clazz,
									 final String iconName,
									 final String displayName,
									 final String description,
									 final Command cmd,
									 final long accessCount )
	{
		// The ID comes from name and class only, so elements with equal name and class get equal
		// IDs, and so equals treats them as the same.
		final byte[] elementId = generateElementId( name, clazz );
		createEntityObject( name, clazz, iconName, displayName, description, cmd, accessCount, elementId );
	}



	/**
	 * Constructor (copy).
	 * 
	 * @param other	The other object.
	 */
	public CmdChooserHistoryElement( final CmdChooserHistoryElement other )
	{
		// The copy keeps the command and count, but its ID is generated again from name and class.
		this( other.getName(), other.getClazz(), other.getIconName(), other.getDisplayName(), other.getDescription(), other.getCommand(),
		      other.getAccessCount() );
	}



	/**
	 * Creates the entity object.
	 * 
	 * @param name			The name of the command.
	 * @param clazz			The class of the command.
	 * @param iconName		The name of the icon used to display this command.
	 * @param displayName	The display name.
	 * @param description	The description.
	 * @param command		The actual command to be set during runtime,
	 * 						this is what gets executed.
	 * @param accessCount	The number of times this command was accessed
	 * 						to get executed.
	 * @param elementId		The unique id of the element representing the
	 * 						history element.
	 * 
	 * @return	The reference to the created (and assigned) entity
	 * 			this is all about.. :)
	 */
	protected final Entity createEntityObject( final String name,
											   final String clazz,
											   final String iconName,
											   final String displayName,
											   final String description,
											   final Command command,
											   final long accessCount,
											   final byte[] elementId )
	{
		// The base entity is built first; the count and ID are then added to that fresh entity.
		super.createEntityObject( name, clazz, iconName, displayName, description, command );

		// Accesscount
		Attribute attr = new Attribute( "AccessCount", "CORE", accessCount );
		entity.addAttribute( attr );

		// ElementID
		attr = new Attribute( "ElementId", "CORE", elementId );
		entity.addAttribute( attr );

		return entity;
	}



	/**
	 * Generates the element id for this
	 * history element.
	 * 
	 * @param name		The name of the command
	 * @param clazz		The class of the command
	 * 
	 * @return	The unique id for this element - the MD5 digest
	 * 			of the clazz and name strings in this order appended.
	 */
	public static byte[] generateElementId( final String name, final String clazz )
	{
		String tmpName = "";
		String tmpClazz = "";

		if ( name != null )
		{
			tmpName = name;
		}

		if ( clazz != null )
		{
			tmpClazz = clazz;
		}

		// use cryptographic hash generation
		MessageDigest md5 = null;
		try
		{
			// With no MD5 provider the method returns the plain bytes, so an ID may have either
			// form.
			md5 = MessageDigest.getInstance( "MD5" );
		}
		catch ( NoSuchAlgorithmException e )
		{
			// no MD5 available: use the plain bytes instead
			return generateElementIdFallback( tmpName, tmpClazz );
		}

		// appending without separator may map different clazz/name pairs to the same id
		final String s = clazz + name;

		md5.reset();
		// Uses the platform default charset, so the same name can give different IDs on
		// differently configured hosts.
		md5.update( s.getBytes() );
		return md5.digest();
	}



	/**
	 * Fallback implementation for the id generation.
	 * 
	 * @param name		The name of the command
	 * @param clazz		The class of the command
	 * 
	 * @return	The id for this element - the bytes of the clazz
	 * 			and name strings in this order appended.
	 */
	private static byte[] generateElementIdFallback( final String name, final String clazz )
	{
		return ( String.valueOf( clazz + name ) ).getBytes();
	}



	/**
	 * Gets the unique id for this history element.
	 * 
	 * @return	Returns the unique id based on 
	 * 			{@link #generateElementId(String, String) name/clazz}
	 */
	public byte[] getElementId()
	{
		if ( getAttribute( "ElementId" ) == null )
			return new byte[] {};
		else
			return (byte[]) getAttribute( "ElementId" ).getValue();
	}



	/**
	 * Stores the given element id in the entity.
	 * 
	 * @param elementId	The new element id
	 */
	private void setElementId( final byte[] elementId )
	{
		if ( getAttribute( "ElementId" ) == null )
		{
			entity.addAttribute( "ElementId", elementId );
		}
		else
		{
			getAttribute( "ElementId" ).setValue( elementId );
		}
	}



	/**
	 * Sets the name of the command while also setting the element id.
	 * 
	 * @param name	The name of the command
	 */
	@Override
	public void setName( final String name )
	{
		super.setName( name );
		// The ID is rebuilt after each rename so equality and ordering follow the new name.
		setElementId( generateElementId( name, super.getClazz() ) );
	}



	/**
	 * Sets the clazz of the command while also setting the element id.
	 * 
	 * @param clazz	The clazz of the command
	 */
	@Override
	public void setClazz( final String clazz )
	{
		super.setClazz( clazz );
		setElementId( generateElementId( super.getName(), clazz ) );
	}



	/**
	 * Gets the access count, i.e. how often the item was executed already.
	 * 
	 * @return	Returns the access count of the command.
	 */
	public long getAccessCount()
	{
		if ( getAttribute( "AccessCount" ) == null )
			return 0;
		else
			return getAttribute( "AccessCount" ).getLongValue();
	}



	/**
	 * Sets the access count, i.e. how often the item
	 * was executed already in 'long'.
	 * 
	 * @param accessCount	The new access count of the command
	 * 						in 'long' format.
	 */
	public void setAccessCount( final long accessCount )
	{
		if ( getAttribute( "AccessCount" ) == null )
		{
			entity.addAttribute( "AccessCount", accessCount );
		}
		else
		{
			getAttribute( "AccessCount" ).setValue( accessCount );
		}
	}



	/**
	 * Increases the accesscount by one which is pretty
	 * handy if you are currently executing the command
	 * and don't want to read + (+1) + write manually.
	 */
	public void incrementAccessCount()
	{
		long accessCount = getAccessCount();
		// No overflow check; Long.MAX_VALUE wraps to a negative count.
		accessCount++;
		setAccessCount( accessCount );
	}



	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo( final CmdChooserHistoryElement other )
	{
		// Elements with no ID sort after this one; the order is not symmetric when this element
		// has no ID either.
		if ( other == null || other.getElementId().length == 0 )
		{
			return 1;
		}
		else
		{
			// Compares the text form of the byte arrays, e.g. "[1, 2]", so the order is lexical on
			// that text, not numeric.
			return Arrays.toString( getElementId() ).compareTo( Arrays.toString( other.getElementId() ) );
		}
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

		final CmdChooserHistoryElement that = (CmdChooserHistoryElement) o;

		if ( !Arrays.equals( getElementId(), that.getElementId() ) )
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
		// getElementId never returns null here, so the fallback to 0 is never reached.
		return getElementId() != null ? Arrays.hashCode( getElementId() ) : 0;
	}
}
