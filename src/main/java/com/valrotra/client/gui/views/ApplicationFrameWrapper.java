/*
 * Frame wrapper for the main application window. Every pane getter and setter forwards to the
 * DesktopFrame held by the Application singleton, which is looked up again on each call. The
 * wrapper never reports itself disposed; dispose and both embedding methods do nothing, and
 * getPanel returns null.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.gui.DesktopFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

public class ApplicationFrameWrapper implements IFrameWrapper {

	protected static Logger log = Logger.getLogger(ApplicationFrameWrapper.class);

	public ApplicationFrameWrapper() {

	}

	public Frame getFrame() {
		return getDesktopFrame();
	}

	/**
	 * Not cached, so each call reaches whatever frame the application holds at that moment.
	 */
	private DesktopFrame getDesktopFrame() {
		return Application.instance().getFrame();
	}

	public boolean isDisposed() {
		return false;
	}

	public void dispose() {

	}

	public JPanel getPanel() {
		return null;
	}

	public void activateEmbedding() {
	}

	public void deactivateEmbedding() {
	}

	public RootPaneContainer getRootPaneContainer() {
		return getDesktopFrame();
	}

	public JRootPane getRootPane() {
		return getDesktopFrame().getRootPane();
	}

	public void setContentPane(Container contentPane) {
		getDesktopFrame().setContentPane(contentPane);
	}

	public Container getContentPane() {
		return getDesktopFrame().getContentPane();
	}

	public void setLayeredPane(JLayeredPane layeredPane) {
		getDesktopFrame().setLayeredPane(layeredPane);
	}

	public JLayeredPane getLayeredPane() {
		return getDesktopFrame().getLayeredPane();
	}

	public void setGlassPane(Component glassPane) {
		getDesktopFrame().setGlassPane(glassPane);
	}

	public Component getGlassPane() {
		return getDesktopFrame().getGlassPane();
	}
}
