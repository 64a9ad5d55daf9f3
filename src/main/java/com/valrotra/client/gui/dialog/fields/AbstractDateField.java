/*
 * Wraps a DateField as a dialog attribute field: it reports edits to the owning dialog and binds
 * Enter to the field's configured dialog action. createComponent needs setFieldComponent to have
 * run first, because it reads attributeComponent and dialog. Subclasses supply the concrete
 * DateField through createDateField. Changes reach the dialog by three routes: key release, the
 * "Date" property change and the action event. Each route is skipped while eventsDisabled is set.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

abstract class AbstractDateField extends AttributeField implements IFocusOwner {

	protected DateField component;
	protected ActionListener actionListener;

	
	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
		// The superclass call must come first because it creates uiSettingsProvider, which the
		// focus listeners registered below depend on.
		super.createComponent(translations, parentView, context);
		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
		component = createDateField(context, local);
		// keyPressed snapshots the text and value, and keyReleased reports only when both have
		// changed. For example, if the text changes but getValue() still returns an equal object,
		// the dialog is not told.
		component.addKeyListener(new KeyAdapter() {
			
			String lastText = null;
			Object lastValue = null;
			
			@Override
			public void keyPressed(KeyEvent e) {
				lastText = component.getText();
				lastValue = getValue();
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				if(eventsDisabled)
					return;
				
				String newText = component.getText();
				if(equals(lastText,newText))
					return;
				
				Object newValue = getValue();				
				if(equals(lastValue,newValue))
					return;
				
				dialog.valueModified(AbstractDateField.this);
			}

			// This is a null-safe comparison: two nulls are equal, and a null never equals a
			// non-null.
			private boolean equals(Object o1, Object o2) {
				if(o1 == null){
					if(o2 == null)
						return true;
				}
				else if(o1.equals(o2))
					return true;
				
				return false;
			}
		});
		component.addPropertyChangeListener("Date", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(eventsDisabled)
					return;
				dialog.valueModified(AbstractDateField.this);
			}
		});
		// The listener is kept in a field so that getValue can detach and reattach this exact
		// instance.
		actionListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(eventsDisabled)
					return;
				// The dialog first learns of the change, then receives the action, so the action
				// sees the updated value.
				dialog.valueModified(AbstractDateField.this);
				dialog.actionPerformed(AbstractDateField.this);
			}
		};
		component.addActionListener(actionListener);
		// A non-editable attribute type makes the date field both read-only and disabled.
		component.setEditable(attributeComponent.getAttributeType().isEditable());
		component.setEnabled(attributeComponent.getAttributeType().isEditable());
		component.addFocusListener(uiSettingsProvider);
		
		if(component.getEditor().getEditorComponent() instanceof JComponent)
		{
			JComponent editor = (JComponent) component.getEditor().getEditorComponent();				
			editor.addFocusListener(uiSettingsProvider);			
			// The editor's existing Enter binding is looked up before it is replaced, so the new
			// action can still run it afterwards.
			final Object oldInput = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			Action oldAction = null;
			if (oldInput != null) {
				oldAction = editor.getActionMap().get(oldInput);
			}
			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "perform_ok_action");
			final Action finalOldAction = oldAction;
			editor.getActionMap().put("perform_ok_action", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog action fires only when the popup is closed and the date is valid
					// under the required flag. The previous Enter action runs in every case
					// afterwards.
					if (!component.isPopupVisible() && component.isValidDate(getAttributeType().isRequired())) {
						dialog.performAction(getAttributeComponent().getAction(), getAttributeComponent().isValidate(), (Component)e.getSource());
					}
					if (finalOldAction != null) {
						finalOldAction.actionPerformed(e);
					}
				}
			});
		}
		ComponentFactory.configureFieldHelp(component, context, local, attributeComponent);
		CopyAndPastePopupAddon.install(component, getAttributeComponent(), context);
	}

	/**
	 * from IFocusOwner@see {@link DateField}
	 */
	@Override
	public boolean indicateFocus()
	{
		return component.isEnabled();
	}

	/**
	 * from IFocusOwner @see {@link DateField}
	 */
	@Override
	public boolean ownsFocus()
	{
		return component.hasFocus();
	}

	/**
	 * from IFocusOwner @see {@link DateField}
	 */
	@Override
	public void doSetComponentBackgroundColor(Color color)
	{
		if (component != null)
		{
			component.setBackground(color);
			component.getEditor().getEditorComponent().setBackground(color);
			component.getPopupButton().setBackground(color);
		}
	}
	
	protected abstract DateField createDateField(IGuiContext context, ILocal local);

	@Override
	public void setValue(Attribute attribute) {
		// The prior flag is restored rather than cleared, so a caller that disabled events keeps
		// them disabled. The dialog is notified only when events were enabled before this call.
		boolean eventsDisabledOld = eventsDisabled;
		eventsDisabled = true;
		try{
			component.setValue(attribute.getValue());
		}finally{
			eventsDisabled = eventsDisabledOld;
		}
		if(!eventsDisabled)
			dialog.valueModified(this);
	}

	@Override
	public Object getValue() {
		// Any action event the component raises while its value is read does not reach
		// actionListener, so it is not reported as a user action.
		component.removeActionListener(actionListener);
		Object value = component.getValue();
		component.addActionListener(actionListener);
		return value;
	}

	@Override
	public void clear() {
		// The date is set to null only when a value exists, so an already empty field is left
		// untouched.
		if(getValue() != null)
			component.setDate(null);
	}

	@Override
	public void setComponentBackgroundColor(Color color) {
		if (uiSettingsProvider != null)
			uiSettingsProvider.setComponentBackground(color);
		else
			doSetComponentBackgroundColor(color);
	}

	@Override
	public Color getComponentBackgroundColor() {
		if (component != null)
		{
			return component.getBackground();
		}
		return null;
	}

	@Override
	public void setEditable(boolean editable) {
		// Only the enabled state changes here, whereas createComponent sets both the editable and
		// enabled states.
		getComponent().setEnabled(editable);
	}
	
	@Override
	public boolean validate(IDialogInfo dialog) {
		// The dialog argument is ignored, and validity comes from the date field alone under the
		// required flag.
		return component.isValidDate(getAttributeType().isRequired());
	}
}
