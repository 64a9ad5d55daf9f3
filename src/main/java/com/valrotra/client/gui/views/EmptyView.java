/*
 * Placeholder view from a ViewDescription of "empty" and the given name, with an optional parent,
 * whose context disables all docking after inherited setup.
 */
package com.valrotra.client.gui.views;

import com.valrotra.tools.configuration.CfgException;

class EmptyView extends AbstractSimpleView {
    public EmptyView(IView parent, String name) {
        super(parent, new ViewDescription("empty", name));
    }

    public EmptyView(String name) {
        this(null, name);
    }

    @Override
    protected void initContext() throws CfgException {
        super.initContext();
        context.disableAllDocking();
    }
}
