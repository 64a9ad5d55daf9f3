/*
 * Dialog attribute field that shows a boolean as a three-state checkbox, with the partial state
 * meaning no value. setValue turns attribute values into a state, and getValue turns the state
 * back into TRUE, FALSE or null. createComponent builds the checkbox through the overridable
 * createCheckbox hook and wires its action and change events to the dialog. Background colour
 * changes go through the UI settings provider when one exists.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * A value field with a tri state checkbox as a UI component.
 */
public class TriStateField extends AttributeField implements IFocusOwner {

	private static Logger log = Logger.getLogger(TriStateField.class);

	private TriStateCheckBox component;
	private Translations translations;

	public TriStateField() {
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Any state other than checked or unchecked, which in practice means partial, yields null.
	 */
	public Object getValue() {
		if (component.getState().equals(TriStateCheckBox.STATE_CHECKED))
			return Boolean.TRUE;
		if (component.getState().equals(TriStateCheckBox.STATE_UNCHECKED))
			return Boolean.FALSE;
		return null;
	}

	/**
	 * A null or blank value shows partial. A Boolean is used directly, and anything else is
	 * converted to a string and translated to a boolean. For example, a value whose text
	 * translates to true shows checked.
	 */
	public void setValue(Attribute a) {
		Object o = a.getValue();
		try {
			if (o != null && ! o.toString().trim().equals("")) {
				boolean value;
				if(o instanceof Boolean) {
					value = (Boolean) o;
				} else {
					value = Translations.getBooleanTranslation
						(AttributeValueConverter.convertValueToString(o, getAttributeType()), translations);
					if(log.isDebugEnabled()) {
						log.debug("Converted from non Boolean '" + o + "' to " + value);
					}
				}
				if (value)
					component.setState(TriStateCheckBox.STATE_CHECKED);
				else
					component.setState(TriStateCheckBox.STATE_UNCHECKED);
			} else
				component.setState(TriStateCheckBox.STATE_PARTIAL);

		} catch (Exception ex) {
			if(log.isDebugEnabled()) {
				log.debug(ex, ex);
			}
		}

		component.repaint();
	}

	/**
	 * translations is stored for later setValue conversions, and the checkbox's enabled state
	 * follows the attribute type's editable flag at creation time.
	 */
	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
		super.createComponent(translations, parentView, context);

		this.translations = translations;
		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
		String toolTip = ComponentFactory.getTooltipText(attributeComponent.getAttributeType());
		boolean isEnabled = getAttributeType().isEditable();

		component = createCheckbox(context, local, toolTip, isEnabled);

		ComponentFactory.configureColorsAndFont(component, context, local,
				context.getManager().getCategory("checkbox"));

		// A click notifies the dialog of both a modification and an action. A change event
		// notifies only the modification. Both are skipped while eventsDisabled is set.
		component.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (eventsDisabled)
					return;

				dialog.valueModified(TriStateField.this);
				dialog.actionPerformed(TriStateField.this);
			}
		});
		component.setBorderPainted(false);
		component.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (eventsDisabled)
					return;

				dialog.valueModified(TriStateField.this);
			}
		});
		component.addFocusListener(uiSettingsProvider);
}

	/**
	 * Hook for subclasses. A non-null "checkbox-background" colour becomes the icon colour and
	 * makes the box non-opaque.
	 */
	protected TriStateCheckBox createCheckbox(IGuiContext context, ILocal local, String toolTip, boolean isEnabled) {
		TriStateCheckBox component = new TriStateCheckBox();
		Color color = GuiGetter.getColor(context, local, "checkbox-background", null);
		if (color != null) {
			component.putClientProperty("iconColor", color);
			component.setOpaque(false);
		}
		component.setEnabled(isEnabled);
		ComponentFactory.setToolTip(toolTip, component);

		component.setUI(new TriStateCheckboxUi(context, local));
		return component;
	}

	public boolean indicateFocus() {
		return component.isEnabled();
	}

	public boolean ownsFocus() {
		return component.hasFocus();
	}

	/**
	 * The icon colour is recomputed from getMatteColor so that it matches the colour actually
	 * painted behind the box.
	 */
	public void doSetComponentBackgroundColor(Color color) {
		component.setBackground(color);
		component.putClientProperty("iconColor", getMatteColor());
	}

	public void clear() {
		component.setState(TriStateCheckBox.STATE_PARTIAL);
	}

	/**
	 * Uses the box's own background when the content area is filled, otherwise the parent's.
	 * Returns null if the box has no parent.
	 */
	private Color getMatteColor() {
		if (component.isContentAreaFilled()) {
			return component.getBackground();
		} else {
			return (component.getParent() == null) ? null : component.getParent().getBackground();
		}
	}

	/**
	 * When a UI settings provider exists, the colour goes through it instead of being applied
	 * directly.
	 */
	public void setComponentBackgroundColor(Color color) {
		if (uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	public Color getComponentBackgroundColor() {
		return component.getBackground();
	}

	/**
	 * Safe to call before createComponent: the attribute type is updated either way, but the
	 * checkbox only once it exists.
	 */
	public void setEditable(boolean editable) {
		getAttributeType().setEditable(editable);
		if (component == null)
			return; // component not created yet
		component.setEnabled(editable);
	}

	public boolean validate(IDialogInfo form) {
		return true;
	}

	public boolean isModified() {
		return super.isModified();
	}
}
