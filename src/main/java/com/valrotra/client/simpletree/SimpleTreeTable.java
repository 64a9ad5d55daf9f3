/*
 * Wraps a JIDETable tree table as a browser view that can be searched and queried for entity
 * handles, selection and content. configure reads a configuration node and resolves a copied
 * BrowserConfig. It then builds the table, wires up the selection context and content-change
 * listener, loads command lists from the perspective, and places the table in the center of the
 * view's content. Most mutating methods queue their table work on the Swing thread through
 * SwingThreadRunner.invokeLater and refresh the command bar, while most queries delegate straight
 * to the table. The frame field is created only in configure, so nearly every method needs
 * configure to have run first. Hints appear in a label docked south, and dismiss tears the
 * listeners, commands, table and history down in a fixed order.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.ViewAlert;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.treetable.IBrowserInformation;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.AbstractView;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ISearchableView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewState;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.widgets.ViewTitleArea;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.History;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Simple 'wrapper' AbstractSimpleView class for JIDETable
 * 
 */
public class SimpleTreeTable extends AbstractSimpleView implements IBrowser,
        IBrowserInformation, ISearchableView {

    /**
     * View type name that the string-description constructor puts into its ViewDescription.
     */
    public static final String SIMPLE_TREE_TABLE = "browser";

    private static Logger log = Logger.getLogger(SimpleTreeTable.class);

    /**
     * The wrapped table.
     */
    public JIDETable frame;

    /**
     * Resolved in configure from the type configuration loader; the view keeps the object returned
     * by getConfigCopy and sets its BrowserKey on it. clear falls back to it when the table has no
     * root config, and getDefaultConfiguration returns it.
     */
    private BrowserConfig configuration;

    /**
     * Created once in configure; showHint fills its text, tooltip and icon for any hint other than
     * CLEAR.
     */
    private JLabel hintLabel;

    /**
     * Scroll pane around hintLabel; showHint adds it to the SOUTH of the content or removes it,
     * guarded by hintActive.
     */
    private SimpleScrollPane hintScroller;

    /**
     * The same instance registered on the table in configure must be passed to
     * removeContentChangeListener in dismiss.
     */
    private ContentChangeListener contentChangeListener;

    /**
     * Loaded from "oncontentchange" elements only when a perspective exists; otherwise it stays
     * null and the content listener returns early.
     */
    private Command[] onContentChangeCommands;
    /**
     * Loaded from "onbrowserconfigchange" elements under the same conditions; unlike the content
     * commands, no default destination is set on these.
     */
    private Command[] onBrowserConfigChangeCommands;

    /**
     * Only stored and returned through its setter and getter; nothing else in this class reads it.
     */
    private EntityHandle relationSourceHandle;

    /**
     * Non-null only when configure created a private SelectionContext; dismiss uses that as the
     * cue to unregister it.
     */
    private ISelectionListener selectionListener = null;

    /**
     * Calls the table's refresh with both flags true; frame must already exist, so this needs
     * configure to have run.
     */
    public void refreshGrouping() {
        frame.refresh(true, true);

    }

    /**
     * Snapshot produced by getState and consumed by restoreState: an opaque memento from the table
     * plus a cloned redo command, or null when there was none.
     */
    static class SimpleTreeTableState implements IViewState {
        private Object jideTableState;
        private Command redoCommand;

        public SimpleTreeTableState(Object jideTableState, Command redoCommand) {
            this.jideTableState = jideTableState;
            this.redoCommand = redoCommand;
        }

        public Object getTreeTableState() {
            return jideTableState;
        }

        public Command getRedoCommand() {
            return redoCommand;
        }

    }

    // constructor(s)
    public SimpleTreeTable(final IView parent, final String description) {
        // Builds a ViewDescription of type SIMPLE_TREE_TABLE from the plain description string.
        this(parent, new ViewDescription(SIMPLE_TREE_TABLE, description));
    }

    public SimpleTreeTable(final IView parent,
            final ViewDescription description) {
        // No table is built here; frame stays null until configure runs.
        super(parent, description);
    }

    // public methods
    @Override
    public void configure(final CfgNode node) throws CfgException {

        // Outline views return right after the superclass setup and never get a frame;
        // isEditTableMode, setMultiSelectionMode and dismiss check frame for null for that reason.
        super.configure(node);
        if (isOutline()) {
            return;
        }

        // A missing browserview attribute is only logged; configuration goes on with a null view
        // name, and the BrowserKey later gets "*".
        if (!node.hasAttribute("browserview")) {
            log
                    .error("Required attribute 'browserview=\"<default browserview definition name>\"' "
                            + "in viewdefinition at node "
                            + node);
        }

        // Falls back to the common root type unless the node names a system or type attribute.
        EntityType defaultType = CommonModelTypes.COMMON_ROOT_TYPE;
        if (node.hasAttribute("system") || node.hasAttribute("type")) {
            defaultType = EntityType.getEntityType(node);
        }

        // The first lookup asks for the named browser view with the "attribute" argument. If that
        // yields null, a warning is logged and the two-argument lookup for the default type is
        // used instead.
        this.configuration = Application
                .instance()
                .getTypeConfigurationLoader()
                .getBrowserConfig(
                        defaultType,
                        node.getAttribute("browserview", null),
                        "attribute");
        if (this.configuration == null) {
            log.warn("No Browser configuration for browser view "
                    + this.getDescription() + " type:" + defaultType
                    + " browserview:"
                    + node.getAttribute("browserview", null)
                    + " containing attribute elements can be found!");
            this.configuration = Application.instance()
                    .getTypeConfigurationLoader()
                    .getBrowserConfig(defaultType, null);
        }
        // Everything after this works on the object from getConfigCopy; the key combines the
        // resolved type with the browserview name, or "*" when the attribute is absent.
        this.configuration = this.configuration.getConfigCopy();
        this.configuration.setBrowserKey(new BrowserKey(defaultType, node
                .getAttribute("browserview", "*")));

        // By default the shared singleton context is used. With globalSelectionContext="false" the
        // view gets its own SelectionContext and a listener that refreshes the command bar on its
        // selection changes.
        boolean globalSelectionContext = Getter.getBooleanAttribute(node,
                "globalSelectionContext", true);
        SelectionContext selectionContext = globalSelectionContext ? (SelectionContext.getInstance())
                : new SelectionContext(false);

        if (!globalSelectionContext) {
            selectionListener = new ISelectionListener() {
                public void selectionChanged(
                        final EntitySelection entitySelection) {
                    updateCommandBar();
                }
            };
            selectionContext.addSelectionChangedListener(selectionListener);

        }
        // branch into the SimpleTreeTable specific part
        boolean sortable = Getter
                .getBooleanAttribute(
                        node,
                        "sortable",
                        true);
        // sortable, filterable and displayGhostSelection each default to true. filterable is also
        // checked at the end of configure to enable the filter table header.
        boolean filterable = Getter.getBooleanAttribute(node,
                "filterable", true);
        boolean displayGhostSelection = Getter
                .getBooleanAttribute(
                        node,
                        "displayGhostSelection",
                        true);

        // The application setting gives the default (true when unset), and a drawLines attribute
        // on the node overrides it.
        boolean defaultDrawLines = Application.instance().getBooleanSetting("browser-default-drawlines", true);
        boolean drawLines = Getter.getBooleanAttribute(node,
                "drawLines", defaultDrawLines);

        // The ratio comes from the node's treeIconWidthRatio, then the application setting, then
        // 1.0. Per the warning text the width is the row/icon height times the ratio, so a height
        // of 16 with ratio 1.5 gives 24. A treeIconWidth attribute only produces this warning and
        // its value is never read.
        double defaultTreeIconWidthRatio = Application.instance().getDoubleSetting("browser-default-treeiconwidthratio", 1.0);
        if (node.hasAttribute("treeIconWidth")) {
            log.warn("Browser attribute treeIconWidth='xx' is deprecated, please use treeIconWidthRatio (width = row/icon height * ratio)");
        }

        // The grouping provider, line drawing and selection mode are all applied to the new table
        // right after it is built.
        frame = new JIDETable(
                sortable,
                filterable,
                displayGhostSelection,
                this.noninteractiveDropOnEntity,
                Getter.getDoubleAttribute(node, "treeIconWidthRatio", defaultTreeIconWidthRatio),
                true);
        // getDefaultGroupingProvider returns null in this class, so there is no grouping unless a
        // subclass overrides it.
        this.frame.setGroupingProvider(getDefaultGroupingProvider());
        this.frame.setDrawLines(drawLines,false);
        // Multi-selection is on unless the node sets multiselection="false".
        this.frame.setMultiSelectionMode(Getter.getBooleanAttribute(node, "multiselection", true));

        // The view itself serves as the GUI context; the ILocal loaded from the node supplies the
        // background color and the hint label styling.
        IGuiContext context = this;
        ILocal local = context.getManager().loadLocal(node);

        Color background = GuiGetter.getColor(context, local, "table-background");
        getContent().setBackground(background);

        // The hint components exist from here on but are not shown until showHint displays a
        // non-CLEAR hint.
        this.hintLabel = ComponentFactory.LABEL.create(context, local);
        this.hintScroller = ComponentFactory.PANEL.createSimpleScrollPane(
                context, local, hintLabel);

        // The table is configured with the node and the view's default config before generatePane
        // builds its pane from the resolved configuration and chosen selection context. Its
        // content component is only used after that.
        frame.configure(node, this, getDefaultConfiguration());
        frame.generatePane(this.configuration, selectionContext);
        frame.getContent().setBorder(BorderFactory.createEmptyBorder());

        // Without a perspective, all three command lists are skipped: the content and
        // config-change arrays stay null and the table gets no cell-editor-closed commands.
        if (getPerspective() != null) {
            if (!isOutline()) {
                this.onContentChangeCommands = CommandElementLoader.loadCommands(node, getPerspective()
                        .getPerspectiveName(), "oncontentchange");

                // Commands without a destination are pointed at this view's own description.
                CommandElementLoader.setDestinationIfNotSet(
                        this.onContentChangeCommands,
                        getDescription());
                Command[] onCellEditorClosedCommands = CommandElementLoader.loadCommands(node, getPerspective()
                        .getPerspectiveName(), "oncelleditorclosed");
                CommandElementLoader.setDestinationIfNotSet(
                        onCellEditorClosedCommands,
                        getDescription());
                // Cell-editor-closed commands are handed to the table and not kept in this view.
                this.frame.setOnCellEditorClosedCommands(onCellEditorClosedCommands);

                this.onBrowserConfigChangeCommands = CommandElementLoader.loadCommands(node, getPerspective()
                        .getPerspectiveName(), "onbrowserconfigchange");
            }

        } else {
            log.warn("configure ::: no perspective set for view.");
        }

        // The listener is attached only after the pane is generated, so content events from the
        // table reach the oncontentchange commands loaded above.
        this.contentChangeListener = new ContentChangeListener();
        frame.addContentChangeListener(this.contentChangeListener);
        // Navigation defaults to shown; isShowNavigation reads this flag back for
        // updateViewTitleAreaState.
        frame.getManager().setShowNavigation(
                Getter.getBooleanAttribute(node, "showNavigation",
                        true));
        // The table takes the CENTER, leaving SOUTH free for the hint scroller.
        getContent().add(frame.getContent(), BorderLayout.CENTER);
        if(filterable){
            this.frame.enableFilterTableHeader();
        }
        // Final command bar refresh once the table, listeners and commands are all in place.
        updateCommandBar();
    }

    @Override
    public void append(final EntityHandle parent, final Relation[] newChild,
            final BrowserConfig config, final String tableName, final boolean expandNewNodeStructure) {
        // Queued on the Swing thread; an empty relation array is skipped entirely, including the
        // command bar refresh.
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                if (newChild.length > 0) {
                    SimpleTreeTable.this.frame.append(parent, newChild, config, tableName, expandNewNodeStructure);
                    updateCommandBar();
                }

            }
        });
    }

    public void append(final EntityHandle sourceEntity,
            final EntityHandle newHandle, final BrowserConfig browserConfig,
            final String tableName) {
        // Queued on the Swing thread with no empty check; the command bar is refreshed after the
        // table append.
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                SimpleTreeTable.this.frame.append(sourceEntity, newHandle,
                        browserConfig, tableName);
                updateCommandBar();
            }
        });
    }

    @Override
    public void insert(final EntityHandle referenceEntity,
            final EntityHandle newHandle,
            final BrowserConfig browserConfig, final boolean after) {
        // Queued like append; `after` picks the side of referenceEntity on which newHandle is
        // placed.
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                SimpleTreeTable.this.frame.insert(referenceEntity, newHandle,
                        browserConfig, after);
                updateCommandBar();
            }
        });
    }

    @Override
    public EntityHandle getSibling(final EntityHandle reference,
            final boolean after) {
        // Runs synchronously. It returns null for a null reference or for a handle whose entity
        // view is another view, and only then asks the table.
        if (reference == null) {
            return null;
        } else if (reference.getEntityView() != this) {
            log
                    .debug("getSibling ::: " + reference
                            + " is not attached to " + getDescription());
            return null;
        }
        return this.frame.getSibling(reference, after);
    }

    @Override
    public void move(final EntityHandle handle, final boolean down) {
        // Queued; the command bar refresh follows the move inside the same runnable.
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                SimpleTreeTable.this.frame.move(handle, down);
                updateCommandBar();
            }
        });
    }

    /**
     * Intentionally empty here: calling it has no effect on this view.
     */
    public void appendCollapsableHeader(final EntityHandle parentHandle,
            final BrowserConfig browserConfig, final String tableName) {
    }

    @Override
    public void clear() {
        // Runs synchronously, apart from the hint removal that showHint queues. The table is
        // cleared with its own root config, or with this view's default config when the table has
        // none.
        showHint(Hint.CLEAR, true, false);
        frame.clear(frame.getRootBrowserConfig() == null ? this.configuration
                : frame.getRootBrowserConfig());
        updateCommandBar();
    }

    public void showEntityInBrowser(final EntityHandle handle) {
        this.frame.showEntityInBrowser(handle);
    }

    /**
     * Resets this view's history entry only when History already holds one, so a view without
     * history is left alone.
     */
    public void clearHistory() {
        History history = History.getInstance();
        ViewDescription description = getDescription();
        if (history.containsHistory(description)) {
            history.getHistory(description).reset(true);
            if (log.isDebugEnabled()) {
                log.debug(this + " ::: cleared history");
            }
        }
    }

    @Override
    protected void updateViewTitleAreaState() {
        // The navigation flag is pushed to the title area before the superclass updates it; a view
        // without a title area skips this.
        ViewTitleArea viewTitleArea = getViewTitleArea();
        if (viewTitleArea != null) {
            viewTitleArea.setShowNavigation(isShowNavigation());
        }
        super.updateViewTitleAreaState();
    }

    protected boolean isShowNavigation() {
        // Reads the flag set in configure from showNavigation; needs frame to exist.
        return frame.getManager().isShowNavigation();
    }

    @Override
    public BrowserConfig getBrowserConfigForHandle(final EntityHandle handle) {
        return this.frame.getBrowserConfigForHandle(handle);
    }

    public String getDefaultBrowserViewName() {
        return frame.getDefaultBrowserViewName();
    }

    public void setDefaultBrowserViewName(final String browserName) {
        frame.setDefaultBrowserViewName(browserName);
    }

    @Override
    public EntityModel getEntityModel() {
        return this.frame.getEntityModel();
    }

    @Override
    public EntityHandle[] getHandlesForEntity(final Entity entity) {
        EntityHandle[] handles = new EntityHandle[0];
        // Waits for pending Swing work so that appends or shows queued earlier are in the table
        // before the lookup. A null result is turned into an empty array, so callers never see
        // null.
        SwingThreadRunner.waitForSwingUpdate();
        handles = this.frame.getHandlesForEntity(entity);
        if (handles == null) {
            return new EntityHandle[0];
        }
        return handles;
    }

    public EntityHandle[] getMatchingChildHandles(EntityHandle parent,
            Entity entity, Entity relation, String tableName) {
        // Queries the entity model directly, without waiting for queued Swing updates.
        return frame.getEntityModel().getMatchingChildHandles(parent, entity,
                relation, tableName);
    }

    @Override
    public BrowserConfig getRootBrowserConfig() {
        return this.frame.getRootBrowserConfig();
    }

    public void initRepaint() {
        this.frame.initRepaint();
    }

    public boolean isEditTableMode() {
        // Returns false before configure and for outline views, where frame is null.
        if (frame == null) {
            return false;
        }
        return this.frame.getTableEditMode();
    }

    public boolean isEditTableModeDirty() {
        return this.frame.getTableEditModeDirty();
    }

    @Override
    public IViewState getState() {
        // The redo command is cloned with flag false when present; otherwise the state holds null.
        SimpleTreeTableState simpleTreeTableState = new SimpleTreeTableState(
                this.frame.createMemento(), getRedoCommand() == null ? null
                        : getRedoCommand().cloneCommand(false));
        return simpleTreeTableState;
    }

    public void restoreState(final IViewState state) {
        // Edit mode is closed before the memento is restored. The redo command is then retargeted
        // to this view's description and stored. After pending Swing work has finished, the
        // command bar refresh is queued. Any other state type, including null, throws
        // IllegalArgumentException.
        if (state instanceof SimpleTreeTableState) {
            SimpleTreeTableState browserState = (SimpleTreeTableState) state;
            this.frame.closeEditMode(true);
            this.frame.restoreView(browserState.getTreeTableState());
            Command redoCommand = browserState.getRedoCommand();
            if (redoCommand != null) {
                // Set target description to 'this view'
                redoCommand.getConfiguration().setAlternativeTargetDescription(getDescription());
            }
            setRedoCommand(redoCommand);
            SwingThreadRunner.waitForSwingUpdate();
			SwingThreadRunner.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateCommandBar();
				}
			});

        } else {
            throw new IllegalArgumentException("Not a valid state: " + state
                    + " for " + this);
        }

    }

    public boolean isEntityHandleVisible(final EntityHandle entityHandle) {
        return this.frame.isEntityHandleVisible(entityHandle);
    }

    public void moveSelection(final boolean down) {
        this.frame.moveSelection(down);

    }

    public void remove(final EntityHandle[] handles) {
        // Defaults to LeaveEditMode.ALWAYS.
        remove(handles, LeaveEditMode.ALWAYS);
    }

    public void remove(final EntityHandle[] handles, final LeaveEditMode leaveEditMode) {
        // The affected handles are collected before removal. If closeEditMode reports that edit
        // mode could not be closed, those handles are stripped of dialogs and modified flags after
        // the rows are gone.
        EntityHandle[] allHandles = frame.getAllChildHandles(handles, true);
        boolean editModeStillOpen = !this.frame.closeEditMode(true, leaveEditMode, allHandles);
        this.frame.remove(handles);
        updateCommandBar();
        if (editModeStillOpen) {
            clearEditModeFromHandles(allHandles);
        }
    }

    public void removeSubStructure(final EntityHandle entityHandle) {
        removeSubStructure(entityHandle, LeaveEditMode.ALWAYS);
    }

    public void removeSubStructure(final EntityHandle entityHandle, final LeaveEditMode leaveEditMode) {
        // Same pattern as remove, but only the handle's sub-structure is removed and the command
        // bar refresh comes after the edit-state cleanup.
        EntityHandle[] childHandles = frame.getAllChildHandles(entityHandle, false);
        boolean editModeStillOpen = !this.frame.closeEditMode(true, leaveEditMode, childHandles);
        this.frame.removeChildStructure(entityHandle);
        if (editModeStillOpen) {
            clearEditModeFromHandles(childHandles);
        }
        updateCommandBar();
    }

    private void clearEditModeFromHandles(EntityHandle[] handles) {
        // For each handle, both the entity and relation dialogs are dropped and both modified
        // flags are reset; a null array skips this step.
        if (handles != null) {
            for (EntityHandle entityHandle : handles) {
                entityHandle.setEntityDialog(null);
                entityHandle.setModifiedEntity(false);
                entityHandle.setRelationDialog(null);
                entityHandle.setModifiedRelation(false);
            }
        }

        List<EntityHandle> list = frame.getEntityModel().getAllHandles();
        for (EntityHandle entityHandle : list) {
            if ((entityHandle.getEntityDialog() != null)
            || (entityHandle.getRelationDialog() != null)) {
                return;
            }
        }

    }

    public void setEditTableMode(final boolean editTableMode, final Command onAdd, final EditTreeTableDialogInfoProvider provider) {
        // Passes the flag, the add command and the dialog info provider straight to the table.
        this.frame.setEditTableMode(editTableMode, onAdd, provider);
    }

    public void clearSelection() {
        // A null handle makes setSelection clear the table's selection directly.
        setSelection(null, false);
    }

    public void setSelection(final EntityHandle entityHandle, final boolean disableSelectionEvents) {
        // The single handle is wrapped in a one-element array. When events are to be suppressed,
        // they are re-enabled in finally only if setSelectionEventsEnabled(false) returned true. A
        // queued CLEAR hint follows the selection.
        if (entityHandle != null) {
            EntityHandle[] handles = new EntityHandle[1];
            handles[0] = entityHandle;
            boolean disabled = false;
            if (disableSelectionEvents) {
                disabled = frame.setSelectionEventsEnabled(false);
            }
            try {
                frame.setSelection(handles);
            } finally {
                if (disabled) {
                    frame.setSelectionEventsEnabled(true);
                }
            }
            showHint(Hint.CLEAR, true, false);

        } else {
            frame.getTable1().clearSelection();
        }

    }

    public void setMultiSelection(final EntityHandle[] entityHandles, final boolean disableSelectionEvents) {
        // Follows the same enable/restore pattern as setSelection; an empty array clears the table
        // selection instead.
        if (entityHandles.length > 0) {
            boolean disabled = false;
            if (disableSelectionEvents) {
                disabled = this.frame.setSelectionEventsEnabled(false);
            }
            try {
                frame.setSelection(entityHandles);
            } finally {
                if (disabled) {
                    this.frame.setSelectionEventsEnabled(true);
                }
            }
            showHint(Hint.CLEAR, true, false);
        } else {
            this.frame.getTable1().clearSelection();
        }

    }

    @Override
    public void show(final EntityHandle[] handles,
            final BrowserConfig config, final boolean clearBrowser) {
        // Edit mode is closed synchronously, before the queued show runs. The command bar is
        // refreshed now and again once the queued show has run.
        if (clearBrowser) {
            this.frame.closeEditMode(true);
        }
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                SimpleTreeTable.this.frame.show(handles, config, clearBrowser, true);
                showHint(Hint.CLEAR, true, false);
                updateCommandBar();
            }
        });
        updateCommandBar();
    }

    @Override
    public void show(final EntityHandle[] handles, final EntityType type,
            final CommandContext context) {

        // Edit mode is closed when there are no handles or the context asks to clear the browser.
        // The last show flag is false only for an empty array. For example, zero handles with
        // clearing off still closes edit mode and calls show(handles, config, false, false).
        if ((handles.length == 0) || context.isClearBrowser()) {
            this.frame.closeEditMode(true);
        }
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                if (handles.length == 0) {
                    SimpleTreeTable.this.frame.show(handles, context.getBrowserConfig(type), context
                            .isClearBrowser(), false);
                } else {
                    SimpleTreeTable.this.frame.show(handles, context.getBrowserConfig(type), context
                            .isClearBrowser(), true);
                }
                showHint(Hint.CLEAR, true, false);
                updateCommandBar();
            }
        });
        updateCommandBar();
    }

    public void show(final Relation[] roots, final BrowserConfig browserConfig,
            final boolean expandNewNodeStructure) {

        // Relation roots are shown on the Swing thread, followed by a queued CLEAR hint and a
        // second command bar refresh.
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                SimpleTreeTable.this.frame.show(roots, browserConfig, expandNewNodeStructure);
                showHint(Hint.CLEAR, true, false);
                updateCommandBar();
            }
        });
        updateCommandBar();
    }

    /**
     * Maps preventExpandSubstructure to the inverse expand flag: true gives expandNewNodeStructure
     * false.
     */
    @Override
    @Deprecated
    public void show(final Relation[] roots, final BrowserConfig browserConfig,
            final boolean disableExpandEvent,
            final boolean preventExpandSubstructure) {
        // disableExpandEvent is not used
        show(roots, browserConfig, !preventExpandSubstructure);
    }

    /**
     * Tracks whether hintScroller is currently in the content, so it is added or removed at most
     * once. It is read and written only inside showHint's queued runnable.
     */
    private boolean hintActive = false;

    /**
     * A null hint does nothing. With asHint, CLEAR also drops the redo command and removes the
     * hint panel if it is shown. Any other hint sets the text, tooltip and a theme-aware icon, and
     * adds the panel if it is not yet shown. With asAlert, a ViewAlert is shown over the table;
     * both flags may be set at once. The command bar refresh here runs before the queued work.
     */
    public void showHint(final Hint hint, final boolean asHint,
            final boolean asAlert) {

        if (hint == null) {
            return;
        }

        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
			public void run() {
                if (asHint) {
                    if (hint.equals(Hint.CLEAR)) {
                        SimpleTreeTable.this.setRedoCommand(null);
                        if (hintActive) {
                            getContent().remove(hintScroller);
                            getContent().revalidate();
                            hintActive = false;
                        }
                    } else {
                        String hintText = hint.getText();
                        hintLabel.setText(hintText);
                        ComponentFactory.setToolTip(hintText, hintLabel);
                        hintLabel.setIcon(hint.getIcon(
                                hintLabel.getFont(),
                                ComponentFactory
                                        .isDarkTheme(hintLabel)));
                        if (!hintActive) {
                            getContent().add(hintScroller, BorderLayout.SOUTH);
                            getContent().revalidate();
                            hintActive = true;
                        }
                    }
                }
                if (asAlert) {
                    new ViewAlert(SimpleTreeTable.this, SimpleTreeTable.this.frame.getTable1(),
                            0, hint).showAlert();
                }
            }

        });
        updateCommandBar();

    }

    public void stopTableEditing() {
        // Unlike stopCellEditing, this also refreshes the command bar.
        this.frame.stopTableEditing();
        updateCommandBar();
    }

    public void stopCellEditing() {
        this.frame.stopCellEditing();
    }

    public EntitySelection getRootSelection() {
        return this.frame.getRootSelection();
    }

    @Override
    public EntitySelection getSelection() {
        return this.frame.getSelection();
    }

    @Override
    public Content[] exportContent() {
        // Exported content is taken from the table's browser content.
        return this.frame.getBrowserContent();
    }

    public boolean containsHandle(final EntityHandle entityHandle) {
        return frame.containsHandle(entityHandle);
    }

    /* SEARCHABLE METHODS */

    public boolean isSearchableBarShown() {
        // The searchable bar methods delegate to the table.
        return frame.isSearchableBarShown();
    }

    public void showSearchableBar() {
        this.frame.showSearchableBar();
    }

    public void hideSearchableBar() {
        this.frame.hideSearchableBar();
    }

    /* SEARCHABLE METHODS END */

    @Override
    public void dismiss() {
        // The private selection listener is unregistered only when one was created and the table
        // exists.
        if ((selectionListener != null) && (frame != null)) {
            SelectionContext selectionContext = getSelectionContext();
            if (selectionContext != null) {
                selectionContext.removeSelectionChangedListener(selectionListener);
            }
        }

        // The table is marked dismissed and its selection emptied before the dismiss commands run,
        // so they see no selection.
        if (frame != null) {
            this.frame.setDismissed(true);
            this.frame.setSelection(new EntityHandle[0]);
        }

        // Execute any on dismiss commands before performing frame dismissal
        executeOnDismiss();

        // The content listener is removed before the table is dismissed, so the table's dismissal
        // cannot fire content-change commands. The view's history entry is then dropped.
        if (frame != null) {
            this.frame.removeContentChangeListener(contentChangeListener);
            this.frame.dismiss();
            History.getInstance().removeHistory(getDescription());
        }
        super.dismiss();
    }

    public BrowserConfig getDefaultConfiguration() {
        return this.configuration;
    }

    /**
     * The cell accessors take row and column indices in the table's own terms and delegate to it.
     */
    public Object getValueAt(final int row, final int column) {
        return this.frame.getValueAt(row, column);
    }

    public boolean isCellEditable(final int row, final int column) {
        return this.frame.isCellEditable(row, column);
    }

    public void setValueAt(final Object value, final int row, final int column) {
        this.frame.setValueAt(value, row, column);
    }

    public int getColumnCount(final int row) {
        return this.frame.getColumnCount();
    }

    public int getRowCount() {
        return this.frame.getRowCount();
    }

    public int getSelectedColumn() {
        return this.frame.getSelectedColumn();
    }

    public int getSelectedRow() {
        return this.frame.getSelectedRow();
    }

    /**
     * Bridges table content events to the oncontentchange commands, passing the old and new
     * content as command parameters.
     */
    private class ContentChangeListener implements IContentChangeListener {
        @Override
		public void contentChanged(JIDETableContent[] oldContent, JIDETableContent[] newContent) {
            log.debug("contentChanged in " + SimpleTreeTable.this.getDebugDescription());
            ArrayList<Command> commandsToExecute = new ArrayList<Command>();
            // Each configured command is cloned per event so that the old and new content
            // parameters do not leak between events. The force-disabled flags are set when the
            // command targets this view's own description as target or form.
            // onContentChangeCommands is only loaded when a perspective exists; without one there
            // is nothing to execute.
            if (SimpleTreeTable.this.onContentChangeCommands == null) {
                return;
            }
            for (int i = 0; i < SimpleTreeTable.this.onContentChangeCommands.length; i++) {
                // A fresh clone per event lets the parameters below be set without touching the
                // configured command.
                Command command = SimpleTreeTable.this.onContentChangeCommands[i].cloneCommand(true);
                CommandElementLoader.setDestinationIfNotSet(new Command[] { command }, SimpleTreeTable.this
                        .getDescription());
                command.getConfiguration()
                        .setForceShowTargetDisabled(
                                SimpleTreeTable.this.getDescription().matches(
                                        command.getConfiguration()
                                                .getTargetDescription()));
                command.getConfiguration()
                        .setForceShowFormDisabled(
                                SimpleTreeTable.this.getDescription().matches(
                                        command.getConfiguration()
                                                .getFormDescription()));
                // Commands read the content arrays under the parameter names "oldContent" and
                // "newContent".
                command.getParameter().setParameter("oldContent", oldContent);
                command.getParameter().setParameter("newContent", newContent);
                commandsToExecute.add(command);
            }
            // All clones are gathered first and then handed, in configured order, to one invoker
            // that is started here.
            AbstractView.AsynchronCommandInvoker invoker = new AbstractView.AsynchronCommandInvoker(commandsToExecute, null);
            invoker.start();
        }
    }

    public void setMultiSelectionMode(final boolean multiSelectionMode) {
        // Does nothing before configure and for outline views.
        if (this.frame == null) {
            return;
        }
        this.frame.setMultiSelectionMode(multiSelectionMode);
    }

    @Override
    public void expandRow(final EntityHandle handle, final boolean expandChildren) {
        this.frame.expandRow(handle, expandChildren);
    }

    public boolean isExpanded(final EntityHandle handle) {
        return this.frame.isExpanded(handle);
    }

    @Override
    public Command[] setOnDoubleClickCommands(final Command[] newCommands) {
        // Returns the previous commands so that a caller can put them back later.
        Command[] old = frame.getOnDoubleClickCommands();
        frame.setOnDoubleClickCommands(newCommands);
        return old;
    }

    public IGroupingProvider getGroupingProvider() {
        return this.frame.getGroupingProvider();
    }

    public IGroupingProvider getDefaultGroupingProvider() {
        // Returns null, meaning no grouping; configure installs whatever this returns.
        return null;
    }

    public void setFocusedCell(final EntityHandle entityHandle,
            final int columnIndex) {
        this.frame.setFocusedCell(entityHandle, columnIndex);
    }

    public void ensureRowIsVisible(final EntityHandle entityHandle) {
        this.frame.ensureRowIsVisible(entityHandle);

    }

    @Override
    public void clearContent(final EntitySelection newSelection, final EntitySelection newRootSelection) {
        // The superclass handles the new selections first; clear then empties the table and the
        // hint.
        super.clearContent(newSelection, newRootSelection);
        clear();

    }

    @Override
    public void executeOnBrowserConfigChangeCommands(final BrowserConfig oldConfig, final BrowserConfig newConfig) {
        // Commands are skipped when both configs show the same visible columns.
        if (ViewUtils.isSameVisibleColumnSet(oldConfig, newConfig)) {
            if (log.isDebugEnabled()) {
                log.debug("executeOnBrowserConfigChangeCommands ::: " + this + " ::: "
                        + oldConfig + " ==> " + newConfig
                        + " ::: skipping execution, browser configs contain same columns");
            }
            return;
        }
        // Only for debug logging: null from getAddedColumns means the added columns could not be
        // determined, an empty array means none, and otherwise their attribute names are listed
        // one per line.
        if (log.isDebugEnabled()) {
            ColumnConfig[] added = ViewUtils.getAddedColumns(oldConfig, newConfig);
            if (added == null) {
                log.debug("executeOnBrowserConfigChangeCommands ::: " + this + " ::: " + oldConfig + " ==> "
                        + newConfig + " ::: added attributes could not be determined");
            } else if (added.length == 0) {
                log.debug("executeOnBrowserConfigChangeCommands ::: " + this + " ::: " + oldConfig + " ==> "
                        + newConfig + " ::: no added attributes");
            } else {
                String addedAttributesString = StringUtils.getReadableList(
                        added,
                        "\n => ",
                        new StringUtils.Formatter() {
                    @Override
                    public String toString(final Object element) {
                        return ((ColumnConfig) element).getAttribute().toString();
                    }
                });
                log.debug("executeOnBrowserConfigChangeCommands ::: " + this + " ::: " + oldConfig + " ==> "
                        + newConfig + " ::: added attributes\n ==> " + addedAttributesString);
            }
        }
        // The commands are chosen from the current selection. Each gets the old and new configs,
        // the added columns, this browser and, when the table exists, its manager as parameters
        // before they run.
        Command[] commandsToExecute = getCommandsToExecute(onBrowserConfigChangeCommands, getSelection(), null);
        for (Command command : commandsToExecute) {
            ColumnConfig[] addedColumns = ViewUtils.getAddedColumns(oldConfig, newConfig);
            command.getParameter().setParameter("oldConfig", oldConfig);
            command.getParameter().setParameter("newConfig", newConfig);
            command.getParameter().setParameter("addedColumns", addedColumns);
            command.getParameter().setParameter("IBrowser", this);
            if (this.frame != null) {
                command.getParameter().setParameter("manager", this.frame.getManager());
            }
        }
        executeCommands(commandsToExecute, null, "<onbrowserconfigchange>");
    }

    /**
     * Uses the table header background when neither a title bar nor a command
     * bar is shown, and the view decoration background when a command bar is shown.
     */
    @Override
    protected Color getTopBackground(final boolean detachable, final boolean hasCommandBar, final boolean hasOutlineBar,
            final boolean dockLeftDetachable) {
        if (!isShowViewTitleBar() && !hasCommandBar) {
            return GuiGetter.getCachedColor(this, "tableheader-background");
        }

        if (hasCommandBar) {
            return GuiGetter.getCachedColor(this, "view-decoration-background");

        }
        // With a title bar shown and no command bar, the superclass decides the color.
        return super.getTopBackground(detachable, hasCommandBar, hasOutlineBar, dockLeftDetachable);
    }

    public EntityHandle getRelationSourceHandle() {
        return relationSourceHandle;
    }

    public void setRelationSourceHandle(EntityHandle relationSourceHandle) {
        this.relationSourceHandle = relationSourceHandle;
    }

    /**
     * Asks the table to recompute its size; needs frame to exist.
     */
    public void triggerResize() {
        frame.triggerResize();
    }

    public SelectionContext getSelectionContext() {
        // Returns the context the table was given in generatePane, which is the shared singleton
        // or the private one.
        return frame.getSelectionContext();
    }

}
