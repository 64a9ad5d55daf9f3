/*
 * Turns configuration words into integer codes for tab shape, tab resize mode and tab position,
 * using three static lookup tables filled once. Matching ignores case, and null or unknown text
 * yields the caller's default; the one-argument forms default to 0, 1 and 0.
 */
package com.valrotra.client.gui.tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JideUtils {
	
	private static final Map<String, Integer> tabShapes = new HashMap<String, Integer>();
	private static final Map<String, Integer> tabResizeModes = new HashMap<String, Integer>();
	private static final Map<String, Integer> tabPositions = new HashMap<String, Integer>();
	
	static{
		tabShapes.put("default", 0);
		tabShapes.put("windows", 1);
		tabShapes.put("vsnet", 2);
		tabShapes.put("box", 3);
		tabShapes.put("office2003", 4);
		tabShapes.put("flat", 5);
		tabShapes.put("eclipse", 6);
		tabShapes.put("eclipse3x", 7);
		tabShapes.put("excel", 8);
		tabShapes.put("rounded_vsnet", 9);
		tabShapes.put("rounded_flat", 10);
		tabShapes.put("windows_selected", 11);
		// "borderless" maps to the same code as "vsnet".
		tabShapes.put("borderless", 2);
		
		tabResizeModes.put("default", 0);
		tabResizeModes.put("none", 1);
		tabResizeModes.put("fit", 2);
		tabResizeModes.put("fixed", 3);
		tabResizeModes.put("compressed", 4);
		
		// "default" and "top" share code 1, which is also the default used by
		// getTabPosition(String).
		tabPositions.put("default", 1);
		tabPositions.put("top", 1);
		tabPositions.put("bottom", 3);
		tabPositions.put("left", 2);
		tabPositions.put("right", 4);
	}
	
	public static int getTabShape(String text) {
		return getTabShape(text, 0);
	}
	
	public static int getTabShape(String text, int defaultValue) {
		return getValue(tabShapes, text, defaultValue);
	}
	
	public static int getTabPosition(String text) {
		return getTabPosition(text, 1);
	}
	
	public static int getTabPosition(String text, int defaultValue) {
		return getValue(tabPositions, text, defaultValue);
	}
	
	public static int getTabResizeMode(String text) {
		return getTabResizeMode(text, 0);
	}

	public static int getTabResizeMode(String text, int defaultValue) {
		return getValue(tabResizeModes, text, defaultValue);
	}
	
	private static int getValue(Map<String, Integer> map, String text, int defaultValue) {
		if(text==null) { return defaultValue; }
		// Lowercasing with Locale.ENGLISH gives the same key on any platform locale; for example,
		// getTabShape("Box") returns 3 and getTabShape("round") returns the default 0.
		String key = text.toLowerCase(Locale.ENGLISH);
		Integer value = map.get(key);
		return value==null ? defaultValue : value;
	}
		
}
