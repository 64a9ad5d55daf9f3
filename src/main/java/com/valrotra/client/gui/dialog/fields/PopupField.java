package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.model.PopupComponent;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Implementation of NonAttributeField using button for displaying and editing non-attribute fields (PopupComponent).
 */

public class PopupField extends NonAttributeField {

	/**
	 * The method returns PopupComponent. PopupField can be used only with such component, otherwise exception is thrown.
	 *
	 * @return PopupComponent
	 */
	private PopupComponent getPopupComponent() {
		// The cast is valid because createComponent rejects any other component type.
		return (PopupComponent) getFieldComponent();
	}

	/**
	 * The function create and initialize button component used for displaying and editing non-attributes. It is just simple button.
	 */
	@Override
	public void createComponent(Translations translations, final IView parentView, final IGuiContext context) {
		final IFieldComponent fieldComponent = getFieldComponent();
		// Fails fast at creation so the cast in getPopupComponent cannot fail later.
		if (!(fieldComponent instanceof PopupComponent)) {
			throw new IllegalStateException("PopupField can only be used for PopupComponent");
		}

		String name = translations.translate(fieldComponent.getAttributeType().getLabel());
		CfgNode node = fieldComponent.getNode();
		ILocal local = context.getManager().loadLocal(node);
		final JButton button = ComponentFactory.BUTTON.create(context, local, name, null);
		button.setFont(GuiGetter.getFont(context, local, "label-font"));

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JidePopup popup = getPopupComponent().getPopup();
				// Refreshes the popup look and sets this button as owner each time, since the
				// popup object comes from the component and may be shared.
				popup.updateUI();
				popup.setOwner(button);
				if (popup.isPopupVisible()) {
					popup.hidePopup();
				} else {
					popup.showPopup();
				}
			}
		});

		String icon = fieldComponent.getIcon();
		boolean darkTheme = ComponentFactory.isDarkTheme(button);
		if (icon != null)
			button.setIcon(translations.getResourceLoader().loadImageIcon(icon, button.getFont(), darkTheme));

		// A second button with a 16 pixel wide empty icon only measures the height an icon button
		// would have; it is never shown.
		JButton ref = ComponentFactory.BUTTON.create(context, local, name, null);
		ref.setIcon(translations.getResourceLoader().loadImageIcon("icons/other/empty1x16.gif", button.getFont(), darkTheme));

		Dimension bps = button.getPreferredSize();
		Dimension rps = ref.getPreferredSize();
		// Fix button height - do not use padding
		if (bps.height < rps.height) {
			button.setPreferredSize(new Dimension(bps.width, rps.height));
		}

		ComponentFactory.setToolTip(this.fieldComponent.getDescription() , button);
		this.component = button;
	}

}
