/*
 * Shows an attribute's value as text in a label, using the colors and font of the "text" category.
 * setValue writes the value's toString, or an empty string for null, and getValue returns the
 * label text. A non-String value therefore comes back as its String form. clear and
 * configureForReadOnly do nothing, so the text stays until setValue runs again.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class LabelField extends AttributeField {
    private JLabel component;

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public Object getValue() {
        return component.getText();
    }

    @Override
    public void setValue(Attribute attribute) {
        Object value = attribute.getValue();
        if (value != null) {
            component.setText(value.toString());
        } else {
            component.setText("");
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public Color getComponentBackgroundColor() {
        return component.getBackground();
    }

    @Override
    public void setEditable(boolean editable) {
        getAttributeType().setEditable(editable);
        component.setEnabled(editable);
    }

    @Override
    public boolean validate(IDialogInfo form) {
        return true;
    }

    @Override
    public void createComponent(Translations translations, IView parentView,
        IGuiContext context) {
        super.createComponent(translations, parentView, context);
        // attributeComponent is available only after super.createComponent, so that call has to
        // come first.
        ILocal local = context.getManager().loadLocal(
                attributeComponent.getNode());
        this.component = ComponentFactory.LABEL.create(context, local);
        // Colors and font are applied after the label is created; they come from the local
        // settings and the manager's "text" category.
        ComponentFactory.configureColorsAndFont(this.component, context, local,
                context.getManager().getCategory("text"));
    }

    @Override
    public void configureForReadOnly() {
    }

}
