/*
 * Describes one configuration setting by type, name and internal flag, plus a default value that
 * is set separately. load builds an Entry from a configuration node and rejects unknown types.
 * Equality and hashing use only name and type.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

class Entry implements IEntry{

	/**
	 * Reads the type, name and optional internal attributes. A type string that EntryType.get does
	 * not recognise causes a CfgException naming the node; the default value is not read here.
	 */
	public static Entry load(CfgNode node) throws CfgException{
		String type = node.getAttribute("type");
		String name = node.getAttribute("name");
		// A missing internal attribute means false.
		boolean internal = Getter.getBooleanAttribute(node, "internal", false);
		EntryType entryType = EntryType.get(type);
		if(entryType == null){
			throw new CfgException(node, type + " does not refer to a valid setting type");
		}
		return new Entry(entryType, name, internal);
	}

	private EntryType type;
	private String name;
	/**
	 * Stays null until setDefault is called, since neither load nor the constructor sets it.
	 */
	private Object defaultValue;
	private boolean internal;

	Entry(EntryType type, String name, boolean internal){
		this.name = name;
		this.type = type;
		this.internal = internal;
	}

	@Override
	public EntryType getType() {
		return type;
	}

	@Override
	public Object getDefault() {
		return defaultValue;
	}

	public void setDefault(Object defaultValue){
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isInternal() {
		return internal;
	}

	@Override
	public String toString() {
		return "Entry[" + name + ": " + type + "]";
	}

	/**
	 * Two entries are equal when they have the same class, name and type; the internal flag and
	 * default value are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Entry entry = (Entry) o;
		if(!name.equals(entry.name)){
			return false;
		}
		return type.equals(entry.type);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals: for example, with type hash 1 and name hash 2,
		// the result is 29 * 1 + 2 = 31.
		int result = type.hashCode();
		result = 29 * result + name.hashCode();
		return result;
	}
	
}
