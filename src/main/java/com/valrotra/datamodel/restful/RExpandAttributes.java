/*
 * Request option gathering which attributes to expand and which relations to look ahead per entity
 * type. Attribute keys are stored as the string form from RAttributeKey and kept free of
 * duplicates. Lookaheads are lists of relation names keyed by the "system*type" form from
 * REntityType.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contains the attribute keys that should be expanded and the relation lookaheads per entity type.
 */
public class RExpandAttributes {

	String _t = "ExpandAttributes";
	
	/**
	 * Attribute keys in string form, in insertion order, deduplicated by addExpandAttribute.
	 */
	List<String> attributeKeys = new ArrayList<String>();
	
	/**
	 * Maps an entity type's "system*type" string to its relation names.
	 */
	Map<String, List<String>> lookaheads = new HashMap<String, List<String>>();

	public List<String> getAttributeKeys() {
		return attributeKeys;
	}

	public void setAttributeKeys( List<String> attributeKeys ) {
		this.attributeKeys = attributeKeys;
	}
	
	public RExpandAttributes addExpandAttribute( AttributeKey expandAttribute )
	{
		String key = RAttributeKey.marshalAttributeKeyToString( expandAttribute, null );
		// A key already present is not added again; either way the method returns this for
		// chaining.
		if ( attributeKeys.contains( key ) ) return this;
		
		attributeKeys.add( key );
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Equality covers both the key list and the lookahead map, and hashCode uses the same two
		// fields so equal objects hash alike.
		if (!(o instanceof RExpandAttributes)) return false;

		RExpandAttributes that = (RExpandAttributes) o;

		if (!Objects.equals(attributeKeys, that.attributeKeys)) return false;
		return Objects.equals( lookaheads, that.lookaheads );
	}

	@Override
	public int hashCode()
	{
		int result = attributeKeys != null ? attributeKeys.hashCode() : 0;
		result = 31 * result + ( lookaheads != null ? lookaheads.hashCode() : 0 );
		return result;
	}

	@Override
	public String toString()
	{
		// Only the attribute keys appear here, not the lookaheads.
		return "RExpandAttributes{" +
				"attributeKeys=" + attributeKeys +
				'}';
	}

	public Map<String, List<String>> getLookaheads()
	{
		return lookaheads;
	}

	public void setLookaheads( Map<String, List<String>> lookaheads )
	{
		this.lookaheads = lookaheads;
	}

	public void addLookahead( EntityType et, String relation)
	{
		String key = REntityType.toStringRepresentation( et );
		// computeIfAbsent creates the list on the first relation for a type. Relations are not
		// deduplicated: adding "r" twice for type A*B gives {"A*B": ["r","r"]}.
		lookaheads.computeIfAbsent( key, it -> new ArrayList<>() ).add( relation );
	}
}
