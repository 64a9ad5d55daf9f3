/*
 * Hooks for login form fields, each called with a field and its dialog. One switches the
 * translation through a dialog action, one selects all text when a text component gains focus, one
 * picks the application's default language when the field is empty, and one asks the login view to
 * set a default role. Some hooks use only one of their two arguments.
 */
package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.AbstractLoginView;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * Custom AttributeField validator
 */
public class LoginValidator {
	public void setLanguage(IValueField field, IDialogInfo dialog) {
		dialog.performAction("changeTranslation", false, null);
	}

	public void installFocusListener(IValueField field, IDialogInfo dialog) {
		field.getComponent().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				Component comp = e.getComponent();
				if (comp instanceof JTextComponent) {
					JTextComponent textComp = (JTextComponent) comp;
					// Selecting from 0 to the text length highlights the whole content, so typing
					// replaces it rather than appending.
					textComp.setSelectionStart(0);
					textComp.setSelectionEnd(textComp.getText().length());
				}
			}
		});
	}

	public void setDefaultLanguage(IValueField field, IDialogInfo dialog) {
		String lang = Application.getDefaultLanguage();
		// The string "null" counts as missing just like a real null value.
		if(field.getValue() == null || field.getValue().equals("null"))
		{
			AttributeType type = field.getAttributeType();
			ValidValueObject[] objects =	type.getValidValues();
			// Every valid value equal to the default language is set on the field. If none
			// matches, the field keeps its empty value.
			for (ValidValueObject v : objects) {
				if(v.getValue().equals(lang))
				{
					field.setValue(new Attribute(v));
				}
			}
		}
	}

	public void setDefaultRole(IValueField field, IDialogInfo dialog) {
		// Returns before touching the application frame while the application is not yet
		// initialized.
		if (!Application.isInitialized()) {
			return;
		}
		
    	IPerspective loginPerspective = Application.instance().getFrame()
				.getLoginPerspective();
    	// The login perspective looks up the view that owns the field's component and the result
    	// is cast to AbstractLoginView. Nothing happens when no view is found.
    	AbstractLoginView view = (AbstractLoginView)loginPerspective.get(field.getComponent());
    	if(view != null)
    	{
    		view.setDefaultRole((AttributeField)field);
    	}
	}
}
