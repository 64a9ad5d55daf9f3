/*
 * Runs the docking for one composite view by wrapping a JIDE DefaultDockingManager, with one
 * DockableFrame and one frame listener per IView it adds. A static frame-to-view map shared by all
 * instances lets static code find the view behind any frame. Events passed to dispatch queue up in
 * collectedEvents. A background EventConsumer thread groups them into batches by time gaps and
 * then activates or deactivates each affected view to match its current visibility. Layouts are
 * loaded, reset and saved through the docking manager. dismiss stops the thread, detaches
 * listeners and frames, and disposes the manager later on the Swing thread; the instance is
 * unusable afterwards.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.GradientColorProvider;
import com.valrotra.client.Application;
import com.valrotra.client.commands.CloneView;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.configuration.Getter;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class DockableViewManager {
    private static Logger log = Logger.getLogger(DockableViewManager.class);

    private DefaultDockingManager dockingManager;
    /**
     * Static, so it is shared by every manager instance. Entries are added in add, removed in
     * removeViewFrame and dismiss, and all cleared by reset.
     */
    private static Hashtable<DockableFrame, IView> framesToViews = new Hashtable<DockableFrame, IView>();
    /**
     * Saved by hide after the floating frames are hidden, and re-activated by show.
     */
    private DockableFrame lastActiveFrame = null;
    /**
     * Held weakly, so getComposite can return null once the composite is gone or after dismiss has
     * wrapped null.
     */
    private WeakReference<ICompositeView> composite;
    private IViewFactory viewFactory;
    private Container container;
    private Customizer customizer;
    /**
     * Decided once in the constructor and read by Customizer for every tabbed pane it customizes.
     */
    private boolean suppressShadowBorder;

    /**
     * True only while loadLayoutFrom or resetLayout runs; package code reads it through
     * isLoadingLayout.
     */
    private boolean loadingLayout = false;
    private final boolean showAutohideViewsOnMouseOver;

    /**
     * Background thread that wakes every 150 ms, or sooner when dispatch interrupts it. On each
     * pass it handles every batch that is ready at that moment.
     */
    private class EventConsumer extends Thread {
        /**
         * Set by dismiss; the loop checks it once per pass, so the thread ends after its current
         * sleep and batch work.
         */
        private boolean dismissed = false;

        @Override
        public void run() {
            while (!dismissed) {
                boolean sleptWell = true;
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interruption means dispatch has added an event; this flag only changes
                    // the log prefix, because the batch logic is the same either way.
                    sleptWell = false;
                }
                /*
                 * comes here if sleep has expired or if event consumer has been interrupted because a new event 
                 * has been collected
                 */

                synchronized (collectedEvents) {
                    // One timestamp serves every batch taken in this pass. The collectedEvents
                    // lock is held throughout, so dispatch blocks until the pass ends.
                    long now = System.currentTimeMillis();
                    List<DockableViewEvent> eventsToHandle = getEventsToHandleInBatch(sleptWell, now);
                    while (eventsToHandle != null) {
                        handleEventsInBatch(eventsToHandle);
                        eventsToHandle = getEventsToHandleInBatch(sleptWell, now);
                    }
                }

            }
        }

        /**
         * Removes duplicate views while keeping first-seen order, so several events for one view
         * lead to a single check of its current state.
         */
        private void handleEventsInBatch(List<DockableViewEvent> eventsToHandle) {
            List<IView> viewsInBatch = new LinkedList<IView>();
            for (DockableViewEvent event : eventsToHandle) {
                IView view = event.getView();
                if (!viewsInBatch.contains(view)) {
                    viewsInBatch.add(view);
                }
            }
            /* write debug log information */
            if (GuiSettings.isLogDockingEvents()) {
                StringBuilder b = new StringBuilder();
                b.append("=======================================================================================\n");
                for (IView view : viewsInBatch) {
                    if (view.getPerspective() == null) {
                        b.append(view).append(" ::: no perspective\n");
                        continue;
                    }
                    b.append(view).append(" ::: visible=").append(view.isVisibleForUser()).append(" ::: active=")
                        .append(view.getPerspective().isViewActivated(view)).append(" ::: ");
                    if (view.isVisibleForUser()) {
                        if (view.getPerspective().isViewActivated(view)) {
                            b.append("already active");
                        } else {
                            b.append("activating");
                        }
                    } else {
                        if (view.getPerspective().isViewActivated(view)) {
                            b.append("deactivating");
                        } else {
                            b.append("already inactive");
                        }
                    }
                    b.append("\n");
                }
                b.append("=======================================================================================");
                // Uses debug when enabled and info otherwise, so the dump still shows when the
                // docking-event setting is on.
                if (log.isDebugEnabled()) {
                    log.debug("handleEventsInBatch\n" + b);
                } else {
                    log.info("handleEventsInBatch\n" + b);
                }
            }

            for (IView view : viewsInBatch) {
                activateOrDeactivateViewIfNecessary(view);
            }
        }

        /**
         * Compares what the user sees with the perspective's activation flag. On activation,
         * executeOnActivate runs before the flag is set. On deactivation, the flag is cleared
         * first and then a composite's children are deactivated. Views without a perspective are
         * ignored.
         */
        private void activateOrDeactivateViewIfNecessary(IView view) {
            if (view.getPerspective() == null) {
                return;
            }
            boolean viewActivated = view.getPerspective().isViewActivated(view);
            boolean visibleForUser = view.isVisibleForUser();
            if (visibleForUser && !viewActivated) {
                view.executeOnActivate();
                view.getPerspective().setViewActivated(view, true);
            } else if (!visibleForUser && viewActivated) {
                view.getPerspective().setViewActivated(view, false);
                if (view instanceof ICompositeView) {
                    ((ICompositeView) view).deactivateChildren();
                }
            }
        }

        /**
         * Return sub list of processed events, remove them from collector or return null if nothing should be processed
         * now
         */
        private List<DockableViewEvent> getEventsToHandleInBatch(boolean sleptWell, long now) {
            // Nothing is queued, so the run loop stops asking for batches.
            if (collectedEvents.isEmpty()) {
                return null;
            }
            int numberOfEvents = collectedEvents.size();
            int gapAt = -1;
            long gap = -1;
            // Looks for the first pair of neighbouring events more than 100 ms apart. Example:
            // timestamps 0, 30, 200 with now=260 give gaps of 30 and 170, so gapAt=1 and the first
            // two events form the batch. On the next call only 200 is left, 260-200=60 is not over
            // 100, and null is returned.
            for (int earlierIndex = 0; earlierIndex < numberOfEvents; earlierIndex++) {
                long timeStampEarlier = collectedEvents.get(earlierIndex).getTimestamp();
                long timeStampLater;
                // The last event is measured against now, so a trailing burst is handled only
                // after it has been quiet for more than 100 ms.
                if (earlierIndex + 1 == numberOfEvents) {
                    timeStampLater = now;
                } else {
                    timeStampLater = collectedEvents.get(earlierIndex + 1).getTimestamp();
                }
                if (timeStampLater - timeStampEarlier > 100) {
                    gapAt = earlierIndex;
                    gap = timeStampLater - timeStampEarlier;
                    break;
                }
            }
            // Either every neighbouring gap is 100 ms or less, or the last event is too recent.
            if (gapAt == -1) {
                /* no gap yet */
                return null;
            }
            // The only gap found lies after the newest event, so the whole queue is one batch.
            if (gapAt + 1 == numberOfEvents) {
                /* no gap between the events, but the last one is old enough to handle all of them now */
                if (GuiSettings.isLogDockingEvents()) {
                    String prefix = (sleptWell ? "getEventsToHandleInBatch ::: "
                        : "getEventsToHandleInBatch (after interruption/new event) ::: ")
                    + collectedEvents.size() + " ::: ";
                    if (log.isDebugEnabled()) {
                        log.debug(prefix + "no gap in collected events, handling all events in single batch");
                    } else {
                        log.info(prefix + "no gap in collected events, handling all events in single batch");
                    }
                }
                ArrayList<DockableViewEvent> connectedEvents = new ArrayList<DockableViewEvent>(collectedEvents);
                collectedEvents.clear();
                return connectedEvents;
            }
            // subList is a view into collectedEvents, so it is copied first. Clearing the view
            // then removes exactly those events from the queue.
            List<DockableViewEvent> temporaryConnectedEvents = collectedEvents.subList(0, gapAt + 1);
            ArrayList<DockableViewEvent> connectedEvents = new ArrayList<DockableViewEvent>(temporaryConnectedEvents);
            if (GuiSettings.isLogDockingEvents()) {
                String prefix = (sleptWell ? "getEventsToHandleInBatch ::: "
                    : "getEventsToHandleInBatch (after interruption/new event) ::: ")
                    + collectedEvents.size() + " ::: ";
                if (log.isDebugEnabled()) {
                    log.debug(prefix + "found gap of " + gap + "ms @ " + gapAt + ", handling " + connectedEvents.size()
                        + " event(s) in batch");
                } else {
                    log.info(prefix + "found gap of " + gap + "ms @ " + gapAt + ", handling " + connectedEvents.size()
                        + " event(s) in batch");
                }
            }
            temporaryConnectedEvents.clear();
            return connectedEvents;
        }

        /**
         * Only sets the flag; the thread is not interrupted here.
         */
        public void dismiss() {
            dismissed = true;
        }
    }

    /**
     * Created along with the manager and started at the end of the constructor.
     */
    private EventConsumer eventConsumer = new EventConsumer();

    /**
     * The container's background is saved before configure and written back after it, so the
     * container keeps its earlier background.
     */
    public DockableViewManager(ICompositeView compositeView, IViewFactory viewFactory, Container container, Views views) {
        showAutohideViewsOnMouseOver = Application.instance().getBooleanSetting(
            "client-show-autohideviews-on-mouseover", true);
        Color background = container.getBackground();
        setComposite(compositeView);
        this.viewFactory = viewFactory;

        /*
         * shadow border only for the root composite, and for floating roots only if configured
         */
        boolean root = getComposite().getParent() == null;
        boolean floatingRoot = getComposite().getParent() instanceof IFloatingView;
        // A nested composite is always suppressed. A floating root is suppressed unless the
        // floating setting allows the shadow border. A composite with no parent is never
        // suppressed.
        suppressShadowBorder = (!root && !floatingRoot) || (floatingRoot && !GuiSettings.isShadowBorderInFloating());

        configure(viewFactory, container, views);
        container.setBackground(background);
        // Started last, after the frames and listeners exist.
        eventConsumer.start();
    }

    /**
     * Refreshes every frame of the given manager, then gives the tabbed pane holding this view's
     * frame the cached selected-tab foreground. A null manager, or a frame outside a tabbed pane,
     * ends early.
     */
    public static void updatePresentation(DockingManager manager, IView view) {
        if (manager == null) {
            return;
        }
        Collection<String> allFrames = manager.getAllFrames();
        for (String name : allFrames) {
            updatePresentation(manager.getFrame(name));
        }
        JideTabbedPane parent = ViewUtils.getTabbedParent(view.getDockableFrame());
        if (parent == null) {
            return;
        }
        ComponentFactory.setForeground(parent, GuiGetter.getCachedColor(view, "docking-selectedtab-foreground"));
    }

    /**
     * Frames with no registered view are skipped. Autohide frames get a line border, and all other
     * frames get an empty border.
     */
    private static void updatePresentation(final DockableFrame frame) {
        IView view = get(frame);
        if (view == null) {
            return;
        }
        view.updatePresentation();
        if (frame.isAutohide() || frame.isAutohideShowing()) {
            frame.setBorder(ComponentFactory.createLineBorder());
        } else {
            frame.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    public DefaultDockingManager getDockingManager() {
        return dockingManager;
    }

    public void validate() {
        container.validate();
    }

    private void configure(IViewFactory viewFactory, Container container, Views views) {
        this.container = container;
        IFrameWrapper frameWrapper = viewFactory.getFrameWrapper();
        RootPaneContainer rootPaneContainer = frameWrapper.getRootPaneContainer();
        // Built on the frame wrapper's root pane container, with this manager's container as its
        // content area.
        dockingManager = new DefaultDockingManager(rootPaneContainer, container);
        configure(dockingManager);
        // Frames are added between beginLoadLayoutData and resetToDefault, which lays the added
        // frames out in their default positions.
        dockingManager.beginLoadLayoutData();
        for (IView view : views.getViews()) {
            add(view);
        }
        dockingManager.resetToDefault();

    }

    /**
     * Detaches the listener before removing the frame, so the removal does not reach this view's
     * listener. The static map entry is removed last, using the frame the view still references.
     */
    public void removeViewFrame(IView view) {
        view.getDockableFrame().removeDockableFrameListener(viewsToListeners.get(view));
        viewsToListeners.remove(view);
        dockingManager.removeFrame(view.getDockableFrame().getKey());
        dockingManager.removeFromHiddenFrames(view.getDockableFrame().getKey());
        view.getDockableFrame().getRootPane().removeAll();
        view.getDockableFrame().removeAll();
        view.getDockableFrame().dispose();
        framesToViews.remove(view.getDockableFrame());
    }

    /**
     * The frame's key is the description name. The frame is entered in the static map before
     * customizing and registering, so get(frame) already works for the customizer and the docking
     * manager.
     */
    public void add(IView view) {
        DockableFrame dockableFrame = new DockableFrame(view.getDescription().getName());
        framesToViews.put(dockableFrame, view);
        dockableFrame.getContentPane().add(view.getContent());
        view.setDockableFrame(dockableFrame);
        // The frame customizer is optional and is used only when the factory supplies an outline
        // controller factory.
        if (viewFactory.getViewOutlineControllerFactory() != null) {
            IDockableFrameCustomizer dockableFrameCustomizer = viewFactory.getViewOutlineControllerFactory()
                .getDockableFrameCustomizer();
            if (dockableFrameCustomizer != null) {
                dockableFrameCustomizer.customize(view, dockableFrame);
            }
        }
        dockingManager.addFrame(view.getDockableFrame());
        // Kept in viewsToListeners so removeViewFrame and dismiss can detach this exact listener.
        ViewDockableFrameListener listener = new ViewDockableFrameListener(view);
        viewsToListeners.put(view, listener);
        view.getDockableFrame().addDockableFrameListener(listener);
    }

    /**
     * Protected so subclasses can change the settings. Sidebar rollover follows the mouse-over
     * setting, and frame bounds, frame state and preferences are not used. The tabbed-pane
     * Customizer is kept so dismiss can reset it. Popup menus come from the outline controller
     * factory when one exists, and otherwise from ViewPopupMenuCustomizer.
     */
    protected void configure(DefaultDockingManager dockingManager) {
        dockingManager.setSidebarRollover(showAutohideViewsOnMouseOver);
        dockingManager.setHeavyweightComponentEnabled(true);
        dockingManager.setUseFrameBounds(false);
        dockingManager.setUseFrameState(false);
        dockingManager.setUsePref(false);
        dockingManager.setShowWorkspace(false);
        dockingManager.setOutlineMode(1);
        dockingManager.setDoubleClickAction(1);
        customizer = new Customizer(this);
        dockingManager.setTabbedPaneCustomizer(customizer);
        if (viewFactory.getViewOutlineControllerFactory() != null) {
            dockingManager.setPopupMenuCustomizer(viewFactory.getViewOutlineControllerFactory()
                .getPopupMenuCustomizer());
        } else {
            dockingManager.setPopupMenuCustomizer(new ViewPopupMenuCustomizer(this));
        }
        dockingManager.setEasyTabDock(true);
        dockingManager.setShowContextMenu(true);
        dockingManager.setUndoLimit(20);
    }

    /**
     * Can be null.
     */
    public ICompositeView getComposite() {
        return composite.get();
    }

    public void show() {
        dockingManager.setFloatingFramesVisible(true);
        if (lastActiveFrame != null) {
            dockingManager.activateFrame(lastActiveFrame.getKey());
        }
    }

    /**
     * The active frame is read after the autohide popup and floating frames are hidden; show
     * activates it again.
     */
    public void hide() {
        dockingManager.hideActiveAutohideFrame();
        dockingManager.setFloatingFramesVisible(false);
        lastActiveFrame = dockingManager.getActiveFrame();
    }

    public boolean loadLayoutFrom(InputStream stream) {
        return loadLayoutFrom(stream, false);
    }

    /**
     * When firstActivate is true, or there is no composite, the auto-resize preparation is
     * skipped. Cloned views are adjusted before the stream is read. The result is the docking
     * manager's load result. On failure only an error is logged, and loadingLayout is cleared in
     * both cases.
     */
    public boolean loadLayoutFrom(InputStream stream, boolean firstActivate) {
        loadingLayout = true;
        ICompositeView compositeView = getComposite();
        if (!firstActivate && compositeView != null) {
            AutoResizeSupport.prepareForLayoutChange(compositeView.getPerspective());
        }
        adjustClonedViews();
        dockingManager.setUseFrameBounds(false);
        dockingManager.setUseFrameState(false);
        boolean success = dockingManager.loadLayoutFrom(stream);
        boolean development = Application.isDevelopment();
        if (success) {
            Collection<IView> views = ViewUtils.getDockableViews(getComposite().getPerspective()).getViews();
            for (IView view : views) {
                // Each view's context configures its frame once the loaded layout is in place.
                view.getContext().configureFrame();
            }
            /*
             * float the development views (except autohide ones) together into the frame of the first one and hide
             * them
             */
            if (development) {
                ArrayList<IView> developmentViews = new ArrayList<IView>();
                for (IView view : views) {
                    if (Getter.getBooleanAttribute(view.getCfgNode(), "development", false)
                        && !view.getDockableFrame().isAutohide() && !view.getDockableFrame().isAutohideShowing()) {
                        developmentViews.add(view);
                    }
                }
                // With no development views nothing happens, and one is floated alone. With more,
                // the first is floated and the others are moved into its frame, which is then
                // shown. All of them are hidden afterwards.
                switch (developmentViews.size()) {
                    case 0:
                        break;
                    case 1:
                        floatView(developmentViews.get(0));
                        break;
                    default:
                        IView firstDevelopmentView = developmentViews.get(0);
                        floatView(firstDevelopmentView);
                        for (int i = 1; i < developmentViews.size(); i++) {
                            IView developmentView = developmentViews.get(i);
                            dockingManager.moveFrame(developmentView.getDockableFrame().getKey(), firstDevelopmentView
                                .getDockableFrame().getKey());
                        }
                        dockingManager.showFrame(firstDevelopmentView.getDockableFrame().getKey());
                        break;
                }
                for (IView view : developmentViews) {
                    dockingManager.hideFrame(view.getDockableFrame().getKey());
                }
            }
            // Floating views whose frames are neither floated nor hidden yet are floated, centered
            // over the application frame, and then hidden.
            for (IView view : views) {
                if (view.isFloating() && view.getDockableFrame() != null) {
                    DockableFrame frame = view.getDockableFrame();
                    if (frame.isFloated() || frame.isHidden()) {
                        continue;
                    }
                    Rectangle bounds = GuiTools.getCenteredPosition(view.getPerspective().getViewFactory()
                        .getFrameWrapper().getFrame(), frame);
                    // Set both before and after floatView, because floatView passes a rectangle
                    // sized from the preferred size; the second call puts the centered bounds
                    // back.
                    frame.setUndockedBounds(bounds);
                    floatView(view);
                    frame.setUndockedBounds(bounds);
                    dockingManager.hideFrame(frame.getKey());
                }
            }
        } else {
            log.error("COULD NOT LOAD LAYOUT");
        }
        loadingLayout = false;
        return success;
    }

    private void floatView(IView view) {
        DockableFrame frame = view.getDockableFrame();
        // The rectangle has the content's preferred size and starts at 0,0.
        dockingManager.floatFrame(frame.getKey(), new Rectangle(view.getContent().getPreferredSize()), true);
    }

    /**
     * Same preparation as loadLayoutFrom, but it applies the default layout and skips the
     * auto-resize step.
     */
    public void resetLayout() {
        loadingLayout = true;
        adjustClonedViews();
        dockingManager.setUseFrameBounds(false);
        dockingManager.setUseFrameState(false);
        dockingManager.resetToDefault();
        loadingLayout = false;
    }

    private void adjustClonedViews() {
        // Stored clones are restored first, and then any clones not stored are hidden.
        CloneView.restoreStoredClonedViews(getComposite().getPerspective());
        CloneView.hideNotStoredClonedViews(getComposite().getPerspective());
    }

    public void saveLayoutTo(OutputStream stream) throws IOException {
        dockingManager.saveLayoutTo(stream);
    }

    /**
     * Static lookup across all managers; returns null for frames that no manager registered.
     */
    public static IView get(DockableFrame frame) {
        return framesToViews.get(frame);
    }

    public JLayeredPane getLayeredPane() {
        return dockingManager.getRootPaneContainer().getLayeredPane();
    }

    /**
     * Hidden, autohide or unavailable frames are not visible, and a showing autohide popup is. A
     * frame that is not the selected tab of its pane is not visible. Maximized or floated frames
     * are visible, and any other frame is visible only while no frame is maximized.
     */
    public boolean isVisible(IView view) {
        DockableFrame frame = view.getDockableFrame();
        if (frame.isHidden()) {
            return false;
        }
        if (frame.isAutohide()) {
            return false;
        }
        if (!frame.isAvailable()) {
            return false;
        }
        if (frame.isAutohideShowing()) {
            return true;
        }
        JideTabbedPane tabbedParent = ViewUtils.getTabbedParent(frame);
        if (tabbedParent != null) {
            if (tabbedParent.getSelectedComponent() != frame) {
                tabbedParent.indexOfComponent(frame);
                tabbedParent.getSelectedComponent();
                return false;
            }
        }

        if (frame.isMaximized()) {
            return true;
        }
        if (frame.isFloated()) {
            return true;
        }
        return dockingManager.getMaximizedFrame() == null;
    }

    /**
     * Runs later on the Swing thread. It records autohide popups that are showing, restores any
     * maximized frame other than this one, and shows the frame if the user cannot see it. The
     * recorded popups are shown again last.
     */
    public void ensureVisibility(final IView view) {
        final DockableFrame frame = view.getDockableFrame();
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("ensuring visibility of " + view);
                }
                Collection<String> allFrames = dockingManager.getAllFrames();
                Collection<String> framesToRestore = new ArrayList<String>();
                for (String key : allFrames) {
                    DockableFrame dockableFrame = dockingManager.getFrame(key);
                    if (dockableFrame.isAutohideShowing()) {
                        framesToRestore.add(key);
                    }
                }
                if (dockingManager.getMaximizedFrame() != frame) {
                    dockingManager.restoreFrame();
                }
                if (!view.isVisibleForUser()) {
                    dockingManager.showFrame(frame.getKey());
                }
                for (String key : framesToRestore) {
                    dockingManager.showFrame(key, false);
                }
            }
        });
    }

    /**
     * Per instance: each view maps to the listener added for it in add.
     */
    private Hashtable<IView, DockableFrameListener> viewsToListeners = new Hashtable<IView, DockableFrameListener>();
    /**
     * Guarded by its own monitor. dispatch appends to it and the EventConsumer drains it in
     * timestamp batches.
     */
    private final LinkedList<DockableViewEvent> collectedEvents = new LinkedList<DockableViewEvent>();

    /**
     * The event is appended under the lock, and the consumer is then interrupted so it checks for
     * batches before its 150 ms sleep ends.
     */
    public void dispatch(DockableViewEvent event) {
        synchronized (collectedEvents) {
            collectedEvents.add(event);
        }
        eventConsumer.interrupt();
    }

    /**
     * No-op customizer that dismiss installs in place of the real Customizer.
     */
    public static class EmptyCustomizer implements DockingManager.TabbedPaneCustomizer {
        @Override
        public void customize(JideTabbedPane jideTabbedPane) {
        }
    }

    /**
     * Stops the consumer, unregisters every view's frame and listener, resets the tab customizer,
     * and removes all frames.
     */
    public void dismiss() {
        eventConsumer.dismiss();

        Enumeration<IView> keys = viewsToListeners.keys();
        while (keys.hasMoreElements()) {
            IView view = keys.nextElement();
            DockableFrame frame = view.getDockableFrame();
            DockableFrameListener listener = viewsToListeners.get(view);
            framesToViews.remove(frame);
            frame.removeDockableFrameListener(listener);
        }
        viewsToListeners.clear();

        customizer.reset();
        customizer = null;
        dockingManager.setPopupMenuCustomizer(null);
        dockingManager.setTabbedPaneCustomizer(new EmptyCustomizer());

        dockingManager.removeAllFrames();
        dockingManager.removeExtraContexts();

        /* dispose the docking manager later on the Swing thread */
        final DefaultDockingManager manager = dockingManager;
        // The fields are nulled here, so any later call that uses the docking manager, the
        // container or the composite fails.
        dockingManager = null;
        container = null;
        viewFactory = null;
        setComposite(null);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                manager.dispose();
            }
        };
        // manager.dispose is deferred to the Swing thread.
        SwingThreadRunner.invokeLater(runnable);
    }

    private void setComposite(ICompositeView composite) {
        // Wrapping null gives a reference whose get returns null.
        this.composite = new WeakReference<ICompositeView>(composite);
    }

    /**
     * The docking manager calls this for each tabbed pane it creates. It holds its manager weakly
     * and keeps each pane's transfer handler so reset can detach them.
     */
    static class Customizer implements DockingManager.TabbedPaneCustomizer {
        private WeakReference<DockableViewManager> manager;

        Customizer(DockableViewManager manager) {
            setManager(manager);
        }

        private Hashtable<JideTabbedPane, EntityTransferHandler> tabbedHandlers = new Hashtable<JideTabbedPane, EntityTransferHandler>();

        @Override
        public void customize(JideTabbedPane tabbedPane) {
            // Root means no parent, or a parent that is a FloatingView.
            boolean isRootComposite = getManager().getComposite().getParent() == null
                        || (getManager().getComposite().getParent() instanceof FloatingView);
            // Only root composites take colors and font from the "desktop" category.
            if (isRootComposite) {
                ComponentFactory.configureColorsAndFont(
                    getManager().getComposite().getContent(),
                    getManager().getComposite(),
                    getManager().getComposite().getLocal(),
                    getManager()
                        .getComposite()
                        .getManager()
                        .getCategory(
                            "desktop"));
            }
            Color background = getManager().getComposite().getContent().getBackground();
            EntityTransferHandler handler = GuiSettings.customizeTabbed(tabbedPane, getManager().suppressShadowBorder,
                background);
            Font font = GuiGetter.getFont(getManager().getComposite(), getManager().getComposite().getLocal(),
                "docking-tab-font");
            /*
             * tab colors are taken from the UIManager defaults
             */
            UIDefaults defaults = UIManager.getDefaults();
            // Tab gradient colors come from the UIManager defaults, not from the view
            // configuration.
            Color unselectedTabForeground = defaults.getColor("JideTabbedPane.unselectedTabTextForeground");
            Color selectedTabBottomBackground = defaults.getColor("JideTabbedPane.selectedTabBackground");
            Color selectedTabTopBackground = defaults.getColor("JideTabbedPane.background");
            tabbedPane.setTabColorProvider(new GradientColorProvider(tabbedPane, selectedTabTopBackground,
                selectedTabBottomBackground, unselectedTabForeground));
            tabbedPane.setFont(font);
            tabbedPane.setSelectedTabFont(font);

            // Non-root panes lose their border unless docking-frame-border is set for the
            // composite; that setting defaults to GuiSettings.isFrameBorder.
            if (!isRootComposite && !GuiGetter.getBoolean(getManager().getComposite(), getManager().getComposite().getLocal(),
                "docking-frame-border", GuiSettings.isFrameBorder())) {
                tabbedPane.setBorder(BorderFactory.createEmptyBorder());
            }
            // Only non-null handlers are recorded, so reset never sees a null handler.
            if (handler != null) {
                tabbedHandlers.put(tabbedPane, handler);
            }
        }

        /**
         * For each recorded pane it removes the handler from the drop target and clears the
         * transfer handler, then forgets them all.
         */
        public void reset() {
            Enumeration<JideTabbedPane> tabbed = tabbedHandlers.keys();
            while (tabbed.hasMoreElements()) {
                JideTabbedPane tabbedPane = tabbed.nextElement();
                EntityTransferHandler handler = tabbedHandlers.get(tabbedPane);
                tabbedPane.getDropTarget().removeDropTargetListener(handler);
                tabbedPane.setTransferHandler(null);
            }
            tabbedHandlers.clear();
        }

        public DockableViewManager getManager() {
            return manager.get();
        }

        public void setManager(DockableViewManager manager) {
            this.manager = new WeakReference<DockableViewManager>(manager);
        }

    }

    /**
     * Clears the shared frame-to-view map for every manager at once.
     */
    public static void reset() {
        framesToViews.clear();
    }

    boolean isLoadingLayout() {
        return loadingLayout;
    }

}
