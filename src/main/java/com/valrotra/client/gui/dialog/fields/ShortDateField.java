package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import org.apache.log4j.Logger;

/**
 * Implementation of AttributeField using date field component (short time format) for displaying date attributes.
 **/

public class ShortDateField extends AbstractDateField {

	/** Logger */
	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger(ShortDateField.class);

	@Override
	protected DateField createDateField(IGuiContext context, ILocal local) {
		// The true flag asks the factory for the short-format date variant.
		DateField dateField = ComponentFactory.COMBO.createForDate(context, local , true);
		return dateField;
	}

}
