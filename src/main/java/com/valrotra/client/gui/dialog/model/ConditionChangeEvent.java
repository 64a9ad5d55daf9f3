/*
 * Carries the field that caused a condition change along with a snapshot of the affected condition
 * states. The constructor copies each state, so later changes to the passed objects do not alter
 * the event.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.fields.IValueField;

public class ConditionChangeEvent
{
	private IValueField source;
	private ConditionStates states = new ConditionStates();
	
	public ConditionChangeEvent(IValueField source, ConditionState[] changes)
	{
		this.source = source;

		// Each state is copied under its condition; if the array holds the same condition twice,
		// the later state wins.
		for(ConditionState change : changes)
			states.addChange(change);
	}

	@Override
	public String toString()
	{
		return "ConditionChangeEvent[" + source + "]";
	}
	
	public IValueField getSource()
	{
		return source;
	}

	public ConditionStates getStates()
	{
		return states;
	}
	
}
