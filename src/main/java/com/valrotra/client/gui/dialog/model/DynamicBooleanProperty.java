/*
 * Exposes a boolean component property whose value is the current result of one dialog condition
 * loaded from configuration. Its name matches a key in the component's properties, so the handler
 * can compare it and store its value there. getValue reads the condition's result from a
 * ConditionStates snapshot. load must run first, or the condition stays null.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.util.ArrayList;

import org.apache.log4j.Logger;

class DynamicBooleanProperty implements IDynamicProperty
{
	private static Logger log = Logger.getLogger(DynamicBooleanProperty.class);

	private static final ArrayList<Boolean> VALID_VALUES = new ArrayList<>();
	
	static
	{
		VALID_VALUES.add(Boolean.TRUE);
		VALID_VALUES.add(Boolean.FALSE);
	}
	
	//////
	
	private String name;
	
	private DialogCondition condition;
	
	/////

	public DynamicBooleanProperty(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void load(CfgNode node)
	{
		try
		{
			condition = new DialogCondition();
			condition.load(node);
		}
		catch(Exception e)
		{
			// Any failure while reading the expression is rethrown with the configuration node
			// attached.
			throw new CfgRuntimeException(node, "Unable to load expression", e);
		}
	}

	@Override
	public DialogCondition[] getCondition()
	{
		// Before load the single element is null, which DynamicComponentHandler.addConditions
		// skips.
		return new DialogCondition[] { condition };
	}
	
	@Override
	public Object getValue(ConditionStates states)
	{
		// The boolean is autoboxed to Boolean, so comparisons with stored TRUE or FALSE values
		// through equals work. The states must contain this condition.
		return states.getValue(condition);
	}
	
	@Override
	public Boolean[] getValidValues()
	{
		// Returns a new array on each call.
		return VALID_VALUES.toArray(new Boolean[0]);
	}

	@Override
	public boolean isValidValue(Object value)
	{
		return VALID_VALUES.contains(value);
	}
	
	@Override
	public String toString()
	{
		return name + "[Boolean, " + condition + "]";
	}
	
}
