/*
 * Declares a login view whose login, password and language inputs are read back as strings. It can
 * clear, enable or disable and focus its fields, look up value fields by attribute key and return
 * its dialog values.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;

/**
 * Defines a loginview.
 *
 */
public interface ILoginView extends IView
{
	public void clear();

	public String getLoginValue();

	public String getPasswordValue();

	public void loginPerformed();

	public String getLanguageValue();

	public void setFieldsEnabled(boolean enabled);

	public void setInputFocus();

	public IValueField getValueField(AttributeKey key);

	Dialog getDialogValues();
}
