/*
 * Root pane container that also returns a frame, a panel and a root pane container.
 */
package com.valrotra.client.gui.views;

import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public interface IFrameWrapper extends RootPaneContainer
{
	public Frame getFrame();
	
	public JPanel getPanel();
	
	public RootPaneContainer getRootPaneContainer();
}
