/*
 * Reads one attribute from the selected row's handle and returns its value under a configured
 * value mode. configure must run first, because it sets the attribute name, system and mode from
 * the "attribute" child node.
 */
package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeTools;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Selects an AttributeValue to use as result value.
 *
 */
public class SelectAttributeValue implements IQueryAndSelectEntity {

    String attributeName;
    private String attributeSystem;
    private AttributeTools.ValueMode valueMode;

    public Object getResultValue(EntityHandle handle) {
        return AttributeTools.getValue(handle.getAttribute(AttributeKey.getInstance(attributeName, attributeSystem)), valueMode);
    }

    public void configure(CfgNode node, CommandKey key) {
        CfgNode attributeNode = node.getChild("attribute");
        attributeNode.validateAttributes(new String[]{"name", "system", "valueMode"});
        attributeName = attributeNode.getAttribute("name");
        attributeSystem = attributeNode.getAttribute("system");
        // If valueMode is absent from the node, the mode falls back to AUTO.
        valueMode = AttributeTools.ValueMode.fromString(attributeNode.getAttribute("valueMode", null), AttributeTools.ValueMode.AUTO);
    }
}
