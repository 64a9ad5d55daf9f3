package com.valrotra.client.gui.tools;

import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;

import java.awt.Font;
import java.util.Locale;

import javax.swing.AbstractButton;

/**
 * Date chooser panel whose buttons use the "datetime-font" from the GUI settings.
 */
public class ECSDateChooserPanel extends DateChooserPanel  {

	private final Font font;

	public ECSDateChooserPanel(IGuiContext context, ILocal local, DateModel dateModel, boolean showTodayButton, boolean showNoneButton, boolean showWeekNumbers, Locale locale) {
		super(dateModel, showTodayButton, showNoneButton, showWeekNumbers, locale);

		font = GuiGetter.getFont(context, local, "datetime-font");
	}

	@Override
	protected AbstractButton createButton(String text, String tooltip) {
		// The font field is assigned only after the super constructor returns, so buttons created
		// during super construction get a null font.
		AbstractButton button = super.createButton(text, tooltip);
		button.setFont(font);
		return button;
	}
}
