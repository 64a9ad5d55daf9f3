/*
 * Draws a JTabbedPane with theme colours and borders in place of the Metal look. The constructor
 * reads colours, flags and offsets for the given context and local through GuiGetter, and builds
 * two flat buttons for maximizing or restoring and hiding a view. During paint the tab area is
 * filled and the buttons are placed and drawn by hand. Swing's tab painting then calls back into
 * the overridden background, border, icon and text hooks, which find the view behind each tab
 * through the perspective manager. Mouse motion updates the rollover tab and the hovered button,
 * and presses, releases and clicks are forwarded to that button.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.IDialogFormContainer;
import com.valrotra.client.gui.views.IPlaceholderView;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.jidesoft.docking.DockableFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalTabbedPaneUI;
import javax.swing.text.View;

import org.apache.log4j.Logger;

public class ECSFixedTabbedPaneUI extends MetalTabbedPaneUI {
	private static final Logger log = Logger.getLogger(ECSFixedTabbedPaneUI.class);

	/**
	 * When true, an unselected tab under the mouse gets the mouse-over background instead of its
	 * normal one.
	 */
	private boolean showMouseOver;
	
	/**
	 * paints a horizontal border on the selected tab.
	 */
	private boolean showTabBorder;
	private boolean showSeparatorsInBetween;
	/**
	 * Left inset of the tab area; updateInsets picks this one while tabDocked is true and the
	 * standalone one otherwise.
	 */
	private int tabAreaOffsetWestTabDocked;
	private int tabAreaOffsetWestStandalone;
	/**
	 * Base right inset of the tab area; getRightInsets subtracts 3 from it and adds the widths of
	 * any visible docking buttons.
	 */
	private int tabAreaOffsetEast;
	/**
	 * Added to the x of both icon and text in paintIcon and paintText, so the default -3 moves the
	 * tab content three pixels left.
	 */
	private int iconAndTextHorizontalOffset = -3;
	private boolean selectedBold;
	/**
	 * When false, ECSTabbedPaneLayout leaves tab runs in their original order, so the selected run
	 * can sit away from the content; the "nearcontent" unselected-border mode relies on this.
	 */
	private boolean rotateTabRuns = false;
	
	/**
	 * paint shadow for disabled tab text
	 */
	private boolean drawTextShadow = true;
	/**
	 * uses generated color if drawTextShadow is false (see below) 
	 */
	private boolean useGeneratedIfNoTextShadow = true;
	/** use darker generated color */
	private boolean useDarkerIfNoTextShadow = true;
	/** if useGeneratedIfNoTextShadow is false, this color is used */
	private Color disabledTabForeground = null;

	/**
	 * color of tab area of this object when it contains tabs
	 */
	private Color tabAreaWithTabsBackground;
	
	/**
	 * color of tab area of this object when it contains no tabs.
	 */
	private Color tabAreaWithoutTabsBackground;
	/**
	 * Listens on the tab pane for motion and clicks; it tracks the rollover tab and hovered button
	 * and forwards clicks to the docking buttons.
	 */
	private ECSFixedTabbedPaneUI.MouseHandler mouseHandler = new ECSFixedTabbedPaneUI.MouseHandler();

	private boolean showTabAreaBorder;

	private Color tabAreaBorderColor;

	private Color tabBorder;

	private boolean showSeparatorsAtEnd;

	private Color separator;

	private boolean tabsOverlapBorder;
	private boolean selectedTabTopBackgroundUseContentBackground = false;
	private boolean selectedTabBottomBackgroundUseContentBackground = false;
	/**
	 * True when the pane holds views rather than form pages; it selects the tab-area colours, the
	 * unselected background key and whether docking buttons are possible.
	 */
	private boolean viewContainer;
	/**
	 * Neither button is added to the tab pane here; paint places and draws both by hand and
	 * MouseHandler passes them their events.
	 */
	private JButton toggleButton;
	private JButton hideButton;
	/**
	 * Set on every getRightInsets call, so these two flags reflect the most recent inset
	 * computation; paint and the hit tests read them.
	 */
	private boolean showToggle = false;
	private boolean showHide = false;
	private boolean tabDocked = false;
	/**
	 * Theme value "top", "bottom" or "fill"; any other value is laid out like "fill" by the
	 * button-location methods.
	 */
	private String dockingButtonLayout = null;
	/**
	 * Whether the mouse is over the hide or toggle button; kept by updateRolloverButton, cleared
	 * on mouse exit, and used to choose where a click is forwarded.
	 */
	private boolean overHide = false;
	private boolean overToggle = false;
	/**
	 * Ensure each button's command is bound only once; the toggle is also rebound whenever the
	 * frame's maximized state no longer matches the maximized field.
	 */
	private boolean hideInitialized = false;
	private boolean toggleInitialized = false;
	private boolean maximized = false;
	/**
	 * Enables cut corners; cornerSize stays 0 until the pane's font property changes, after which
	 * it is a quarter of the font height.
	 */
	private boolean corner = false;
	private int cornerSize = 0;
	/**
	 * Derived from the "tabbed-unselectedtab-showhorizontalborder" theme value in the constructor
	 * and read by shallPaintTabHorizontalBorder.
	 */
	private boolean showUnselectedTabBorder = false;
	private boolean showUnselectedTabBorderIfBelowSelected = false;

	/**
	 * Only reads theme values and builds the buttons; tab pane state is set up later by
	 * installDefaults and installListeners.
	 */
	public ECSFixedTabbedPaneUI(IGuiContext context, ILocal local, boolean viewContainer) {
		GuiGetter.getColor(context, local, "tabbed-selectedtab-top-background");
		GuiGetter.getColor(context, local, "tabbed-selectedtab-bottom-background");
		this.viewContainer = viewContainer;
		tabBorder = GuiGetter.getColor(context,local,"tabbed-selectedtab-border");
		tabAreaBorderColor = GuiGetter.getColor(context,local,"tabbed-tabarea-border");
		separator = GuiGetter.getColor(context,local,"tabbed-tabarea-separator");
		selectedBold = GuiGetter.getBoolean(context,local,"tabbed-selectedtab-bold");
		showMouseOver = GuiGetter.getBoolean(context,local,"tabbed-show-mouseover");
		showTabBorder = GuiGetter.getBoolean(context,local,"tabbed-selectedtab-showborder");
		showTabAreaBorder = GuiGetter.getBoolean(context,local,"tabbed-tabarea-showborder");
		showSeparatorsInBetween = GuiGetter.getBoolean(context,local,"tabbed-tabarea-showseparators-inbetween");
		showSeparatorsAtEnd = GuiGetter.getBoolean(context,local,"tabbed-tabarea-showseparators-atend");
		tabAreaOffsetEast = GuiGetter.getInt(context,local,"tabbed-tabarea-offset-east");
		tabAreaOffsetWestTabDocked = GuiGetter.getInt(context,local,"tabbed-tabarea-offset-west-tabdocked");
		tabAreaOffsetWestStandalone = GuiGetter.getInt(context,local,"tabbed-tabarea-offset-west-standalone");
		selectedTabTopBackgroundUseContentBackground 
			= GuiGetter.getBoolean(context, local, "tabbed-selectedtab-top-background-use-content-background");
		selectedTabBottomBackgroundUseContentBackground 
			= GuiGetter.getBoolean(context, local, "tabbed-selectedtab-bottom-background-use-content-background");
		rotateTabRuns = GuiGetter.getBoolean(context,local,"tabbed-tab-rotation");
		
		drawTextShadow = GuiGetter.getBoolean(context,local,"tabbed-disabledtab-drawtextshadow");
		useGeneratedIfNoTextShadow = GuiGetter.getBoolean(context,local,"tabbed-disabledtab-notextshadow-usegenerated");
		useDarkerIfNoTextShadow = GuiGetter.getBoolean(context,local,"tabbed-disabledtab-notextshadow-preferdarker");
		disabledTabForeground = GuiGetter.getColor(context,local,"tabbed-disabledtab-foreground");
		dockingButtonLayout = GuiGetter.getString(context, local, "tabbed-dockingbutton-layout");
		
		Color tabbedTabAreaBackground = GuiGetter.getColor(context,local,"tabbed-tabarea-background");
		Color formTabAreaEmptyBackground = GuiGetter.getColor(context,local,"panel-background");
		Color formTabAreaBackground = GuiGetter.getColor(context,local,"form-tabarea-background");
		// Form panes use a separate colour for an empty tab area, while view containers use one
		// colour whether or not tabs exist; getBackgroundColor chooses by tab count.
		tabAreaWithTabsBackground = viewContainer 
			? tabbedTabAreaBackground 
			: formTabAreaBackground;
		tabAreaWithoutTabsBackground = viewContainer 
			? tabbedTabAreaBackground 
			: formTabAreaEmptyBackground;
		// tabAreaBackground is the Metal field; it is given the with-tabs colour here and again in
		// installDefaults.
		tabAreaBackground = tabAreaWithTabsBackground;
		
		Color mouseOverBackground = GuiGetter.getColor(context, local, "tabbed-mouseoverbackground");
		Color hideButtonMouseOverBackground = GuiGetter.getColor(context, local, "docking-hidebutton-mouseoverbackground");
		boolean useExtraBackground = GuiGetter.getBoolean(context, local, "docking-hidebutton-useextrabackground");
		toggleButton = createButton(context, local, mouseOverBackground);
		// The hide button may take its own hover colour when the theme enables the extra
		// background.
		hideButton = createButton(context, local, useExtraBackground ? hideButtonMouseOverBackground : mouseOverBackground);
		
		// The theme value is lower-cased with the English locale so the case labels match
		// regardless of the default locale or the spelling's case.
		String unselectedTabHorizontalBorderMode = GuiGetter.getString(context,local,"tabbed-unselectedtab-showhorizontalborder").toLowerCase(Locale.ENGLISH);
		switch (unselectedTabHorizontalBorderMode) {
		case "always":
			showUnselectedTabBorder = true;
			showUnselectedTabBorderIfBelowSelected = false;
			break;
		// "nearcontent" draws the border only on unselected tabs in runs that lie between the
		// selected run and the content; see shallPaintTabHorizontalBorder.
		case "nearcontent":
			showUnselectedTabBorder = true;
			showUnselectedTabBorderIfBelowSelected = true;
			break;
		case "never":
			showUnselectedTabBorder = false;
			showUnselectedTabBorderIfBelowSelected = false;
			break;
		// Unknown values fall back to the "never" behaviour after a warning.
		default:
			log.warn("unsupported value in tabbed-unselectedtab-showhorizontalborder: " + unselectedTabHorizontalBorderMode + ", using never");
				showUnselectedTabBorder = false;
				showUnselectedTabBorderIfBelowSelected = false;
		}
		
		corner = GuiGetter.getBoolean(context, local, "tabbed-tab-corner");
		
		updateInsets();
	}

	/**
	 * Makes a flat hover button sized to its preferred size, with the hover colour as background
	 * and an empty 16x16 icon until setButtonCommand gives it an action.
	 */
	private JButton createButton(IGuiContext context, ILocal local, Color hoverColor) {
		HoverButton button = WidgetTools.getFlatButton(context, local, true, false, true, SwingConstants.RIGHT, null);
		button.setSize(button.getPreferredSize());
		button.setBackground(hoverColor);
		ImageIcon baseIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png", button.getFont(), ComponentFactory.isDarkTheme(button));
		button.setIcon(baseIcon);
		return button;
	}
	
	@Override
	protected void installDefaults() {
		super.installDefaults();
		// Content border insets are zeroed because every content border painting hook below is
		// left empty.
		tabsOverlapBorder = UIManager.getBoolean("TabbedPane.tabsOverlapBorder");
		contentBorderInsets = new Insets(0,0,0,0);
		tabAreaInsets = new Insets(0,0,0,getRightInsets());
		// Recomputes tabAreaInsets with the standalone west offset, so reinstalling the UI resets
		// the docked state to false.
		setTabDocked(false);
		tabInsets = new Insets(1,6,0,8);
		tabAreaBackground = tabAreaWithTabsBackground;
	}
	
	@Override
	protected void installListeners() {
		super.installListeners();
		tabPane.addMouseListener(mouseHandler);
		tabPane.addMouseMotionListener(mouseHandler);
		// Only font changes are watched, since cornerSize is derived from the font height.
		tabPane.addPropertyChangeListener("font", propertyChangeListener);
	}
	
	@Override
	protected void uninstallListeners() {
		super.uninstallListeners();
		tabPane.removeMouseListener(mouseHandler);
		tabPane.removeMouseMotionListener(mouseHandler);
		tabPane.removePropertyChangeListener("font", propertyChangeListener);
	}
	
	/**
	 * A client property such as "enabled-2" on the tab pane overrides the tab's own enabled state;
	 * a disabled pane disables every tab regardless.
	 */
	private boolean isEnabled(int tabIndex) {
		if (!tabPane.isEnabled()) {
			return false;
		}
		Object enabled = tabPane.getClientProperty("enabled-" + tabIndex);
		if (enabled instanceof Boolean) {
			return (Boolean) enabled;
		}
		return tabPane.isEnabledAt(tabIndex);
	}
	
	/**
	 * Tabs with no view keep the pane's per-tab background. Otherwise a hovered unselected tab
	 * takes the mouse-over colour, and the rest follow enabled and selected state, with
	 * under-construction views using their own keys. Unselected colours come from the view of the
	 * tabbed pane itself, and selected colours from the tab's view.
	 */
	private Color getTabBackgroundColor(int tabIndex) {
		Color color = tabPane.getBackgroundAt(tabIndex);
		Component c = tabPane.getComponentAt(tabIndex);
		IView viewAtTab = getView(c);
		IView viewAtTabbed = getView(tabPane);
		if (viewAtTab == null) {
			return color;
		}
		
		boolean underConstruction = isUnderConstruction(viewAtTab);
		boolean enabled = isEnabled(tabIndex);
		boolean selected = isSelected(tabIndex);
		if (showMouseOver && isRolloverTab(tabIndex) && !selected) {
			return GuiGetter.getCachedColor(viewAtTab, "tabbed-mouseoverbackground");
		}
	
		if (enabled) {
			if (selected) {
				if (underConstruction) {
					color = GuiGetter.getCachedColor(viewAtTab, "underconstruction-tabbed-selectedtab-top-background");
				} else {
					// With the use-content-background flag on, the selected tab blends into the
					// content below by taking the view's top background.
					color = selectedTabTopBackgroundUseContentBackground 
							? getTabBackgroundFromView(viewAtTab, enabled, selected, false) 
							: GuiGetter.getCachedColor(viewAtTab, "tabbed-selectedtab-top-background");
				}
			} else {
				color = GuiGetter.getCachedColor(viewAtTabbed, underConstruction 
						? "underconstruction-tabbed-unselectedtab-background"
								: viewContainer ? "tabbed-unselectedtab-background" : "form-unselectedtab-background");
			}
		} else {
			if (selected) {
				if (underConstruction) {
					color = GuiGetter.getCachedColor(viewAtTab, "underconstruction-tabbed-disabledselectedtab-background");
				} else {
					color = selectedTabTopBackgroundUseContentBackground 
							? getTabBackgroundFromView(viewAtTab, enabled, selected, false) 
							: GuiGetter.getCachedColor(viewAtTab, "tabbed-disabledselectedtab-background");
				}
			} else {
				color = GuiGetter.getCachedColor(viewAtTabbed, underConstruction 
						? "underconstruction-tabbed-disabledtab-background"
								: "tabbed-disabledtab-background");
			}
		}
		return color;
	}

	/**
	 * For view containers the colour is taken from the currently selected view, or from the given
	 * view if none is found, by top or bottom background according to tab placement.
	 */
	private Color getTabBackgroundFromView(IView view, boolean enabled, boolean selected, boolean gradient) {
		if (!viewContainer) {
			// Form tabs take the background of the dialog form's component, or the empty-area
			// colour when the container has no form yet.
			if (view instanceof IDialogFormContainer) {
				DialogForm form = ((IDialogFormContainer) view).getDialogForm();
				if (form != null) {
					return form.getFormComponent().getBackground();
				}
				return tabAreaWithoutTabsBackground;
			}
			return Color.RED;
		}
		IView selectedView = getView(tabPane.getSelectedComponent());
		if (selectedView == null) {
			selectedView = view;
		}
		if (selectedView instanceof IPlaceholderView) {
			IPlaceholderView placeholderView = (IPlaceholderView) selectedView;
			// A selected placeholder with no real view and no initialized background for the
			// current placement has no colour of its own yet, so the mouse-over colour is used
			// when mouse-over is on.
			boolean improviseColor = placeholderView.getView() == null && selected 
					&& ( (tabPane.getTabPlacement() == BOTTOM && !placeholderView.isBottomBackgroundInitialized(false)) 
					  || (tabPane.getTabPlacement() == TOP && !placeholderView.isTopBackgroundInitialized(false)));
			if (improviseColor && showMouseOver) {
				return GuiGetter.getColor(selectedView, selectedView.getLocal(), "tabbed-mouseoverbackground");
			}
		}
		switch (tabPane.getTabPlacement()) {
		case BOTTOM:
			return selectedView.getBottomBackground(false);
		default:
			return selectedView.getTopBackground(false);
		}
	}

	/**
	 * getRolloverTab is -1 when no tab is hovered, so this is false for every valid index then.
	 */
	private boolean isRolloverTab(int tabIndex) {
		return getRolloverTab() == tabIndex;
	}

	private boolean isSelected(int tabIndex) {
		return tabPane.getSelectedIndex() == tabIndex;
	}
	
	private Color getInactiveTextColor() {
		return GuiGetter.getCachedColor("tabbed-unselectedtab-foreground", Color.GRAY);
	}

	private Color getActiveTextColor() {
		return GuiGetter.getCachedColor("tabbed-selectedtab-foreground", Color.GRAY);
	}

	/**
	 * Supplies the second colour of the selected tab's gradient; without an initialized
	 * application or a view it falls back to the pane's per-tab background.
	 */
	private Color getTabGradientColor(int tabIndex, boolean enabled, boolean selected) {
		Color color = tabPane.getBackgroundAt(tabIndex);
		Component c = tabPane.getComponentAt(tabIndex);
		if (!Application.isInitialized()) {
			return color;
		}
		IView view = getView(c);
		if (view != null) {
			boolean special = isUnderConstruction(view);
			if (special) {
				color = GuiGetter.getCachedColor(view, "underconstruction-tabbed-selectedtab-bottom-background");
			} else {
				color = selectedTabBottomBackgroundUseContentBackground 
						? getTabBackgroundFromView(view, enabled, selected, true) 
						: GuiGetter.getCachedColor(view, "tabbed-selectedtab-bottom-background");
			}
		}
		return color;
	}

	/**
	 * The tabbed pane's own view never counts as under construction, so only views shown in tabs
	 * use the under-construction colours.
	 */
	private boolean isUnderConstruction(IView view) {
		return view == getView(tabPane) ? false : view.getContext().isUnderConstruction();
	}

	/**
	 * Returns null before the application is initialized or when there is no perspective manager,
	 * which makes the colour methods use their fallbacks.
	 */
	private IView getView(Component c) {
		if (!Application.isInitialized()) {
			return null;
		}
		PerspectiveManager perspectiveManager = Application.instance().getPerspectiveManager();
		if (perspectiveManager == null) {
			return null;
		} else {
			return perspectiveManager.get(c);
		}
	}
	
	/**
	 * Swing does not repaint on rollover by itself; the whole pane is repainted only when the
	 * hovered index actually changes.
	 */
	@Override
	protected void setRolloverTab(int index) {
		int oldTab = getRolloverTab();
		super.setRolloverTab(index);
		if (oldTab == index) {
			// not changed
			return;
		}
		tabPane.repaint();
	}
	
	private void updateRolloverTab(MouseEvent e) {
		int i = tabForCoordinate(tabPane, e.getX(), e.getY());
		setRolloverTab(i);
	}
	
	/**
	 * Uses the preferred size rather than the current size, and excludes the right and bottom
	 * edges; x and y are in tab pane coordinates.
	 */
	private boolean isButtonHit(JButton button, int x, int y) {
		Point l = button.getLocation();
		Dimension ps = button.getPreferredSize();
		return x >= l.x && x < l.x + ps.width
			&& y >= l.y && y < l.y + ps.height;
	}
	
	/**
	 * The toggle button is tested first, so it wins if the two areas overlap; null means no
	 * visible button is hit.
	 */
	public JButton buttonForCoordinate(JTabbedPane tabPane, int x, int y) {
		if (showToggle && isButtonHit(toggleButton, x, y)) {
			return toggleButton;
		}
		if (showHide && isButtonHit(hideButton, x, y)) {
			return hideButton;
		}
		return null;
	}

	private class MouseHandler extends MouseAdapter implements MouseMotionListener {
		@Override
		public void mouseDragged(MouseEvent e) {
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			updateRolloverTab(e);
			updateRolloverButton(e.getPoint());
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			super.mouseEntered(e);
			updateRolloverButton(e.getPoint());
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
			// Leaving the pane clears both hover flags so neither button stays highlighted.
			overHide = false;
			overToggle = false;
			tabPane.repaint();
		}

		/**
		 * Relies on overToggle and overHide being current, which mouseMoved and mouseEntered keep
		 * up to date.
		 */
		protected void dispatchEventToButtonUnderMouse(MouseEvent e) {
			if (overToggle) {
				toggleButton.dispatchEvent(convertMouseEvent(e, toggleButton));
			} else if (overHide) {
				hideButton.dispatchEvent(convertMouseEvent(e, hideButton));
			}
		}
		
		/**
		 * Shifts the point into the button's coordinate space by subtracting its location; for
		 * example, a click at (270, 5) on a button located at (260, 0) arrives at (10, 5).
		 */
		protected MouseEvent convertMouseEvent(MouseEvent sourceEvent, JButton target) {
			Point l = target.getLocation();
			int x = sourceEvent.getX() - l.x;
			int y = sourceEvent.getY() - l.y;
			return new MouseEvent(target, sourceEvent.getID(), sourceEvent.getWhen(),
					sourceEvent.getModifiers() | sourceEvent.getModifiersEx(), x, y, sourceEvent.getXOnScreen(),
					sourceEvent.getYOnScreen(), sourceEvent.getClickCount(), sourceEvent.isPopupTrigger(),
					sourceEvent.getButton());
		};

		@Override
		public void mouseClicked(MouseEvent e) {
			dispatchEventToButtonUnderMouse(e);
		};
		
		public void mousePressed(MouseEvent e) {
			dispatchEventToButtonUnderMouse(e);
		};

		public void mouseReleased(MouseEvent e) {
			dispatchEventToButtonUnderMouse(e);
		};

	}

	/**
	 * Local flags shadow the fields; the fields are updated and the pane repainted only when
	 * either hover state changes. A null position, as returned when the mouse is outside, counts
	 * as over neither button.
	 */
	private void updateRolloverButton(Point mousePosition) {
		boolean overHide = false;
		boolean overToggle = false;
		if (mousePosition != null) {
			JButton button = buttonForCoordinate(tabPane, mousePosition.x, mousePosition.y);
			if (button == toggleButton) {
				overToggle = true;
			} else if (button == hideButton) {
				overHide = true;
			}
		}
		if (this.overHide != overHide || this.overToggle != overToggle) {
			this.overHide = overHide;
			this.overToggle = overToggle;
			tabPane.repaint();
		}
	}	
	
	/**
	 * An enabled selected tab is filled with a vertical gradient from its top colour to its bottom
	 * colour, reversed for bottom placement; other tabs get a flat colour.
	 */
	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement,
			int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		Color tabBackgroundColor = getTabBackgroundColor(tabIndex);
		if (isEnabled(tabIndex) && isSelected) {
			((Graphics2D) g).setPaint(GuiTools.getGradient(tabBackgroundColor, getTabGradientColor(tabIndex, true, isSelected), tabPlacement != BOTTOM, x+2, y+1, w-3, h-1));
		} else {
			g.setColor(tabBackgroundColor);
		}
		// Unselected tabs with a tab-area border, and any tab outside run 0, stay one pixel short
		// of the content, so the border line between them and the content stays visible.
		boolean dontFillGapToContent = !isSelected && showTabAreaBorder || getRunForTab(tabPane.getTabCount(), tabIndex) != 0;
		if (tabPlacement == TOP && dontFillGapToContent) {
			// The fill stops 3 pixels short of the tab's right edge, which matches the vertical
			// border drawn at right-3.
			fillTabArea(g, x, y, w-3, h-1, cornerSize, true);
		} else if (tabPlacement == BOTTOM && dontFillGapToContent) {
			fillTabArea(g, x, y+1, w-3, h-1, cornerSize, false);
		} else {
			fillTabArea(g, x, y, w-3, h, cornerSize, tabPlacement == TOP);
		}
	}
	/**
	 * With a positive cornerSize the outer-left corner is cut diagonally; for example x1=0, y1=0,
	 * width=50, height=20, cornerSize=4 with top tabs gives (4,0), (50,0), (50,20), (0,20), (0,4).
	 */
	private void fillTabArea(Graphics g, int x1, int y1, int width, int height, int cornerSize, boolean topTabs) {
		if (cornerSize <= 0) {
			g.fillRect(x1, y1, width, height);
		} else {
			int x2 = x1 + width;
			int y2 = y1 + height;
			if (topTabs) {
				g.fillPolygon(new int[] { x1+cornerSize, x2, x2, x1, x1 }, new int[] { y1, y1, y2, y2, y1+cornerSize }, 5);
			} else {
				g.fillPolygon(new int[] { x1, x2, x2, x1+cornerSize, x1 }, new int[] { y1, y1, y2, y2, y2-cornerSize }, 5);
			}
		}
	}

	@Override
	protected void paintIcon(Graphics g, int tabPlacement,
			int tabIndex, Icon icon, Rectangle iconRect, boolean isSelected) {
		if (icon != null) {
			icon.paintIcon(tabPane, g, iconRect.x + iconAndTextHorizontalOffset, iconRect.y);
		}
	}

	@Override
	protected void paintText(Graphics g, int tabPlacement,
			Font font, FontMetrics metrics, int tabIndex, String title,
			Rectangle textRect, boolean isSelected) {
		// The plain style is set explicitly, so an unselected tab never inherits a bold pane font.
		Font actualFont = isSelected && selectedBold ? font.deriveFont(Font.BOLD) : font.deriveFont(Font.PLAIN);
		g.setFont(actualFont);
		// HTML titles are painted by their text view with the chosen font, so the colour logic
		// below applies only to plain titles.
		View v = getTextViewForTab(tabIndex);
		if (v != null) {
			v.paint(g, textRect);
		} else {
			int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);
			if (isEnabled(tabIndex)) {
				if (isSelected) {
					g.setColor(getActiveTextColor());
				} else {
					g.setColor(getInactiveTextColor());
				}
				GuiTools.drawAAStringUnderlineCharAt(g, title, mnemIndex, textRect.x + iconAndTextHorizontalOffset, textRect.y + metrics.getAscent());
			} else {
				// Disabled text colours derive from the tab background. If brighter() cannot
				// lighten it, as with white, two darker steps are used; if darker() cannot darken
				// it, as with black, two brighter steps are used.
				Color backgroundAtTab = getTabBackgroundColor(tabIndex);
				Color brighter = backgroundAtTab.brighter();
				Color darker = backgroundAtTab.darker();
				if (brighter.equals(backgroundAtTab)) {
					brighter = backgroundAtTab.darker();
					darker = backgroundAtTab.darker().darker();
				} else if (darker.equals(backgroundAtTab)) {
					brighter = backgroundAtTab.brighter();
					darker = backgroundAtTab.brighter().brighter();
				}
				if (drawTextShadow) {
					g.setColor(brighter);
					GuiTools.drawAAStringUnderlineCharAt(g, title, mnemIndex, textRect.x + iconAndTextHorizontalOffset, textRect.y + metrics.getAscent());
					g.setColor(darker);
					// The second pass is offset one pixel right and up, which gives the embossed
					// shadow effect.
					GuiTools.drawAAStringUnderlineCharAt(g, title, mnemIndex, textRect.x + 1 + iconAndTextHorizontalOffset, textRect.y + metrics.getAscent() - 1);
				} else {
					g.setColor(useGeneratedIfNoTextShadow ? (useDarkerIfNoTextShadow ? darker : brighter) : disabledTabForeground);
					GuiTools.drawAAStringUnderlineCharAt(g, title, mnemIndex, textRect.x + iconAndTextHorizontalOffset, textRect.y + metrics.getAscent());
				}
			}
		}
	}

	/**
	 * Left empty so no focus ring is drawn; the content border, its four edges and the left and
	 * right tab borders below are suppressed in the same way.
	 */
	@Override
	protected void paintFocusIndicator(Graphics g, int tabPlacement,
			Rectangle[] rects, int tabIndex, Rectangle iconRect,
			Rectangle textRect, boolean isSelected) {
	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement,
			int selectedIndex) {
	}

	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
			int x, int y, int w, int h, boolean isSelected) {
		super.paintTabBorder(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
	}
	
	/**
	 * Draws relative to the tab origin after translate; lines end one pixel higher for tabs
	 * outside run 0, which do not touch the content.
	 */
	@Override
	protected void paintTopTabBorder(int tabIndex, Graphics g, int x, int y,
			int w, int h, int btm, int rght, boolean isSelected) {
		int tabCount = tabPane.getTabCount();
		int currentRun = getRunForTab(tabCount, tabIndex);
		lastTabInRun(tabCount, currentRun);
		
		int bottom = h - 1;
		int right = w - 1;

		g.translate(x, y);
		
		// The selected tab gets vertical lines on both sides that join the tab-area border; with
		// cut corners the left line starts below the diagonal.
		if (isSelected && showTabAreaBorder) {
			g.setColor(tabAreaBorderColor);
			if (cornerSize > 0) {
				g.drawLine(0, cornerSize, 0, currentRun == 0 ? bottom : bottom - 1);
			} else {
				g.drawLine(0, 0, 0, currentRun == 0 ? bottom : bottom - 1);
			}
			g.drawLine(right-3, 0, right-3, currentRun == 0 ? bottom : bottom - 1);
		}
		if (shallPaintTabHorizontalBorder(isSelected, tabCount, tabIndex)) {
			g.setColor(tabBorder);
			if (cornerSize > 0) {
				g.drawLine(cornerSize, 0, right-3, 0);
				// Diagonal that follows the cut corner made by fillTabArea.
				g.drawLine(0, cornerSize, cornerSize, 0);
			} else {
				g.drawLine(0, 0, right-3, 0);
			}
		}
		g.setColor(separator);
		if (mustPaintLeftSideSeparator(tabIndex, isSelected)) {
			// Separators are inset vertically, and by one extra pixel when the tab-area border is
			// shown.
			g.drawLine(0, 2, 0, showTabAreaBorder ? bottom-3 : bottom-2);
		}
		if (mustPaintRightSideSeparator(tabIndex, isSelected)) {
			g.drawLine(right-1, 2, right-1, showTabAreaBorder ? bottom-3 : bottom-2);
		}
		g.translate(-x, -y);
	}
	
	/**
	 * With "nearcontent", an unselected tab is bordered only when its run index is below the
	 * selected run. With rotation on, the selected run is moved to index 0, so no tab qualifies.
	 */
	private boolean shallPaintTabHorizontalBorder(boolean isSelected, int tabCount, int tabIndex) {
		if (isSelected && showTabBorder) {
			return true;
		}
		if (!isSelected && showUnselectedTabBorder) {
			return !showUnselectedTabBorderIfBelowSelected 
					|| (!rotateTabRuns && getRunForTab(tabCount, tabIndex) < selectedRun );
		}
		return false;
	}

	/**
	 * Mirrors paintTopTabBorder for bottom placement: vertical lines start one pixel lower outside
	 * run 0, and the horizontal border and corner diagonal sit on the bottom row.
	 */
	@Override
	protected void paintBottomTabBorder(int tabIndex, Graphics g, int x, int y,
			int w, int h, int btm, int rght, boolean isSelected) {
		int tabCount = tabPane.getTabCount();
		int currentRun = getRunForTab(tabPane.getTabCount(), tabIndex);
		lastTabInRun(tabPane.getTabCount(), currentRun);
		
		int bottom = h - 1;
		int right = w - 1;

		g.translate(x, y);
		
		if (isSelected && showTabAreaBorder) {
			g.setColor(tabAreaBorderColor);
			if (cornerSize > 0) {
				g.drawLine(0, currentRun == 0 ? 0 : 1, 0, (currentRun == 0 ? bottom : bottom - 1) - cornerSize);
			} else {
				g.drawLine(0, currentRun == 0 ? 0 : 1, 0, bottom);
			}
			g.drawLine(right-3, (currentRun == 0 ? 0 : 1), right-3, bottom);
		}
		if (shallPaintTabHorizontalBorder(isSelected, tabCount, tabIndex)) {
			g.setColor(tabBorder);
			if (cornerSize > 0) {
				g.drawLine(cornerSize, bottom, right-3, bottom);
				g.drawLine(0, bottom-cornerSize, cornerSize, bottom);
			} else {
				g.drawLine(0, bottom, right-3, bottom);
			}
		}
		g.setColor(separator);
		if (mustPaintLeftSideSeparator(tabIndex, isSelected)) {
			g.drawLine(0, showTabAreaBorder ? 3 : 2, 0, bottom - 2);
		}
		if (mustPaintRightSideSeparator(tabIndex, isSelected)) {
			g.drawLine(right-1, showTabAreaBorder ? 3 : 2, right-1, bottom - 2);
		}
		g.translate(-x, -y);
	}

	/**
	 * A left separator is drawn only with the at-end flag on, on the first tab of its run; in the
	 * selected run it is skipped when that first tab is itself selected.
	 */
	private boolean mustPaintLeftSideSeparator(int tabIndex, boolean isSelected) {
		if (!showSeparatorsAtEnd) {
			return false;
		}
		int currentRun = getRunForTab(tabPane.getTabCount(), tabIndex);
		int firstIndex = tabRuns[currentRun];
		if (currentRun != getRunForTab(tabPane.getTabCount(), tabPane.getSelectedIndex())) {
			return tabIndex == firstIndex; 
		} else {
			return tabIndex == firstIndex && !isSelected;
		}
	}

	private boolean mustPaintRightSideSeparator(int tabIndex, boolean isSelected) {
		int currentRun = getRunForTab(tabPane.getTabCount(), tabIndex);
		int selectedIndex = tabPane.getSelectedIndex(); 
		if (currentRun != getRunForTab(tabPane.getTabCount(), selectedIndex)) {
			int lastIndex = lastTabInRun(tabPane.getTabCount(), currentRun);
			return selectedIndex == lastIndex ? showSeparatorsAtEnd : showSeparatorsInBetween;
		} else {
			// In the selected run, an unselected last tab gets the end separator. With in-between
			// separators on, a tab gets a right separator only if it is not the last tab, not
			// selected, and not directly left of the selected tab, whose own border already marks
			// that edge.
			boolean isLastTab = tabIndex + 1 >= tabPane.getTabCount();
			if (showSeparatorsAtEnd && isLastTab && !isSelected) {
				return true;
			} else if (!showSeparatorsInBetween) {
				return false;
			} else if (isLastTab) {
				return false;
			} else {
				if (!isSelected && tabIndex + 1 != tabPane.getSelectedIndex()) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	@Override
	protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintContentBorderRightEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintContentBorderTopEdge(Graphics g, int tabPlacement,
			int selectedIndex, int x, int y, int w, int h) {
	}

	@Override
	protected void paintLeftTabBorder(int tabIndex, Graphics g, int x, int y,
			int w, int h, int btm, int rght, boolean isSelected) {
	}

	@Override
	protected void paintRightTabBorder(int tabIndex, Graphics g, int x, int y,
			int w, int h, int btm, int rght, boolean isSelected) {
	}

	/**
	 * Rebuilds tabAreaInsets at once so the next layout uses the docked or standalone west offset.
	 */
	public void setTabDocked(boolean tabDocked) {
		this.tabDocked = tabDocked;
		updateInsets();
	}

	protected void updateInsets() {
		Insets newInsets = tabDocked ? new Insets(0, tabAreaOffsetWestTabDocked, 0, getRightInsets()) 
									: new Insets(0, tabAreaOffsetWestStandalone, 0, getRightInsets());
		// Assigning only on change keeps the existing Insets instance when nothing differs.
		if (!newInsets.equals(tabAreaInsets)) {
			tabAreaInsets = newInsets;
		}
	}

	/**
	 * Also decides whether the buttons are shown: both flags are reset first and set only for a
	 * view container whose view is an ITabbedView with no title bar and a dockable frame. For
	 * example, with offset 10 and both buttons 20 wide, the result is 10 - 3 + 20 + 20 = 47.
	 */
	private int getRightInsets() {
		showToggle = false;
		showHide = false;
		int rightInsets = tabAreaOffsetEast - 3;
		if (!viewContainer) {
			return rightInsets;
		}
		IView view = getView(tabPane);
		if (!(view instanceof ITabbedView)) {
			return rightInsets;
		}
		if (view.isShowViewTitleBar()) {
			return rightInsets;
		}
		DockableFrame dockableFrame = view.getDockableFrame();
		if (dockableFrame == null) {
			return rightInsets;
		}
		showToggle = view.getContext().isMaximizable();
		showHide = view.getContext().isHidable();
		if (showHide) {
			if (!hideInitialized) {
				ViewDescription description = DockableViewManager.get(dockableFrame).getDescription();
				setButtonCommand(hideButton, "HideView", description);
				hideInitialized = true;
			}
			rightInsets += hideButton.getPreferredSize().width;
		}
		if (showToggle) {
			boolean maximized = dockableFrame.isMaximized();
			// The toggle command depends on state: a maximized frame gets "RestoreView", any other
			// gets "MaximizeView", and it is rebound when the stored flag differs from the
			// frame's.
			if (!toggleInitialized || this.maximized == !maximized) {
				// button has not been initialized or maximized-Flag does not match current state
				this.maximized = maximized;
				ViewDescription description = DockableViewManager.get(dockableFrame).getDescription();
				setButtonCommand(toggleButton, maximized ? "RestoreView" : "MaximizeView", description);
				toggleInitialized = true;
			}
			rightInsets += toggleButton.getPreferredSize().width;
		}
		return rightInsets;
	}

	/**
	 * Points the named command at the given view description and makes it the button's action;
	 * icon sizing follows the button's font and whether the theme is dark.
	 */
	private void setButtonCommand(JButton button, String commandName, ViewDescription description) {
		Command command = CommandFactory.getInstance().get(commandName);
		command.getConfiguration().setTargetDescription(description);
		command.getConfiguration().setDisplay("");
		Command.CommandAction action = command.getAction();
		boolean darkTheme = ComponentFactory.isDarkTheme(button);
		action.updateDisplayAndIconSize(button.getFont(), darkTheme);
		button.setAction(action);
		action.updateDisplay(command.getConfiguration(), button.getFont(), darkTheme);
	}

	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// With corners disabled cornerSize is never changed and stays 0, so square tabs are
			// drawn. A 16-pixel font height gives a cornerSize of 4.
			if (!corner) {
				return;
			}
			Object newValue = evt.getNewValue();
			if (newValue instanceof Font) {
				int height = tabPane.getFontMetrics((Font) newValue).getHeight();
				cornerSize = height / 4;
			}
		}
	};
	

	/**
	 * If validate does not leave the pane valid, the layout info is computed directly so that tab
	 * rectangles are current before painting.
	 */
	private void ensureCurrentLayout() {
		if (!tabPane.isValid()) {
			tabPane.validate();
		}
		if (!tabPane.isValid()) {
			TabbedPaneLayout layout = (TabbedPaneLayout)tabPane.getLayout();
			layout.calculateLayoutInfo();
		}
	}
	
	/**
	 * Only an opaque pane fills its tab area; buttons are placed and painted only for top and
	 * bottom placement. The selected tab and all tabs are then painted by paintTabArea after the
	 * layout check.
	 */
	@Override
	public void paint(Graphics g, JComponent c) {

        int tabPlacement = tabPane.getTabPlacement();

        Insets insets = c.getInsets();
        if (tabPane.isOpaque()) {
        	g.setColor(getBackgroundColor());
	        int y; int x; int h; int w;
	        Dimension size = c.getSize();

	        switch(tabPlacement) {
	          case LEFT:
	              x = insets.left;
	              y = insets.top;
	              w = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
	              h = size.height - insets.bottom - insets.top;
	              g.fillRect(x, y, w, h);
	              break;
	          case RIGHT:
	              w = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
	              x = size.width - insets.right - w;
	              y = insets.top;
	              h = size.height - insets.top - insets.bottom;
	              g.fillRect(x, y, w, h);
	              break;
	          case BOTTOM:
	    	      int totalTabHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
	              y = size.height - insets.bottom - totalTabHeight;
	              x = insets.left;
	              w = size.width - insets.left - insets.right;
	              h = totalTabHeight;
	              g.fillRect(x, y, w, h);
	              if (showTabAreaBorder && tabPane.getTabCount() != 0) {
		        	  g.setColor(tabAreaBorderColor);
		        	  g.drawLine(x, y, size.width, y); 
	              }
	              // The buttons are moved before the hover test, so updateRolloverButton checks
	              // the mouse against their new locations.
	              updateBottomButtonLocations(insets, size, totalTabHeight);
	              updateRolloverButton(tabPane.getMousePosition());
	              if (showToggle) {
	            	  paintButton(g, toggleButton, overToggle);
	              }
	              if (showHide) {
	            	  paintButton(g, hideButton, overHide);
	              }
	              break;
	          case TOP:
	          default:
	        	  int tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
	              g.fillRect(insets.left, insets.top, size.width - insets.right - insets.left, tabAreaHeight);
	        	  paintHighlightBelowTab();
	              if (showTabAreaBorder && tabPane.getTabCount() != 0) {
		        	  g.setColor(tabAreaBorderColor);
		        	   // The border runs along the last pixel row of the tab area, next to the
		        	   // content.
		        	   int y0 = tabAreaHeight + insets.top - 1;
		        	  g.drawLine(insets.left, y0, size.width, y0); 
	              }
	              updateTopButtonLocations(insets, size, tabAreaHeight);
	              updateRolloverButton(tabPane.getMousePosition());
	              if (showToggle) {
	            	  paintButton(g, toggleButton, overToggle);
	              }
	              if (showHide) {
	            	  paintButton(g, hideButton, overHide);
	              }
	              break;
	        }
        }

        int selectedIndex = tabPane.getSelectedIndex();

        ensureCurrentLayout();

        paintTabArea(g, tabPlacement, selectedIndex);
    }

	/**
	 * Buttons are right-aligned with the hide button outermost; for example, width 300 and buttons
	 * 20 wide put the toggle at x=260 and the hide button at x=280. "top" aligns them with the
	 * first tab row, "bottom" with the last row, and "fill" spans the whole tab area height.
	 */
	protected boolean updateTopButtonLocations(Insets insets, Dimension size, int tabAreaHeight) {
		boolean locationChanged = false;
		int xToggle = showToggle ? size.width - toggleButton.getWidth() - (showHide ? hideButton.getWidth() : 0) : 0;
		int xHide = showHide 
				? size.width - hideButton.getWidth()
				: 0;
		switch (dockingButtonLayout) {
		case "top":
			if (showToggle) {
				locationChanged = setButtonLocation(toggleButton, xToggle, insets.top, maxTabHeight - 1);
			}
			if (showHide) {
				// The || keeps the result true once the toggle has moved; the hide button is still
				// relocated because setButtonLocation on the left is short-circuited only when
				// locationChanged is already true, so a moved toggle leaves the hide button
				// unplaced until a later call.
				locationChanged = locationChanged 
						||  setButtonLocation(hideButton, xHide, insets.top, maxTabHeight - 1);
			}
			break;
		case "bottom":
			if (showToggle) {
				locationChanged = setButtonLocation(toggleButton, xToggle, tabAreaHeight + insets.top - maxTabHeight, maxTabHeight - 1);
			}
			if (showHide) {
				locationChanged = locationChanged || setButtonLocation(hideButton, xHide, tabAreaHeight + insets.top - maxTabHeight, maxTabHeight  - 1);
			}
			break;
		case "fill":
		default:
			if (showToggle) {
				locationChanged = setButtonLocation(toggleButton, xToggle, 0, tabAreaHeight + insets.top - 1);
			}
			if (showHide) {
				locationChanged = locationChanged || setButtonLocation(hideButton, xHide, 0, tabAreaHeight + insets.top  - 1);
			}
			break;
		}
		return locationChanged;
	}

	protected boolean updateBottomButtonLocations(Insets insets, Dimension size, int tabAreaHeight) {
		boolean locationChanged = false;
		int xToggle = showToggle ? size.width - toggleButton.getWidth() - (showHide ? hideButton.getWidth() : 0) : 0;
		int xHide = showHide 
				? size.width - hideButton.getWidth()
				: 0;
		// Top of the bottom tab area plus one pixel; for example height 200, bottom inset 0 and
		// tab area height 24 give 177.
		int baseLine = size.height - insets.bottom - tabAreaHeight + 1;
		switch (dockingButtonLayout) {
		case "top":
			if (showToggle) {
				locationChanged = setButtonLocation(toggleButton, xToggle, baseLine, maxTabHeight - 1);
			}
			if (showHide) {
				locationChanged = locationChanged 
						||  setButtonLocation(hideButton, xHide, baseLine, maxTabHeight - 1);
			}
			break;
		case "bottom":
			if (showToggle) {
				locationChanged = setButtonLocation(toggleButton, xToggle, size.height - insets.bottom - maxTabHeight + 1, maxTabHeight - 1);
			}
			if (showHide) {
				locationChanged = locationChanged || setButtonLocation(hideButton, xHide, size.height - insets.bottom - maxTabHeight + 1, maxTabHeight  - 1);
			}
			break;
		case "fill":
		default:
			if (showToggle) {
				locationChanged = setButtonLocation(toggleButton, xToggle, baseLine, tabAreaHeight + insets.bottom - 1);
			}
			if (showHide) {
				locationChanged = locationChanged || setButtonLocation(hideButton, xHide, baseLine, tabAreaHeight + insets.bottom  - 1);
			}
			break;
		}
		return locationChanged;
	}
	
	/**
	 * A height of -1 keeps the current size; otherwise the width follows the preferred width and
	 * the height is forced to the given value.
	 */
	protected boolean setButtonLocation(JButton button, int x, int y, int height) {
		Point l = button.getLocation();
		button.setLocation(x, y);
		boolean changed = !l.equals(button.getLocation());
		if (height != -1) {
			Dimension size = button.getPreferredSize();
			button.setSize(size.width, height);
			changed = changed || !size.equals(button.getPreferredSize());
		}
		return changed;
	}

	/**
	 * Rollover and opacity are set before painting so that only the hovered button shows its hover
	 * background; the graphics origin is moved to the button's location and restored afterwards.
	 */
	protected void paintButton(Graphics g, JButton button, boolean rollover) {
		if (rollover) {
			button.getModel().setRollover(true);
			button.setOpaque(true);

		} else {
			button.getModel().setRollover(false);
			button.setOpaque(false);
		}
		Point l = button.getLocation();
		g.translate(l.x, l.y);
		button.paint(g);
		g.translate(-l.x, -l.y);
	}
	
	/**
	 * View containers get the same colour either way; form panes switch to the panel colour when
	 * they have no tabs.
	 */
	protected Color getBackgroundColor() {
		return tabPane.getTabCount() != 0 ? tabAreaWithTabsBackground : tabAreaWithoutTabsBackground;
	}
	
	/**
	 * Fills the whole component, not just the tab area, before painting, so the area around the
	 * tabs matches the tab-area colour.
	 */
	@Override
    public void update(Graphics g, JComponent c) {
        if (c.isOpaque()) {
            g.setColor(getBackgroundColor());
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        paint(g, c);
    }
	
    /**
     * Wrap-layout manager whose only change is that run rotation can be switched off by the theme.
     */
    public class ECSTabbedPaneLayout extends MetalTabbedPaneUI.TabbedPaneLayout {
        public ECSTabbedPaneLayout() {
        	super();
        };
        
        @Override
        protected void rotateTabRuns(int tabPlacement, int selectedRun) {
            if(!rotateTabRuns) {
                return;
            }
            // Shifts the run array left once per step until the selected run is at index 0; for
            // example, runs [0,4,8] with selectedRun 1 become [4,8,0].
            for(int i=0; i < selectedRun; i++) {
                int save = tabRuns[0];
                for(int j=1; j < runCount; j++) {
                    tabRuns[j-1] = tabRuns[j];
                }
                tabRuns[runCount-1] = save;
            }
        }
    }

    
    @Override
    protected LayoutManager createLayoutManager() {
        // Scroll layout keeps Metal's manager, so the rotation setting has effect only with the
        // wrap layout.
        if (tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT) {
            return super.createLayoutManager();
        } else { /* JTabbedPane.WRAP_TAB_LAYOUT */
            return new ECSTabbedPaneLayout();
        }
    }
    
    /**
     * Last press event forwarded to Swing's listener; it holds a reference to that event object.
     */
    private MouseEvent lastEvent = null;

    @Override
	protected MouseListener createMouseListener() {
		// Wraps Swing's own tab-selection listener so that all calls pass through unchanged except
		// repeated presses.
		final MouseListener delegate = super.createMouseListener();
		return new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				delegate.mouseReleased(e);
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				// the same press event may arrive twice; forward it only once
				if (e.equals(lastEvent)) {
					return;
				} else {
					lastEvent = e;
				}
				delegate.mousePressed(e);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				delegate.mouseExited(e);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				delegate.mouseEntered(e);
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				delegate.mouseClicked(e);
			}
		};
	}
	
}
