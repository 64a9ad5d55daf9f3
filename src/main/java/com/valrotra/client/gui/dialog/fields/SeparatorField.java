package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.FormGenerator;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

/**
 * Implementation of NonAttributeField using separator for displaying and editing non-attribute fields (SeparatorComponent).
 */

public class SeparatorField extends NonAttributeField {

	/**
	 * The function create and initialize separator
	 */
	@Override
	public void createComponent(Translations translations, final IView parentView, final IGuiContext context) {
		String title = translations.translateWithWarning(fieldComponent.getName(), "separator field");
		CfgNode node = fieldComponent.getNode();
		ILocal local = context.getManager().loadLocal(node);
		component = FormGenerator.createSeparator(context, local, title);

	}

	@Override
	public void setEditable(boolean editable) {
		// nothing. do not edit
	}

}
