/*
 * Shows a boolean attribute as a checkbox. setValue turns the attribute value into a selection
 * state, and getValue reports isSelected. Clicks and state changes report the field to the dialog
 * unless the inherited eventsDisabled flag is set. createComponent loads four background colours,
 * and setEditable picks one by required and editable state. A null or blank value sets
 * forceModified, which makes isModified return true until a non-blank value is set.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.ECSCheckBoxUI;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * The checkbox / boolean field manifestation.
 */
@SuppressWarnings("serial")
public class CheckBoxField extends AttributeField implements IFocusOwner
{
    private static Logger log = Logger.getLogger(CheckBoxField.class);

    protected JCheckBox component;

    protected Translations translations;

    /**
     * Set by setValue for a null or blank value and cleared by any other value; it forces
     * isModified to true.
     */
    protected boolean forceModified = false;

    /**
     * Loaded in createComponent; setEditable picks one of these four by required and editable
     * state.
     */
    private Color inputRequiredBackground;
    private Color inputRequiredDisabledBackground;
    private Color inputBackground;
    private Color inputDisabledBackground;

    /**
     * Get the checkbox component.
     * @see AttributeField#getComponent()
     */
    public JComponent getComponent()
    {
        return component;
    }

    /**
     * Get the {@link Boolean} value.
     * @see AttributeField#getValue()
     */
    public Object getValue()
    {
        return component.isSelected();
    }

    /**
     * Set the {@link Boolean} value.
     * @see AttributeField#setValue(com.valrotra.datamodel.Attribute)
     */
    public void setValue(Attribute attribute)
    {
        // A Boolean is used as it is and null gives false; any other value is turned into a string
        // by the attribute type and then looked up as a boolean translation.
        Object value = attribute.getValue();
        try
        {
            boolean selected = false;
            if(value != null)
            {
                if(value instanceof Boolean)
                {
                    selected = ((Boolean)value).booleanValue();
                }
                else
                {
                    selected = Translations.getBooleanTranslation(AttributeValueConverter.convertValueToString(value,
                        getAttributeType()), translations);
                    if(log.isDebugEnabled())
                    {
                        log.debug("Converted from non Boolean '" + value + "' to "+selected);
                    }
                }
            }
            component.setSelected(selected);

            // A blank value still unchecks the box, but it forces the modified flag, so the field
            // counts as changed even though nothing was clicked.
            if (value == null || value.toString().trim().equals(""))
            {
                log.warn("CheckBoxField.setValue() invoked on " + getAttributeComponent().getAttributeKey() + " with '" + value + "' value, this sets the field to false and enforces the modified flag. Please pass a Boolean value to prevent this message.");
                forceModified = true;
            }
            else
            {
                forceModified = false;
            }
        }
        catch(Exception e)
        {
            // A failed conversion is logged only at debug level and skips the assignments above,
            // so the selection and forceModified keep their previous state.
            if(log.isDebugEnabled())
            {
                log.debug(e,e);
            }
        }

        component.repaint();
    }

    /**
     * Create the checkbox field.
     *
     * @see AttributeField#createComponent(com.valrotra.tools.translator.Translations, com.valrotra.client.gui.views.IView, com.valrotra.client.plaf.IGuiContext)
     */
    public void createComponent(Translations translations, IView parentView, IGuiContext context)
    {
        super.createComponent(translations, parentView, context);
        this.translations = translations;

        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());

        inputRequiredBackground = GuiGetter.getColor(context, local, "input-required-background");
        inputRequiredDisabledBackground = GuiGetter.getColor(context, local, "input-required-disabledbackground");
        inputBackground = GuiGetter.getColor(context, local, "input-background");
        inputDisabledBackground = GuiGetter.getColor(context, local, "input-disabledbackground");

        String tooltipText = ComponentFactory.getTooltipText(attributeComponent.getAttributeType());
        boolean editable = getAttributeType().isEditable();

        component = createCheckbox(context, local, tooltipText, editable);

        // Action events come only from user clicks or doClick, so actionPerformed is reported for
        // interaction and not for setSelected calls.
        component.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (eventsDisabled)
                    return;

                dialog.valueModified(CheckBoxField.this);
                dialog.actionPerformed(CheckBoxField.this);
            }
        });

        component.setBorderPainted(false);
        // setSelected fires item events when the state changes, so changes made in code are also
        // reported as modifications unless eventsDisabled is set.
        component.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                if (eventsDisabled)
                    return;

                dialog.valueModified(CheckBoxField.this);
            }
        });
        component.addFocusListener(uiSettingsProvider);
    }

    /**
     * Protected so a subclass can supply another checkbox; the UI is replaced after the factory
     * has built it.
     */
    protected JCheckBox createCheckbox(IGuiContext context, ILocal local, String tooltipText, boolean editable)
    {
        JCheckBox component = ComponentFactory.BUTTON.createCheckBox(context, local, tooltipText, editable);
        component.setUI(new ECSCheckBoxUI(context, local));
        return component;
    }

    public boolean indicateFocus()
    {
        return component.isEnabled();
    }

    public boolean ownsFocus()
    {
        return component.hasFocus();
    }

    @Override
    public void doSetComponentBackgroundColor(Color c)
    {
        component.setBackground(c);
        // The icon colour follows the matte colour: the checkbox's own background when its content
        // area is filled, otherwise the parent's background, or null without a parent.
        component.putClientProperty("iconColor", getMatteColor());
    }

    public void clear()
    {
        // Only a selected box is changed, so clearing an unchecked box fires no item event and
        // reports no modification.
        if (component.isSelected())
            component.setSelected(false);
    }

    private Color getMatteColor()
    {
        return component.isContentAreaFilled() ? component.getBackground() : (component.getParent() == null ? null :
            component.getParent().getBackground());
    }

    @Override
    public void setComponentBackgroundColor(Color color)
    {
        // Goes through the settings provider when there is one, which also handles focus; only
        // without it is the colour applied directly.
        if (uiSettingsProvider != null)
        {
            uiSettingsProvider.setComponentBackground(color);
        }
        else
        {
            doSetComponentBackgroundColor(color);
        }
    }

    @Override
    public Color getComponentBackgroundColor()
    {
        return component.getBackground();
    }

    @Override
    public void setEditable(boolean editable)
    {
        // The attribute type is updated first, so the flag is kept even when the checkbox has not
        // been created yet.
        getAttributeType().setEditable(editable);

        if (component == null)
            return;

        component.setEnabled(editable);

        // Required fields use the "input-required-*" colours and other fields the "input-*"
        // colours, each split into an editable and a disabled variant.
        Color color = getAttributeType().isRequired() ? (editable ?
            inputRequiredBackground : inputRequiredDisabledBackground) : (editable ? inputBackground : inputDisabledBackground);

        setComponentBackgroundColor(color);
    }

    /**
     * A checkbox holds either true or false, so it always passes validation.
     */
    public boolean validate(IDialogInfo form)
    {
        return true;
    }

    public boolean isModified()
    {
        if (forceModified)
            return true;

        return super.isModified();
    }
}
