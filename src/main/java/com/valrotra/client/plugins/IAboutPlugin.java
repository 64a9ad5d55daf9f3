package com.valrotra.client.plugins;

import java.util.Map;

/** 
 * A plugin, which allows to show a text in the about message.
 * 
 * @param entries
 * a map, which shall be filled. The key is the id for translation and the
 * value contains the value for the entry.
 * 
 * @return the header of this extended about text like "Project Information"
 */
public interface IAboutPlugin extends IPlugin {
	/**
	 * Fills entries with translation-id keys and values, and returns the header text for the
	 * section.
	 */
	public String createAboutString(Map<String,String>entries);
}
