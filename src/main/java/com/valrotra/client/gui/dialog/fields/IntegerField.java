/*
 * A spinner for whole numbers from 0 to 10 in steps of 1. createComponent logs the field's
 * configuration node and builds the spinner. getValue returns the spinner's current number, but
 * setValue leaves the spinner untouched, so the value only changes through user input. clear
 * resets it to the model's minimum.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.log4j.Logger;

public class IntegerField extends AttributeField {
    private final static Logger log = Logger.getLogger(IntegerField.class);
    private JSpinner component;

    @Override
    public void clear() {
        if (component.getValue() != null) {
            // With the model built in createComponent, the minimum is 0.
            component.setValue(((SpinnerNumberModel) component.getModel()).getMinimum());
        }
    }

    @Override
    public void createComponent(Translations translations, IView parentView, IGuiContext context) {
        super.createComponent(translations, parentView, context);
        CfgNode node = getFieldComponent().getNode();
        // The node is only written to the debug log here and does not shape the spinner.
        log.debug("NODE: \n" + CfgTools.toString(node));
        // Arguments are the initial value 0, minimum 0, maximum 10 and step 1.
        component = new JSpinner(new SpinnerNumberModel(0, 0, 10, 1));
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public Object getValue() {
        return component.getValue();
    }

    @Override
    public void setEditable(boolean editable) {
        getAttributeType().setEditable(editable);
        component.setEnabled(editable);
    }

    @Override
    public void setValue(Attribute attribute) {
    }

    @Override
    public boolean validate(IDialogInfo form) {
        return true;
    }
}
