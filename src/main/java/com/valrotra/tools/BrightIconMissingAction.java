/*
 * Three action modes, each bound to a lowercase text name; get maps an exact, case-sensitive name
 * back to its constant and throws IllegalArgumentException for any other value, null included.
 */
package com.valrotra.tools;

public enum BrightIconMissingAction {

	IGNORE("ignore"),
	WARNING("warning"),
	GENERATE("generate");

	private final String name;

	private BrightIconMissingAction(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static BrightIconMissingAction get(String name) {
		if(IGNORE.name.equals(name)) {
			return IGNORE;
		}
		if(WARNING.name.equals(name)) {
			return WARNING;
		}
		if(GENERATE.name.equals(name)) {
			return GENERATE;
		}
		throw new IllegalArgumentException("Unknown mode: " + name);
	}
}
