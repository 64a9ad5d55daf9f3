/*
 * Base class for dialog fields that hold no attribute value. It gives neutral defaults for the
 * value-field methods: a null value, never modified, always valid and no image. Display work goes
 * to the JComponent held in component, which subclasses set. setFieldComponent stores the
 * definition and the owning dialog, and it must be called before getAttributeType, getLabel or
 * setLabel, which read them. setValue with disableEvents sets a flag that isEventsDisabled reports
 * while the inner setValue runs.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.validator.EmptyValidator;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ImageAttribute;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public abstract class NonAttributeField implements IValueField {
    protected IFieldComponent fieldComponent; // Component definition
    protected IDialogInfo dialog; // Dialog implementation
    protected JComponent component;
    /**
     * This map is filled by setDefaultParameter; getDefaultParameter does not read it and returns
     * a new empty map instead.
     */
    protected Map<String,Object> defaultParameter = new HashMap<String, Object>();
    /**
     * Is true only while setValue(attribute, true) is running.
     */
    protected boolean eventsDisabled = false;

    @Override
    public void setFieldComponent(IFieldComponent attributeComponent, IDialogInfo dialog) {
        this.fieldComponent = attributeComponent;
        this.dialog = dialog;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Object getInternalValue() {
        return getValue();
    }

    @Override
    public void setValue(Attribute attribute) {
    }

    @Override
    public void setValue(Attribute attribute, boolean disableEvents) {
        try {
            this.eventsDisabled = disableEvents;
            setValue(attribute);
        } finally {
            // Because this is in finally, the flag is reset even if setValue throws, so later
            // events are not left blocked.
            this.eventsDisabled = false;
        }
    }

    @Override
    public void setModified(boolean modified) {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void stopEditing() {
    }

    @Override
    public void setValidationError(boolean failture) {
    }

    @Override
    public boolean isValidationError() {
        return false;
    }

    @Override
    public boolean validate(IDialogInfo form) {
        return true;
    }

    @Override
    public FieldState getState() {
        // Returns a new empty anonymous state on each call; restoreState ignores whatever state it
        // is given.
        return new FieldState() {};
    }

    @Override
    public void restoreState(FieldState state, boolean extendedRestore) {
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        // component must already be set here, because the listener is added to it directly.
        getComponent().addFocusListener(listener);
    }

    @Override
    public boolean containsComponent(Container component) {
        // isAncestorOf is true only for components nested inside the layout component, not for the
        // layout component itself.
        return getLayoutComponent().isAncestorOf(component);
    }

    @Override
    public IFieldComponent getFieldComponent() {
        return fieldComponent;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    public void setComponentBackgroundColor(Color color) {
        component.setBackground(color);
    }

    public Color getComponentBackgroundColor() {
        return component.getBackground();
    }

    @Override
    public void setEditable(boolean editable) {
        // Only enables or disables the component; the attribute type's flag is left as it is.
        component.setEnabled(editable);
    }

    @Override
    public AttributeType getAttributeType() {
        return fieldComponent.getAttributeType();
    }

    @Override
    public JComponent getComponentForFocus() {
        return getComponent();
    }

    @Override
    public ImageAttribute getImage() {
        return null;
    }

    @Override
    public Map<String, Object> getDefaultParameter() {
        // Returns a new empty map on each call, so changes the caller makes to it are not kept.
        return new HashMap<String, Object>();
    }

    @Override
    public IValueFieldValidator getDefaultValidator() {
        return new EmptyValidator();
    }

    @Override
    public void setDefaultParameter(Map<String, Object> parameter) {
        this.defaultParameter = parameter;
    }

    @Override
    public boolean isComponentSupportingDynamicToolTip() {
        return false;
    }

    @Override
    public void setToolTipText(String text) {
        JComponent component = getComponent();
        // The null check turns a call made before a subclass sets the component into a no-op.
        if (component != null)
            component.setToolTipText(text);
    }

    @Override
    public JComponent getLayoutComponent() {
        // Unless a subclass overrides this, layout and value use the same component.
        return getComponent();
    }

    @Override
    public boolean isEventsDisabled() {
        return eventsDisabled;
    }

    @Override
    public void setPreferredSize(Dimension preferredSize) {
        JComponent component = getComponent();
        // The null check ignores a call made before the component exists, as in setToolTipText.
        if (component != null)
            component.setPreferredSize(preferredSize);
        
    }
    
    @Override
    public String getLabel() {
        return getFieldComponent().getLabel();
    }

    @Override
    public void setLabel(String label) {
        getFieldComponent().setLabel(label);
    }
    
    @Override
    public IDialogInfo getDialogInfo() {
        return this.dialog;
    }
}
