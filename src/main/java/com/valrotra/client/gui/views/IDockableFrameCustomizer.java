/*
 * Callback that receives a view together with its dockable frame to adjust the frame.
 */
package com.valrotra.client.gui.views;

import com.jidesoft.docking.DockableFrame;

public interface IDockableFrameCustomizer
{

   void customize(IView view, DockableFrame frame);

}
