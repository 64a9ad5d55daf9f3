/*
 * A named setting store loaded from a configuration node with no theme. The name argument wins
 * over the node's name attribute, which is used only when that argument is null.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

class Brand
        extends AbstractMappingSettingStore
        implements IBrand
{

    private String name;

    static Brand load(final GuiManager manager, CfgNode node, String name)
            throws CfgException
    {
        Brand brand = new Brand(get(node, "name", name));
        brand.load(manager, null, node);
        return brand;
    }

    public Brand(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "Brand[" + name + ": " + contentToString() + "]";
    }

}
