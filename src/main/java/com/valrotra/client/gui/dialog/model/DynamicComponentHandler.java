/*
 * Builds the configurable behaviour of one dialog component and applies it when conditions change.
 * load reads each child configuration node and, through reflection, creates a dynamic boolean
 * property or an action property for the known keys. conditionChanged then writes new property
 * values and triggers actions on the component's properties before handing them back to the
 * component. getConditions gathers every condition these handlers depend on. load must run before
 * the other two methods are useful.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DynamicComponentHandler
{
	private static Logger log = Logger.getLogger(DynamicComponentHandler.class);

	/**
	 * Maps configuration keys to the classes built for them; each class needs a public constructor
	 * taking the key as its only argument.
	 */
	private static final HashMap<String, Class> ALLOWED_PROPERTIES = new HashMap<>();
	private static final HashMap<String, Class> ACTION_PROPERTIES = new HashMap<>();
	
	static
	{
		ALLOWED_PROPERTIES.put(ComponentProperty.SHOW_LABEL.getName(), DynamicBooleanProperty.class);
		ALLOWED_PROPERTIES.put(ComponentProperty.REQUIRED.getName(), DynamicBooleanProperty.class);
		ALLOWED_PROPERTIES.put(ComponentProperty.EDITABLE.getName(), DynamicBooleanProperty.class);
		ALLOWED_PROPERTIES.put(ComponentProperty.ENABLED.getName(), DynamicBooleanProperty.class);
		ALLOWED_PROPERTIES.put(ComponentProperty.HIDDEN.getName(), DynamicBooleanProperty.class);
		
		ACTION_PROPERTIES.put(ComponentProperty.CLEAR.getName(), SimpleActionProperty.class);
		ACTION_PROPERTIES.put(ComponentProperty.FOCUS.getName(), SimpleActionProperty.class);		
	}

	/////
	
	private ArrayList<IDynamicProperty> properties = new ArrayList<>();
	
	private ArrayList<IActionProperty> actionProperties = new ArrayList<>();
	
	/////
	
	public DynamicComponentHandler()
	{
	}
	
	/////
	
	public void load(IDialogComponent component, CfgNode node)
	{
		IComponentProperties componentProperties = component.getProperties();
		Collection<CfgNode> children = node.getChildren();
		
		for(CfgNode childNode : children)
		{
			String key = childNode.getKey();
			
			// Keys found in neither table, including the registered history and key properties,
			// are only logged.
			if(ALLOWED_PROPERTIES.containsKey(key))
			{
				IDynamicProperty p = getDynamicProperty(component, componentProperties, childNode);
				
				if(p != null)
					properties.add(p);
			}
			else if(ACTION_PROPERTIES.containsKey(key))
			{
				IActionProperty p = getActionProperty(component, componentProperties, childNode);
				
				if(p != null)
					actionProperties.add(p);
			}
			else
				log.warn("Unable to load property handler from " + childNode);
		}
	}
	
	private IDynamicProperty getDynamicProperty(IDialogComponent component, IComponentProperties componentProperties, CfgNode childNode)
	{
		try
		{
			String key = childNode.getKey();
			Class c = ALLOWED_PROPERTIES.get(key);

			Constructor constructor = c.getConstructor(String.class);
			// The key becomes the property name, so contains checks whether the component was
			// given an initial value under that name.
			IDynamicProperty property = (IDynamicProperty) constructor.newInstance(key);
			
			if(componentProperties.contains(property))
			{
				property.load(childNode);
			}
			else
			{
				log.warn("Unable to apply dynamic property from " + childNode + " to " + component);
				
				return null;
			}
			
			return property;
		}
		catch(Exception e)
		{
			log.error("Unable to load dynamic property from " + childNode);
			
			return null;
		}
	}

	private IActionProperty getActionProperty(IDialogComponent component, IComponentProperties componentProperties, CfgNode childNode)
	{
		try
		{
			String key = childNode.getKey();
			Class c = ACTION_PROPERTIES.get(key);

			Constructor constructor = c.getConstructor(String.class);
			IActionProperty property = (IActionProperty) constructor.newInstance(key);
			
			// The action is kept only when the component has registered the property it would
			// invoke.
			if(componentProperties.isInvokable(property.getInvokableProperty()))
			{
				property.load(childNode);
			}
			else
			{
				log.warn("Unable to invoke action property on " + childNode + " to " + component);
				
				return null;
			}
			
			return property;
		}
		catch(Exception e)
		{
			log.error("Unable to load dynamic property from " + childNode);
			
			return null;
		}
	}

	/////

	public void conditionChanged(IDialogComponent component, ConditionChangeEvent event)
	{
		IComponentProperties componentProperties = component.getProperties();
		// Each condition of each property needs a state in the event, or the lookup in
		// ConditionStates fails.
		ConditionStates states = event.getStates();
		
		if(log.isDebugEnabled())
			log.debug("Checking changes for " + component + " ::: " + states);
		
		for(IDynamicProperty property : properties)
		{
			if(!componentProperties.contains(property))
			{
				log.warn("Unable to set " + property + " for " + component + ", skipping evaluation");
				
				continue;
			}
			
			Object lastValue = componentProperties.getValue(property);
			Object newValue = property.getValue(states);
			
			// Values are written only when they differ. Example: required starts as TRUE; a false
			// condition sets FALSE and marks it changed, and a later true condition sets TRUE,
			// which removes the changed entry.
			if(componentProperties.isSame(lastValue, newValue))
			{
				if(log.isDebugEnabled())
					log.debug("Value of " + property + " for " + component + " has not changed from " + lastValue);
			}
			else
			{
				componentProperties.set(property, newValue);
				
				if(log.isDebugEnabled())
					log.debug("Value of " + property + " for " + component + " has changed to " + newValue);
			}
		}
		
		for(IActionProperty actionProperty : actionProperties)
		{
			IComponentProperty property = actionProperty.getInvokableProperty();

			if(!componentProperties.isInvokable(property))
			{
				log.warn("Unable to invoke " + property + " on " + component + ", skipping evaluation");
				
				continue;
			}
			
			// The action decides from the states whether to run; invoke records the property only
			// the first time.
			if(actionProperty.mustInvoke(states))
			{
				if(log.isDebugEnabled())
					log.debug("Invoking " + actionProperty + " on " + component);
				
				componentProperties.invoke(property);
			}
		}

		// Hands the updated properties back to the component after all values and actions are
		// applied.
		component.setProperties(componentProperties);
	}
	
	public DialogCondition[] getConditions()
	{
		ArrayList<DialogCondition> conditions = new ArrayList<>();
		
		for(IDynamicProperty property : properties)
		{
			addConditions(conditions, property.getCondition());
		}

		for(IActionProperty actionProperty : actionProperties)
		{
			addConditions(conditions, actionProperty.getCondition());
		}
		
		// Conditions shared by several properties appear once per property; duplicates are not
		// removed.
		return conditions.toArray(new DialogCondition[0]);
	}
	
	private static void addConditions(ArrayList<DialogCondition> conditions, DialogCondition[] propertyConditions)
	{
		// Null entries, such as those from properties that were never loaded, are skipped.
		for(DialogCondition condition : propertyConditions)
		{
			if(condition != null)
				conditions.add(condition);
		}
	}
	
}
