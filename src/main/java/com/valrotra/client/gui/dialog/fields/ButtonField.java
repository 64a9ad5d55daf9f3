/*
 * Shows a dialog button that is not bound to an attribute value. createComponent takes the label
 * from the translated attribute type and builds a hover button. Its colours, border and mouse-over
 * border behaviour come from theme keys, with separate keys for a default button. A click first
 * reports the field to the dialog and then runs the configured action, if there is one. The
 * button's height is raised to match a standard factory button that carries an icon.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.tools.ECSButtonUI;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ButtonField extends NonAttributeField
{
    private JButton createButton(IGuiContext context, ILocal local, String name)
    {
        // A default button reads the "form-defaultbutton-*" keys for background and border, and
        // any other button reads the "form-button-*" keys.
        boolean defaultButton = ((ButtonComponent)getFieldComponent()).isDefaultButton();

        Color hoverColor = GuiGetter.getColor(context, local, "form-button-mouseoverbackground");
        Color backgroundColor = GuiGetter.getColor(context, local, defaultButton ?
                "form-defaultbutton-background" : "form-button-background");
        FieldHoverButton button = new FieldHoverButton(backgroundColor, hoverColor);
        ComponentFactory.checkAndSetDarkTheme(button, context, local, "button");

        button.setUI(new ECSButtonUI(context, local, false));
        button.setBorder(ComponentFactory.createBorder(context, local, defaultButton ?
                "form-defaultbutton-border" : "form-button-border"));
        button.setBorderPainted(true);

        button.setText(name);
        button.setForeground(GuiGetter.getColor(context, local, "button-foreground"));
        button.setHideBorderOnMouseOver(GuiGetter.getBoolean(context, local, "form-button-hideborderonmouseover"));
        button.setShowBorderOnMouseOver(GuiGetter.getBoolean(context, local, "form-button-showborderonmouseover"));

        return button;
    }

    public void createComponent(Translations translations, IView parentView, IGuiContext context)
    {
        String name = translations.translate(getFieldComponent().getAttributeType().getLabel());
        final String action = getFieldComponent().getAction();

        CfgNode node = getFieldComponent().getNode();
        ILocal local = context.getManager().loadLocal(node);

        final JButton button = createButton(context, local, name);

        button.setFont(GuiGetter.getFont(context, local, "label-font"));
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is always told about the click; performAction follows only when an
                // action is configured, with the validate flag and the clicked button as the
                // source.
                dialog.actionPerformed(ButtonField.this);
                if (action != null)
                {
                    dialog.performAction(action, getFieldComponent().isValidate(), (Component)e.getSource());
                }
            }
        });

        String icon = getFieldComponent().getIcon();

        if (icon != null)
        {
            button.setIcon(translations.getResourceLoader().loadImageIcon(icon, button.getFont(),
                    ComponentFactory.isDarkTheme(button)));
        }

        // A reference button made by the standard factory with the same text and a placeholder
        // icon sets the least height, so buttons with and without icons line up.
        JButton ref = ComponentFactory.BUTTON.create(context, local, name, null);
        ref.setIcon(translations.getResourceLoader().loadImageIcon("icons/other/empty1x16.gif", button.getFont(),
                ComponentFactory.isDarkTheme(button)));
        Dimension bps = button.getPreferredSize();
        Dimension rps = ref.getPreferredSize();
        // Only the height is raised and the own width is kept; a button already taller than the
        // reference is left alone.
        if (bps.height < rps.height)
        {
            button.setPreferredSize(new Dimension(bps.width, rps.height));
        }

        ComponentFactory.setToolTip(fieldComponent.getDescription(), button);

        // Set last, after sizing and tooltip, as the field's displayed component.
        component = button;
    }
}
