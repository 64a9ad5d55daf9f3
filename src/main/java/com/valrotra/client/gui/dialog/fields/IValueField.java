/*
 * Declares the contract that a dialog field meets. A field builds its Swing components, holds and
 * exchanges a value as an Attribute, and tracks modified and validation-error flags. It can save
 * and restore a FieldState, and it exposes hooks for focus, tooltip, label and default parameters.
 * The interface supplies only one behaviour of its own, getValueAsVVO, which wraps whatever
 * getValue returns.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.translator.Translations;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.util.Map;

import javax.swing.JComponent;

public interface IValueField {

    void setFieldComponent(IFieldComponent fieldComponent, IDialogInfo info);

    Object getValue();

    /**
     * A null value gives null, and a ValidValueObject is passed through as it is. Any other object
     * is wrapped with its toString text as the first argument: for example, an Integer 5 becomes
     * new ValidValueObject("5", 5).
     */
    default ValidValueObject getValueAsVVO() {
        Object o = getValue();
        if (o == null) return null;
        if (o instanceof ValidValueObject) return (ValidValueObject) o;
        return new ValidValueObject(o.toString(), o);
    }

    @Deprecated
    Object getInternalValue();

    void setValue(Attribute attribute);

    /**
     * The disableEvents flag goes to the implementation. ImageSelectionField uses it to suppress
     * its document listener while the value is set.
     */
    void setValue(Attribute attribute, boolean disableEvents);

    void setModified(boolean modified);

    boolean isModified();

    JComponent getComponent();

    JComponent getLayoutComponent();

    void createComponent(Translations translations, IView parentView, IGuiContext context);

    void clear();

    boolean hasValue();

    void setEditable(boolean editable);

    void setEnabled(boolean enabled);

    void stopEditing();

    AttributeType getAttributeType();

    void setValidationError(boolean validationError);

    boolean isValidationError();

    /**
     * Validate the value contained in the field. If the field is a required
     * field, the user has to choose something from the available options.
     */
    boolean validate(IDialogInfo info);

    IFieldComponent getFieldComponent();

    FieldState getState();

    void restoreState(FieldState state, boolean restoreValueIfEmpty);

    void addFocusListener(FocusListener listener);

    /**
     * Tells whether a container belongs to this field. ImageSelectionField also counts its history
     * popup list and anything inside it.
     */
    boolean containsComponent(Container tableCellPopupContainer);

    JComponent getComponentForFocus();

    ImageAttribute getImage();

    Map<String,Object> getDefaultParameter();

    void setDefaultParameter(Map<String,Object> defaultParameter);

    IValueFieldValidator getDefaultValidator();

    boolean isComponentSupportingDynamicToolTip();

    public void setToolTipText(String text);

    /**
     * HistoryDocumentListener checks this both when the document changes and again when its
     * delayed notification runs.
     */
    boolean isEventsDisabled();

    public void setPreferredSize(Dimension size);

    public String getLabel();

    public void setLabel(String label);

    IDialogInfo getDialogInfo();
}
