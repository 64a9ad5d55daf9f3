package com.veltaren.client.gui.tools;

import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.jidesoft.docking.DockableFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.MatteBorder;

/**
 * A {@link MatteBorder} that is painted in the docking title background color
 * of the {@link IView view} of the component, or in the original color when
 * the component has no view.
 * 
 */
public class ExtMatteBorder extends MatteBorder {

	/** The original color */
	private Color orgColor;

	/**
	 * Creates a new border with the given insets and color.
	 * 
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 * @param matteColor
	 */
	public ExtMatteBorder(int top, int left, int bottom, int right, Color matteColor) {
		super(top, left, bottom, right, matteColor);

		// The constructor color is kept apart because paintBorder() overwrites the inherited color
		// field on every paint.
		this.orgColor = matteColor;
	}

	/**
	 * Returns the {@link IView view} for a {@link Component}
	 * 
	 * @param comp
	 * @return The view or null if none
	 */
	private IView getView(Component comp) {
		if(comp == null) {
			return null;
		}

		if(comp instanceof DockableFrame) {
			return DockableViewManager.get((DockableFrame)comp);
		}

		if(comp.getParent() instanceof DockableFrame) {
			return DockableViewManager.get((DockableFrame)comp.getParent());
		}

		// Only a DockableFrame or its direct child gets a view; deeper descendants keep the
		// original color.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.border.MatteBorder#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		IView view = getView(c);
		// The inherited color field is set before every paint, so the border follows the current
		// view's color instead of keeping one fixed color.
		color = view == null ? orgColor : GuiGetter.getCachedColor(view, "docking-title-background");

		super.paintBorder(c, g, x, y, width, height);
	}

}
