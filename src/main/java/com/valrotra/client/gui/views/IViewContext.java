package com.valrotra.client.gui.views;

import com.jidesoft.docking.DockableFrame;

import java.awt.Font;

import javax.swing.Icon;

/**
 * <p>
 * ViewContext are responsible for configuring views. All view contexts
 * provide a flag if they are under construction, which can be changed with a
 * call to {@link #setUnderConstruction(boolean)}.
 * </p>
 * 
 */
public interface IViewContext
{
	/**
	 * The boolean flags are read from the docking keys listed at the end of this interface.
	 */
	public boolean isAutoHidable();

	public boolean isDockable();

	public boolean isFloatable();

	public boolean isHidable();

	public boolean isMaximizable();

	public boolean isShowTitleBar();

	public DockableFrame getDockableFrame();

	/**
	 * Creates and configures the frame from the information in the config node.
	 */
	public void configureFrame();

	public void setShowTitleBar( boolean showTitleBar );

	/**
	 * Gets or creates a titlebar view and updates its information from the
	 * config node.
	 */
	public void configureTitlebar();

	public String getDisplay();

	public String getToolTipText();

	public Icon getIcon();

	public Icon getSmallIcon();

	/**
	 * Initial index, mode and side come from the docking-init keys and give where the frame is
	 * first placed.
	 */
	public int getInitIndex();

	public int getInitMode();

	public int getInitSide();

	public boolean isUnderConstruction();

	/**
	 * Flags the context while the view is still being built.
	 */
	public void setUnderConstruction( boolean underConstruction );

	public boolean isTabbable();

	public boolean hasDockableFrame();

	public Font getHeaderFont();

	/**
	 * Configuration attribute names read when configuring the docking frame.
	 */
	public static final String AUTO_HIDABLE = "docking-autohidable";
	public static final String DOCKABLE = "docking-dockable";
	public static final String FLOATABLE = "docking-floatable";
	public static final String HIDABLE = "docking-hidable";
	public static final String MAXIMIZABLE = "docking-maximizable";
	public static final String SHOW_TITLEBAR = "docking-show-title";
	public static final String TITLE = "docking-title";
	public static final String SIDE_TITLE = "docking-side-title";
	public static final String TAB_TITLE = "docking-tab-title";
	public static final String INIT_SIDE = "docking-init-side";
	public static final String INIT_MODE = "docking-init-mode";
	public static final String INIT_INDEX = "docking-init-index";
	public static final String TABBABLE = "docking-tabbable";
}
