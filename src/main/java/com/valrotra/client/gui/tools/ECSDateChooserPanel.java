package com.valrotra.client.gui.tools;

import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;

/**
 * Date chooser panel whose buttons use the "datetime-font" from the GUI settings.
 */
public class ECSDateChooserPanel extends DateChooserPanel  {

	private final Font font;

	// No initializers: these are written while the super constructor runs.
	private boolean fontAssigned;
	private List<AbstractButton> earlyButtons;

	public ECSDateChooserPanel(IGuiContext context, ILocal local, DateModel dateModel, boolean showTodayButton, boolean showNoneButton, boolean showWeekNumbers, Locale locale) {
		super(dateModel, showTodayButton, showNoneButton, showWeekNumbers, locale);

		font = GuiGetter.getFont(context, local, "datetime-font");
		fontAssigned = true;
		if (earlyButtons != null) {
			for (AbstractButton button : earlyButtons) {
				button.setFont(font);
			}
			earlyButtons = null;
		}
	}

	@Override
	protected AbstractButton createButton(String text, String tooltip) {
		// The font field is assigned only after the super constructor returns, so buttons created
		// during super construction get their font applied by the constructor afterwards.
		AbstractButton button = super.createButton(text, tooltip);
		button.setFont(font);
		if (!fontAssigned) {
			if (earlyButtons == null) {
				earlyButtons = new ArrayList<>();
			}
			earlyButtons.add(button);
		}
		return button;
	}
}
