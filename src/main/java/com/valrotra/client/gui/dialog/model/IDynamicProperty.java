/*
 * Declares a component property loaded from configuration whose value is chosen from a given
 * condition state.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;

public interface IDynamicProperty extends IComponentProperty
{
   public void load(CfgNode node);
   
   /* Conditions for the property. */
   public DialogCondition[] getCondition();

   public Object getValue(ConditionStates state);
}
