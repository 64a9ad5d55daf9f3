/*
 * Groups the Swing pieces that render one dialog grid cell with the model component they came
 * from: the value field, an optional label, a required-marker icon, a wrapper, a spacer and any
 * extra components. The static create overloads pick a constructor by model type. Attribute
 * components get a translated label and a required icon, while buttons, popups, separators and
 * labels go through initNonAttributeComponent with a type key. register and deregister link the
 * value field to the dialog provider, and deregister keeps the field state so the next register
 * can restore it. reset deregisters first and then drops every reference.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.FormGenerator;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.LabelComponent;
import com.valrotra.client.gui.dialog.model.PopupComponent;
import com.valrotra.client.gui.dialog.model.SeparatorComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeType;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ComponentBag {
	private static Logger log = Logger.getLogger(ComponentBag.class);
	
	/**
	 * Null for bags built by empty() and after reset; register and deregister then return at once.
	 */
	private IFieldComponent component;
	private IValueField valueField;
	private JComponent label;
	private JComponent icon;
	private JComponent wrapper;
	private JComponent spacer;
	/**
	 * Guards against registering twice or deregistering an unregistered field. Only ATTRIBUTE,
	 * BUTTON and POPUP set it, so other component types stay false.
	 */
	private boolean registered;
	/**
	 * State returned by deregisterField for an attribute field, reapplied by the next register
	 * call.
	 */
	private FieldState lastFieldState;
	private ArrayList<JComponent> additionalComponents;

	public static ComponentBag create(AttributeComponent component, IDialogProvider dialogProvider, IGuiContext context,
			ILocal local) {
		return new ComponentBag(component, dialogProvider, context, local);
	}
	
	public static ComponentBag create(SeparatorComponent component, IDialogProvider dialogProvider, IGuiContext context,
			ILocal local) {
		return new ComponentBag(component, dialogProvider, context, local);
	}
	
	public static ComponentBag create(ButtonComponent component, IDialogProvider dialogProvider, IGuiContext context,
			ILocal local) {
		return new ComponentBag(component, dialogProvider, context, local);
	}
	public static ComponentBag create(PopupComponent component, IDialogProvider dialogProvider, IGuiContext context,
			ILocal local) {
		return new ComponentBag(component, dialogProvider, context, local);
	}
	public static ComponentBag create(LabelComponent component, IDialogProvider dialogProvider, IGuiContext context,
			ILocal local) {
		return new ComponentBag(component, dialogProvider, context, local);
	}
	/**
	 * All fields stay null, so the getters return null except getAdditionalComponents, which
	 * returns an empty list.
	 */
	public static ComponentBag empty() {
		return new ComponentBag();
	}
	
	
	
	private ComponentBag() {
	}
	/**
	 * The required icon is built first so it can be hidden. The value field is then created and
	 * registered with the provider before the label and icon fields are assigned.
	 */
	private ComponentBag(AttributeComponent component, IDialogProvider dialogProvider, IGuiContext context, ILocal local) {
		super();
		this.component = component;
		AttributeType attributeType = component.getAttributeType();
		String labelText = dialogProvider.getTranslations().translate(component.getLabel()); 
		JLabel reqIconLabel = ComponentFactory.LABEL.createRequiredIcon(context, local, attributeType); 
		// Hidden in info-only dialogs or when the GUI setting "dialog-use-required-icon" is false
		// (it defaults to true). It is still created, so attachExtension always receives a label.
		if (dialogProvider.isForInfo() || !GuiGetter.getBoolean(context, local, "dialog-use-required-icon", true))
			reqIconLabel.setVisible(false);
		valueField = dialogProvider.getComponentFactory().createAttributeField(component,
				dialogProvider.isForInfo(), false, dialogProvider.getDialogInfo(), 
				dialogProvider.getParentView(),dialogProvider.getGuiContext());
		register(dialogProvider);
		// A null translation leaves the bag with no label component.
		label = (labelText == null) ? null : ComponentFactory.LABEL.create(context, local, labelText);
		GridDirection labelPosition = component.getLabelPosition();
		// The string passed depends on the label position: NORTH gives "b", SOUTH gives "t", and
		// every other position, including null, gives "d".
		icon = FormGenerator.attachExtension(dialogProvider, component, reqIconLabel,
				(labelPosition == GridDirection.NORTH) ? "b"
						: (labelPosition == GridDirection.SOUTH) ? "t" : "d");
	}
	
	public ComponentBag(ButtonComponent component, IDialogProvider dialogProvider, IGuiContext context, ILocal local) {
		initNonAttributeComponent(component, dialogProvider, "button");
	}
	
	public ComponentBag(PopupComponent component, IDialogProvider dialogProvider, IGuiContext context, ILocal local) {
		initNonAttributeComponent(component, dialogProvider, "popup");
		
	}
	public ComponentBag(SeparatorComponent component, IDialogProvider dialogProvider, IGuiContext context, ILocal local) {
		
		initNonAttributeComponent(component, dialogProvider, "separator");
	}
	public ComponentBag(LabelComponent component, IDialogProvider dialogProvider, IGuiContext context, ILocal local) {
		
		initNonAttributeComponent(component, dialogProvider, "attributelabel");
	}
	
	/**
	 * Shared setup for the non-attribute kinds. The type string selects the value field the
	 * factory builds, and label and icon stay null for these bags.
	 */
	private void initNonAttributeComponent(IFieldComponent component, IDialogProvider dialogProvider, String type) {
		this.component = component;
		valueField = dialogProvider.getComponentFactory().createNonAttributeValueField(type, component, dialogProvider.isForInfo(), 
				dialogProvider.getDialogInfo(),dialogProvider.getParentView(), dialogProvider.getGuiContext());
		register(dialogProvider);
	}

	void register(IDialogProvider dialogProvider) {
		if (registered)
			return;
		if (component==null)
			return;
		// The type checks are separate ifs, but each type matches at most one. For an attribute,
		// the saved state is restored only after registerField. A restore failure is logged and
		// the bag still counts as registered.
		if (component.getType() == GridComponentType.ATTRIBUTE) {
			dialogProvider.registerField(valueField, false, (AttributeComponent)component);
			if (this.lastFieldState!=null) {
				try {
					valueField.restoreState(lastFieldState,false);
				}
				catch(Exception e) {
					log.error("Error restoring last fieldstate",e);
				}
			}
			this.registered = true;
		}
		// Buttons are registered with the provider as buttons. Popups are only flagged, with no
		// provider call. Any other type leaves registered false, so a later call checks again.
		if (component.getType() == GridComponentType.BUTTON) {
			dialogProvider.registerButton(valueField);
			this.registered = true;
		}
		if (component.getType() == GridComponentType.POPUP) {
			this.registered = true;
		}
	}
	void deregister(IDialogProvider dialogProvider) {
		if (!registered)
			return;
		if (component==null)
			return;
		if (component.getType() == GridComponentType.ATTRIBUTE) {
			// The state returned here is kept so the next register can reapply it to the field.
			lastFieldState = dialogProvider.deregisterField(valueField, false, (AttributeComponent)component, true);
			registered = false;
		}
		if (component.getType() == GridComponentType.BUTTON) {
			registered = false;
		}
		if (component.getType() == GridComponentType.POPUP) {
			registered = false;
		}
	}
	
	
	public JComponent getIcon() {
		return icon;
	}
	public void setIcon(JComponent icon) {
		this.icon = icon;
	}
	public JComponent getLabel() {
		return label;
	}
	public void setLabel(JComponent label) {
		this.label = label;
	}
	public IValueField getField() {
		return valueField;
	}
	public void setField(IValueField valueField) {
		this.valueField = valueField;
	}
	/**
	 * Never returns null. When components exist, the internal list itself is returned rather than
	 * a copy.
	 */
	public Collection<JComponent> getAdditionalComponents() {
		return (additionalComponents==null) ? Collections.<JComponent>emptyList() : additionalComponents;
	}
	/**
	 * The list is created lazily, and a component already contained (by equals) is not added
	 * again.
	 */
	public void addAdditionalComponent(JComponent component) {
		if (additionalComponents==null)
			additionalComponents = new ArrayList<JComponent>();
		if (!additionalComponents.contains(component))
			additionalComponents.add(component);
	}
	public JComponent getWrapper() {
		return wrapper;
	}
	public void setWrapper(JComponent wrapper) {
		this.wrapper = wrapper;
	}
	public JComponent getSpacer() {
		return spacer;
	}
	
	/**
	 * Makes a transparent panel whose preferred and minimum sizes copy those of the field's layout
	 * component. The new Dimension objects keep the spacer from sharing size instances with the
	 * field. Without a layout component only a warning is logged, and spacer keeps its previous
	 * value.
	 */
	public void createColumnSpacer() {
		if ((this.valueField==null) || (this.valueField.getLayoutComponent() == null)) {
			log.warn("Unable to create spacer");
		}
		else {
			spacer = new JPanel();
			spacer.setOpaque(false);
			spacer.setPreferredSize(new Dimension(valueField.getLayoutComponent().getPreferredSize()));
			spacer.setMinimumSize(new Dimension(valueField.getLayoutComponent().getMinimumSize()));
		}
	}
	
	/**
	 * Returns null when there is no layout component, or when the field component's boolean
	 * parameter "spreadRows" is not true (it defaults to false). Otherwise it returns a row
	 * spreader from _GridTools.
	 */
	public JComponent createRowSpacer() {
		if ((this.valueField==null) || (this.valueField.getLayoutComponent() == null)) {
			log.warn("Unable to create spacer");
			return null;
		}
		else {
			if (!valueField.getFieldComponent().getBooleanParameter("spreadRows", false))
				return null;
			return _GridTools.createRowSpreader(); 
		}
	}
	
	/**
	 * deregister must run first, while component and valueField are still set, because it needs
	 * both. Once component is null, register and deregister do nothing.
	 */
	public void reset(IDialogProvider dialogProvider) {
		deregister(dialogProvider);
		component = null;
		valueField = null;
		icon = null;
		label = null;
		wrapper = null;
		spacer = null;
		if (this.additionalComponents!=null) {
			additionalComponents.clear();
			additionalComponents = null;
		}
	}
	public IFieldComponent getComponent() {
		return component;
	}
	
	
	
}
