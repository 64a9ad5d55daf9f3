/*
 * Converts a domain Entity into a flat transfer object and back. marshalEntity copies every
 * non-null attribute into a map keyed by the attribute key's string form. It also copies the
 * display text, the icon (re-encoded as an RImageAttribute), the ID and the available-relation
 * counts. unmarshal rebuilds an Entity from the ID, the attribute map and the relation map.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class REntity implements IRUnmarshallable {

	/**
	 * Type tag kept in the serialized form; it is read and written through getContentType and
	 * setContentType.
	 */
	String _t = "Entity";

	// Map of Key/Attributs
	private Map<String,Attribute> attributes = new HashMap<>();

	private String display;

	private RImageAttribute icon;

	private ClientIDAttribute ID;

	/**
	 * Own HashMap, filled entry by entry from the source entity, so it is a separate map instance
	 * from the entity's.
	 */
	private Map<String,Integer> availableRelations = new HashMap<>();

	public static REntity marshalEntity ( Entity e )
	{
		if( e == null ) return null;
		REntity re = new REntity();

		List<Attribute> attribs = e.getAttributeList();
		for ( Attribute a : attribs)
		{
			// Null entries in the attribute list are skipped instead of producing a null map
			// value.
			if(a == null) continue;
			// The map key is the attribute key's string form. If two attributes yield the same
			// string, the later one in the list replaces the earlier.
			re.getAttributes().put( RAttributeKey.marshalAttributeKeyToString( a.getKey(), null), a );
		}

		re.setDisplay( e.getDisplay() );
		// The icon and ID are set only when present, so they stay null on the transfer object
		// otherwise.
		if( e.getIcon()  != null) re.setIcon( RImageAttribute.marshalImageAttribute( e.getIcon() ) );
		if( e.getID() != null ) re.setID( e.getID() );

		for( Map.Entry<String, Integer> stringIntegerEntry : e.getAvailableRelations().entrySet() )
		{
			re.getAvailableRelations().put( stringIntegerEntry.getKey(), stringIntegerEntry.getValue() );
		}

		return re;
	}

	public String getContentType(){ return _t; }
	public void setContentType( String _t ){ this._t = _t; }


	public void setAttributes(Map<String,Attribute> attributes) { this.attributes = attributes; }
	public Map<String,Attribute> getAttributes() { return attributes; }

	public String getDisplay() { return display;	}
	public void setDisplay(String display) { this.display = display; }

	public RImageAttribute getIcon() { return icon; }
	public void setIcon(RImageAttribute icon) { this.icon = icon; }

	public ClientIDAttribute getID() { return ID; }
	public void setID(ClientIDAttribute ID) { this.ID = ID; }

	/**
	 * Looks up the key built as system, "$", name; for example, system "a" and name "b" give
	 * "a$b". If no attribute is stored under that key, get returns null and the getValue call
	 * throws NullPointerException.
	 */
	public Object getAttribute( String system, String name )
	{
		return attributes.get( system + "$" + name).getValue();
	}


	/**
	 * Unmarshal into Entity to be passed to client
	 */
	@Override
	public Entity unmarshal()
	{
		Entity e = new Entity();
		// The ID is copied only when set, leaving the new Entity's own ID untouched otherwise.
		if(ID != null ) e.setID(ID);


		// HashMap key order is unspecified, so attributes reach addAttribute in no fixed order.
		for ( String s : attributes.keySet() )
		{
			e.addAttribute( attributes.get(s) );
		}

		for( Map.Entry<String, Integer> stringIntegerEntry : getAvailableRelations().entrySet() )
		{
			e.getAvailableRelations().put( stringIntegerEntry.getKey(), stringIntegerEntry.getValue() );
		}

		return e;
	}

	public Map<String, Integer> getAvailableRelations()
	{
		return availableRelations;
	}

	public void setAvailableRelations( Map<String, Integer> availableRelations )
	{
		this.availableRelations = availableRelations;
	}
}
