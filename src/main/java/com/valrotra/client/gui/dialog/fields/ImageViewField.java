/*
 * Shows an attribute's image, read-only, in a label and scales it to a set size. createComponent
 * must run first because it builds the label that every other method uses. setValue turns an
 * ImageAttribute, a BlobAttribute or a String into an icon, resizes it and shows it. getValue
 * always returns null, so the field gives no value back to the dialog.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Container;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class ImageViewField extends AttributeField {
    protected JLabel preview;

    @Override
    public JComponent getComponent() {
        return preview;
    }

    @Override
    public void createComponent(Translations translations, IView parentView, IGuiContext context) {
        super.createComponent(translations, parentView, context);
        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
        preview = ComponentFactory.LABEL.create(context, local);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void setValue(Attribute attribute) {
        ImageIcon image = null;
        // Target width and height come from the field's "x" and "y" parameters and default to 120;
        // a value that is not a number makes parseInt throw NumberFormatException.
        int x = Integer.parseInt(getFieldComponent().getParameter("x", "120"));
        int y = Integer.parseInt(getFieldComponent().getParameter("y", "120"));

        if (attribute.getValue() instanceof ImageAttribute) {
            ImageAttribute value = (ImageAttribute) attribute.getValue();
            // Only the height is passed when the icon is loaded; GuiTools.resize below applies
            // both dimensions.
            image = value.getIcon(ResourceLoader.getInstance(), y);
        } else if (attribute.getValue() instanceof BlobAttribute) {
            image = ((BlobAttribute) attribute.getValue()).convertToIcon();
        } else if (attribute.getValue() instanceof String) {
            // A String value is used as the source of a new ImageAttribute and is then loaded like
            // the first case.
            image = new ImageAttribute((String) attribute.getValue()).getIcon(ResourceLoader.getInstance(), y);
        }

        if (image != null) {
            preview.setIcon(GuiTools.resize(image, x, y));
        } else {
            // Any other value type, or an icon that could not be produced, leaves the preview
            // empty.
            preview.setIcon(null);
        }
    }

    @Override
    public void clear() {
        if (preview.getIcon() != null) {
            preview.setIcon(null);
        }
    }
    
    @Override
    public Color getComponentBackgroundColor() {
        return preview.getBackground();
    }

    private final static Logger log = Logger.getLogger(ImageViewField.class);

    @Override
    public void setEditable(boolean editable) {
        // Only the attribute type's flag changes; the label itself is not enabled or disabled.
        getAttributeType().setEditable(editable);
    }

    @Override
    public void stopEditing() {
        super.stopEditing();
    }

    @Override
    public boolean validate(IDialogInfo form) {
        return true;
    }

    @Override
    public boolean containsComponent(Container comp) {
        // This is an identity test, so only the label itself matches and none of its children do.
        return preview == comp;
    }
}
