/*
 * Keeps the client's GUI options as static fields and applies them to Swing, JIDE and JGoodies.
 * `configure` fills the fields from the configuration through `GuiGetter`, using each field's
 * current value as the fallback. `initLookAndFeel` installs the Plastic look and feel with a JIDE
 * defaults customizer. `adjustLookAndFeel` then overwrites fonts, colours and icons in
 * `UIManager`'s defaults. The customizer reads `isInputUseFocusColor` and
 * `mustAlignDockingTabsAndTitlebar` only when it runs, so `configure` should come first for those
 * flags to count. `customizeTabbed` and `configureTab` apply the stored flags to individual tabbed
 * panes, and the remaining helpers convert icon scalings and track active versus pending scaling
 * data.
 */
package com.valrotra.client.gui;

import com.veltaren.client.gui.tools.DelegatingPainter;
import com.veltaren.client.kernel.dnd.TabbedTransferHandler;
import com.valrotra.client.Application;
import com.valrotra.client.gui.tools.JideUtils;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.plaf.ECSDockingTabbedPaneUI;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.plaf.basic.ThemePainter;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TooManyListenersException;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Configures GUI settings that are not accessible via themes.
 */
public class GuiSettings {

	/**
	 * Shared by every static method here; debug and trace output is wrapped in level checks so the
	 * string building is skipped when those levels are off.
	 */
	private static final Logger log = Logger.getLogger(GuiSettings.class);

	/**
	 * The field initializers act as the defaults: `configure` passes each field's current value as
	 * the fallback, so a key absent from the configuration leaves the field as it was.
	 */
	private static boolean layoutMenu = true;

	private static boolean perspectivesMenu = false;

	private static boolean activeViewMenu = false;

	private static boolean hideSingleTab = true;

	private static boolean frameBorder = true;

	private static boolean shadowBorder = true;

	/**
	 * Not read by `configure`, like `debugTabbedRelations` and `debugGuiGetter`; these flags
	 * change only through their setters.
	 */
	private static boolean logDockingEvents = false;

	private static boolean debugTabbedRelations = false;

	private static boolean shadowBorderInFloating = true;

	private static boolean debugGuiGetter = false;

	private static boolean tabShowCloseButton = true;

	// whether to use the focus color of a theme for components with focus
	private static boolean inputUseFocusColor = true;

	// whether to replace the titlebar in docking windows with a tabbed pane
	private static boolean dockingReplaceTitlebar = false;
	// whether to show a border around the selected tab in a docking window or view
	private static boolean showDockingSelectedTabBorder = false;
	// whether to show separators in a docking window in case more than one tab is shown
	private static boolean showDockingTabAreaSeparatorsInBetween = false;
	// whether to show separators at the end of the tab area of a docking window
	private static boolean showDockingTabAreaSeparatorsAtEnd = false;
	// whether to show a the icon on the title of a view or dialog
	private static boolean viewTitleShowIcon = false;
	// whether to convert the icons of the icon bar and renders a dynamic menu instead
	private static boolean convertIconbarToDynamicMenu = false;
	// whether to render alternate background color in TreeTables
	private static boolean enableAlternateBackground = true;

	// whether to allow rowhighlighting in TreeTables
	private static boolean rowhighlightingPerBrowserView = true;
	/**
	 * Together with `rowhighlightingPerBrowserView` this encodes the three modes that `configure`
	 * picks: enabled per view (true/true), enabled globally (true/false) and off (false/false).
	 */
	private static boolean rowhighlightingEnabled = true;
	
	/**
	 * Holds a `SwingConstants` value; `configure` accepts only TOP or BOTTOM for this and the
	 * other three placements.
	 */
	private static int dockingTabPlacement = SwingConstants.TOP;

	private static int formTabPlacement = SwingConstants.TOP;

	private static int infoTabPlacement = SwingConstants.TOP;

	private static int tabbedTabPlacement = SwingConstants.TOP;

	/**
	 * Dark gray stays in effect when the configuration supplies no colour for the matching key.
	 */
	private static Color dockingSelectedTabBorder = Color.DARK_GRAY;

	private static Color dockingTabAreaSeparator = Color.DARK_GRAY;

	private static Color dockingTabAreaBorder = Color.DARK_GRAY;

	private static boolean dockingAdjustTabbedWhenTabDocked = false;

	private static boolean dockingSelectedTabTopBackgroundUseContentBackground = false;

	private static boolean dockingSelectedTabBottomBackgroundUseContentBackground = false;

	/**
	 * Read with `getInt` in `configure`; 0 unless configured.
	 */
	private static int dockingTabAreaOffsetHorizontal = 0;

	private static int dockingTabAreaOffsetVertical = 0;

	private static boolean dockingTabAreaShowBorder = false;

	private static boolean tabbedAlternateColors = true;

	/**
	 * Created lazily by `getLayoutFileChooser` and reused by every later call.
	 */
	private static JFileChooser layoutFileChooser = null;

	public static boolean WITHSHADOWBORDER = true;

	/**
	 * The scaling data handed to `configure`, i.e. the one in effect for this run; null until
	 * `configure` has been called.
	 */
	private static ScalingData activeScalingData = null;

	/**
	 * Pending scaling data from `setNewScalingData`; while null, `getNewScalingData` returns the
	 * active data instead.
	 */
	private static ScalingData newScalingData = null;

	/**
	 * Read together with `treeTableInitialIconScaleIncrement`; both come from `configure`.
	 */
	private static boolean treeTableInitiallyScaleIcons = false;

	/** initial icon scale increment in tree tables */
	private static int treeTableInitialIconScaleIncrement = 16;

	/**
	 * Not read from the configuration; only its setter changes it.
	 */
	private static boolean dockingDndWorkaroundActive = false;

	/**
	 * The text highlight fields have no initializer, so they stay false or null until `configure`
	 * sets them.
	 */
	private static boolean textHighlightShowBorder;

	private static boolean textHighlightUseGradient;

	private static String textHighlightWholeLineMode;

	private static Color textHighlightFocusedColor;

	private static Color textHighlightFocusedBorderColor;

	private static Color textHighlightNotFocusedColor;

	private static Color textHighlightNotFocusedBorderColor;

	/**
	 * Package-visible; holds the customizer registered by the last `doInitLookAndFeel` call, so a
	 * later call can unregister it before adding its replacement.
	 */
	static LookAndFeelFactory.UIDefaultsCustomizer currentLookAndFeelCustomizer = null;

	/**
	 * Resolves a tab placement setting through `JideUtils`, falling back to `defaultValue`, then
	 * checks it against `allowedPositions`. If `JideUtils` resolves the text to, say,
	 * `SwingConstants.LEFT` while only TOP and BOTTOM are allowed, a `CfgRuntimeException` is
	 * thrown naming the setting and the raw text.
	 */
	private static int getTabPosition(IGuiContext context, ILocal local, String setting, int defaultValue, int... allowedPositions) {
		String stringPosition = GuiGetter.getString(context, local, setting, null);
		int tabPosition = JideUtils.getTabPosition(stringPosition, defaultValue);
		// Called without allowed positions, varargs yields an empty array, and any resolved value
		// is accepted.
		if ((allowedPositions == null) || (allowedPositions.length == 0)) {
			return tabPosition;
		}

		for (int allowedPosition : allowedPositions) {
			if (tabPosition == allowedPosition) {
				return tabPosition;
			}
		}
		throw new CfgRuntimeException("unsupported value for " + setting + ": " + stringPosition);
	}

	/**
	 * Reads every configurable option into the static fields; each value falls back to the field's
	 * current value, so calling this twice with a sparser configuration keeps earlier values.
	 * Components already built are not updated; readers see the new values only on their next
	 * access.
	 */
	public static void configure(IGuiContext context, ILocal local, ScalingData scalingData) {
		// Stored before any setting is read and independent of them; `setNewScalingData` compares
		// against this value later.
		activeScalingData = scalingData;
		// menubar
		setLayoutMenu(GuiGetter.getBoolean(context, local, "menubar-show-layout-menu", layoutMenu));
		setPerspectivesMenu(GuiGetter.getBoolean(context, local, "menubar-show-perspectives-menu", perspectivesMenu));
		setActiveViewMenu(GuiGetter.getBoolean(context, local, "menubar-show-activeview-menu", activeViewMenu));

		// docking
		// hide this tab if that is the only one shown
		setHideSingleTab(GuiGetter.getBoolean(context, local, "docking-hide-single-tab", hideSingleTab));
		setFrameBorder(GuiGetter.getBoolean(context, local, "docking-frame-border", frameBorder));
		setShadowBorder(GuiGetter.getBoolean(context, local, "view-shadow-border", shadowBorder));
		setShadowBorderInFloating(GuiGetter.getBoolean(context, local, "floatingview-shadow-border", shadowBorderInFloating));

		// tab positions as defined by SwingConstants; only TOP and BOTTOM are allowed
		setDockingTabPlacement(getTabPosition(context, local, "docking-tab-placement", dockingTabPlacement, SwingConstants.TOP, SwingConstants.BOTTOM));
		setFormTabPlacement(getTabPosition(context, local, "form-tab-placement", formTabPlacement, SwingConstants.TOP, SwingConstants.BOTTOM));
		setInfoTabPlacement(getTabPosition(context, local, "info-tab-placement", infoTabPlacement, SwingConstants.TOP, SwingConstants.BOTTOM));
		setTabbedTabPlacement(getTabPosition(context, local, "tabbed-tab-placement", tabbedTabPlacement, SwingConstants.TOP, SwingConstants.BOTTOM));
		setTabShowCloseButton(GuiGetter.getBoolean(context, local, "docking-tab-show-close-button", tabShowCloseButton));

		setInputUseFocusColor(GuiGetter.getBoolean(context, local, "input-use-focus-color", inputUseFocusColor));
		setDockingReplaceTitlebar(GuiGetter.getBoolean(context, local, "docking-replace-titlebar", dockingReplaceTitlebar));
		setShowDockingSelectedTabBorder(GuiGetter.getBoolean(context, local, "docking-selectedtab-showborder", showDockingSelectedTabBorder));
		setShowDockingTabAreaSeparatorsInBetween(GuiGetter.getBoolean(context, local, "docking-tabarea-showseparators-inbetween",
				showDockingTabAreaSeparatorsInBetween));
		setShowDockingTabAreaSeparatorsAtEnd(GuiGetter.getBoolean(context, local, "docking-tabarea-showseparators-atend",
				showDockingTabAreaSeparatorsAtEnd));

		setViewTitleShowIcon(GuiGetter.getBoolean(context, local, "view-title-show-icon", viewTitleShowIcon));
		setConvertIconbarToDynamicMenu(GuiGetter.getBoolean(context, local, "iconbar-convert-to-dynamicmenu", convertIconbarToDynamicMenu));

		setEnableAlternateBackground(GuiGetter.getBoolean(context, local, "treetable-enable-alternatebackground", enableAlternateBackground));
		// treetable-rowhighlighting: true|false|<browserview>
		String rowhighlighting = GuiGetter.getString(context, local, "treetable-rowhighlighting", " browserview");
		if ("true".equals(rowhighlighting)) {
			rowhighlightingPerBrowserView = false;
			rowhighlightingEnabled = true;
		} else if ("false".equals(rowhighlighting)) {
			rowhighlightingPerBrowserView = false;
			rowhighlightingEnabled = false;
		} else {
			rowhighlightingPerBrowserView = true;
			rowhighlightingEnabled = true;
		}

		setDockingSelectedTabBorder(GuiGetter.getColor(context, local, "docking-selectedtab-border", dockingSelectedTabBorder));
		setDockingTabAreaBorder(GuiGetter.getColor(context, local, "docking-tabarea-border", dockingTabAreaBorder));
		setDockingTabAreaSeparator(GuiGetter.getColor(context, local, "docking-tabarea-separator", dockingTabAreaSeparator));
		setDockingSelectedTabTopBackgroundUseContentBackground(GuiGetter.getBoolean(context, local,
				"docking-selectedtab-top-background-use-content-background", dockingSelectedTabTopBackgroundUseContentBackground));
		setDockingSelectedTabBottomBackgroundUseContentBackground(GuiGetter.getBoolean(context, local,
				"docking-selectedtab-bottom-background-use-content-background", dockingSelectedTabBottomBackgroundUseContentBackground));

		setDockingTabAreaOffsetVertical(GuiGetter.getInt(context, local, "docking-tabarea-offset-vertical", dockingTabAreaOffsetVertical));
		setDockingTabAreaOffsetHorizontal(GuiGetter.getInt(context, local, "docking-tabarea-offset-horizontal", dockingTabAreaOffsetHorizontal));

		setDockingAdjustTabbedWhenTabDocked(GuiGetter.getBoolean(context, local, "docking-adjust-tabbed-when-tabdocked",
				dockingAdjustTabbedWhenTabDocked));

		setDockingTabAreaShowBorder(GuiGetter.getBoolean(context, local, "docking-tabarea-showborder", dockingTabAreaShowBorder));
		setTabbedAlternateColors(GuiGetter.getBoolean(context, local, "tabbed-alternate-colors", tabbedAlternateColors));
		// Not kept in a field; the value goes straight to JGoodies `Options`, enabling or
		// disabling popup drop shadows for the whole application.
		boolean contextMenuShadowBorder = GuiGetter.getBoolean(context, local, "contextmenu-shadow-border", true);
		Options.setPopupDropShadowEnabled(contextMenuShadowBorder);

		setTreeTableInitiallyScaleIcons(GuiGetter.getBoolean(context, local, "treetable-initially-scale-icons", treeTableInitiallyScaleIcons));
		setTreeTableInitialIconScaleIncrement(GuiGetter.getInt(context, local, "treetable-initial-icon-scale-increment",
				treeTableInitialIconScaleIncrement));

		// Unlike the reads above, these pass no fallback, so the result does not depend on the
		// fields' current values but only on what `GuiGetter` returns for the key.
		setTextHighlightWholeLineMode(GuiGetter.getString(context, local, "text-highlight-wholelinemode"));
		setTextHighlightShowBorder(GuiGetter.getBoolean(context, local, "text-highlight-showborder"));
		setTextHighlightUseGradient(GuiGetter.getBoolean(context, local, "text-highlight-usegradient"));
		setTextHighlightFocusedColor(GuiGetter.getColor(context, local, "text-highlight-focused-color"));
		setTextHighlightFocusedBorderColor(GuiGetter.getColor(context, local, "text-highlight-focused-border-color"));
		setTextHighlightNotFocusedColor(GuiGetter.getColor(context, local, "text-highlight-notfocused-color"));
		setTextHighlightNotFocusedBorderColor(GuiGetter.getColor(context, local, "text-highlight-notfocused-border-color"));
	}

	/**
	 * The accessors below only read or write their static field; setters trigger no repaint or
	 * reconfiguration, so a change affects only code that reads the value afterwards.
	 */
	public static boolean isViewTitleShowIcon() {
		return viewTitleShowIcon;
	}

	public static void setViewTitleShowIcon(boolean viewTitleShowIcon) {
		GuiSettings.viewTitleShowIcon = viewTitleShowIcon;
	}

	public static boolean isEnableAlternateBackground() {
		return enableAlternateBackground;
	}

	public static void setEnableAlternateBackground(boolean enableAlternateBackground) {
		GuiSettings.enableAlternateBackground = enableAlternateBackground;
	}

	public static boolean isRowhighlightingEnabled() {
		return rowhighlightingEnabled;
	}

	/**
	 * Changes only this flag; `configure` always sets it together with
	 * `rowhighlightingPerBrowserView` to keep the three-mode encoding consistent.
	 */
	public static void setRowhighlightingEnabled(boolean rowhighlightingEnabled) {
		GuiSettings.rowhighlightingEnabled = rowhighlightingEnabled;
	}

	public static boolean isRowhighlightingPerBrowserView() {
		return rowhighlightingPerBrowserView;
	}

	public static void setRowhighlightingPerBrowserView(boolean rowhighlightingPerBrowserView) {
		GuiSettings.rowhighlightingPerBrowserView = rowhighlightingPerBrowserView;
	}

	public static boolean isInputUseFocusColor() {
		return inputUseFocusColor;
	}

	public static void setInputUseFocusColor(boolean inputUseFocusColor) {
		GuiSettings.inputUseFocusColor = inputUseFocusColor;
	}

	public static boolean isDockingReplaceTitlebar() {
		return dockingReplaceTitlebar;
	}

	public static void setDockingReplaceTitlebar(boolean dockingReplaceTitlebar) {
		GuiSettings.dockingReplaceTitlebar = dockingReplaceTitlebar;
	}

	public static boolean isShowDockingSelectedTabBorder() {
		return showDockingSelectedTabBorder;
	}

	public static void setShowDockingSelectedTabBorder(boolean showDockingSelectedTabBorder) {
		GuiSettings.showDockingSelectedTabBorder = showDockingSelectedTabBorder;
	}

	public static boolean isShowDockingTabAreaSeparatorsInBetween() {
		return showDockingTabAreaSeparatorsInBetween;
	}

	public static void setShowDockingTabAreaSeparatorsInBetween(boolean showDockingTabAreaSeparatorsInBetween) {
		GuiSettings.showDockingTabAreaSeparatorsInBetween = showDockingTabAreaSeparatorsInBetween;
	}

	public static boolean isShowDockingTabAreaSeparatorsAtEnd() {
		return showDockingTabAreaSeparatorsAtEnd;
	}

	public static void setShowDockingTabAreaSeparatorsAtEnd(boolean showDockingTabAreaSeparatorsAtEnd) {
		GuiSettings.showDockingTabAreaSeparatorsAtEnd = showDockingTabAreaSeparatorsAtEnd;
	}

	public static boolean isConvertIconbarToDynamicMenu() {
		return convertIconbarToDynamicMenu;
	}

	public static void setConvertIconbarToDynamicMenu(boolean convertIconbarToDynamicMenu) {
		GuiSettings.convertIconbarToDynamicMenu = convertIconbarToDynamicMenu;
	}

	public static boolean isTabShowCloseButton() {
		return tabShowCloseButton;
	}

	public static void setTabShowCloseButton(boolean tabShowCloseButton) {
		GuiSettings.tabShowCloseButton = tabShowCloseButton;
	}

	public static boolean isLogDockingEvents() {
		return logDockingEvents;
	}

	public static void setLogDockingEvents(boolean logDockingEvents) {
		GuiSettings.logDockingEvents = logDockingEvents;
	}

	/**
	 * Returns a constant false, independent of any field or configuration key.
	 */
	public static boolean isAdjustTabContainer() {
		return false;
	}

	public static boolean isDebugTabbedRelations() {
		return debugTabbedRelations;
	}

	public static void setDebugTabbedRelations(boolean debugTabbedRelations) {
		GuiSettings.debugTabbedRelations = debugTabbedRelations;
	}

	public static boolean isDebugGuiGetter() {
		return debugGuiGetter;
	}

	public static void setDebugGuiGetter(boolean debugGuiGetter) {
		GuiSettings.debugGuiGetter = debugGuiGetter;
	}

	public static boolean isShadowBorder() {
		return shadowBorder;
	}

	public static void setShadowBorder(boolean shadowBorder) {
		GuiSettings.shadowBorder = shadowBorder;
	}

	public static boolean isLayoutMenu() {
		return layoutMenu;
	}

	public static void setLayoutMenu(boolean layoutMenu) {
		GuiSettings.layoutMenu = layoutMenu;
	}

	public static boolean isPerspectivesMenu() {
		return perspectivesMenu;
	}

	public static void setPerspectivesMenu(boolean perspectivesMenu) {
		GuiSettings.perspectivesMenu = perspectivesMenu;
	}

	public static boolean isActiveViewMenu() {
		return activeViewMenu;
	}

	public static void setActiveViewMenu(boolean activeViewMenu) {
		GuiSettings.activeViewMenu = activeViewMenu;
	}

	public static boolean isHideSingleTab() {
		return hideSingleTab;
	}

	/**
	 * Also feeds `mustAlignDockingTabsAndTitlebar`, which decides the bottom tab inset the
	 * look-and-feel customizer installs.
	 */
	public static void setHideSingleTab(boolean hideSingleTab) {
		GuiSettings.hideSingleTab = hideSingleTab;
	}

	public static boolean isFrameBorder() {
		return frameBorder;
	}

	public static void setFrameBorder(boolean frameBorder) {
		GuiSettings.frameBorder = frameBorder;
	}

	public static boolean isShadowBorderInFloating() {
		return shadowBorderInFloating;
	}

	public static void setShadowBorderInFloating(boolean shadowBorderInFloating) {
		GuiSettings.shadowBorderInFloating = shadowBorderInFloating;
	}

	public static int getFormTabPlacement() {
		return formTabPlacement;
	}

	public static void setFormTabPlacement(int formTabPlacement) {
		GuiSettings.formTabPlacement = formTabPlacement;
	}

	public static int getInfoTabPlacement() {
		return infoTabPlacement;
	}

	public static void setInfoTabPlacement(int infoTabPlacement) {
		GuiSettings.infoTabPlacement = infoTabPlacement;
	}

	public static int getTabbedTabPlacement() {
		return tabbedTabPlacement;
	}

	public static void setTabbedTabPlacement(int tabbedTabPlacement) {
		GuiSettings.tabbedTabPlacement = tabbedTabPlacement;
	}

	public static int getDockingTabPlacement() {
		return dockingTabPlacement;
	}

	/**
	 * Used by `customizeTabbed` and by `mustAlignDockingTabsAndTitlebar`; values other than TOP or
	 * BOTTOM can reach here only through this setter, since `configure` rejects them.
	 */
	public static void setDockingTabPlacement(int dockingTabPlacement) {
		GuiSettings.dockingTabPlacement = dockingTabPlacement;
	}

	public static Color getDockingSelectedTabBorder() {
		return dockingSelectedTabBorder;
	}

	public static void setDockingSelectedTabBorder(Color dockingSelectedTabBorder) {
		GuiSettings.dockingSelectedTabBorder = dockingSelectedTabBorder;
	}

	public static Color getDockingTabAreaBorder() {
		return dockingTabAreaBorder;
	}

	public static void setDockingTabAreaBorder(Color dockingTabAreaBorder) {
		GuiSettings.dockingTabAreaBorder = dockingTabAreaBorder;
	}

	public static Color getDockingTabAreaSeparator() {
		return dockingTabAreaSeparator;
	}

	public static void setDockingTabAreaSeparator(Color dockingTabAreaSeparator) {
		GuiSettings.dockingTabAreaSeparator = dockingTabAreaSeparator;
	}

	public static boolean isDockingSelectedTabTopBackgroundUseContentBackground() {
		return dockingSelectedTabTopBackgroundUseContentBackground;
	}

	public static void setDockingSelectedTabTopBackgroundUseContentBackground(boolean dockingSelectedTabTopBackgroundUseContentBackground) {
		GuiSettings.dockingSelectedTabTopBackgroundUseContentBackground = dockingSelectedTabTopBackgroundUseContentBackground;
	}

	public static boolean isDockingSelectedTabBottomBackgroundUseContentBackground() {
		return dockingSelectedTabBottomBackgroundUseContentBackground;
	}

	public static void setDockingSelectedTabBottomBackgroundUseContentBackground(boolean dockingSelectedTabBottomBackgroundUseContentBackground) {
		GuiSettings.dockingSelectedTabBottomBackgroundUseContentBackground = dockingSelectedTabBottomBackgroundUseContentBackground;
	}

	public static int getDockingTabAreaOffsetHorizontal() {
		return dockingTabAreaOffsetHorizontal;
	}

	public static void setDockingTabAreaOffsetHorizontal(int dockingTabAreaOffsetHorizontal) {
		GuiSettings.dockingTabAreaOffsetHorizontal = dockingTabAreaOffsetHorizontal;
	}

	public static int getDockingTabAreaOffsetVertical() {
		return dockingTabAreaOffsetVertical;
	}

	public static void setDockingTabAreaOffsetVertical(int dockingTabAreaOffsetVertical) {
		GuiSettings.dockingTabAreaOffsetVertical = dockingTabAreaOffsetVertical;
	}

	public static boolean isDockingTabAreaShowBorder() {
		return dockingTabAreaShowBorder;
	}

	public static void setDockingTabAreaShowBorder(boolean dockingTabAreaShowBorder) {
		GuiSettings.dockingTabAreaShowBorder = dockingTabAreaShowBorder;
	}

	public static boolean isDockingAdjustTabbedWhenTabDocked() {
		return dockingAdjustTabbedWhenTabDocked;
	}

	public static void setDockingAdjustTabbedWhenTabDocked(boolean dockingAdjustTabbedWhenTabDocked) {
		GuiSettings.dockingAdjustTabbedWhenTabDocked = dockingAdjustTabbedWhenTabDocked;
	}

	public static boolean isTabbedAlternateColors() {
		return tabbedAlternateColors;
	}

	public static void setTabbedAlternateColors(boolean tabbedAlternateColors) {
		GuiSettings.tabbedAlternateColors = tabbedAlternateColors;
	}

	public static boolean isTreeTableInitiallyScaleIcons() {
		return treeTableInitiallyScaleIcons;
	}

	public static void setTreeTableInitiallyScaleIcons(boolean treeTableInitiallyScaleIcons) {
		GuiSettings.treeTableInitiallyScaleIcons = treeTableInitiallyScaleIcons;
	}

	public static int getTreeTableInitialIconScaleIncrement() {
		return treeTableInitialIconScaleIncrement;
	}

	public static void setTreeTableInitialIconScaleIncrement(int treeTableInitialIconScaleIncrement) {
		GuiSettings.treeTableInitialIconScaleIncrement = treeTableInitialIconScaleIncrement;
	}

	/**
	 * Installs the look and feel, treating failure as non-fatal.
	 */
	public static void initLookAndFeel() {
		try {
			doInitLookAndFeel();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug(e, e);
			}
		}
	}

	private static void doInitLookAndFeel() throws IllegalAccessException, UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {

		System.setProperty("shadingtheme", "true");

		// Computed once into a final local so the anonymous customizer can capture it; the divider
		// size follows the configured width only as of this call.
		final int splitterWidth = getDesktopSplitterWidth();

		// removing old one
		if (currentLookAndFeelCustomizer != null) {
			// Unregistering the previous customizer keeps repeated calls from stacking customizers
			// that would all run.
			LookAndFeelFactory.removeUIDefaultsCustomizer(currentLookAndFeelCustomizer);
		}

		// The customizer computes its values when it runs, not here, so it picks up the
		// focus-colour and alignment flags current at that time.
		currentLookAndFeelCustomizer = new LookAndFeelFactory.UIDefaultsCustomizer() {
			@Override
			public void customize(UIDefaults defaults) {

				defaults.put("DockableFrameTitlePane.showIcon", Boolean.TRUE);
				defaults.put("DockableFrame.border", BorderFactory.createEmptyBorder());
				defaults.put("JideTabbedPane.ignoreContentBorderInsetsIfNoTabs", Boolean.TRUE);
				defaults.put("JideTabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
				defaults.put("JideTabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
				// The bottom inset is 2 instead of 1 when docking tabs must line up with the
				// titlebar. For example, titlebar not replaced, placement TOP and single tabs
				// hidden gives Insets(1, 4, 2, 4).
				defaults.put("JideTabbedPane.tabInsets", new Insets(1, 4, mustAlignDockingTabsAndTitlebar() ? 2 : 1, 4));

				defaults.put("DockableFrameTitlePane.margin", new Insets(1, 4, 1, 4));
				defaults.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(2, 2, 4, 2));
				defaults.put("JideSplitPane.dividerSize", splitterWidth);
				defaults.put("JideTabbedPaneUI", ECSDockingTabbedPaneUI.class.getName());
				defaults.put("ContentContainer.hgap", 0);
				defaults.put("ContentContainer.vgap", 0);
				defaults.put("ComboBox.borderPaintsFocus", isInputUseFocusColor());

				int dockingTitleRoundedCornerSize = 5;

				// This second put replaces the title border set a few lines above, so docking
				// titles get 2 pixels on every side.
				defaults.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(2, 2, 2, 2));

				// wrap the theme painter to paint rounded corners
				ThemePainter themePainter = (ThemePainter) UIDefaultsLookup.get("Theme.painter");
				defaults.put("Theme.painter", new DelegatingPainter(themePainter, dockingTitleRoundedCornerSize));

			}

		};
		// Registered before the look and feel and the JIDE extension are installed below.
		LookAndFeelFactory.addUIDefaultsCustomizer(currentLookAndFeelCustomizer);
		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

		Toolkit tk = Toolkit.getDefaultToolkit();
		// Scans the listeners for desktop font hint changes and removes each one whose class name
		// ends in AATextListener, logging a warning per removal.
		PropertyChangeListener[] listener = tk.getPropertyChangeListeners("awt.font.desktophints");
		for (PropertyChangeListener propertyChangeListener : listener) {
			// remove the AATextListener of the metal look and feel
			if (propertyChangeListener.getClass().getName().endsWith("AATextListener")) {
				log.warn("Workaround TIM #12063 : Removing metal look and feel listener " + propertyChangeListener);
				tk.removePropertyChangeListener("awt.font.desktophints", propertyChangeListener);
			}
		}

		// Runs last, after Plastic3D is the active look and feel, so the JIDE extension is layered
		// on top of it.
		LookAndFeelFactory.installJideExtension(1);

	}

	/**
	 * Returns the configured splitter width, or 5 when the application is not yet initialized or
	 * reading the setting throws anything, logging the error in that case.
	 */
	public static int getDesktopSplitterWidth() {
		int width = 5;
		try {
			if (Application.isInitialized()) {
				IGuiContext context = Application.getContext();
				ILocal local = Application.getLocal();
				width = GuiGetter.getInt(context, local, "desktop-splitter-width");
			}
		} catch (Throwable e) {
			log.error("Error accessing setting: desktop-splitter-width, using default: 5", e);
		}
		return width;
	}

	/**
	 * Applies configured fonts and colours directly to `UIManager`'s current defaults, so it
	 * should follow `initLookAndFeel`. First every theme font is passed through the context
	 * manager's derivation; then specific keys receive configured colours, fonts, sort icons and
	 * fixed flags.
	 */
	public static void adjustLookAndFeel(IGuiContext context, ILocal local) {

		UIDefaults defaults = UIManager.getDefaults();

		Enumeration<Object> keys = defaults.keys();

		// Keys are copied into a sorted set of strings so the trace output comes out in
		// alphabetical order.
		SortedSet<String> set = new TreeSet<String>();
		while (keys.hasMoreElements()) {
			Object o = keys.nextElement();
			set.add(o.toString());
		}

		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = defaults.get(key);
			if (log.isEnabledFor(Level.TRACE)) {
				log.trace(key + " = " + defaults.get(key));
			}

			// Only `FontUIResource` values, i.e. fonts supplied by the look and feel, are derived,
			// with the flag false; a null result keeps the original font.
			if (value instanceof FontUIResource) {
				Font derivedFont = context.getManager().deriveFont((Font) value, false);
				if (derivedFont != null) {
					if (log.isEnabledFor(Level.TRACE)) {
						log.trace("==> Overwrite " + key + " = " + defaults.get(key) + " to " + derivedFont);
					}
					defaults.put(key, derivedFont);
				}
			}
		}

		// Adjust additional settings

		// menu item disabled foreground
		configureColorProperty(defaults, "MenuItem.disabledForeground", context, local, "menubar-disabledforeground");
		// scrollbar thumb
		configureColorProperty(defaults, "ScrollBar.thumb", context, local, "scrollbar-thumb");
		// dockable frame titlepane
		configureColorProperty(defaults, "DockableFrame.background", context, local, "docking-title-background");
		configureColorProperty(defaults, "DockableFrame.inactiveTitleBackground", context, local, "docking-inactivetitle-background");
		configureColorProperty(defaults, "DockableFrame.inactiveTitleForeground", context, local, "docking-inactivetitle-foreground");
		configureColorProperty(defaults, "DockableFrame.activeTitleBackground", context, local, "docking-activetitle-background");
		configureColorProperty(defaults, "DockableFrame.activeTitleForeground", context, local, "docking-activetitle-foreground");

		// docking tabs
		configureColorProperty(defaults, "JideTabbedPane.unselectedTabTextForeground", context, local, "docking-unselectedtab-foreground");
		configureColorProperty(defaults, "JideTabbedPane.tabAreaBackground", context, local, "docking-unselectedtab-background");
		configureColorProperty(defaults, "JideTabbedPane.selectedTabBackground", context, local, "docking-selectedtab-bottom-background");
		configureColorProperty(defaults, "JideTabbedPane.background", context, local, "docking-selectedtab-top-background");

		// sidepane
		configureColorProperty(defaults, "SidePane.foreground", context, local, "sidepane-foreground");
		configureColorProperty(defaults, "SidePane.background", context, local, "sidepane-background");
		configureColorProperty(defaults, "SidePane.buttonBackground", context, local, "sidepane-button-background");
		configureColorProperty(defaults, "SidePane.lineColor", context, local, "sidepane-line-color");

		// Falls back to the font already in defaults, which the loop above may have derived.
		configureFontProperty(defaults, "SidePane.font", context, local, "sidepane-font");

		// collapsible pane
		configureColorProperty(defaults, "CollapsiblePane.background", context, local, "collapsible-background");
		configureColorProperty(defaults, "CollapsiblePane.emphasizedBackground", context, local, "collapsible-emphasized-background");
		configureColorProperty(defaults, "CollapsiblePane.emphasizedForeground", context, local, "collapsible-emphasized-foreground");
		configureColorProperty(defaults, "CollapsiblePane.foreground", context, local, "collapsible-foreground");
		configureFontProperty(defaults, "CollapsiblePane.titleFont", context, local, "collapsible-title-font");

		// dock title
		configureFontProperty(defaults, "DockableFrameTitlePane.font", context, local, "docking-title-font");
		// titeldborder font
		configureFontProperty(defaults, "TitledBorder.font", context, local, "dialog-groupheader-font");

		// menuitem
		configureColorProperty(defaults, "CheckBoxMenuItem.selectionBackground", context, local, "menuitem-selectionbackground");
		configureColorProperty(defaults, "CheckBoxMenuItem.selectionForeground", context, local, "menuitem-selectionforeground");
		configureColorProperty(defaults, "MenuItem.selectionBackground", context, local, "menuitem-selectionbackground");
		configureColorProperty(defaults, "MenuItem.selectionForeground", context, local, "menuitem-selectionforeground");

		configureColorProperty(defaults, "Menu.selectionBackground", context, local, "menu-selectionbackground");
		configureColorProperty(defaults, "Menu.selectionForeground", context, local, "menu-selectionforeground");

		// tooltip
		configureColorProperty(defaults, "ToolTip.foreground", context, local, "tooltip-foreground");
		configureColorProperty(defaults, "ToolTip.background", context, local, "tooltip-background");

		configureFontProperty(defaults, "ToolTip.font", context, local, "tooltip-font");

		// tableheader & table sort indicators
		boolean tableHeaderDarkTheme = ComponentFactory.isDarkTheme(context, local, "tableheader");
		// Sort icons are sized from the header font: a font height of 16 gives 10-pixel icons,
		// since 6 is subtracted.
		Font tableHeaderFont = GuiGetter.getFont(context, local, "tableheader-font");
		ImageIcon upIcon = ResourceLoader.getInstance().loadImageIcon("table.sorticon.ascending", GuiTools.getFontHeight(tableHeaderFont) - 6,
				tableHeaderDarkTheme);
		ImageIcon downIcon = ResourceLoader.getInstance().loadImageIcon("table.sorticon.descending", GuiTools.getFontHeight(tableHeaderFont) - 6,
				tableHeaderDarkTheme);

		defaults.put("Table.ascendingSortIcon", upIcon);
		defaults.put("Table.descendingSortIcon", downIcon);

		// Fixed values, not configurable.
		defaults.put("ScrollBar.squareButtons", true);

		defaults.put("Plastic.is3D", false);

		// tooltip border
		Color color = GuiGetter.getColor(context, local, "tooltip-border");
		defaults.put("ToolTip.border", BorderFactory.createLineBorder(color));

	}

	/**
	 * Copies a configured colour into defaults only when the setting yields one; a null result
	 * leaves the existing entry untouched.
	 */
	private static void configureColorProperty(UIDefaults defaults, String uiProperty, IGuiContext context, ILocal local, String settingName) {
		Color color = GuiGetter.getColor(context, local, settingName, null);
		if (color != null) {
			defaults.put(uiProperty, color);
		}
	}

	/**
	 * Uses the configured font, or the current default when none is set, and derives it with the
	 * flag true. The derived font wins; the underived font is used only when derivation returns
	 * null; with both null nothing changes.
	 */
	private static void configureFontProperty(UIDefaults defaults, String uiProperty, IGuiContext context, ILocal local, String settingName) {
		Font font = GuiGetter.getFont(context, local, settingName, (Font) defaults.get(uiProperty));
		Font derivedFont = context.getManager().deriveFont(font, true);
		if (derivedFont != null) {
			defaults.put(uiProperty, derivedFont);
		} else if (font != null) {
			defaults.put(uiProperty, font);
		}
	}

	/**
	 * Styles a docking tabbed pane and installs drag and drop on it, returning the handler so the
	 * caller can keep it.
	 */
	public static EntityTransferHandler customizeTabbed(JideTabbedPane jideTabbedPane, boolean noShadowBorder, Color shadowBackground) {

		// `configureTab` runs first, so its tab shape, resize mode and placement are overwritten
		// by the calls below. Only its colour theme, bold-tab and editing settings remain in
		// effect.
		configureTab(jideTabbedPane);
		jideTabbedPane.setOpaque(true);
		jideTabbedPane.setTabShape(2);
		jideTabbedPane.setTabResizeMode(2);
		jideTabbedPane.setTabPlacement(getDockingTabPlacement());
		jideTabbedPane.setUseDefaultShowCloseButtonOnTab(false);
		jideTabbedPane.setShowCloseButton(isTabShowCloseButton());
		jideTabbedPane.setShowCloseButtonOnTab(isTabShowCloseButton());
		jideTabbedPane.setUseDefaultShowIconsOnTab(false);
		jideTabbedPane.setShowIconsOnTab(true);
		// A border is added only when frame borders are on. The shadow needs the global shadow
		// flag and no caller veto: `shadowBorder` true with `noShadowBorder` true gives a border
		// without shadow.
		if (frameBorder) {
			jideTabbedPane.setBorder(ComponentFactory.createViewBorder(shadowBackground, shadowBorder && !noShadowBorder));
		}

		// The same handler serves as the pane's transfer handler and as an extra listener on its
		// drop target.
		EntityTransferHandler handler = new TabbedTransferHandler(jideTabbedPane, null);
		jideTabbedPane.setTransferHandler(handler);
		try {
			jideTabbedPane.getDropTarget().addDropTargetListener(handler);
		} catch (TooManyListenersException e) {
			log.error(e.getMessage(), e);
		}

		return handler;

	}

	/**
	 * Applies the base tab look shared by tabbed panes. It reads `docking-selectedtab-bold` from
	 * the application context, so the application must already be initialized.
	 */
	public static void configureTab(final JideTabbedPane tabbed) {
		tabbed.setTabPlacement(SwingConstants.TOP);
		tabbed.setTabShape(9);

		tabbed.setTabResizeMode(3);

		tabbed.setColorTheme(3);

		boolean boldActiveTab = GuiGetter.getBoolean(Application.getContext(), Application.getLocal(), "docking-selectedtab-bold");
		tabbed.setBoldActiveTab(boldActiveTab);

		tabbed.setTabEditingAllowed(false);
	}

	/**
	 * Private constructor: all members are static.
	 */
	private GuiSettings() {
	}

	/**
	 * The properties must hold a `Boolean` under the key; a missing key unboxes null and throws
	 * `NullPointerException`, and another type fails the cast.
	 */
	private static boolean getBoolean(Properties parameter, String property) {
		return (Boolean) parameter.get(property);
	}

	/**
	 * Delegates to `Getter` to read a boolean attribute of the node, with `defaultValue` as
	 * fallback.
	 */
	private static boolean getBoolean(CfgNode node, String attribute, boolean defaultValue) {
		return Getter.getBooleanAttribute(node, attribute, defaultValue);
	}

	/**
	 * Reads the attribute from the node, using the `Boolean` stored under the same key in the
	 * properties as the fallback.
	 */
	public static boolean getBoolean(CfgNode node, Properties properties, String key) {
		return getBoolean(node, key, getBoolean(properties, key));
	}

	/**
	 * Returns the single shared layout file chooser, creating it on first use.
	 */
	public static JFileChooser getLayoutFileChooser() {
		if (layoutFileChooser == null) {
			layoutFileChooser = new RememberDirectoryFileChooser("LayoutFileChooserDirectory", null);
			// Only a freshly created chooser gets its UI updated, so it matches the look and feel
			// current at creation time.
			SwingUtilities.updateComponentTreeUI(layoutFileChooser);
		}
		// Reset on every call because the instance is shared and a caller may have changed these
		// modes.
		layoutFileChooser.setMultiSelectionEnabled(false);
		layoutFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		return layoutFileChooser;
	}

	/**
	 * Logs every `UIManager` default, sorted by key, between two marker lines; all output is at
	 * debug level.
	 */
	public static void dump() {
		if (log.isDebugEnabled()) {
			log.debug("**************************");
		}

		UIDefaults defaults = UIManager.getDefaults();

		Vector<Object> keySet = new Vector<Object>();

		Enumeration<Object> keys = defaults.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			keySet.add(key);

		}

		// Keys are not all strings, so the comparator orders them by their `toString` form.
		Collections.sort(keySet, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});

		for (Object key : keySet) {
			if (log.isDebugEnabled()) {
				log.debug(key + " = " + defaults.get(key));
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("**************************");
		}

	}
	/**
	 * True only when the titlebar is kept, docking tabs sit at the top and single tabs are hidden.
	 * The look-and-feel customizer then uses a bottom tab inset of 2.
	 */
	public static boolean mustAlignDockingTabsAndTitlebar() {
		return !GuiSettings.isDockingReplaceTitlebar() && GuiSettings.getDockingTabPlacement() == SwingConstants.TOP
				&& GuiSettings.isHideSingleTab();
	}

	/**
	 * Parses comma-separated entries of the form original->adjusted into a map. For example,
	 * "16->20,24->32" yields 16 mapped to 20 and 24 to 32. Null input yields an empty map, and
	 * malformed entries are logged and skipped without affecting the others.
	 */
	public static Map<Integer, Integer> parseIconScalings(String iconScalingsText) {

		Map<Integer, Integer> iconScalings = new HashMap<Integer, Integer>();
		if (iconScalingsText != null) {
			for (String scaling : StringUtils.parseString(iconScalingsText, ",")) {
				parseScaling(iconScalings, scaling);
			}
		}
		return iconScalings;
	}

	/**
	 * An entry must split into exactly two parts on "->", and both must parse as integers.
	 * Otherwise a warning is logged and the map is left unchanged. A repeated original size is
	 * overwritten by whichever entry is put later.
	 */
	private static void parseScaling(Map<Integer, Integer> iconScalings, String scaling) {

		String[] strings = StringUtils.parseString(scaling, "->");
		if (strings.length != 2) {
			log.warn("Unknown scaling: " + scaling);
			return;
		}

		try {
			int original = Integer.parseInt(strings[0]);
			int adjusted = Integer.parseInt(strings[1]);
			iconScalings.put(original, adjusted);
		} catch (NumberFormatException e) {
			log.warn("Can't parse scaling: " + scaling);
			return;
		}

	}

	/**
	 * Formats a map in the syntax `parseIconScalings` reads, with keys sorted ascending. For
	 * example, 24 mapped to 32 and 16 mapped to 20 gives "16->20,24->32".
	 */
	public static String getIconScalingsString(final Map<Integer, Integer> iconScalings) {
		ArrayList<Integer> keys = new ArrayList<Integer>(iconScalings.keySet());
		Collections.sort(keys);
		return StringUtils.getReadableList(keys, ",", key -> key + "->" + iconScalings.get(key));
	}
	public static ScalingData getActiveScalingData() {
		return activeScalingData;
	}

	/**
	 * Falls back to the active data while no new data has been set.
	 */
	public static ScalingData getNewScalingData() {
		return newScalingData == null ? activeScalingData : newScalingData;
	}

	/**
	 * Records and stores the new scaling data and reports whether it differs from the active data.
	 */
	public static boolean setNewScalingData(ScalingData newScalingData) {
		GuiSettings.newScalingData = newScalingData;
		ScalingData.store(newScalingData);
		// Requires `configure` to have set the active data; the result is true when the new data
		// differs, for example after choosing another scaling.
		return !getActiveScalingData().equals(newScalingData);
	}

	/**
	 * Never set by `configure`; only `setDockingDndWorkaroundActive` changes it.
	 */
	public static boolean isDockingDndWorkaroundActive() {
		return dockingDndWorkaroundActive;
	}

	public static void setDockingDndWorkaroundActive(boolean dockingDndWorkaroundActive) {
		GuiSettings.dockingDndWorkaroundActive = dockingDndWorkaroundActive;
	}
	public static boolean isTextHighlightShowBorder() {
		return textHighlightShowBorder;
	}

	public static void setTextHighlightShowBorder(boolean textHighlightShowBorder) {
		GuiSettings.textHighlightShowBorder = textHighlightShowBorder;
	}

	public static boolean isTextHighlightUseGradient() {
		return textHighlightUseGradient;
	}

	public static void setTextHighlightUseGradient(boolean textHighlightUseGradient) {
		GuiSettings.textHighlightUseGradient = textHighlightUseGradient;
	}

	/**
	 * Returned exactly as read in `configure`; it is null until `configure` has run.
	 */
	public static String getTextHighlightWholeLineMode() {
		return textHighlightWholeLineMode;
	}

	public static void setTextHighlightWholeLineMode(String textHighlightWholeLineMode) {
		GuiSettings.textHighlightWholeLineMode = textHighlightWholeLineMode;
	}

	/**
	 * The four highlight colour getters return null until `configure` has read them.
	 */
	public static Color getTextHighlightFocusedColor() {
		return textHighlightFocusedColor;
	}

	public static void setTextHighlightFocusedColor(Color textHighlightFocusedColor) {
		GuiSettings.textHighlightFocusedColor = textHighlightFocusedColor;
	}

	public static Color getTextHighlightFocusedBorderColor() {
		return textHighlightFocusedBorderColor;
	}

	public static void setTextHighlightFocusedBorderColor(Color textHighlightFocusedBorderColor) {
		GuiSettings.textHighlightFocusedBorderColor = textHighlightFocusedBorderColor;
	}

	public static Color getTextHighlightNotFocusedColor() {
		return textHighlightNotFocusedColor;
	}

	public static void setTextHighlightNotFocusedColor(Color textHighlightNotFocusedColor) {
		GuiSettings.textHighlightNotFocusedColor = textHighlightNotFocusedColor;
	}

	public static Color getTextHighlightNotFocusedBorderColor() {
		return textHighlightNotFocusedBorderColor;
	}

	public static void setTextHighlightNotFocusedBorderColor(Color textHighlightNotFocusedBorderColor) {
		GuiSettings.textHighlightNotFocusedBorderColor = textHighlightNotFocusedBorderColor;
	}

}
