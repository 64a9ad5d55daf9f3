/*
 * Supplies the JIDE tabbed pane's per-tab gradient colours by looking up the view behind each tab.
 * Each background is chosen in turn: red when the tab holds no DockableFrame, then a cached
 * under-construction colour, then the view's own content background when the settings ask for it
 * on the selected tab, and otherwise the configured or tab's own selected colour, or a cached
 * unselected colour.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SwingConstants;

public class GradientColorProvider implements JideTabbedPane.GradientColorProvider {
    private final JideTabbedPane tabbed;
    
    /**
     * These three may be null, in which case the tab's own background or foreground at that index
     * is used instead.
     */
    private final Color selectedBackgroundTop;
    private final Color selectedBackgroundBottom;
    
    private final Color unselectedForeground;
    
    public GradientColorProvider(JideTabbedPane tabbed) {
        this(
                tabbed,
                null,
                null,
                null);
    }
    
    public GradientColorProvider(
            JideTabbedPane tabbed,
            Color selectedBackgroundTop,
            Color selectedBackgroundBottom,
            Color unselectedForeground) {
        this.tabbed = tabbed;
        
        this.selectedBackgroundBottom = selectedBackgroundBottom;
        this.selectedBackgroundTop = selectedBackgroundTop;
        this.unselectedForeground = unselectedForeground;
    }
    
    /**
     * Only DockableFrame tabs map to a view; any other component yields null, which both
     * background getters render as red.
     */
    private IView getView(int i) {
        Component component = tabbed.getComponentAt(i);
        if (component instanceof DockableFrame) {
            return DockableViewManager.get((DockableFrame) component);
        } else {
            return null;
        }
    }
    
    private boolean isSelected(int i) {
        return tabbed.getSelectedIndex() == i;
    }
    
    private Color getSelectedBackgroundBottom(int i) {
        return selectedBackgroundBottom == null ? tabbed.getBackgroundAt(i) : selectedBackgroundBottom;
    }
    
    private Color getSelectedBackgroundTop(int i) {
        return selectedBackgroundTop == null ? tabbed.getBackgroundAt(i) : selectedBackgroundTop;
    }
    
    private Color getUnselectedForeground(int i) {
        return unselectedForeground == null ? tabbed.getForegroundAt(i) : unselectedForeground;
    }
    
    public Color getTopBackgroundAt(int i) {
        IView view = getView(i);
        if (view == null) {
            return Color.RED;
        } else if (view.getContext().isUnderConstruction()) {
            // Under-construction views use one unselected key for both top and bottom, so
            // unselected tabs get a flat colour; only the selected tab gets separate top and
            // bottom keys.
            return GuiGetter.getCachedColor(
                    view,
                    isSelected(i) ? "underconstruction-docking-selectedtab-top-background"
                            : "underconstruction-docking-unselectedtab-background");
        } else if (GuiSettings.isDockingSelectedTabTopBackgroundUseContentBackground() && isSelected(i)) {
            return getTabBackgroundFromView(view);
        } else {
            return isSelected(i) ? getSelectedBackgroundTop(i) : GuiGetter.getCachedColor(
                    view,
                    "docking-unselectedtab-top-background");
        }
    }

    /**
     * Picks the view edge that meets the tab strip: the bottom background when tabs sit at the
     * bottom, the top background for every other placement.
     */
    protected Color getTabBackgroundFromView(IView view) {
    	switch(GuiSettings.getDockingTabPlacement()) {
	    	case SwingConstants.BOTTOM: 
	    		return view.getBottomBackground(true);
	    	default:
	    		return view.getTopBackground(true);
    	}			
	}

	/**
	 * Bottom half of the gradient; mirrors getTopBackgroundAt but uses the bottom keys and the
	 * bottom content-background setting.
	 */
	public Color getBackgroundAt(int i) {
        IView view = getView(i);
        if (view == null) {
            return Color.RED;
        } else if (view.getContext().isUnderConstruction()) {
            return GuiGetter.getCachedColor(
                    view,
                    isSelected(i) ? "underconstruction-docking-selectedtab-bottom-background"
                            : "underconstruction-docking-unselectedtab-background");
        } else if (GuiSettings.isDockingSelectedTabBottomBackgroundUseContentBackground() && isSelected(i)) {
            return getTabBackgroundFromView(view);
        } else {
            return isSelected(i) ? getSelectedBackgroundBottom(i) : GuiGetter.getCachedColor(
                    view,
                    "docking-unselectedtab-bottom-background");
        }
    }
    
    public Color getForegroundAt(int i) {
        // The selected tab always keeps the pane's own foreground; only unselected tabs take the
        // override.
        return isSelected(i) ? tabbed.getForegroundAt(i) : getUnselectedForeground(i);
    }
    
    public float getGradientRatio(int i) {
        // Constant midpoint for every tab.
        return 0.5f;
    }
}
