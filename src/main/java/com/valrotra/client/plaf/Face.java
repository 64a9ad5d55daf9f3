/*
 * Holds a face's settings in the inherited mapping store together with a name that comes from the
 * node's "name" entry, with the caller's name passed as the default.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

class Face extends AbstractMappingSettingStore implements IFace {

    /**
     * The face is created before its settings are loaded from the node with the manager and theme.
     */
    static Face load(final GuiManager manager, ITheme theme, CfgNode node, String name) throws CfgException {
        Face face = new Face(get(node, "name", name));
        face.load(manager, theme, node);
        return face;
    }

    private String name;

    public Face(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "Face[" + this.name + ": " + contentToString() + "]";
    }
}
