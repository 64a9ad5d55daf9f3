/*
 * A value holder, without setters, for a tree-table choice with its own label: display text, name,
 * system value, type, a reason text and a default value. The shorter constructors chain to the
 * full one, filling the reason with "" and the default value with "false".
 */
package com.valrotra.client.simpletree;

/**
 * Wahlmoeglichkeiten mit besonderer Beschriftung fuer JTreeTable
 */
class SpecialTreeSelectionAttribute {
	/**
	 * These initial values never survive, because every constructor ends in the full one, which
	 * assigns all six fields.
	 */
	private String display = "", system = "", trueReason = "", name = "", type = "";
	private String defaultValue = "false";

	public SpecialTreeSelectionAttribute(String _display, String _name, String _system, String _type, String _trueReason,
			String _defaultValue) {
		display = _display;
		name = _name;
		system = _system;
		type = _type;
		trueReason = _trueReason;
		defaultValue = _defaultValue;
	}

	public SpecialTreeSelectionAttribute(String _display, String _name, String _system, String _type,
			String _trueReason) {
		this(_display, _name, _system, _type, _trueReason, "false");
	}

	public SpecialTreeSelectionAttribute(String _display, String _name, String _system, String _type) {
		this(_display, _name, _system, _type, "");
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getType() {
		return type;
	}

	public String getDisplay() {
		return display;
	}

	public String getName() {
		return name;
	}

	public String getSystem() {
		return system;
	}

	public String getTrueReason() {
		return trueReason;
	}

}
