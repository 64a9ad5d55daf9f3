/*
 * Swing UI delegate for JIDE docking tab panes that changes how tab borders, separators,
 * backgrounds and mouse-over fills are painted, with colours and offsets read from GuiSettings and
 * GUI configuration. When GuiSettings.isDockingDndWorkaroundActive() is true, installListeners
 * uses reflection to swap the library's container listener for FixedContainerHandler and to take
 * over the private htmlViews vector in BasicJideTabbedPaneUI. That vector must stay index-aligned
 * with the tabs: each tab has either an HTML view or a null placeholder at its position. The
 * helpers getHtmlViews and createAndSetHTMLVector are the only ways this class reads or rebuilds
 * that vector.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.plaf.vsnet.VsnetJideTabbedPaneUI;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.apache.log4j.Logger;

public class ECSDockingTabbedPaneUI extends VsnetJideTabbedPaneUI {

    /**
     * Reads the private htmlViews field of BasicJideTabbedPaneUI by reflection. Returns null both
     * when the field itself is null and when reflection fails (after logging), so callers treat
     * null as "no vector to maintain".
     */
    private Vector<View> getHtmlViews() {
        try {
            Field field = BasicJideTabbedPaneUI.class.getDeclaredField("htmlViews");
            field.setAccessible(true);
            return (Vector<View>) field.get(this);
        } catch (IllegalAccessException e) {
            log.error("Error accessing field", e);
        } catch (NoSuchFieldException e) {
            log.error("No such field", e);
        }
        return null;
    }

    /**
     * Rebuilds htmlViews from scratch by calling the private createHTMLVector and storing its
     * result. The old vector is emptied in place first, so a reference obtained earlier from
     * getHtmlViews holds no stale views. Reflection failures are logged and leave the field as it
     * was.
     */
    private void createAndSetHTMLVector() {
        try {
            Method method = BasicJideTabbedPaneUI.class.getDeclaredMethod("createHTMLVector");
            method.setAccessible(true);
            Field field = BasicJideTabbedPaneUI.class.getDeclaredField("htmlViews");
            field.setAccessible(true);
            Vector<View> htmlViews = (Vector<View>) field.get(this);
            if (htmlViews != null) {
                htmlViews.clear();
            }
            htmlViews = (Vector<View>) method.invoke(this);
            field.set(this, htmlViews);
        } catch (IllegalAccessException e) {
            log.error("Error accessing field", e);
        } catch (InvocationTargetException e) {
            log.error("Error calling method", e);
        } catch (NoSuchFieldException e) {
            log.error("No such field", e);
        } catch (NoSuchMethodException e) {
            log.error("No such method", e);
        }
    }

    /**
     * Takes the place of the library's container listener and keeps htmlViews aligned with the tab
     * indexes as tabs are added and removed.
     */
    private class FixedContainerHandler implements ContainerListener {

        /**
         * Inserts an entry at the new tab's index: an HTML view for an HTML title, a null
         * placeholder otherwise. When the index is past the end of the vector, the whole vector is
         * rebuilt instead.
         */
        @Override
        public void componentAdded(ContainerEvent event) {
            if (_tabPane == null) {
                return;
            }

            JideTabbedPane container = (JideTabbedPane) event.getContainer();
            Component component = event.getChild();
            // UIResource children and the leading and trailing components are ignored, so only tab
            // components shift positions in htmlViews.
            if (component instanceof UIResource) return;
            if (component == container.getTabLeadingComponent() || component == container.getTabTrailingComponent()) {
                return;
            }
            int index = container.indexOfComponent(component);
            String display = getCurrentDisplayTitleAt(container, index);

            Vector<View> htmlViews = getHtmlViews();

            // If the vector is null and the title is plain text, nothing is inserted and the
            // vector stays null.
            if (BasicHTML.isHTMLString(display)) {
                if (htmlViews == null) { // Initialize the html by asking to update it
                    createAndSetHTMLVector();
                }
                else {
                    // insertElementAt accepts index == size, which appends. For example, with size
                    // 2, index 2 appends, while index 4 triggers a full rebuild.
                    if (index > htmlViews.size()) {
                        // TIM #12888: the index lies beyond the htmlViews, so recreate them
                        log.debug("TIM #12888 workaround used");
                        createAndSetHTMLVector();
                    }
                    else {
                        htmlViews.insertElementAt(BasicHTML.createHTMLView(container, display), index);
                    }
                }
            }
            else { // Not HTML
                // A null placeholder keeps later HTML views at the same index as their tabs.
                if (htmlViews != null) {   // Add placeholder
                    if (index > htmlViews.size()) {
                        // TIM #12888: the index lies beyond the htmlViews, so recreate them
                        log.debug("TIM #12888 workaround used");
                        createAndSetHTMLVector();
                    }
                    else {
                        htmlViews.insertElementAt(null, index);
                    }
                }
            }

            // A tab inserted at or before the tab being edited moves that tab one place right, so
            // the editing index is bumped before the edit is stopped or cancelled.
            if (_tabPane.isTabEditing()) {
                if (index <= _tabPane.getEditingTabIndex()) {
                    ((ECSDockingTabbedPaneUI) _tabPane.getUI())._editingTab++;
                }

                // a tab should be added
                ensureCloseButtonCreated();
                ((ECSDockingTabbedPaneUI) _tabPane.getUI()).stopOrCancelEditing();
            }
            ensureCloseButtonCreated();
        }

        /**
         * Removes the htmlViews entry at the index stored in the "__index_to_remove__" client
         * property. If no index is stored, the vector is left unchanged.
         */
        @Override
        public void componentRemoved(ContainerEvent event) {
            if (_tabPane == null) {
                return;
            }

            JideTabbedPane container = (JideTabbedPane) event.getContainer();
            Component component = event.getChild();
            if (component instanceof UIResource) return;
            if (component == container.getTabLeadingComponent() || component == container.getTabTrailingComponent()) {
                return;
            }

            Integer index = (Integer) container.getClientProperty("__index_to_remove__");
            if (index != null) {
                Vector<View> htmlViews = getHtmlViews();
                // The size check keeps removeElementAt in range when the vector is shorter than
                // the stored index.
                if (htmlViews != null && htmlViews.size() > index) {
                    htmlViews.removeElementAt(index);
                }
                // Clearing the property ensures a later removal cannot reuse this index.
                container.putClientProperty("__index_to_remove__", null);
            }

            if (_tabPane.isTabEditing()) {
                ((ECSDockingTabbedPaneUI) _tabPane.getUI()).stopOrCancelEditing();
            }
            ensureCloseButtonCreated();
        }

    }

    /**
     * Non-null exactly while FixedContainerHandler is registered on _tabPane; it guards against
     * installing it twice.
     */
    private ContainerListener fixedContainerListener;

    /**
     * After the library listeners are installed, this replaces the library's container listener
     * with FixedContainerHandler, but only when the setting is active.
     */
    @Override
    protected void installListeners() {
        super.installListeners();

        if(!GuiSettings.isDockingDndWorkaroundActive()){
            return;
        }
        
        // If the fixedContainerListener is set, it's installed and we don't need to do anything
        if (fixedContainerListener == null) {
            try {
                // Clear the htmlViews and remove the _containerListener
                // so we can add the fixedContainerListener in its place
                Field htmlViewsField = BasicJideTabbedPaneUI.class.getDeclaredField("htmlViews");
                htmlViewsField.setAccessible(true);
                Field containerListenerField = BasicJideTabbedPaneUI.class.getDeclaredField("_containerListener");
                containerListenerField.setAccessible(true);

                // htmlViews is emptied and set to null so the new handler starts without views
                // built by the removed listener.
                Vector<View> htmlViews = (Vector<View>) htmlViewsField.get(this);
                if (htmlViews != null) {
                    htmlViews.clear();
                    htmlViewsField.set(this, null);
                }
                // Removing the library listener and nulling its field keeps two listeners from
                // both editing htmlViews for the same event.
                ContainerListener colistener = (ContainerListener) containerListenerField.get(this);
                if(colistener != null) {
                    _tabPane.removeContainerListener(colistener);
                    containerListenerField.set(this, null);
                }

            } catch (IllegalAccessException e) {
                log.error("Error accessing field", e);
            } catch (NoSuchFieldException e) {
                log.error("No such field", e);
            }

            // Reflection errors above are only logged, and installation still continues from here.
            fixedContainerListener = new FixedContainerHandler();
            _tabPane.addContainerListener(fixedContainerListener);


            // Tabs that already exist get their views rebuilt at once, because the vector was just
            // set to null and the handler only reacts to later additions.
            if (_tabPane.getTabCount() > 0) {
                createAndSetHTMLVector();
            }
        }
    }

    /**
     * Undoes installListeners: it unregisters FixedContainerHandler and empties htmlViews and sets
     * it to null. This only happens when the setting is active and the handler is installed.
     */
    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        
        if(!GuiSettings.isDockingDndWorkaroundActive()){
            return;
        }

        if (fixedContainerListener != null) {
            _tabPane.removeContainerListener(fixedContainerListener);
            fixedContainerListener = null;

            try {
                Field htmlViewsField = BasicJideTabbedPaneUI.class.getDeclaredField("htmlViews");
                htmlViewsField.setAccessible(true);
                Vector<View> htmlViews = (Vector<View>) htmlViewsField.get(this);
                if (htmlViews != null) {
                    htmlViews.clear();
                    htmlViewsField.set(this, null);
                }
            } catch (IllegalAccessException e) {
                log.error("Error accessing field", e);
            } catch (NoSuchFieldException e) {
                log.error("No such field", e);
            }
        }
    }

    /**
     * Factory for creating ECSDockingTabbedPaneUI UI delegates.
     */
    public static ComponentUI createUI(JComponent c) {
        // A new instance for each component, because the delegate holds per-pane state such as
        // fixedContainerListener and showMouseOver.
        return new ECSDockingTabbedPaneUI();
    }

    /** Logger. */
    private static final Logger log = Logger.getLogger(ECSDockingTabbedPaneUI.class);

    /**
     * Read by createMouseListener and createMouseMotionListener, so it only affects them if
     * installDefaults ran before they were called.
     */
    private boolean showMouseOver;
    /**
     * Used as both the start and end colour of the mouse-over fill, which gives a flat colour.
     */
    private Color mouseoverBackground;

    @Override
    protected void installDefaults() {
        super.installDefaults();
        IGuiContext context = Application.getContext();
        ILocal local = Application.getLocal();
        // Both values come from the GUI configuration via the application context and locale.
        showMouseOver = GuiGetter.getBoolean(context, local, "docking-show-mouseover");
        mouseoverBackground = GuiGetter.getColor(context, local, "docking-mouseoverbackground");
    }

    /**
     * Temporarily sets both selection colours to the tab background so the superclass paints this
     * edge without the selected-tab colour, then restores them. The other three edge overrides do
     * the same.
     */
    @Override
    protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        Color c1 = _selectColor1;
        Color c2 = _selectColor2;
        _selectColor1 = _tabBackground;
        _selectColor2 = _tabBackground;
        super.paintContentBorderBottomEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        _selectColor1 = c1;
        _selectColor2 = c2;
    }

    @Override
    protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        Color c1 = _selectColor1;
        Color c2 = _selectColor2;
        _selectColor1 = _tabBackground;
        _selectColor2 = _tabBackground;
        super.paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        _selectColor1 = c1;
        _selectColor2 = c2;
    }

    @Override
    protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        Color c1 = _selectColor1;
        Color c2 = _selectColor2;
        _selectColor1 = _tabBackground;
        _selectColor2 = _tabBackground;
        super.paintContentBorderLeftEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        _selectColor1 = c1;
        _selectColor2 = c2;
    }

    @Override
    protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        Color c1 = _selectColor1;
        Color c2 = _selectColor2;
        _selectColor1 = _tabBackground;
        _selectColor2 = _tabBackground;
        super.paintContentBorderRightEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        _selectColor1 = c1;
        _selectColor2 = c2;
    }

    /**
     * Draws the optional selected-tab highlight, side borders and separators for one tab, with
     * positions chosen by the tab placement.
     */
    protected void paintVsnetTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		switch (tabPlacement) {
		case LEFT:
			// "Highlight" the vertical edge of the selected tab
			if (isSelected && GuiSettings.isShowDockingSelectedTabBorder()) {
				g.setColor(GuiSettings.getDockingSelectedTabBorder());
				g.drawLine(x + 1, y + 2, x + 1, y + h - 2);
			}
			// Draw tabarea separator:
			if(GuiSettings.isShowDockingTabAreaSeparatorsInBetween()){
				// Draw it only for not-last tabs.
				if (tabIndex + 1 < _tabCount) {
					g.setColor(GuiSettings.getDockingTabAreaSeparator());
					// Line along the tab's bottom edge, skipped for the last tab.
					g.drawLine(x + 3, y + h, x + w - 2, y + h);
				}
			}
			break;
		// The side borders sit at x and x + w - 4. The highlight runs along the bottom row y + h -
		// 1.
		case BOTTOM:
			// Side borders of the selected tab
			if (isSelected && GuiSettings.isDockingTabAreaShowBorder()) {
				g.setColor(GuiSettings.getDockingTabAreaBorder());
				g.drawLine(x, y, x, y + h - 1);
				g.drawLine(x + w - 4, y, x + w - 4, y + h - 1);
			}
			// "Highlight" bottom border
			if (isSelected && GuiSettings.isShowDockingSelectedTabBorder()) {
				g.setColor(GuiSettings.getDockingSelectedTabBorder());
				g.drawLine(x, y + h - 1, x + w - 4, y + h - 1);
			}

			// Paint separator bar
			g.setColor(GuiSettings.getDockingTabAreaSeparator());
			// With the tab-area border shown, the separator starts one pixel lower (y + 3 instead
			// of y + 2) so it does not touch the border.
			if (mustPaintLeftSideSeparator(tabIndex, isSelected)) {
				g.drawLine(x, GuiSettings.isDockingTabAreaShowBorder() ? y + 3 : y + 2, x, y + h - 3);
			}

			if (mustPaintRightSideSeparator(tabIndex, isSelected)) {
				g.drawLine(x + w - 2, GuiSettings.isDockingTabAreaShowBorder() ? y + 3 : y + 2, x + w - 2, y + h - 3);
			}
			break;
		// Mirrors LEFT, with the highlight on the outer right column x + w - 1.
		case RIGHT:
			// "Highlight" the vertical edge of the selected tab
			if (isSelected && GuiSettings.isShowDockingSelectedTabBorder()) {
				g.setColor(GuiSettings.getDockingSelectedTabBorder());
				g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 2);
			}
			// Draw tabarea separator:
			if(GuiSettings.isShowDockingTabAreaSeparatorsInBetween()){
				// Draw it only for not-last tabs.
				if (tabIndex + 1 < _tabCount) {
					g.setColor(GuiSettings.getDockingTabAreaSeparator());
					g.drawLine(x + 2, y + h, x + w - 3, y + h);
				}
			}
			break;
		case TOP:
		default:
			// Same borders as BOTTOM, but the highlight runs along the top row y.
			if (isSelected && GuiSettings.isDockingTabAreaShowBorder()) {
				g.setColor(GuiSettings.getDockingTabAreaBorder());
				g.drawLine(x, y, x, y + h - 1);
				g.drawLine(x + w - 4, y, x + w - 4, y + h - 1);
			}
			if (isSelected && GuiSettings.isShowDockingSelectedTabBorder()) {
				g.setColor(GuiSettings.getDockingSelectedTabBorder());
				g.drawLine(x, y, x + w - 4, y);
			}

			// Paint separator bar
			g.setColor(GuiSettings.getDockingTabAreaSeparator());
			// With the border shown, the separator stops one pixel earlier (y + h - 4 instead of y
			// + h - 3).
			if (mustPaintLeftSideSeparator(tabIndex, isSelected)) {
				g.drawLine(x, y + 2, x, GuiSettings.isDockingTabAreaShowBorder() ? y + h - 4 : y + h - 3);
			}

			if (mustPaintRightSideSeparator(tabIndex, isSelected)) {
				g.drawLine(x + w - 2, y + 2, x + w - 2, GuiSettings.isDockingTabAreaShowBorder() ? y + h - 4 : y + h - 3);
			}
			break;
		}

	}

	/**
	 * Determines whether the separator should be drawn on the left side or top
	 * side when visible.
	 * 
	 * @see GuiSettings#isShowDockingTabAreaSeparatorsAtEnd()
	 * @see GuiSettings#isShowDockingTabAreaSeparatorsInBetween()
	 */
	private boolean mustPaintLeftSideSeparator(int tabIndex, boolean isSelected) {
		// True only for the first tab, when end separators are enabled and that tab is not
		// selected.
		if (GuiSettings.isShowDockingTabAreaSeparatorsAtEnd() && tabIndex == 0 && !isSelected)
			return true;
		return false;
	}

	/**
	 * Determines whether the separator should be drawn on the right side or
	 * bottom side when visible.
	 * 
	 * @see GuiSettings#isShowDockingTabAreaSeparatorsAtEnd()
	 * @see GuiSettings#isShowDockingTabAreaSeparatorsInBetween()
	 */
	private boolean mustPaintRightSideSeparator(int tabIndex, boolean isSelected) {
		// Example with _tabCount 3 and tab 1 selected: tab 0 returns false because its right
		// neighbour is selected, tab 1 returns false because it is selected, and tab 2 is last, so
		// it returns true only when end separators are on. As a result, no separator touches the
		// selected tab.
		boolean isLastTab = (tabIndex + 1 >= _tabCount);
		if (GuiSettings.isShowDockingTabAreaSeparatorsAtEnd() && isLastTab && !isSelected)
			return true;
		if (!GuiSettings.isShowDockingTabAreaSeparatorsInBetween())
			return false;
		if (isLastTab)
			return false;
		if (isSelected || (tabIndex + 1 == _tabPane.getSelectedIndex()))
			return false; // Selected tab never draws the right separator.
		return true;
	}

	/**
	 * Paints nothing itself. It only stores the tab outline in the inherited tabRegion field;
	 * fills happen in paintTabBackground.
	 */
	protected void paintVsnetTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		tabRegion = getTabPolygon(tabPlacement, x, y, w, h, tabIndex, isSelected);
	}

	/**
	 * Builds a four-point rectangle for the tab. For TOP with x 10, y 0, w 60, h 20, the points
	 * are (10,20), (10,0), (67,0), (67,20), so the shape is 3 px narrower than the tab. LEFT and
	 * RIGHT instead start 2 px below y and end 1 px above y + h.
	 */
	private Polygon getTabPolygon(int tabPlacement, int x, int y, int w, int h, int tabIndex, boolean isSelected) {
		int[] xp;
		int[] yp;

		switch (tabPlacement) {
		case LEFT:
			xp = new int[] { x, x, x + w, x + w };
			yp = new int[] { y + h - 1, y + 2, y + 2, y + h - 1 };
			break;
		case BOTTOM:
			xp = new int[] { x, x, x + w - 3, x + w - 3 };
			yp = new int[] { y + h, y, y, y + h };
			break;
		case RIGHT:
			xp = new int[] { x, x, x + w, x + w };
			yp = new int[] { y + h - 1, y + 2, y + 2, y + h - 1 };
			break;
		case TOP:
		default:
			xp = new int[] { x, x, x + w - 3, x + w - 3 };
			yp = new int[] { y + h, y, y, y + h };
		}
		int np = yp.length;

		return new Polygon(xp, yp, np);
	}

	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		// When the border is shown, unselected tabs lose one pixel so the selected tab stands out:
		// TOP drops the bottom row, and other placements drop the top row by moving y down 1.
		if (!isSelected && GuiSettings.isDockingTabAreaShowBorder()) {
			// Shrink this background a little if this is not selected
			if (tabPlacement == TOP) {
				super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h - 1, false); // just shrink height a bit for this
			}
			else {
				super.paintTabBackground(g, tabPlacement, tabIndex, x, y + 1, w, h - 1, false); // shrink top and height a bit for this
			}
		}
		else {
			super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected); // case for selected tab
		}
		// The mouse-over fill is drawn only for an enabled, unselected tab under the mouse, using
		// the same shrunken geometry as the background above.
		if (showMouseOver && !isSelected && _mouseEnter && tabIndex == _indexMouseOver && _tabPane.isEnabledAt(_indexMouseOver)) {
			if (!GuiSettings.isDockingTabAreaShowBorder()) {
				paintTabBackgroundMouseOver(g, tabPlacement, tabIndex, x, y, w, h, false, mouseoverBackground, mouseoverBackground);
			}
			else {
				if (tabPlacement == TOP) {
					paintTabBackgroundMouseOver(g, tabPlacement, tabIndex, x, y, w, h - 1, false, mouseoverBackground, mouseoverBackground);
				}
				else {
					paintTabBackgroundMouseOver(g, tabPlacement, tabIndex, x, y + 1, w, h - 1, false, mouseoverBackground, mouseoverBackground);
				}
			}
		}
	}

	/**
	 * The rollover handlers are used only when mouse-over painting is enabled; otherwise the
	 * superclass listener is kept.
	 */
	@Override
	protected MouseListener createMouseListener() {
		if (!showMouseOver) {
			return super.createMouseListener();
		}
		else {
			return new RolloverMouseHandler();
		}
	}

	@Override
	protected MouseMotionListener createMouseMotionListener() {
		if (!showMouseOver) {
			return super.createMouseMotionListener();
		}
		else {
			return new RolloverMouseMotionHandler();
		}
	}

	/**
	 * Fills the tab polygon with a gradient. TOP and BOTTOM pass true and LEFT and RIGHT pass
	 * false, and BOTTOM and RIGHT swap the start and end colours compared with TOP and LEFT.
	 */
	protected void paintTabBackgroundMouseOver(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected,
			Color backgroundUnselectedColorStart, Color backgroundUnselectedColorEnd) {
		Graphics2D g2d = (Graphics2D) g;
		Polygon polygon = getTabPolygon(tabPlacement, x, y, w, h, tabIndex, isSelected);

		switch (tabPlacement) {
		case LEFT:
			JideSwingUtilities.fillGradient(g2d, polygon, backgroundUnselectedColorStart, backgroundUnselectedColorEnd, false);
			break;
		case BOTTOM:
			JideSwingUtilities.fillGradient(g2d, polygon, backgroundUnselectedColorEnd, backgroundUnselectedColorStart, true);
			break;
		case RIGHT:
			JideSwingUtilities.fillGradient(g2d, polygon, backgroundUnselectedColorEnd, backgroundUnselectedColorStart, false);
			break;
		case TOP:
		default:
			JideSwingUtilities.fillGradient(g2d, polygon, backgroundUnselectedColorStart, backgroundUnselectedColorEnd, true);
		}
	}

	/**
	 * Adds the configured offsets to the superclass insets. For TOP with a vertical offset of 4,
	 * the top inset grows by 4. For LEFT and RIGHT, the horizontal offset is added to top, along
	 * the tab run.
	 */
	@Override
	protected Insets getTabAreaInsets(int tabPlacement) {
		Insets tabAreaInsets = super.getTabAreaInsets(tabPlacement);
		switch (tabPlacement) {
		case LEFT:
			tabAreaInsets.top += GuiSettings.getDockingTabAreaOffsetHorizontal(); //left
			tabAreaInsets.left += GuiSettings.getDockingTabAreaOffsetVertical(); //top
			break;
		case BOTTOM:
			tabAreaInsets.bottom += GuiSettings.getDockingTabAreaOffsetVertical();
			break;
		case RIGHT:
			tabAreaInsets.top += GuiSettings.getDockingTabAreaOffsetHorizontal(); //right
			tabAreaInsets.right += GuiSettings.getDockingTabAreaOffsetVertical(); //top
			break;
		case TOP:
		default:
			tabAreaInsets.top += GuiSettings.getDockingTabAreaOffsetVertical();
		}
		return tabAreaInsets;
	}

	/**
	 * The horizontal offset minus 4; for example, an offset of 10 gives 6, and any offset below 4
	 * gives a negative margin.
	 */
	protected int getLeftMargin() {
		return GuiSettings.getDockingTabAreaOffsetHorizontal() - 4;
	}
}
