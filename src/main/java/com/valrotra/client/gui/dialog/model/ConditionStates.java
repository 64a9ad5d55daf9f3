/*
 * Maps conditions to copies of their states, giving the readers in this package a snapshot of
 * condition results.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.StringUtils;

import java.util.HashMap;

public class ConditionStates
{
	/**
	 * DialogCondition does not override equals or hashCode, so entries are matched by object
	 * identity.
	 */
	private HashMap<DialogCondition, ConditionState> stateMap = new HashMap<>();
	
	/////
	
	public ConditionStates() { }

	/////

	public void addChange(ConditionState state)
	{
		DialogCondition condition = state.getCondition();
		stateMap.put(condition, ConditionState.copy(state));
	}
	
	/////
	
	boolean hasJustChanged(DialogCondition condition)
	{
		// The condition must have been added; otherwise the lookup yields null and this throws a
		// NullPointerException. The same applies to getValue.
		return stateMap.get(condition).hasJustChanged();
	}

	boolean getValue(DialogCondition condition)
	{
		return stateMap.get(condition).getValue();
	}
	
	@Override
	public String toString()
	{
		return StringUtils.getReadableList(stateMap.values(), ", ");
	}
	
}
