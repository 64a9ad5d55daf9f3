/*
 * View that holds a dialog form and updates the personalized indicator for a given form.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.dialog.DialogForm;

public interface IDialogFormContainer extends IView
{

	public DialogForm getDialogForm();

	public void updatePersonalizedIndicator(DialogForm dialogForm);

}
