/*
 * A date field that only overrides createDateField, which builds its date editor from the COMBO
 * factory with false as the flag; all other behaviour comes from AbstractDateField.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import org.apache.log4j.Logger;

@SuppressWarnings({ "serial", })

public class FullDateField extends AbstractDateField {
    private static Logger log = Logger.getLogger(FullDateField.class);

    @Override
    protected DateField createDateField(IGuiContext context, ILocal local) {
        return ComponentFactory.COMBO.createForDate(context, local, false);
    }
}
