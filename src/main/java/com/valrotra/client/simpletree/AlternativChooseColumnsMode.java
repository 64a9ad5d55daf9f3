/*
 * Column chooser modes, each paired with a fixed lowercase name that getName returns.
 */
package com.valrotra.client.simpletree;

public enum AlternativChooseColumnsMode
{
	ALL_WITH_ATTRIBUTES("alltypes"),
	TYPES_IN_BROWSER("browsertypes"),
	SELECTED_TYPES("selectedtypes"),
	TYPE_OF_CONFIG("browserconfigtype");

	private String modeName;

	AlternativChooseColumnsMode(String modeName)
	{
		this.modeName = modeName;
	}


	public String getName()
	{
		return modeName;
	}
}
