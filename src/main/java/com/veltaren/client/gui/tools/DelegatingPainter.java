/*
 * Wraps another ThemePainter and passes nearly every call straight through to it, adding per-view
 * colors to a few docking paints. For the dockable-frame background, the dockable-frame title pane
 * and the tab-area background, it first finds the IView behind the component and writes that
 * view's cached docking colors into the shared UIManager defaults. It then paints and writes back
 * the six colors it captured at construction. Because the wrapped painter is itself a
 * ThemePainter, several instances can be chained. A static flag turns the color swapping off for
 * all instances at once, and some collapsible-pane title backgrounds get an extra line drawn above
 * them.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.tools.VsNetCollapsiblePaneUIWithoutContentBorder;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.plaf.GuiGetter;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.FrameContainer;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.basic.ThemePainter;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.ref.WeakReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * This class delegates the {@link #painter painter} it was given in the
 * constructor and adds some functionality. <br>
 * <br>
 * The delegation is needed so that multiple {@link DelegatingPainter} can work
 * together.
 * 
 */
public class DelegatingPainter implements ThemePainter {


	private static final Logger log = Logger.getLogger(DelegatingPainter.class);

	/** If true suppress the adjustment of the background colors */
	private static boolean inactive = false;
	/** The encapsulated {@link ThemePainter} */
	private ThemePainter painter;
	/** The view over which a painting process is in progress */
	private WeakReference<IView> view;
	/**
	 * The current {@link UIDefaults#get(Object) UIManager.get(Object)}{@code ("DockableFrame.activeTitleBackground")}
	 */
	private Color dockableFrameActiveTitleBackground;
	/**
	 * The current
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code ("DockableFrame.activeTitleForeground")}
	 */
	private Color dockableFrameActiveTitleForeground;
	/**
	 * The current
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code ("DockableFrame.inactiveTitleBackground")}
	 */
	private Color dockableFrameInactiveTitleBackground;
	/**
	 * The current
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code ("DockableFrame.inactiveTitleForeground")}
	 */
	private Color dockableFrameInactiveTitleForeground;
	/**
	 * The current
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code ("DockableFrame.background")}
	 */
	private Color dockableFrameBackground;
	/**
	 * The current
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code ("JideTabbedPane.tabAreaBackground")}
	 */
	private Color jideTabbedPaneTabAreaBackground;
	/** The size of the rounded corner of the DockableFrame */
	private int roundedCornerSize;

	/**
	 * Creates a new {@link DelegatingPainter}
	 * 
	 * @param painter
	 *            The {@link ThemePainter} to be encapsulated
	 * @param roundedCornerSize
	 *            The size of the rounded corner of the {@link DockableFrame}
	 */
	public DelegatingPainter(ThemePainter painter, int roundedCornerSize) {
		super();
		this.painter = painter;
		// Snapshot the six UIDefaults colors as they stand when this painter is built; these are
		// the values put back after every adjusted paint, so colors changed in UIDefaults later
		// are overwritten by this snapshot on the next restore.
		UIDefaults defaults = UIManager.getDefaults();
		// getColor yields null when a key is missing or holds no Color, and putting a null value
		// back into UIDefaults removes that key, so a missing key stays missing after a restore.
		dockableFrameActiveTitleBackground = defaults.getColor("DockableFrame.activeTitleBackground");
		dockableFrameActiveTitleForeground = defaults.getColor("DockableFrame.activeTitleForeground");
		dockableFrameInactiveTitleBackground = defaults.getColor("DockableFrame.inactiveTitleBackground");
		dockableFrameInactiveTitleForeground = defaults.getColor("DockableFrame.inactiveTitleForeground");
		dockableFrameBackground = defaults.getColor("DockableFrame.background");
		jideTabbedPaneTabAreaBackground = defaults.getColor("JideTabbedPane.tabAreaBackground");
		this.roundedCornerSize = roundedCornerSize;
	}

	/**
	 * Adjusts the {@link #view} for a given {@link JComponent}. That
	 * means {@link #view} is set according to the given {@link JComponent}
	 * 
	 * @param c
	 *            The parent's component
	 */
	private void adjustView(JComponent c) {
		// Reset the view so to be sure than when view==null we can access the
		// defaults (see adjustDefaults())
		setView(null);

		// If the c is null there is no use
		if(c == null) {
			// With no component the view stays null, so adjustDefaults falls into its restore
			// branch and the delegate paints with the snapshot colors.
			return;
		}

		// If the c is a variant of DockableFrame we can use the map
		if(c instanceof DockableFrame) {
			// Direct frame lookup comes first because it is the cheapest and most exact match; the
			// value DockableViewManager returns is stored as is, null included.
			setView(DockableViewManager.get((DockableFrame)c));
			return;
		}

		// If the parent is a DockableFrame we can also use the map
		if(c.getParent() instanceof DockableFrame) {
			// Covers children such as a frame's title pane, whose immediate parent is the
			// DockableFrame.
			setView(DockableViewManager.get((DockableFrame)c.getParent()));
			return;
		}

		// A FrameContainer holds several frames, so it takes the colors of whichever frame is
		// currently selected; switching the selected tab therefore switches the colors used for
		// the next paint.
		if(c instanceof FrameContainer) {
			setView(DockableViewManager.get(((FrameContainer)c).getSelectedFrame()));
			return;
		}

		// Fallback for any other component; this runs only after the three frame-based checks have
		// failed, so a frame or its direct child never reaches this generic lookup.
		setView(ViewUtils.getView(c));
	}

	/**
	 * Adjusts the UIManagedDefaults (if no {@link #view} is given the defaults
	 * will be restored)
	 */
	private void adjustDefaults() {
		// Relies on adjustView having run in the same paint call, since getView reads the
		// reference that adjustView just replaced.
		UIDefaults uiDefaults = UIManager.getDefaults();

		// Null here covers three cases: no component, no view found, or a view that has already
		// been garbage collected from the weak reference.
		if(getView() == null) {
			// Same six puts as restoreDefaults; when a key is added to one list it has to be added
			// to the other and to the constructor snapshot, or that key is never reset.
			uiDefaults.put("DockableFrame.activeTitleBackground", dockableFrameActiveTitleBackground);
			uiDefaults.put("DockableFrame.activeTitleForeground", dockableFrameActiveTitleForeground);
			uiDefaults.put("DockableFrame.inactiveTitleBackground", dockableFrameInactiveTitleBackground);
			uiDefaults.put("DockableFrame.inactiveTitleForeground", dockableFrameInactiveTitleForeground);
			uiDefaults.put("DockableFrame.background", dockableFrameBackground);
			uiDefaults.put("JideTabbedPane.tabAreaBackground", jideTabbedPaneTabAreaBackground);
		} else {
			// Only the two title-background keys depend on the construction state; for example, a
			// view under construction gets its active title background from
			// "underconstruction-docking-activetitle-background" instead of
			// "docking-activetitle-background".
			if(getView().getContext().isUnderConstruction()) {
				uiDefaults.put("DockableFrame.activeTitleBackground",
						GuiGetter.getCachedColor(getView(), "underconstruction-docking-activetitle-background"));
				uiDefaults.put("DockableFrame.inactiveTitleBackground",
						GuiGetter.getCachedColor(getView(), "underconstruction-docking-inactivetitle-background"));
			} else {
				uiDefaults.put("DockableFrame.activeTitleBackground",
						GuiGetter.getCachedColor(getView(), "docking-activetitle-background"));
				uiDefaults.put("DockableFrame.inactiveTitleBackground",
						GuiGetter.getCachedColor(getView(), "docking-inactivetitle-background"));
			}
			// Foregrounds, the frame background and the tab-area background use the same cached
			// keys whether or not the view is under construction.
			uiDefaults.put("DockableFrame.activeTitleForeground",
					GuiGetter.getCachedColor(getView(), "docking-activetitle-foreground"));
			uiDefaults.put("DockableFrame.inactiveTitleForeground",
					GuiGetter.getCachedColor(getView(), "docking-inactivetitle-foreground"));
			uiDefaults.put("DockableFrame.background",
					GuiGetter.getCachedColor(getView(), "docking-title-background"));
			uiDefaults.put("JideTabbedPane.tabAreaBackground",
					GuiGetter.getCachedColor(getView(), "docking-tabarea-background"));
		}
	}

	/**
	 * Restores the UIManagedDefaults
	 */
	private void restoreDefaults() {
		// Puts back exactly the six snapshot values from the constructor, so components painted
		// later by any painter see the global colors again rather than the last view's colors.
		UIDefaults uiDefaults = UIManager.getDefaults();
		uiDefaults.put("DockableFrame.activeTitleBackground", dockableFrameActiveTitleBackground);
		uiDefaults.put("DockableFrame.activeTitleForeground", dockableFrameActiveTitleForeground);
		uiDefaults.put("DockableFrame.inactiveTitleBackground", dockableFrameInactiveTitleBackground);
		uiDefaults.put("DockableFrame.inactiveTitleForeground", dockableFrameInactiveTitleForeground);
		uiDefaults.put("DockableFrame.background", dockableFrameBackground);
		uiDefaults.put("JideTabbedPane.tabAreaBackground", jideTabbedPaneTabAreaBackground);
	}

	/**
	 * Overwrites the call to the encapsulated painter so that the
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code("DockableFrame.activeTitleBackground")}
	 * and
	 * {@link UIDefaults#get(Object) UIManager.get(Object)}{@code("DockableFrame.inactiveTitleBackground")}
	 * can be modified before the call but the defaults have to be restored after
	 * the call
	 * 
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintDockableFrameBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle,
	 *      int, int)
	 */
	@Override
	public void paintDockableFrameBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		// Order matters: adjustView picks the view from the component, and adjustDefaults then
		// reads that view, so swapping these two calls would apply the previous paint's view.
		if(!inactive) {
			adjustView(c);
			adjustDefaults();
		}
		// The delegate runs while the view-specific colors sit in UIDefaults, so any lookup it
		// makes of these six keys during this call sees the view's colors.
		painter.paintDockableFrameBackground(c, g, r, orientation, state);
		if(!inactive) {
			// The flag is read again here, so restoring happens only when it is still false after
			// the delegate returns.
			restoreDefaults();
		}
	}

	/* (non-Javadoc)
	 * @param c
	 * @param g
	 * @param r
	 * @param orientation
	 * @param state
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintDockableFrameTitlePane(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int) */
	public void paintDockableFrameTitlePane(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		// Same view and defaults adjustment as the frame background, but here the delegate is
		// never called; the title pane is a flat fill in the chosen color.
		if(!inactive) {
			adjustView(c);
			adjustDefaults();
		}

		// state 3 is the selected state
		final boolean selected = state == 3;
		// Only the size of r is used; the fill below starts at the graphics origin regardless of
		// r.x and r.y.
		int w = r.width;
		int h = r.height;

		// Read after adjustDefaults, so this is the view's color when one was found, otherwise the
		// snapshot color; when the static flag is set it is whatever UIDefaults holds at that
		// moment.
		final Color bg = (Color)UIManager.get(selected ? "DockableFrame.activeTitleBackground" : "DockableFrame.inactiveTitleBackground");

		g.setColor(bg);

		// Fills every row but the last; for example, a 300 by 20 rectangle fills x 0 to 299 and y
		// 0 to 18, leaving row 19 as drawn before.
		g.fillRect(0, 0, w, h - 1);
		// Restores right after the fill, so the colors written for this view never outlive the
		// title-pane paint.
		if(!inactive) {
			restoreDefaults();
		}
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintSelectedMenu(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintSelectedMenu(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		// Pass-through methods like this one leave UIDefaults untouched and add nothing, so
		// chained DelegatingPainters only change the behavior of the handful of methods that
		// adjust colors or draw extra lines.
		this.painter.paintSelectedMenu(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintMenuItemBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintMenuItemBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintMenuItemBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintMenuItemBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int,
	 *      boolean)
	 */
	@Override
	public void paintMenuItemBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state, boolean vsnetStyle) {
		this.painter.paintMenuItemBackground(c, g, r, orientation, state, vsnetStyle);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintButtonBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintButtonBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintButtonBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintButtonBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int,
	 *      boolean)
	 */
	@Override
	public void paintButtonBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state, boolean vsnetStyle) {
		this.painter.paintButtonBackground(c, g, r, orientation, state, vsnetStyle);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintChevronBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintChevronBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintChevronBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintDividerBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintDividerBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintDividerBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCommandBarBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintCommandBarBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintCommandBarBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintFloatingCommandBarBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle,
	 *      int, int)
	 */
	@Override
	public void paintFloatingCommandBarBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintFloatingCommandBarBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintMenuShadow(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintMenuShadow(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintMenuShadow(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintContentBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintContentBackground(JComponent comp, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintContentBackground(comp, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCommandBarTitlePane(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintCommandBarTitlePane(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintCommandBarTitlePane(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintGripper(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintGripper(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintGripper(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintChevronMore(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintChevronMore(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintChevronMore(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintChevronOption(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintChevronOption(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintChevronOption(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintFloatingChevronOption(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintFloatingChevronOption(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintFloatingChevronOption(c, g, r, orientation, state);
	}

	/**
	 * Draws a one-pixel horizontal line in the row just above r, from r.x to r.x + r.width, but
	 * only for a CollapsiblePane whose UI is VsNetCollapsiblePaneUIWithoutContentBorder; the line
	 * uses whatever color the graphics context holds, since no color is set here.
	 */
	private void paintTopLineIfSizeAdjusted(JComponent c, Graphics g, Rectangle r) {
		if(c instanceof CollapsiblePane) {
			if(((CollapsiblePane)c).getUI() instanceof VsNetCollapsiblePaneUIWithoutContentBorder) {
				// For example, r = (10, 30, 100, 20) gives a line from (10, 29) to (110, 29), one
				// row outside the rectangle the delegate was asked to paint.
				g.drawLine(r.x, r.y - 1, r.x + r.width, r.y - 1);
			}
		}
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCollapsiblePaneTitlePaneBackground(javax.swing.JComponent, java.awt.Graphics,
	 *      java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintCollapsiblePaneTitlePaneBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		// The delegate paints first so the extra top line lands on top of its output rather than
		// being covered by it.
		painter.paintCollapsiblePaneTitlePaneBackground(c, g, r, orientation, state);
		paintTopLineIfSizeAdjusted(c, g, r);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCollapsiblePaneTitlePaneBackgroundEmphasized(javax.swing.JComponent, java.awt.Graphics,
	 *      java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintCollapsiblePaneTitlePaneBackgroundEmphasized(JComponent c, Graphics g, Rectangle r, int orientation,
			int state) {
		// Same order as the plain title background: delegate first, then the line above the
		// rectangle for the matching pane UI.
		painter.paintCollapsiblePaneTitlePaneBackgroundEmphasized(c, g, r, orientation, state);
		paintTopLineIfSizeAdjusted(c, g, r);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCollapsiblePanesBackground(javax.swing.JComponent, java.awt.Graphics, java.awt.Rectangle, int,
	 *      int)
	 */
	@Override
	public void paintCollapsiblePanesBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		// The panes container background gets no top line; only title-pane backgrounds do.
		painter.paintCollapsiblePanesBackground(c, g, r, orientation, state);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCollapsiblePaneTitlePaneBackgroundPlainEmphasized(javax.swing.JComponent, java.awt.Graphics,
	 *      java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintCollapsiblePaneTitlePaneBackgroundPlainEmphasized(JComponent c, Graphics g, Rectangle r,
			int orientation, int state) {
		// Delegate first, then the line above r, as for the other title-pane variants.
		painter.paintCollapsiblePaneTitlePaneBackgroundPlainEmphasized(c, g, r, orientation, state);
		paintTopLineIfSizeAdjusted(c, g, r);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#paintCollapsiblePaneTitlePaneBackgroundPlain(javax.swing.JComponent, java.awt.Graphics,
	 *      java.awt.Rectangle, int, int)
	 */
	@Override
	public void paintCollapsiblePaneTitlePaneBackgroundPlain(JComponent c, Graphics g, Rectangle r, int orientation,
			int state) {
		// Delegate first, then the line above r, as for the other title-pane variants.
		painter.paintCollapsiblePaneTitlePaneBackgroundPlain(c, g, r, orientation, state);
		paintTopLineIfSizeAdjusted(c, g, r);
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getGripperForeground()
	 */
	@Override
	public Color getGripperForeground() {
		return painter.getGripperForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getGripperForegroundLt()
	 */
	@Override
	public Color getGripperForegroundLt() {
		return painter.getGripperForegroundLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getSeparatorForeground()
	 */
	@Override
	public Color getSeparatorForeground() {
		return painter.getSeparatorForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getSeparatorForegroundLt()
	 */
	@Override
	public Color getSeparatorForegroundLt() {
		return painter.getSeparatorForegroundLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneContentBackground()
	 */
	@Override
	public Color getCollapsiblePaneContentBackground() {
		return painter.getCollapsiblePaneContentBackground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneTitleForeground()
	 */
	@Override
	public Color getCollapsiblePaneTitleForeground() {
		return painter.getCollapsiblePaneTitleForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneTitleForegroundEmphasized()
	 */
	@Override
	public Color getCollapsiblePaneTitleForegroundEmphasized() {
		return painter.getCollapsiblePaneTitleForegroundEmphasized();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneFocusTitleForegroundEmphasized()
	 */
	@Override
	public Color getCollapsiblePaneFocusTitleForegroundEmphasized() {
		return painter.getCollapsiblePaneFocusTitleForegroundEmphasized();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneFocusTitleForeground()
	 */
	@Override
	public Color getCollapsiblePaneFocusTitleForeground() {
		return painter.getCollapsiblePaneFocusTitleForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneUpIcon()
	 */
	@Override
	public ImageIcon getCollapsiblePaneUpIcon() {
		return painter.getCollapsiblePaneUpIcon();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneDownIcon()
	 */
	@Override
	public ImageIcon getCollapsiblePaneDownIcon() {
		return painter.getCollapsiblePaneDownIcon();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneUpIconEmphasized()
	 */
	@Override
	public ImageIcon getCollapsiblePaneUpIconEmphasized() {
		return painter.getCollapsiblePaneUpIconEmphasized();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCollapsiblePaneDownIconEmphasized()
	 */
	@Override
	public ImageIcon getCollapsiblePaneDownIconEmphasized() {
		return painter.getCollapsiblePaneDownIconEmphasized();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getBackgroundDk()
	 */
	@Override
	public Color getBackgroundDk() {
		return painter.getBackgroundDk();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getBackgroundLt()
	 */
	@Override
	public Color getBackgroundLt() {
		return painter.getBackgroundLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getSelectionSelectedDk()
	 */
	@Override
	public Color getSelectionSelectedDk() {
		return painter.getSelectionSelectedDk();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getSelectionSelectedLt()
	 */
	@Override
	public Color getSelectionSelectedLt() {
		return painter.getSelectionSelectedLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getMenuItemBorderColor()
	 */
	@Override
	public Color getMenuItemBorderColor() {
		return painter.getMenuItemBorderColor();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getMenuItemBackground()
	 */
	@Override
	public Color getMenuItemBackground() {
		return painter.getMenuItemBackground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getCommandBarTitleBarBackground()
	 */
	@Override
	public Color getCommandBarTitleBarBackground() {
		return painter.getCommandBarTitleBarBackground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getControl()
	 */
	@Override
	public Color getControl() {
		return painter.getControl();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getControlLt()
	 */
	@Override
	public Color getControlLt() {
		return painter.getControlLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getControlDk()
	 */
	@Override
	public Color getControlDk() {
		return painter.getControlDk();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getControlShadow()
	 */
	@Override
	public Color getControlShadow() {
		return painter.getControlShadow();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getDockableFrameTitleBarActiveForeground()
	 */
	@Override
	public Color getDockableFrameTitleBarActiveForeground() {
		return painter.getDockableFrameTitleBarActiveForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getDockableFrameTitleBarInactiveForeground()
	 */
	@Override
	public Color getDockableFrameTitleBarInactiveForeground() {
		return painter.getDockableFrameTitleBarInactiveForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getOptionPaneBannerForeground()
	 */
	@Override
	public Color getOptionPaneBannerForeground() {
		return painter.getOptionPaneBannerForeground();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getTabbedPaneSelectDk()
	 */
	@Override
	public Color getTabbedPaneSelectDk() {
		return painter.getTabbedPaneSelectDk();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getTabbedPaneSelectLt()
	 */
	@Override
	public Color getTabbedPaneSelectLt() {
		return painter.getTabbedPaneSelectLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getTabAreaBackgroundDk()
	 */
	@Override
	public Color getTabAreaBackgroundDk() {
		return painter.getTabAreaBackgroundDk();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getTabAreaBackgroundLt()
	 */
	@Override
	public Color getTabAreaBackgroundLt() {
		return painter.getTabAreaBackgroundLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getOptionPaneBannerDk()
	 */
	@Override
	public Color getOptionPaneBannerDk() {
		return painter.getOptionPaneBannerDk();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getOptionPaneBannerLt()
	 */
	@Override
	public Color getOptionPaneBannerLt() {
		return painter.getOptionPaneBannerLt();
	}

	/**
	 * @see com.jidesoft.plaf.basic.ThemePainter#getColor(java.lang.Object)
	 */
	@Override
	public Color getColor(Object key) {
		// Keys are forwarded unchanged; no per-view color lookup happens on this path.
		return painter.getColor(key);
	}

	/**
	 * Suspends the adjustment of UIDefault's because of DockableFrame's
	 * background
	 * 
	 * @param inactive
	 *            True if the adjustment of UIDefault's should not be done,
	 *            otherwise false
	 */
	public static void setInactive(boolean inactive) {
		// The flag is static, so setting it affects every DelegatingPainter at once; while it is
		// true the three adjusting paint methods neither write view colors nor restore the
		// snapshot, and paint with whatever UIDefaults currently hold.
		DelegatingPainter.inactive = inactive;
	}

	/**
	 * From here the methods again forward to the delegate unchanged, except
	 * paintTabAreaBackground, which adjusts colors and may draw a border.
	 */
	@Override
	public void paintStatusBarBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintStatusBarBackground(c, g, r, orientation, state);
	}

	@Override
	public ImageIcon getCollapsiblePaneDownMask() {
		return painter.getCollapsiblePaneDownMask();
	}

	@Override
	public ImageIcon getCollapsiblePaneTitleButtonBackground() {
		// Returns the delegate's image itself with no per-view change.
		return painter.getCollapsiblePaneTitleButtonBackground();
	}

	@Override
	public ImageIcon getCollapsiblePaneTitleButtonBackgroundEmphasized() {
		return painter.getCollapsiblePaneTitleButtonBackgroundEmphasized();
	}

	@Override
	public ImageIcon getCollapsiblePaneUpMask() {
		return painter.getCollapsiblePaneUpMask();
	}

	@Override
	public Color getTitleBarBackground() {
		return painter.getTitleBarBackground();
	}

	@Override
	public void paintCollapsiblePaneTitlePaneBackgroundSeparator(JComponent c, Graphics g, Rectangle r, int orientation,
			int state) {
		// Separator variants get no top line, unlike the other collapsible title-pane backgrounds.
		painter.paintCollapsiblePaneTitlePaneBackgroundSeparator(c, g, r, orientation, state);
	}

	@Override
	public void paintCollapsiblePaneTitlePaneBackgroundSeparatorEmphasized(JComponent c, Graphics g, Rectangle r,
			int orientation, int state) {
		painter.paintCollapsiblePaneTitlePaneBackgroundSeparatorEmphasized(c, g, r, orientation, state);
	}

	@Override
	public void paintSidePaneItemBackground(JComponent c, Graphics g, Rectangle r, Color[] colors, int orientation,
			int state) {
		// The colors array is handed on as received; this painter does not read it.
		painter.paintSidePaneItemBackground(c, g, r, colors, orientation, state);
	}

	@Override
	public void paintTabAreaBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {

		// Same view and defaults adjustment as the dockable-frame paints, so the delegate sees the
		// view's tab-area background under "JideTabbedPane.tabAreaBackground".
		if(!inactive) {
			adjustView(c);
			adjustDefaults();
		}
		// The delegate fills the tab area first; the optional border below is then drawn over its
		// edge.
		painter.paintTabAreaBackground(c, g, r, orientation, state);

		// tab area bottom border
		if(GuiSettings.isDockingTabAreaShowBorder() && c instanceof JideTabbedPane) {
			// Safe cast, since the check above guarantees c is a JideTabbedPane.
			JideTabbedPane pane = (JideTabbedPane)c;

			// The border goes on the edge of the tab area that faces the content, which depends on
			// where the tabs sit.
			switch (pane.getTabPlacement()) {
			// Tabs at the bottom put the content above, so the line runs along the top row; for r
			// = (0, 0, 200, 24) it goes from (0, 0) to (200, 0).
			case SwingConstants.BOTTOM:
				g.setColor(GuiSettings.getDockingTabAreaBorder());
				g.drawLine(r.x, r.y, r.x + r.width, r.y);
				break;
			case SwingConstants.TOP:
			case SwingConstants.LEFT:
			case SwingConstants.RIGHT:
			// TOP, LEFT, RIGHT and any other placement value draw along the last row; for r = (0,
			// 0, 200, 24) the line runs from (0, 23) to (200, 23).
			default:
				// The border color comes from GuiSettings, not from UIDefaults, so it is the same
				// for every view.
				g.setColor(GuiSettings.getDockingTabAreaBorder());
				g.drawLine(r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height - 1);
			}
		}

		// Restoring comes after the border so the whole tab-area paint, delegate and border, runs
		// under one consistent set of defaults.
		if(!inactive) {
			restoreDefaults();
		}
	}

	@Override
	public void paintTabBackground(JComponent c, Graphics g, Shape s, Color[] colors, int orientation, int state) {
		// Tabs themselves are painted by the delegate with no per-view colors; only the tab area
		// around them is adjusted.
		this.painter.paintTabBackground(c, g, s, colors, orientation, state);
	}

	@Override
	public void paintTabContentBorder(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintTabContentBorder(c, g, r, orientation, state);
	}

	@Override
	public void paintHeaderBoxBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintHeaderBoxBackground(c, g, r, orientation, state);
	}

	@Override
	public void paintToolBarSeparator(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintToolBarSeparator(c, g, r, orientation, state);
	}

	@Override
	public void paintStatusBarSeparator(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintStatusBarSeparator(c, g, r, orientation, state);
	}

	@Override
	public void paintPopupMenuSeparator(JComponent c, Graphics g, Rectangle r, int orientation, int state) {
		this.painter.paintPopupMenuSeparator(c, g, r, orientation, state);
	}

	@Override
	public Insets getSortableTableHeaderColumnCellDecoratorInsets(JComponent c, Graphics g, Rectangle r,
			int orientation, int state, int sortState, Icon sortIcon, int align, Color selectedColumns,
			boolean highlighted) {
		// All ten arguments are forwarded in the same order, and the delegate's insets are
		// returned unchanged.
		return this.painter.getSortableTableHeaderColumnCellDecoratorInsets(c, g, r, orientation, state, sortState,
				sortIcon, align, selectedColumns, highlighted);
	}

	@Override
	public void paintSortableTableHeaderColumn(JComponent c, Graphics g, Rectangle r, int orientation, int state,
			int sortState, Icon sortIcon, int align, Color selectedColumns, boolean highlighted) {
		this.painter.paintSortableTableHeaderColumn(c, g, r, orientation, state, sortState, sortIcon, align,
				selectedColumns, highlighted);
	}

	@Override
	public void fillBackground(JComponent c, Graphics g, Rectangle r, int orientation, int state, Color bgInactive) {
		// The bgInactive color is passed through to the delegate as received, without any per-view
		// substitution.
		this.painter.fillBackground(c, g, r, orientation, state, bgInactive);
	}

	private IView getView() {
		// Returns null when the view was set to null or has since been garbage collected; the
		// field itself is replaced by adjustView at the start of each adjusting paint.
		return view.get();

	}

	private void setView(IView view) {

		// A new reference is made even for null, so the field is never null after the first
		// adjustView, and this painter never holds a view strongly enough to keep it from being
		// collected.
		this.view = new WeakReference<IView>(view);
	}


}
