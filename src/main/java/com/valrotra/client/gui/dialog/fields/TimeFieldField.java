/*
 * Presents an attribute as a time-of-day combo (TimeField) inside a transparent, left-aligned
 * panel and converts between that combo and the dialog model. createComponent must run first,
 * because it loads the local settings, builds the combo and fills the panel that every other
 * method reaches through timeField. Values go in as an Attribute and come back out as seconds
 * after midnight. They are checked against the attribute type's required flag, and pressing Enter
 * in the editor can also trigger the dialog action.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.RoundBorder;
import com.valrotra.client.gui.tools.TimeField;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class TimeFieldField extends AttributeField implements IFocusOwner{
	private TimeField timeField;
	private JPanel layoutComponent = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
	private ILocal local;
	
	@Override
	public void createComponent(Translations translations,IView parentView,IGuiContext context) {
		super.createComponent(translations,parentView,context);
		// Loaded before the combo is built, because createForTime needs it to create the time
		// field.
		local = context.getManager().loadLocal(attributeComponent.getNode());
		String visibleValuesString = getAttributeComponent().getParameter("visibleValues", "12");
		int visibleValues = 0;
		try{
			visibleValues = Integer.parseInt(visibleValuesString);
		}catch(NumberFormatException ex){
			visibleValues = 12;
		}
		String hourStartValueString = getAttributeComponent().getParameter("hourStartValue", "0");
		int hourStartValue = 0;
		try{
			hourStartValue = Integer.parseInt(hourStartValueString);
		}catch(NumberFormatException ex){
			hourStartValue = 0;
		}
		
		timeField = ComponentFactory.COMBO.createForTime(context, local);
		// Listeners go on both the combo and its editor component, because typing puts focus in
		// the editor rather than in the combo itself.
		timeField.addFocusListener(uiSettingsProvider);
		timeField.getEditor().getEditorComponent().addFocusListener(uiSettingsProvider);
		// Editable and enabled both follow the attribute type, so a read-only attribute also stops
		// indicating focus (indicateFocus returns isEnabled).
		timeField.setEditable(attributeComponent.getAttributeType().isEditable());
		timeField.setEnabled(attributeComponent.getAttributeType().isEditable());
		
		// the editor's own Enter binding is replaced by an action that performs the dialog's
		// ok action (only while the popup is closed and the time is valid) and then
		// still calls the previously bound action
		if (timeField.getEditor().getEditorComponent() instanceof JComponent) {
			final JComponent editor = (JComponent)timeField.getEditor().getEditorComponent();
			// The old binding is looked up before the put below overwrites the ENTER entry;
			// without this capture the editor's original Enter handling would be lost instead of
			// chained.
			Object oldInput = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			Action oldAction = null;
			if (oldInput != null) {
				oldAction = editor.getActionMap().get(oldInput);
			}
			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "perform_ok_action");
			final Action finalOldAction = oldAction;
			editor.getActionMap().put("perform_ok_action", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Enter pressed while the list is open, or with an invalid time, does not
					// submit the dialog and only reaches the old action.
					if (!timeField.isPopupVisible() && timeField.isValidTime(getAttributeType().isRequired())) {
						TimeFieldField.this.dialog.performAction(TimeFieldField.this.getAttributeComponent().getAction(),TimeFieldField.this.getAttributeComponent().isValidate(),(Component)e.getSource());
					}
					if (finalOldAction != null) {
						finalOldAction.actionPerformed(e);
					}
				}
			});
		}
		timeField.setBorder(new RoundBorder(8,8));
		layoutComponent.add(timeField);
		layoutComponent.setOpaque(false);
	}
	
	@Override
	public void doSetComponentBackgroundColor(Color color) {
		timeField.setBackground(color);
		timeField.getEditor().getEditorComponent().setBackground(color);
		timeField.getPopupButton().setBackground(color);
	}

	@Override
	public void setComponentBackgroundColor(Color color) {
		// With a settings provider present, the colour goes through it; otherwise
		// doSetComponentBackgroundColor paints the combo, editor and popup button directly.
		if (uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	@Override
	public boolean indicateFocus() {
		return timeField.isEnabled();
	}

	@Override
	public boolean ownsFocus() {
		return timeField.hasFocus();
	}
	
	@Override
	public void clear() {
		timeField.setValue(null);
	}

	@Override
	public JComponent getComponent() {
		return timeField;
	}

	@Override
	public JComponent getLayoutComponent() {
		return layoutComponent;
	}
	
	@Override
	public Object getValue() {
		Date time = timeField.getTime();
		if (time == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE); 
		// Seconds and smaller units are dropped: 14:35 gives 14*3600 + 35*60 = 52200, and the
		// largest result is 86340 for 23:59. The long is boxed to a Long on return.
		long seconds = hour * 60 * 60 + minutes * 60;
		
		return seconds;
	}

	@Override
	public void setEditable(boolean editable) {
		timeField.setEditable(editable);
	}

	@Override
	public void setValue(Attribute attribute) {
		timeField.setValue(attribute);
	}	
	
	@Override
	public boolean validate(IDialogInfo dialogInfo) {
		// Whether an empty time passes depends on whether the attribute type is required.
		return timeField.isValidTime(getAttributeType().isRequired());
	}
	
}
