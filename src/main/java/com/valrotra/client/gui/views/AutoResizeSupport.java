/*
 * Sizes the window around a view to fit that view's preferred content size, for views whose
 * configuration sets autoResize. create reads optional min and max bounds and registers the new
 * instance in a static weak map, with the view's description and perspective name as the value, so
 * that the static prepareForLayoutChange can reach every instance of a perspective. autoResize
 * builds a target size from the data provider's preferred size, the title bar height, the bounds
 * and the container insets. It resizes only when the content hash differs from the last one, and
 * prefers a size stored by storeCurrentSize for that hash. A location captured before a layout
 * change is applied once, on the next resize. Each step acts only when the view floats in a
 * FloatingContainer, or is the only view of an enclosing floating view whose root is the view's
 * enclosing composite view.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.ViewTitleArea;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.FloatingContainer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class AutoResizeSupport {
    private static Logger log = Logger.getLogger(AutoResizeSupport.class);
    
    /**
     * Identifies a view by its description and perspective name; equals and hashCode compare both
     * fields and dereference them, so neither may be null.
     */
    private static class AutoResizableViewKey {
        private ViewDescription viewDescription;
        private String perspectiveName;
        
        private AutoResizableViewKey(ViewDescription viewDescription, String perspectiveName) {
            this.viewDescription = viewDescription;
            this.perspectiveName = perspectiveName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AutoResizableViewKey that = (AutoResizableViewKey) o;

            if (!perspectiveName.equals(that.perspectiveName)) return false;
            if (!viewDescription.equals(that.viewDescription)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = viewDescription.hashCode();
            result = 31 * result + perspectiveName.hashCode();
            return result;
        }
        
        @Override
        public String toString() {
            return "ARVK{" +
                    "viewDescription=" + viewDescription +
                    ", perspectiveName='" + perspectiveName + '\'' +
                    '}';
        }
    }

    /**
     * Keyed by the support instance, so an entry drops out once its instance is no longer strongly
     * reachable; every read and write synchronizes on the map itself.
     */
    private static final Map<AutoResizeSupport, AutoResizableViewKey> supportMap = new WeakHashMap<>();
    
    /**
     * For every registered instance of the given perspective, looks up the view by its description
     * and resets that instance, so the next autoResize runs even when the content is unchanged and
     * moves the window back to its current location.
     */
    public static void prepareForLayoutChange(IPerspective perspective) {
        if(perspective == null) {
            return;
        }
        synchronized(supportMap) {
            for (Map.Entry<AutoResizeSupport, AutoResizableViewKey> entry : supportMap.entrySet()) {
                AutoResizableViewKey key = entry.getValue();
                if(key.perspectiveName.equals(perspective.getPerspectiveName())) {
                    AutoResizeSupport autoResizeSupport = entry.getKey();
                    // A WeakHashMap entry can report a null key when its referent has been cleared
                    // during iteration.
                    if (autoResizeSupport != null) {
                       autoResizeSupport.prepareForLayoutChange(perspective.get(key.viewDescription));
                    }
                }
            }
        }
    }

    // optional size bounds; null means unbounded
    
    private Dimension minSize = null;
    /**
     * Null means no upper bound; both bounds come from the ui node in create.
     */
    private Dimension maxSize = null;
    /**
     * Window location captured by prepareForLayoutChange; autoResize uses it for one resize and
     * then clears it.
     */
    private Point location = null;

    /**
     * Content hash of the last resize; null before any resize and after a layout change, and while
     * null storeCurrentSize stores nothing.
     */
    private String lastHash = null;
    
    /**
     * Total window sizes by content hash, written by storeCurrentSize; a later store for the same
     * hash replaces the earlier size.
     */
    private final Map<String,Dimension> cachedSizes = new HashMap<>();

    /**
     * Returns null unless the view's own configuration node sets autoResize, which defaults to
     * false, so callers must handle null. The ui node may be null, and minsize or maxsize is read
     * only when that child exists. The view must have a perspective, since its name is needed for
     * registration.
     */
    public static AutoResizeSupport create(IView view, CfgNode uiNode) throws CfgException {
        CfgNode node = view.getCfgNode();
        boolean autoResize = Getter.getBooleanAttribute(node, "autoResize", false);
        if(!autoResize) {
            return null;
        }
        Dimension minSize = null;
        Dimension maxSize = null;
        if(uiNode != null) {
            if (uiNode.hasChild("minsize")) {
                minSize = Getter.getDimension(uiNode, "minsize");
            }
            if (uiNode.hasChild("maxsize")) {
                maxSize = Getter.getDimension(uiNode, "maxsize");
            }
        }
        AutoResizeSupport autoResizeSupport = new AutoResizeSupport(minSize, maxSize);
        synchronized(supportMap) {
            supportMap.put(autoResizeSupport, new AutoResizableViewKey(view.getDescription(), view.getPerspective().getPerspectiveName()));
        }
        return autoResizeSupport;
    }
    
    private AutoResizeSupport(Dimension minSize, Dimension maxSize) {
        this.maxSize = maxSize;
        this.minSize = minSize;
    }
    
    /**
     * Returns the size of the outer window, or null when the view has no frame or neither floating
     * case applies, in which case storeCurrentSize keeps nothing.
     */
    private Dimension getCurrentTotalSize(IView view) {
        DockableFrame frame = view.getDockableFrame();
        if(frame == null) {
            return null;
        }
        if(view.isFloating()) {
            // if view is floating, then find its parent window
            Container parent = frame.getParent();
            // Walks up from the frame to the first FloatingContainer; if none is found the loop
            // ends on null and the method falls through to null.
            while((parent != null) && !(parent instanceof FloatingContainer)) {
                parent = parent.getParent();
            }
            if(parent != null) {
                return parent.getSize();
            }
        } else {
            // if view is embedded in a floating view which contains only this view,
            // then inherit the size of the floating view
            ICompositeView compositeView = ViewUtils.getEnclosingCompositeView(view);
            IFloatingView floatingView = ViewUtils.getEnclosingFloatingView(view);
            if(floatingView != null) {
                // Compared by identity: only a floating view rooted at this view's own composite
                // view and holding exactly one view counts as this view's window.
                if(floatingView.getRoot() == compositeView) {
                    IView[] containedViews = floatingView.getContainedViews();
                    if(containedViews.length == 1) {
                        return floatingView.getSize();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears the hash so the next autoResize is not skipped, and remembers where the window is
     * now.
     */
    private void prepareForLayoutChange(IView view) {
        lastHash = null;
        location = getCurrentLocation(view);
    }
    
    /**
     * Follows the same two cases as getCurrentTotalSize but returns the window location instead of
     * its size.
     */
    private Point getCurrentLocation(IView view) {
        DockableFrame frame = view.getDockableFrame();
        if(frame == null) {
            return null;
        }
        if(view.isFloating()) {
            // if view is floating, then find its parent window
            Container parent = frame.getParent();
            while((parent != null) && !(parent instanceof FloatingContainer)) {
                parent = parent.getParent();
            }
            if(parent != null) {
                return parent.getLocation();
            }
        } else {
            // if view is embedded in a floating view which contains only this view,
            // then inherit the location of the floating view
            ICompositeView compositeView = ViewUtils.getEnclosingCompositeView(view);
            IFloatingView floatingView = ViewUtils.getEnclosingFloatingView(view);
            if(floatingView != null) {
                if(floatingView.getRoot() == compositeView) {
                    IView[] containedViews = floatingView.getContainedViews();
                    if(containedViews.length == 1) {
                        return floatingView.getLocation();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null, which makes autoResize do nothing, when the view has no frame or neither
     * floating case applies. Example: preferred 300x200 plus a title offset of 0x35 gives 300x235;
     * a minSize of 400x100 raises it to 400x235; a maxSize of 350x500 lowers it to 350x235.
     */
    private Dimension getPreferredAutosize(IView view, Dimension preferredSize) {
        DockableFrame frame = view.getDockableFrame();
        if(frame == null) {
            return null;
        }

        // first, get the size of the view title area
        Dimension referenceTitleBarSize = getTitleBarOffset(view, frame);
        // then adjust preferred size so that view content will fit into the available place
        Dimension total = new Dimension(preferredSize.width + referenceTitleBarSize.width, preferredSize.height + referenceTitleBarSize.height);
        // The bounds clamp the content size before insets are added, so the final size can exceed
        // maxSize by the insets.
        if(minSize != null) {
            total.width = Math.max(minSize.width, total.width);
            total.height = Math.max(minSize.height, total.height);
        }
        if(maxSize != null) {
            total.width = Math.min(maxSize.width, total.width);
            total.height = Math.min(maxSize.height, total.height);
        }
        if(view.isFloating()) {
            // if view is floating, then find its parent window
            Container parent = frame.getParent();
            // Adds the insets of every container between the frame and the FloatingContainer, but
            // not those of the FloatingContainer itself; for example, two containers with 2-pixel
            // insets on each side turn 350x235 into 358x243.
            while((parent != null) && !(parent instanceof FloatingContainer)) {
                Insets insets = parent.getInsets();
                total.width += insets.left + insets.right;
                total.height += insets.top + insets.bottom;
                parent = parent.getParent();
            }
            if(parent != null) {
                return total;
            }
        } else {
            // only applies if view is embedded in a floating view which contains only this view
            ICompositeView compositeView = ViewUtils.getEnclosingCompositeView(view);
            IFloatingView floatingView = ViewUtils.getEnclosingFloatingView(view);
            if(floatingView != null) {
                if(floatingView.getRoot() == compositeView) {
                    IView[] containedViews = floatingView.getContainedViews();
                    if(containedViews.length == 1) {
                        return total;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Only a height is ever returned. A frame title bar counts as a fixed 35 pixels and takes
     * precedence over the view title bar. Otherwise, when the view shows its own title bar, the
     * height is the preferred height of its ViewTitleArea widget, found through the WidgetFactory
     * by tag and class. If neither bar is shown, the offset is zero.
     */
    private Dimension getTitleBarOffset(IView view, DockableFrame frame) {
        // a fixed default is used for the frame title bar; the view title area
        // height is taken from the widget factory
        if(frame.isShowTitleBar()) {
            return new Dimension(0, 35);
        }
        if(view.isShowViewTitleBar()) {
            try {
                String tagForWidget = WidgetFactory.instance().getFirstTagForWidget(ViewTitleArea.class, true);
                @SuppressWarnings("unchecked")
                Class<IWidget> widgetClass = (Class<IWidget>) WidgetFactory.instance().getWidgetClass(tagForWidget);
                IWidget viewTitleArea = WidgetFactory.instance().getWidgetByName(view, "ViewTitleArea", widgetClass);
                Dimension preferredSize = viewTitleArea.getComponent().getPreferredSize();
                return new Dimension(0, preferredSize.height);
            } catch(Exception e) {
                log.error("Error determining preferred size of view title area, using default");
                return new Dimension(0, 35);
            }
        }
        return new Dimension(0,0);
    }

    /**
     * The container is looked up again inside the runnable, at the time it runs on the Swing
     * thread, not when the resize is scheduled. A floating view's FloatingContainer gets setSize;
     * an embedded single view's floating view gets setSize with the cached flag passed through.
     * The location is applied only when one was captured.
     */
    private void resizeContainer(final IView view, final Dimension size, final boolean cached, final Point location) {
        SwingThreadRunner.waitForSwingUpdate();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DockableFrame frame = view.getDockableFrame();
                if(frame == null) {
                    return;
                }
                if(view.isFloating()) {
                    // if view is floating, then find its parent window
                    Container parent = frame.getParent();
                    while((parent != null) && !(parent instanceof FloatingContainer)) {
                        parent = parent.getParent();
                    }
                    if(parent != null) {
                        parent.setSize(size);
                        if(location != null) {
                            parent.setLocation(location);
                        }
                    }
                } else {
                    // if view is embedded in a floating view which contains only this view,
                    // then resize the floating view
                    ICompositeView compositeView = ViewUtils.getEnclosingCompositeView(view);
                    IFloatingView floatingView = ViewUtils.getEnclosingFloatingView(view);
                    if(floatingView != null) {
                        if(floatingView.getRoot() == compositeView) {
                            IView[] containedViews = floatingView.getContainedViews();
                            if(containedViews.length == 1) {
                                floatingView.setSize(size, cached);
                                if(location != null) {
                                    floatingView.setLocation(location);
                                }
                            }
                        }
                    }
                }
            }
        };
        SwingThreadRunner.invokeLater(runnable);
    }

    /**
     * Stores the current total size of the view for the current content hash.
     */
    public void storeCurrentSize(IView view) {
        // store this size ONLY if current content hash is not null ; this is to avoid storing sizes
        // for views that have never had any content.
        if(lastHash != null) {
            // Outside the two floating cases this is null and nothing is cached for the hash.
            Dimension currentTotalSize = getCurrentTotalSize(view);
            if(currentTotalSize != null) {
                cachedSizes.put(lastHash, currentTotalSize);
            }
        }
    }
    
    /**
     * Order matters: if no preferred autosize can be computed, the method returns before touching
     * lastHash or location, so both are kept for a later call. The data provider must return a
     * non-null content hash.
     */
    public void autoResize(IView view, IAutoResizeDataProvider dataProvider) {
        Dimension preferredSize = dataProvider.getPreferredSize();
        Dimension preferredAutosize = getPreferredAutosize(view, preferredSize);
        if(preferredAutosize == null) {
            return;
        }
        
        String contentHash = dataProvider.getContentHash();
        // An unchanged hash skips the resize, so repeated calls with the same content leave a size
        // the user has set alone.
        if(contentHash.equals(lastHash)) {
            return;
        }
        
        lastHash = contentHash;
        // Taken and cleared before resizing, so a captured location applies to exactly one resize.
        Point cachedLocation = location;
        // the remembered location is used only for the next resize
        location = null;
        // Example: content "a" is first shown at its preferred size; the user resizes and
        // storeCurrentSize keeps that size under "a"; content "b" gets its preferred size; when
        // "a" returns, the stored size is used and cached is true.
        Dimension cachedDimension = cachedSizes.get(contentHash);
        boolean cached = cachedDimension != null;
        resizeContainer(view, cached ? cachedDimension : preferredAutosize, cached, cachedLocation);
    }

}
