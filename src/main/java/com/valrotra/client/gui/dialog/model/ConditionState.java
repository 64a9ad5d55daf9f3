/*
 * Holds the current boolean result of one dialog condition together with the result before the
 * last setValue. For example, a new state for false has hasJustChanged false. setValue(true)
 * returns true and makes hasJustChanged true. A second setValue(true) returns false and makes
 * hasJustChanged false again.
 */
package com.valrotra.client.gui.dialog.model;

public class ConditionState
{
	private DialogCondition condition;
	private boolean value;
	private boolean lastValue;
	
	public static ConditionState copy(ConditionState source)
	{
		ConditionState conditionState = new ConditionState(source.condition, source.value);
		// Copies lastValue as well, so a copy still reports hasJustChanged the same way as its
		// source.
		conditionState.lastValue = source.lastValue;
		
		return conditionState;
	}
	
	/////
	
	public ConditionState(DialogCondition condition, boolean value)
	{
		this.condition = condition;
		this.value = value;
		
		this.lastValue = value;
	}

	@Override
	public String toString()
	{
		return condition + "=" + value;
	}
	
	public DialogCondition getCondition()
	{
		return condition;
	}
	
	public boolean getValue()
	{
		return value;
	}
	
	public boolean setValue(boolean value)
	{
		boolean changed = this.value != value; 
		
		// The previous value is shifted into lastValue even when it equals the new one, which
		// clears hasJustChanged.
		this.lastValue = this.value;
		this.value = value;
		
		return changed;
	}
	
	public boolean hasJustChanged()
	{
		return lastValue != value;
	}
	
}
