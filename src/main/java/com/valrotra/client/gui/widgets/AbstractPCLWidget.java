package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Abstract implementation for a PCL Widget. This class finalizes the configure methods
 * of the AbstractWidget, so that subclasses may only overwrite
 * <code>configure(IView view, CfgNode configuration, IPCL pcl)</code>.
 */
abstract class AbstractPCLWidget extends AbstractWidget implements IPCLWidget {
    
    /**
     * Configuration overwritten to put no custom code inside.
     * 
     * @param view The view this widget is placed in
     * @param node The configuration
     * @throws CfgException If the configuration is invalid
     */
    public final void configure(IView view, CfgNode node ) throws CfgException {
        // Final so that subclasses put their setup in the three-argument variant instead.
        super.configure (view, node);
    } 
    
    /**
     * Configuration method taking the pcl this widget operates on.
     * 
     * @param view The view this widget is placed in
     * @param node The configuration
     * @param pcl The pcl which this widget operates on
     */
    public void configure(IView view, CfgNode node, IPCL pcl) throws CfgException {
        // Ignores pcl here; subclasses overriding this are expected to call it to get the base
        // setup.
        configure (view, node);
    }
}
