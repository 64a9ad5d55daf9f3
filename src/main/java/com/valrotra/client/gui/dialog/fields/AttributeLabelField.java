/*
 * Displays an attribute's translated label beside a required-field icon in a transparent
 * two-column panel. It holds no value of its own, and setEditable does nothing.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeLabelField extends NonAttributeField
{
	private JPanel createWrapperPanel(JComponent label, JComponent icon)
	{
		JPanel wrapperPanel = new JPanel();
		wrapperPanel.setOpaque(false);
		wrapperPanel.setVisible(true);
		// The layout has one row with three columns: the label, a 2dlu gap, and the icon.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("p, 2dlu, p", "p"), wrapperPanel);
		CellConstraints cc = new CellConstraints();
		// The label's vertical alignment comes from the field component, and its horizontal
		// alignment uses the default.
		builder.add(label, cc.xy(1, 1, "d, " + fieldComponent.getFieldVerticalAlignment()));
		builder.add(icon, cc.xy(3, 1));
		return wrapperPanel;
	}

	@Override
	public void createComponent(Translations translations, IView parentView, IGuiContext context)
	{
		ILocal local = context.getManager().loadLocal(fieldComponent.getNode());
		AttributeType type = fieldComponent.getAttributeType();
		String labelText = translations.translate(type.getLabel());
		JLabel label = ComponentFactory.LABEL.create(context, local, labelText);
		// The icon matches the label's font and follows the dark-theme check made on the label.
		JLabel reqIconLabel = ComponentFactory.LABEL.createRequiredIcon(context, local, type, label.getFont(), ComponentFactory.isDarkTheme(label));
		// The icon is hidden only when "dialog-use-required-icon" is configured false; it defaults
		// to true, so the icon is shown otherwise.
		if (!GuiGetter.getBoolean(context, local, "dialog-use-required-icon", true))
		{
			reqIconLabel.setVisible(false);
		}
		component = createWrapperPanel(label, reqIconLabel);
	}
	
	@Override
	public void setEditable(boolean editable)
	{
		// a label is never editable, so there is nothing to do
	}
}
