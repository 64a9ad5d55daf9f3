/*
 * Widget that shows a static label whose text is the translated label of an attribute type
 * described by the configuration node. configure loads an AttributeComponent from the node against
 * the common Root entity type, with attribute types fetched from the server, and then creates the
 * JLabel from that type's label; getComponent returns the label.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class Label extends AbstractWidget
{
    protected JLabel label;

    public void configure(IView view, CfgNode node) throws CfgException {
        super.configure(view, node);

        FormComponent.DefaultTypeProvider provider = new FormComponent.DefaultTypeProvider() {
            public AttributeType getAttributeType(EntityType entityType, AttributeKey key) {
                return ServerApi.getClient().getAttributeType(entityType, key);
            }
        };

        // A node without a system attribute is changed in place to system core and type Root
        // before loading below, so later readers of the node see these values too; a node that
        // already has system keeps its own type.
        AttributeComponent component = new AttributeComponent(node);

        // in case we do not have any attribute set
        if (!node.hasAttribute("system")) {
            // add system
            node.setAttribute("system", "core");
            // add type
            node.setAttribute("type", "Root");
        }

        component.load(node, EntityType.getInstance("common", "Root"), new Dialog(), false, provider);

        // label is null until configure has run, so getComponent returns null before then.
        label = ComponentFactory.LABEL.create(view, this.getMergedLocal(node),
                Translations.get(component.getAttributeType().getLabel()));
    }

    public JComponent getComponent() {
        return label;
    }
}
