/*
 * Base for action properties that pair a component property with a condition loaded from
 * configuration. The condition stays null until load runs, so load must precede mustInvoke,
 * getCondition and toString for meaningful results.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import org.apache.log4j.Logger;

/**
 * Common class for all action property providers. Provides common methods.
 */
abstract class AbstractActionProperty implements IActionProperty {
	private static Logger log = Logger.getLogger(AbstractActionProperty.class);

	/**
	 * Name of this action
	 */
	private String name;

	/**
	 * Evaluates to true whenever this action must be invoked.
	 */
	private DialogCondition condition;

	/**
	 * The invokable property.
	 */
	private ComponentProperty property;

	protected AbstractActionProperty(ComponentProperty property) {
		this.property = property;
		// The name is read once here and is not refreshed from the property later.
		name = property.getName();
	}

	/**
	 * @see com.valrotra.client.gui.dialog.model.IActionProperty#load(com.valrotra.tools.configuration.CfgNode)
	 */
	@Override
	public void load(CfgNode node) {
		try {
			// Each load builds a fresh condition, replacing any earlier one; any failure is
			// rethrown with the node attached for context.
			condition = new DialogCondition();
			condition.load(node);
		} catch (Exception ex) {
			throw new CfgRuntimeException(node, "Unable to load expression", ex);
		}
	}

	/**
	 * @see com.valrotra.client.gui.dialog.model.IActionProperty#getCondition()
	 */
	@Override
	public DialogCondition[] getCondition() {
		// Always a single-element array whose element is null before load.
		return new DialogCondition[] { condition };
	}

	/**
	 * @see com.valrotra.client.gui.dialog.model.IActionProperty#mustInvoke(com.valrotra.client.gui.dialog.model.ConditionStates)
	 */
	@Override
	public boolean mustInvoke(ConditionStates states) {
		// Only a change of the condition can trigger invocation: an unchanged condition returns
		// false even when it currently evaluates true.
		if (!states.hasJustChanged(condition)) {
			return false;
		}
		return states.getValue(condition);
	}

	@Override
	public String toString() {
		return name + "[invoke if " + condition + "]";
	}

	// --------------------------------------------------------------------------

	/**
	 * @see com.valrotra.client.gui.dialog.model.IActionProperty#getInvokableProperty()
	 */
	@Override
	public IComponentProperty getInvokableProperty() {
		return property;
	}
}
