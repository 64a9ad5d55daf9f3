/*
 * Checks a field's value within a dialog, and saves or loads the validator's own settings as
 * configuration nodes.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.tools.configuration.CfgNode;

public interface IValueFieldValidator {
    boolean validate(IValueField field, IDialogInfo info);
    CfgNode createNode(String name);
    void load(CfgNode node);
}
