/*
 * Attribute component that writes itself as a header element: createNode builds the node from the
 * attribute type and key, then storeComponent adds the inherited field settings.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.configuration.CfgNode;

public class HeaderComponent
    extends AttributeComponent
{
    public HeaderComponent(AttributeKey key, AttributeType type, CfgNode defaultUINode)
    {
        super(key, type, defaultUINode);
    }

    public HeaderComponent(CfgNode node) {
        super(node);
    }
    
    @Override
    public CfgNode createNode() {
        CfgNode node = attributeType.createNode("header", attributeKey, false);
        storeComponent(node);
        return node;
    }
    
}
