/*
 * Defines the fixed set of named component properties and a registry for looking them up by name.
 * There are two kinds: boolean properties, whose valid values are TRUE and FALSE, and invokable
 * properties, which have no valid values. The static block registers every constant under its
 * name, and get looks names up there. An unknown name throws IllegalArgumentException.
 */
package com.valrotra.client.gui.dialog.model;

import java.util.HashMap;

public abstract class ComponentProperty implements IComponentProperty
{
	/////
	
	public static final ComponentProperty REQUIRED = new BooleanProperty("required");

	public static final ComponentProperty EDITABLE = new BooleanProperty("editable");
	
	public static final ComponentProperty ENABLED = new BooleanProperty("enabled");
	
	public static final ComponentProperty SHOW_LABEL = new BooleanProperty("showLabel");
	
	public static final ComponentProperty HISTORY = new BooleanProperty("history");
	
	public static final ComponentProperty HIDDEN = new BooleanProperty("hidden");
	
	public static final ComponentProperty KEY = new BooleanProperty("key");
	
	public static final ComponentProperty CLEAR = new InvokableProperty("clear");
	
	public static final ComponentProperty FOCUS = new InvokableProperty("focus");
	
	/**
	 * Declared after the constants, so the constants already exist when the static block below
	 * fills the map.
	 */
	private static final HashMap<String, ComponentProperty> map = new HashMap<>();
	
	static
	{
		map.put(REQUIRED.name, REQUIRED);
		map.put(EDITABLE.name, EDITABLE);
		map.put(ENABLED.name, ENABLED);
		map.put(SHOW_LABEL.name, SHOW_LABEL);
		map.put(HISTORY.name, HISTORY);
		map.put(HIDDEN.name, HIDDEN);
		map.put(KEY.name, KEY);
		map.put(CLEAR.name, CLEAR);
		map.put(FOCUS.name, FOCUS);
	}
	
	/**
	 * Throws instead of returning null, so callers can use the result without a null check.
	 */
	public static ComponentProperty get(String name)
	{
		ComponentProperty property = map.get(name);
		
		if(property == null)
			throw new IllegalArgumentException(name + " is no valid property");
		
		return property;
	}
	
	/////

	private Object[] validValues;

	private final String name;
	
	/**
	 * Private, so only the nested kinds declared in this class can create properties.
	 */
	private ComponentProperty(String name, Object[] validValues)
	{
		this.validValues = validValues;
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public Object[] getValidValues()
	{
		return validValues;
	}

	@Override
	public boolean isValidValue(Object value)
	{
		// The identity check also matches a null valid value against a null argument. Invokable
		// properties have an empty array, so every value is rejected for them.
		for(Object validValue : validValues)
		{
			if(validValue != null && validValue.equals(value))
				return true;
			
			if(validValue == value)
				return true;
		}
		
		return false;
	}

	private static class BooleanProperty extends ComponentProperty
	{
		public BooleanProperty(String name)
		{
			super(name, new Object[] { Boolean.TRUE, Boolean.FALSE });
		}

		@Override
		public String toString()
		{
			return getName() + "[Boolean]";
		}
	}
	
	private static class InvokableProperty extends ComponentProperty
	{
		public InvokableProperty(String name)
		{
			super(name, new Object[] { });
		}

		
		@Override
		public String toString()
		{
			return getName() + "[Invokable]";
		}
	}

}
