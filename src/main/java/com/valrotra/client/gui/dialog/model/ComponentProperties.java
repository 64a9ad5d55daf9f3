/*
 * Keeps a dialog component's properties as name-keyed initial values plus a separate map of values
 * that currently differ from them, and records which invokable properties exist and which have
 * been invoked. put records an initial value, set and reset move the effective value, and
 * adjustChangedState keeps the changed map holding only true differences. getValue reads the
 * changed value if there is one, or else the initial value. Every lookup goes through
 * property.getName(), so two property objects with the same name share one entry.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * THIS CLASS IS NOT THREAD SAFE
 */
public class ComponentProperties implements IComponentProperties
{
	private static Logger log = Logger.getLogger(ComponentProperties.class);

	/**
	 * Names of properties that invoke will accept; putInvokable adds a name only once.
	 */
	private ArrayList<String> invokable = new ArrayList<>();
	/**
	 * Names already invoked; no method here removes them, so a second invoke of the same property
	 * only logs an error.
	 */
	private ArrayList<String> invoked = new ArrayList<>();
	private HashMap<String, Object> initial = new HashMap<>();
	/**
	 * Holds only names whose current value differs from the initial one; a name missing here means
	 * the initial value is in effect.
	 */
	private HashMap<String, Object> changed = new HashMap<>();

	/////

	public void put(IComponentProperty property, Object value)
	{
		// Replacing an initial value also re-checks the changed state against the new value, so a
		// pending change equal to the new initial value is dropped.
		if(contains(property))
			log.warn("overriding initial property: " + property + " " + getInitialValue(property) + " => " + value);
			
		initial.put(property.getName(), value);
		adjustChangedState(property, value);
	}

	public void putInvokable(IComponentProperty property)
	{
		if(isInvokable(property))
			log.warn("already containing invokable property: " + property);
		else
			invokable.add(property.getName());
	}

	@Override
	public boolean isInvoked(IComponentProperty property)
	{
		return invoked.contains(property.getName());
	}

	@Override
	public void set(IComponentProperty property, Object value)
	{
		// Only names given an initial value through put can be set; other names are logged and
		// ignored.
		if(!contains(property))
		{
			log.error("unable to set property not initially contained: " + property + " = " + value);
		}
		else
		{
			// An unchanged value is only logged; adjustChangedState still runs and leaves the
			// state as it is.
			if(isSame(getValue(property), value))
			{
				if(log.isDebugEnabled())
					log.debug("value for property already set: " + property + " = " + value);
			}
			
			adjustChangedState(property, value);
		}
	}
	
	@Override
	public void reset(IComponentProperty property)
	{
		if(!contains(property))
		{
			log.error("unable to reset property not initially contained: " + property);
		}
		else
		{
			adjustChangedState(property, getInitialValue(property));
		}
	}

	@Override
	public boolean hasChanged(IComponentProperty property)
	{
		return changed.containsKey(property.getName());
	}

	/**
	 * Compares this object's effective value with the other object's value for the same name,
	 * using isSame on this side.
	 */
	public boolean hasChanged(IComponentProperties properties, IComponentProperty property)
	{
		return !isSame(getValue(property), properties.getValue(property));
	}
	
	private Object getInitialValue(IComponentProperty property)
	{
		return initial.get(property.getName());
	}
	
	private Object getChangedValue(IComponentProperty property)
	{
		return changed.get(property.getName());
	}
	
	@Override
	public Object getValue(IComponentProperty property)
	{
		// For example, with initial TRUE and a changed value of FALSE this returns FALSE; after
		// reset it returns TRUE again.
		return hasChanged(property) ? getChangedValue(property) : getInitialValue(property); 
	}

	@Override
	public boolean isSame(Object value1, Object value2)
	{
		// Two nulls are the same, and a null never matches a non-null; otherwise equals of the
		// first value decides.
		return (value1 == null && value2 == null) || (value1 != null && value1.equals(value2));
	}
	
	@Override
	public void invoke(IComponentProperty property)
	{
		if(!isInvokable(property))
		{
			log.error("unable to invoke property: " + property);
		}
		else if(isInvoked(property))
		{
			log.error("already invoked property: " + property);
		}
		else
		{
			invoked.add(property.getName());
		}
	}

	/////
	
	private void adjustChangedState(IComponentProperty property, Object current)
	{
		String key = property.getName();

		// Example: initial editable is TRUE; setting FALSE stores FALSE in changed; setting TRUE
		// later removes the entry, so hasChanged turns false.
		if(isSame(getInitialValue(property), current))
		{
			if(changed.containsKey(key))
			{
				if(log.isDebugEnabled())
					log.debug("reverting changed state for property: " + property + " = " + current);
			
				changed.remove(key);
			}
		}
		else
		{
			changed.put(key, current);
		}
	}

	@Override
	public boolean isInvokable(IComponentProperty property)
	{
		return isInvokable(property.getName());
	}
	
	private boolean isInvokable(String key)
	{
		return invokable.contains(key);
	}
	
	@Override
	public boolean contains(IComponentProperty property)
	{
		return contains(property.getName());
	}

	private boolean contains(String key)
	{
		return initial.containsKey(key);
	}

	/*
	 * true if this contains every property name that subset contains;
	 * the values are not compared.
	 */
	
	public boolean isSuperset(IComponentProperties subset)
	{
		Collection<String> c = subset.getPropertyNames();
		
		for(String name : c)
		{
			if(!contains(name))
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public Collection<String> getPropertyNames()
	{
		// Returns a new list, so callers can change it without touching the initial map.
		return new ArrayList<String>(initial.keySet());
	}
	
	public List<String> getSortedPropertyNames()
	{
		ArrayList<String> names = new ArrayList<String>(initial.keySet());

		Collections.sort(names);
		
		return names;
	}

	
	@Override
	public String toString()
	{
		Collection<String> names = getSortedPropertyNames();
		
		// Each entry prints as name = initial, followed by => changed when a changed value exists.
		return "[" + StringUtils.getReadableList(names, ", ", (name) -> name + " = " + initial.get(name)+ (changed.containsKey(name) ? " => " + changed.get(name) : "")) + "]";
	}
	
}
