/*
 * Contract for an action tied to dialog conditions: load configures it, and mustInvoke checks the
 * given condition states.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;

public interface IActionProperty {
    IComponentProperty getInvokableProperty();
    void load(CfgNode node);
    DialogCondition[] getCondition();
    boolean mustInvoke(ConditionStates states);
}
