/*
 * Transfer form of an EntityType as a system/type pair, with conversions to and from the text form
 * "system*type".
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.EntityType;

public class REntityType {
	
	private static final String ENTITY_TYPE_SEPARATOR = "*";
	
	String _t = "EntityType";
	
	String system;
	
	String type;

	/**
	 * Returns null for null input; otherwise copies system and type unchanged.
	 */
	public static REntityType marshalType(EntityType type) {
		if(type == null) return null;
		REntityType rtype = new REntityType();
		rtype.setSystem( type.getSystem() );
		rtype.setType( type.getType() );

		return rtype;
	}

	public static EntityType unmarshalEntityType(REntityType type) {
		if(type == null) return null;
		EntityType entityType = EntityType.getInstance(type.getSystem(), type.getType());
		return entityType;
	}


	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public static String toStringRepresentation(EntityType type) {
		// For system "A" and type "B" this gives "A*B".
		return type.getSystem() + ENTITY_TYPE_SEPARATOR + type.getType();
	}

	public static EntityType fromStringRepresentation(String s, String defaultSystem){
		// split takes a regular expression, and "*" is a quantifier there, so it is escaped to
		// match literally. "A*B" splits to ["A","B"], and parts after the second are ignored.
		String[] split = s.split("\\" + ENTITY_TYPE_SEPARATOR);
		// Only a text with no separator and no default system is rejected.
		if(split.length < 2 && defaultSystem == null ) throw new IllegalArgumentException("Wrong string representation of entity type: '" + s + "' expected '<SYSTEM>" + ENTITY_TYPE_SEPARATOR + "<Type>'");
		// A bare type such as "B" with default system "D" resolves to system "D", type "B".
		if( split.length == 1 ) return EntityType.getInstance(defaultSystem, split[0]);
		return EntityType.getInstance(split[0], split[1]);
	}
}
