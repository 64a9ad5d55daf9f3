/*
 * Lets treetable code ask which browser configuration applies to an entity handle.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.EntityHandle;

public interface IBrowserInformation {
    public BrowserConfig getBrowserConfigForHandle(EntityHandle handle);
}
