/*
 * Clones a view of the current perspective, or builds a temporary browser from a supplied
 * configuration, and keeps enough data to rebuild clones later. performAction reads the command
 * parameters on the calling thread and then, on the Swing thread, calls doClone. doClone copies
 * the original view's configuration under a unique name, records a clone_data node naming the
 * original, parent and display, and creates the view in its parent composite. It then schedules a
 * second Swing task that docks, floats or repositions the new frame. restoreStoredClonedViews and
 * hideNotStoredClonedViews read the clone_data nodes stored for a perspective in the startup
 * profile's ClonedViews entities, then recreate or hide clones to match.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewState;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Create a clone of a view.
 */
public class CloneView extends DefaultExecutable {

    private static Logger log = Logger.getLogger(CloneView.class);

    /**
     * parameter for the display text of the cloned view
     */
    public static final String CLONED_DISPLAY_PARAMETER = "clonedDisplay";

    /**
     * parameter whether the clone should be restored with the same state as the original view
     */
    public static final String CLONE_STATE_PARAMETER = "cloneState";

    /**
     * parameter to float the cloned view or ignore
     */
    public static final String FLOAT_CLONE_PARAMETER = "floatClone";

    /**
     * parameter to push ui information to clone to set (non-)dockable, autohide,...
     */
    public static final String UI_FOR_CLONE_PARAMETER = "uiForClone";

    /**
     * parameter to place the clone's tab directly to the right of the original's tab
     */
    public static final String ADJUST_POSITION = "adjustPosition";

    /**
     * parameter to define an explicit side to dock the clone at.
     */
    public static final String DOCK_SIDE = "dockSide";

    /**
     * Name of the child node that marks a configuration as a clone; getOriginal follows it back to
     * the source view, and the restore methods read it from stored data.
     */
    public static final String CLONE_DATA_ELEMENT = "clone_data";

    /**
     * property that defines whether a browser view can be cloned
     */
    public static final String CLONEABLE = "cloneable";

    @Override
    public boolean isAvailable(final Command command, final CommandContext context) {
        if (!super.isAvailable(command, context)) {
            return false;
        }

        // Temporary views are always offered; otherwise the target view's cloneable attribute
        // decides.
        return ViewUtils.isCreateTemporaryView(context) ? true : isTargetViewCloneable(context);
    }


    private boolean isTargetViewCloneable(final CommandContext context) {
        IView source = context.getTargetView(false);
        // A view whose configuration has no cloneable attribute counts as cloneable.
        return Getter.getBooleanAttribute(source.getCfgNode(), CLONEABLE, true);
    }


    /**
     * @param dockSideAsString dock side name (west, east, north or south)
     * @return the docking side constant, or -1 for null or unknown input, meaning the docking manager's default is used
     */
    public static int getDockSide(String dockSideAsString) {
        // Comparisons are exact and case-sensitive, so "West" falls through to -1 just like null;
        // for example "west" yields 8.
        if ("west".equals(dockSideAsString)) {
            return 8;
        }

        if ("east".equals(dockSideAsString)) {
            return 4;
        }

        if ("north".equals(dockSideAsString)) {
            return 1;
        }

        if ("south".equals(dockSideAsString)) {
            return 2;
        }

        return -1;
    }


    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {

        final boolean createTemporaryBrowser = ViewUtils.isCreateTemporaryView(context);

        // Neither cloneable nor temporary: the command finishes at once and hands back the target
        // view itself as its result instead of a clone.
        if (!isTargetViewCloneable(context) && !createTemporaryBrowser) {
            context.commandFinished(context.getTargetView(false));
            return;
        }

        // Parameters are read here, before scheduling, so the Swing task only captures final
        // values.
        final boolean adjustPosition = context.getCommandParameter().getBooleanParameter(ADJUST_POSITION, false);

        // A missing or unknown dockSide gives -1, which later selects the two-argument moveFrame.
        final int dockSide = getDockSide(context.getParameter(DOCK_SIDE, null));

        // Temporary branch: the clone is built from the temporary view configuration, gets no
        // clone_data node and no display suffix, and no view state is copied.
        if (createTemporaryBrowser) {
            final IView source = context.getTargetView(false);
            final boolean floatView = context.getCommandParameter().getBooleanParameter(FLOAT_CLONE_PARAMETER, false);
            final String name = source.getCfgNode().getAttribute("name");

            final String targetDisplay = context.getCommandParameter().getParameter(CLONED_DISPLAY_PARAMETER, null);
            final CfgNode ui = (CfgNode) context.getCommandParameter().getParameter(UI_FOR_CLONE_PARAMETER);
            final CfgNode temporaryViewConfig = ViewUtils.getTemporaryViewConfig(context);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    try {
                        // A null tab target makes doClone float the clone as a non-dockable frame
                        // instead of tabbing it next to the source.
                        final IView tabTarget = floatView ? null : source;
                        final CfgNode uiNode = ui == null ? null : ui.copyWithNewKey("ui");
                        // Only the first child of the temporary configuration serves as the source
                        // configuration; with null, doClone falls back to the original view's own
                        // node.
                        final CfgNode config = temporaryViewConfig == null ? null : temporaryViewConfig.getChildAt(0);

                        // The result is reported from inside the Swing task, so the command
                        // completes after performAction has returned, and any throwable becomes
                        // commandFailed.
                        final IView clonedView = createTemporaryBrowser(source, name, targetDisplay, tabTarget, uiNode, config, adjustPosition, dockSide);
                        context.commandFinished(clonedView);
                    }
                    catch (final Throwable e) {
                        context.commandFailed(e);
                    }
                }
            };

            SwingThreadRunner.invokeLater(runnable);
        }
        else {
            final IView source = context.getTargetView(false);
            final boolean floatView = context.getCommandParameter().getBooleanParameter(FLOAT_CLONE_PARAMETER, false);
            // State is captured now, before the clone exists; null means the clone keeps the state
            // it was created with.
            final IViewState sourceState = getSourceState(context, source);

            final String name = source.getCfgNode().getAttribute("name");

            final String targetDisplay = context.getCommandParameter().getParameter(CLONED_DISPLAY_PARAMETER, null);
            final CfgNode ui = (CfgNode) context.getCommandParameter().getParameter(UI_FOR_CLONE_PARAMETER);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Regular clones get clone_data and a display suffix, so they can be
                        // traced back to their original and rebuilt on restore.
                        final IView clonedView = cloneView(source, name, targetDisplay, floatView ? null : source, ui == null ? null : ui.copyWithNewKey("ui"), true, adjustPosition, dockSide);

                        if (sourceState != null) {
                            // A failed state restore is only logged; the clone is still returned
                            // as the command result.
                            try {
                                clonedView.restoreState(sourceState);
                            }
                            catch (Exception e) {
                                log.error("Error restoring view state " + sourceState + " in " + clonedView, e);
                            }
                        }
                        context.commandFinished(clonedView);
                    }
                    catch (final Throwable e) {
                        context.commandFailed(e);
                    }
                }
            };

            SwingThreadRunner.invokeLater(runnable);
        }
    }


    private IViewState getSourceState(final CommandContext context, final IView source) {
        try {
            // cloneState defaults to true; if the source cannot supply its state, the
            // IllegalStateException is logged and the clone starts without one.
            final boolean cloneState = context.getCommandParameter().getBooleanParameter(CLONE_STATE_PARAMETER, true);
            return cloneState ? source.getState() : null;
        }
        catch (final IllegalStateException e) {
            log.warn("Unable to clone state of view " + source, e);
            return null;
        }
    }


    private static ICompositeView getParentCompositeView(final IView source, final IView tabWith) {
        // A floating clone goes into the perspective's root composite; otherwise it joins the
        // composite that encloses the tab target.
        if (tabWith == null) {
            return source.getPerspective().getComposite();
        }
        else {
            return ViewUtils.getEnclosingCompositeView(tabWith);
        }
    }


    public static String getUniqueName(final IPerspective perspective, final String originalName) {
        // The name is returned unchanged when free; otherwise ':' plus the first free index from 2
        // upward is appended, so with tree and tree:2 registered the result is tree:3.
        if (!perspective.isRegistered(originalName)) {
            return originalName;
        }

        int index = 2;

        String newName = originalName + ":" + index;
        while (perspective.isRegistered(newName)) {
            index++;
            newName = originalName + ":" + index;
        }

        return newName;
    }


    public static IView cloneView(final IView source, final String targetDisplay, final IView tabTarget) throws CfgException {
        // Uses the source's own description name as the base name of the clone.
        return cloneView(source, source.getDescription().getName(), targetDisplay, tabTarget);
    }


    public static IView cloneView(final IView source, final String targetName, final String targetDisplay, final IView tabTarget) throws CfgException {
        // Adds no extra ui settings.
        return cloneView(source, targetName, targetDisplay, tabTarget, null);
    }


    private static IView getOriginal(final IView source) {
        // Follows clone_data links from clone to source until it reaches a view without that node,
        // looking up originalType and originalName in the perspective at each step, so cloning a
        // clone still copies the first original.
        IView current = source;
        while (current.getCfgNode().hasChild(CLONE_DATA_ELEMENT)) {
            final CfgNode cloneData = current.getCfgNode().getChild(CLONE_DATA_ELEMENT);
            final String originalType = cloneData.getAttribute("originalType");
            final String originalName = cloneData.getAttribute("originalName");
            final ViewDescription desc = new ViewDescription(originalType, originalName);
            current = current.getPerspective().get(desc);
        }

        return current;
    }


    public static IView cloneView(final IView source, final String targetName, final String targetDisplay, final IView tabTarget, final CfgNode uiNode) throws CfgException {
        // Defaults: display suffix added, no repositioning, and dock side -1, so the docking
        // manager chooses the side.
        return cloneView(source, targetName, targetDisplay, tabTarget, uiNode, true, false, -1);
    }


    public static IView cloneView(final IView source, final String targetName, final String targetDisplay, final IView tabTarget, final CfgNode uiNode, final boolean addDisplaySuffix, final boolean adjustPositionToDirectNeighbourhood, final int dockSide)
        throws CfgException {
        // Public clones always record clone_data, unlike createTemporaryBrowser.
        return doClone(source, targetName, targetDisplay, tabTarget, uiNode, null, true, addDisplaySuffix, adjustPositionToDirectNeighbourhood, dockSide);
    }


    private static IView createTemporaryBrowser(final IView source, final String targetName, final String targetDisplay, final IView tabTarget, final CfgNode uiNode, final CfgNode cloneConfig, final boolean adjustPositionToDirectNeighbourhood, final int dockSide)
        throws CfgException {
        // No clone_data is attached here, so getOriginal later treats a temporary browser as an
        // original in its own right.
        return doClone(source, targetName, targetDisplay, tabTarget, uiNode, cloneConfig, false, false, adjustPositionToDirectNeighbourhood, dockSide);
    }


    private static IView doClone(final IView source, final String targetName, final String targetDisplay, final IView tabTarget, final CfgNode uiNode, final CfgNode cloneConfig, final boolean setCloneData, final boolean addDisplaySuffix, final boolean adjustPositionToDirectNeighbourhood,
            final int dockSide) throws CfgException {
        final IView original = getOriginal(source);
        // A supplied cloneConfig replaces the original's configuration as the template.
        final CfgNode sourceNode = cloneConfig == null ? original.getCfgNode() : cloneConfig;
        final boolean wasCloned = original != source;
        final IPerspective perspective = original.getPerspective();
        // When source is itself a clone, its trailing ':' component is dropped from targetName
        // before a unique name is chosen, so cloning tree:2 starts again from tree rather than
        // building on tree:2.
        final String clonedName = getUniqueName(perspective, wasCloned ? StringUtils.getButLastComponent(targetName, ":") : targetName);

        // The untranslated display is what clone_data keeps, so Translations.get can be applied
        // again when the clone is restored.
        final String clonedDisplay = targetDisplay == null ? ViewUtils.getUntranslatedDisplay(original) : targetDisplay;
        // The last ':' component of the unique name becomes the visible suffix, for example 2 for
        // tree:2.
        final String displaySuffix = StringUtils.getLastComponent(clonedName, ":");
        final ICompositeView parent = getParentCompositeView(source, tabTarget);

        // Later attributes and children go on this copy, keeping the original's node unchanged.
        final CfgNode clonedConfig = sourceNode.copy(null);
        clonedConfig.setAttribute("name", clonedName);
        clonedConfig.setAttribute("removeOnClose", "true");
        clonedConfig.setAttribute("display", Translations.get(clonedDisplay) + (addDisplaySuffix ? ":" + displaySuffix : ""));

        final CfgNode cloneData = new ListNode(CLONE_DATA_ELEMENT);
        cloneData.setAttribute("clonedName", clonedName);
        cloneData.setAttribute("clonedDisplay", clonedDisplay);
        cloneData.setAttribute("displaySuffix", displaySuffix);
        cloneData.setAttribute("originalType", original.getDescription().getType());
        cloneData.setAttribute("originalName", original.getDescription().getName());
        cloneData.setAttribute("parentType", parent.getDescription().getType());
        cloneData.setAttribute("parentName", parent.getDescription().getName());

        // Floating clones are made non-dockable, and the setting is also stored in clone_data so a
        // restored clone gets the same ui.
        if (tabTarget == null) {
            final ListNode ui = getNonDockableUiNode();
            cloneData.addChild(ui.copy(null));
            clonedConfig.addChild(ui);
        }

        // Caller-supplied ui settings go as separate copies into clone_data and into the
        // configuration.
        if (uiNode != null) {
            cloneData.addChild(uiNode.copy(null));
            clonedConfig.addChild(uiNode.copy(null));
        }

        if (setCloneData) {
            clonedConfig.addChild(cloneData);
        }

        // The view factory builds the clone from the finished configuration; its frame and docking
        // manager are only used in the task below, after it has been added to parent.
        final IView clonedView = perspective.getViewFactory().get(perspective, parent, clonedConfig);
        parent.add(clonedView);

        setDefaultBrowserViewName(sourceNode, original, clonedView);

        // Docking work is deferred to a later Swing event, so it runs after doClone has returned
        // the view.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final DockingManager manager = clonedView.getDockableFrame().getDockingManager();

                final String clonedKey = clonedView.getDockableFrame().getKey();

                boolean mustFloat = tabTarget == null;

                if (!mustFloat) {
                    IView tabReference = tabTarget;

                    // Walks up from the tab target to the ancestor that is a direct child of
                    // parent, because that ancestor's frame is the one the clone is moved beside.
                    while (tabReference.getParent() != parent) {
                        tabReference = tabReference.getParent();
                    }

                    final String referenceKey = tabReference.getDockableFrame().getKey();

                    // A hidden reference frame cannot take the clone as a neighbour, so the clone
                    // floats instead.
                    if (!tabReference.getDockableFrame().isHidden()) {
                        // -1 means no explicit side, so the two-argument moveFrame leaves the
                        // placement to the manager.
                        if (dockSide == -1) {
                            manager.moveFrame(clonedKey, referenceKey);
                        }
                        else {
                            manager.moveFrame(clonedKey, referenceKey, dockSide);
                        }

                        if (adjustPositionToDirectNeighbourhood) {
                            positionDirectlyToRight(tabReference, clonedView);
                        }
                    }
                    else {
                        mustFloat = true;
                    }

                }

                if (mustFloat)
                {
                    // The floating frame takes the clone's preferred size and is placed at the
                    // parent's top-left screen point.
                    final Dimension size = clonedView.getContent().getPreferredSize();
                    final Point pos = parent.getContent().getLocationOnScreen();
                    // float the clone at the screen position of the parent
                    manager.floatFrame(clonedKey, new Rectangle(pos.x, pos.y, size.width, size.height), true);
                }

                // Make sure, that the presentation is updated
                final ICompositeView composite = ViewUtils.getEnclosingCompositeView(clonedView);
                // Without an enclosing composite there is no docking manager to refresh, so the
                // update is skipped.
                if (composite != null) {
                    final DefaultDockingManager dockingManager = composite.getDockableViewManager().getDockingManager();
                    DockableViewManager.updatePresentation(dockingManager, original);
                }
            }
        };
        SwingThreadRunner.invokeLater(runnable);

        return clonedView;
    }


    public static void positionDirectlyToRight(final IView tabReference, final IView clonedView) {
        // Finds both frames' tab indexes in the reference frame's tabbed pane, selects the clone
        // and moves it to ref + 1; for tabs A(ref)=0, B=1, clone=2 the order becomes A, clone, B.
        // If either frame is not in that pane nothing moves, and any error is logged instead of
        // thrown.
        try {
            final DockableFrame refFrame = tabReference.getDockableFrame();

            final String clonedKey = clonedView.getDockableFrame().getKey();
            final String refKey = refFrame.getKey();

            final JideTabbedPane tabbed = ViewUtils.getTabbedParent(refFrame);

            final int tabs = tabbed.getTabCount();
            int ref = -1;
            int clone = -1;

            for (int i = 0; i < tabs; i++) {
                final DockableFrame tabFrame = (DockableFrame) tabbed.getComponentAt(i);
                if (refKey.equals(tabFrame.getKey())) {
                    ref = i;
                }
                else if (clonedKey.equals(tabFrame.getKey())) {
                    clone = i;
                }
            }

            if (ref != -1 && clone != -1) {
                tabbed.setSelectedIndex(clone);
                tabbed.moveSelectedTabTo(ref + 1);
            }
        }
        catch (final Throwable e) {
            log.error("Error adjusting position of cloned view " + clonedView, e);
        }
    }


    private static void setDefaultBrowserViewName(final CfgNode sourceNode, final IView original, final IView clonedView) {
        // The clone inherits the original's default browser view name only when the original is a
        // browser and the source configuration lacks a browserview attribute.
        if (original instanceof IBrowser) {
            final IBrowser sourceBrowser = (IBrowser) original;
            if (!sourceNode.hasAttribute("browserview")) {
                log.info("Source browser has no browserview attribute, attribute will be mandatory in next release.");
                if (clonedView instanceof IBrowser) {
                    final IBrowser clonedBrowser = (IBrowser) clonedView;
                    clonedBrowser.setDefaultBrowserViewName(sourceBrowser.getDefaultBrowserViewName());
                }
            }
        }
    }


    private static ListNode getNonDockableUiNode() {
        // Builds a ui node holding docking-dockable with value false.
        final ListNode setting = new ListNode("docking-dockable");
        setting.setAttribute("value", "false");
        final ListNode ui = new ListNode("ui");
        ui.addChild(setting);
        return ui;
    }


    public static void hideNotStoredClonedViews(final IPerspective perspective) {
        // Hides, but does not remove, each current clone whose originalType and clonedName are
        // missing from the perspective's stored data; parse errors are logged.
        final Entity clonedViews = getClonedViews(perspective.getPerspectiveName());
        if (clonedViews != null) {
            try {
                final CfgNode clonedViewsNode = CfgTools.fromString(clonedViews.getStringAttribute("Data"));
                hideNotStoredClonedViews(clonedViewsNode, perspective);
            }
            catch (final Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    private static void hideNotStoredClonedViews(final CfgNode node, final IPerspective perspective) {
        final CfgNode[] cloneDataNodes = node.getChildren(CLONE_DATA_ELEMENT);
        final List<ViewDescription> descriptions = new ArrayList<ViewDescription>(cloneDataNodes.length);
        for (final CfgNode cloneDataNode : cloneDataNodes) {
            descriptions.add(new ViewDescription(cloneDataNode.getAttribute("originalType"), cloneDataNode.getAttribute("clonedName")));
        }

        for (final IView view : ViewUtils.getCurrentClonedViews(perspective)) {
            // The contains check depends on ViewDescription equality between stored and current
            // descriptions.
            if (!descriptions.contains(view.getDescription())) {
                perspective.getDockableViewManager().getDockingManager().hideFrame(view.getDockableFrame().getKey());
            }
        }
    }


    public static void restoreStoredClonedViews(final IPerspective perspective) {
        // Without a stored ClonedViews entry for this perspective, nothing is restored.
        final Entity clonedViews = getClonedViews(perspective.getPerspectiveName());
        if (clonedViews != null) {
            try {
                final CfgNode clonedViewsNode = CfgTools.fromString(clonedViews.getStringAttribute("Data"));
                restoreClonedViews(clonedViewsNode, perspective);
            }
            catch (final Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    private static void restoreClonedViews(final CfgNode node, final IPerspective perspective) {
        // Each stored clone_data node is restored on its own; an exception is logged and the next
        // node is still tried.
        for (final CfgNode cloneDataNode : node.getChildren(CLONE_DATA_ELEMENT)) {
            log.debug("restoring cloned view from " + CfgTools.toString(cloneDataNode));
            try {
                restoreClonedView(perspective, cloneDataNode);
            }
            catch (final Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    private static void restoreClonedView(final IPerspective perspective, final CfgNode cloneDataNode) throws CfgException {
        final String clonedName = cloneDataNode.getAttribute("clonedName");
        final String clonedDisplay = cloneDataNode.getAttribute("clonedDisplay");
        final String displaySuffix = cloneDataNode.getAttribute("displaySuffix");
        final String originalType = cloneDataNode.getAttribute("originalType");
        final String originalName = cloneDataNode.getAttribute("originalName");
        final String parentType = cloneDataNode.getAttribute("parentType");
        final String parentName = cloneDataNode.getAttribute("parentName");

        final ViewDescription sourceDesc = new ViewDescription(originalType, originalName);
        final ViewDescription parentDesc = new ViewDescription(parentType, parentName);
        final ViewDescription targetDesc = new ViewDescription(originalType, clonedName);

        // Skips the entry when its original or parent is not in the perspective, or when a view
        // with the cloned name already exists, so restoring twice adds no duplicate.
        if (!perspective.contains(sourceDesc)) {
            log.warn("unable to restore cloned view " + targetDesc + " source view " + sourceDesc + " is not found in perspective");
            return;
        }

        if (!perspective.contains(parentDesc)) {
            log.warn("unable to restore cloned view " + targetDesc + " parent view " + parentDesc + " is not found in perspective");
            return;
        }

        if (perspective.contains(targetDesc)) {
            log.debug("cloned view " + targetDesc + " already in perspective");
            return;
        }

        final IView original = perspective.get(sourceDesc);

        // The stored parent must be a composite view, since the clone is added to it.
        final ICompositeView parent = (ICompositeView) perspective.get(parentDesc);

        final CfgNode sourceNode = original.getCfgNode();
        final CfgNode clonedConfig = sourceNode.copy(null);
        clonedConfig.setAttribute("name", clonedName);
        clonedConfig.setAttribute("removeOnClose", "true");
        // Unlike doClone, the display suffix is always appended here.
        clonedConfig.setAttribute("display", Translations.get(clonedDisplay) + ":" + displaySuffix);
        // apply the ui settings stored with the clone data
        for (CfgNode uiNode : cloneDataNode.getChildren("ui")) {
            clonedConfig.addChild(uiNode.copy(null));
        }

        // The full clone_data node is attached again, so getOriginal still treats the restored
        // view as a clone.
        clonedConfig.addChild(cloneDataNode.copy(null));

        final IView clonedView = perspective.getViewFactory().get(perspective, parent, clonedConfig);
        parent.add(clonedView);

        setDefaultBrowserViewName(sourceNode, original, clonedView);
    }


    private static Entity getClonedViews(final String perspectiveName) {
        // Returns the first ClonedViews entity whose Name equals the perspective name, or null
        // when none matches.
        final Entity[] allClonedViews = (Entity[]) Application.instance().getStartupConfigurationProfiles().get("ClonedViews");
        Entity clonedViews = null;
        for (final Entity current : allClonedViews) {
            if (current.getStringAttribute("Name").equals(perspectiveName)) {
                clonedViews = current;
                break;
            }
        }
        return clonedViews;
    }
}
