/*
 * Builds a Swing panel for picking a command, with a "Recent" history table and an "All" command
 * table in a split pane, a filter field above them and OK/Cancel buttons below. The constructor
 * only stores its inputs and registers the two internal event listeners. getCmdChooser builds the
 * panel on its first call and returns that same panel on later calls. Typing in the filter or
 * toggling the case checkbox rebuilds the filtered copy of the command list and replaces the rows
 * of the command table. A single click on a row reports a selection to the registered listeners; a
 * double click, or OK on a selected command row, reports an execution together with the history
 * list and then redraws the history table from that list.
 */
package com.valrotra.client.cmdchooser;

import com.valrotra.client.Application;
import com.valrotra.client.cmdchooser.logic.CmdChooserCommandTableEventListener;
import com.valrotra.client.cmdchooser.logic.CmdChooserHistoryTableEventListener;
import com.valrotra.client.cmdchooser.logic.interfaces.ICommandListEventListener;
import com.valrotra.client.cmdchooser.logic.interfaces.IHistoryListEventListener;
import com.valrotra.client.cmdchooser.structures.CmdChooserElement;
import com.valrotra.client.cmdchooser.structures.CmdChooserHistoryElement;
import com.valrotra.client.cmdchooser.tools.CmdChooserHistoryPersistence;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.jidesoft.grid.TreeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public final class CmdChooserComponent {

    private static Logger log = Logger.getLogger(CmdChooserComponent.class);

    /**
     * Internal listeners that the constructor adds to the two listener lists below. Callback
     * handlers registered on this component are passed on to both of them, so a handler hears
     * events from both tables.
     */
    private CmdChooserCommandTableEventListener cmdChooserCommandTableEventListener = new CmdChooserCommandTableEventListener();
    private CmdChooserHistoryTableEventListener cmdChooserHistoryTableEventListener = new CmdChooserHistoryTableEventListener();

    /**
     * Listeners are kept in registration order and notified in that order. An ArrayList allows
     * duplicates, so a listener registered twice is notified twice, and remove drops only one
     * occurrence.
     */
    private List<ICommandListEventListener> commandListEventsListeners = new ArrayList<ICommandListEventListener>();
    private List<IHistoryListEventListener> historyListEventsListeners = new ArrayList<IHistoryListEventListener>();

    // control variables
    private boolean filtered = false;

    // command/selection lists
    private List<CmdChooserElement> originalCommandList = null;
    /**
     * Rows of the command table; it starts as a copy of the full list and is replaced, never
     * edited in place, on each filter run, so originalCommandList is not changed by this class.
     */
    private List<CmdChooserElement> filteredCommandList = null;
    /**
     * Stays null until getCmdChooser loads it. It is passed to every onExecution call, and the
     * history table is redrawn from it right afterwards, so any change made to it during
     * onExecution becomes visible at that point.
     */
    private List<CmdChooserHistoryElement> historyList = null;

    private JIDETable historyTable = new JIDETable(false, true, false, false, false);
    /**
     * Handles of the rows last appended under the history root; updateHistoryModel removes exactly
     * these before it appends fresh rows, and they are null until the table is first filled.
     */
    private EntityHandle[] historyRootEntityHandles = null;
    private JIDETable selectionTable = new JIDETable(true, true, false, false, false);
    /**
     * Same role as historyRootEntityHandles, but for the command table; updateSelectionModel
     * replaces it on each filter run.
     */
    private EntityHandle[] selectionRootEntityHandles = null;

    // buttons
    private OKButtonAction okButtonAction = new OKButtonAction();
    private CancelButtonAction cancelButtonAction = new CancelButtonAction();

    // filter controls
    private JTextField filterTextField = null;
    /**
     * Both filter controls stay null until buildPanel runs; filterCommandList reads the checkbox,
     * which is safe only because its only callers are the listeners that buildPanel attaches.
     */
    private JCheckBox filterIgnoreCaseCheckBox = null;

    // component preparation data
    private ILocal local = null;
    private IView view = null;
    private CfgNode configNode = null;
    /**
     * Null until buildPanel assigns it; getCmdChooser treats a non-null value as meaning the panel
     * is already built.
     */
    private JComponent cmdChooserPanel = null;

    /**
     * Each view name is used twice: to look up the browser configuration below and as the
     * browserview attribute of the node passed to JIDETable.configure.
     */
    private static final String CMDCHOOSERVIEW_NAME = "CommandChooser";
    private static final String CMDCHOOSERHISTORYVIEW_NAME = "CommandChooserHistory";

    /**
     * Both configurations are looked up once per instance, as the instance is created and before
     * the constructor body runs. CORE_CLASS_TYPE is declared further down, but as a static field
     * it is already set by the time these instance initialisers run.
     */
    private BrowserConfig selectionBrowserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(
            CORE_CLASS_TYPE, CMDCHOOSERVIEW_NAME);
    private BrowserConfig historyBrowserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(
            CORE_CLASS_TYPE, CMDCHOOSERHISTORYVIEW_NAME);

    public final static EntityType CORE_CLASS_TYPE = EntityType.getInstance("CORE", "Class");

    /**
     * Builds no Swing parts; a null commandList fails at once in the ArrayList copy constructor.
     * The command table therefore starts showing every element of commandList.
     */
    public CmdChooserComponent(IView view, ILocal local, CfgNode configNode, List<CmdChooserElement> commandList) {
        log.debug("[ctor]- Entry. view-<" + view + ">; local-<" + local + ">; configNode-<" + configNode + ">; commandList-<" + commandList
                + ">");
        this.local = local;
        this.view = view;
        this.configNode = configNode;
        this.originalCommandList = commandList;
        this.filteredCommandList = new ArrayList<CmdChooserElement>(originalCommandList);

        log.debug("[ctor]- Register internal event listeners...");
        // Registered here, so the internal listeners come before any listener added later and are
        // notified first.
        registerCommandListEventsListener(cmdChooserCommandTableEventListener);
        registerHistoryListEventsListener(cmdChooserHistoryTableEventListener);
        log.debug("[ctor]- Exit.");
    }

    /**
     * Order matters: the command table is built first, then the history is loaded, because
     * initJIDETable reads historyList, and buildPanel runs last because it needs the content of
     * both tables. If a CfgException escapes, cmdChooserPanel stays null, so the next call starts
     * again from the beginning.
     */
    public JComponent getCmdChooser() throws CfgException {
        log.debug("[getCmdChooser]- Entry.");

        // check if the panel is already initialized
        if (cmdChooserPanel != null) {
            log.debug("[getCmdChooser]- Exit. Component already created.");
            return cmdChooserPanel;
        }
        log.debug("[getCmdChooser]- Create component.");

        log.debug("[getCmdChooser]- Create command/selection table part.");
        // create and configure SelectionTable (JIDETable) - command/selection table part of the layout
        ListNode selectionConfigNode = new ListNode("browser");
        selectionConfigNode.setAttribute("browserview", CMDCHOOSERVIEW_NAME);
        // The returned handles are kept so that the first filter run can remove exactly the rows
        // added here.
        selectionRootEntityHandles = initJIDETable(selectionTable, selectionBrowserConfig, selectionConfigNode, filteredCommandList, "All",
                new CmdChooserSelectionTableMouseListener());

        log.debug("[getCmdChooser]- Create history table part.");
        // create and configure HistoryTable (JIDETable) - history table part of the layout
        ListNode historyConfigNode = new ListNode("browser");
        historyConfigNode.setAttribute("browserview", CMDCHOOSERHISTORYVIEW_NAME);

        log.debug("[getCmdChooser]- Init history - load formerly strored history list...");
        // A failure while loading the history is only logged, so the panel is still built.
        // historyList then starts as an empty list.
        try {
            // Only CommandException is caught. The panel is then built with an empty history,
            // while a CfgException still goes to the caller.
            initHistory();
        } catch (CommandException e) {
            log.error(e.getMessage(), e);
            historyList = new ArrayList<CmdChooserHistoryElement>();
        }
        historyRootEntityHandles = initJIDETable(historyTable, historyBrowserConfig, historyConfigNode, historyList, "Recent",
                new CmdChooserHistoryTableMouseListener());

        log.debug("[getCmdChooser]- Build panel...");

        // start building the panel
        buildPanel(historyTable.getContent(), selectionTable.getContent());

        log.debug("[getCmdChooser]- Exit.");
        return cmdChooserPanel;
    }

    /**
     * Removes the handler from both internal listeners, the reverse of registerCallbackHandler.
     */
    public void unregisterCallbackHandler(ICmdChooserCallbackHandler callbackHandler) {
        cmdChooserCommandTableEventListener.unregisterCallbackHandler(callbackHandler);
        cmdChooserHistoryTableEventListener.unregisterCallbackHandler(callbackHandler);
    }

    public void registerCallbackHandler(ICmdChooserCallbackHandler callbackHandler) {
        cmdChooserCommandTableEventListener.registerCallbackHandler(callbackHandler);
        cmdChooserHistoryTableEventListener.registerCallbackHandler(callbackHandler);
    }

    public void unregisterHistoryListEventsListener(IHistoryListEventListener historyListEventListener) {
        historyListEventsListeners.remove(historyListEventListener);
    }

    /**
     * External history listeners are notified after the internal one registered by the
     * constructor.
     */
    public void registerHistoryListEventsListener(IHistoryListEventListener historyListEventListener) {
        historyListEventsListeners.add(historyListEventListener);
    }

    public void unregisterCommandListEventsListener(ICommandListEventListener commandListEventListener) {
        commandListEventsListeners.remove(commandListEventListener);
    }

    /**
     * External command listeners are notified after the internal one registered by the
     * constructor.
     */
    public void registerCommandListEventsListener(ICommandListEventListener commandListEventListener) {
        commandListEventsListeners.add(commandListEventListener);
    }

    /**
     * Configures the table from the browser config, turns off the header popup, gives it a line
     * border and a minimum size of 100 by 200, and adds the mouse listener to both its main and
     * header tables. It then appends one child row per entry under the model root. For example,
     * three entries give three root-to-entity relations, and the handles of the three appended
     * nodes are returned to the caller.
     */
    private EntityHandle[] initJIDETable(JIDETable jideTable, BrowserConfig browserConfig, ListNode configNode,
            List<? extends CmdChooserElement> entryList, String tableName, MouseListener mouseListener) {
        log.debug("[initJIDETable]- entry. jideTable-<" + jideTable + ">; browserConfig-<" + browserConfig + ">; configNode-<" + configNode
                + ">; entryList-<" + entryList + ">; tableName-<" + tableName + ">; mouseListener-<" + mouseListener + ">");

        // configure JIDE-table
        jideTable.configure(configNode, view, browserConfig);
        jideTable.generatePane(browserConfig, new SelectionContext(false));
        jideTable.getManager().setShowHeaderPopup(false);
        jideTable.getContent().setBorder(ComponentFactory.createLineBorder());
        jideTable.getContent().setSize(100, 200);
        jideTable.getContent().setMinimumSize(new Dimension(100, 200));

        jideTable.setSelectAllButton(false);
        jideTable.getTreeTableSelectionListener();
        jideTable.setEditTableMode(true, null, new DefaultEditTreeTableDialogInfoProvider());

        log.debug("[initJIDETable]- Make specific initialization for JIDE-MainTable.");
        // specific initialization for the MainTable of the JIDE-control
        final JTable mainTable = jideTable.getMainTable();
        // The same listener is added to both inner tables, so a press on either one runs the same
        // handler; the handler reads the selection from the JIDETable, not from the point of the
        // event.
        mainTable.addMouseListener(mouseListener);

        log.debug("[initJIDETable]- Make specific initialization for JIDE-HeaderTable.");
        // specific initialization for the HeaderTable of the JIDE-control
        TreeTable headerTable = jideTable.getHeaderTable();
        headerTable.setDoubleClickEnabled(true);
        headerTable.setEnabled(true);
        headerTable.setShowTreeLines(false);
        headerTable.setColumnSelectionAllowed(false);
        headerTable.addMouseListener(mouseListener);

        log.debug("[initJIDETable]- generate entity relations.");
        // create table model
        EntityModel entityModel = jideTable.getEntityModel();

        EntityTreeNode rootEntityNode = jideTable.getEntityModel().getRoot();
        // Each entry becomes a direct child of the root entity, so the table shows a flat list in
        // the order of entryList.
        Relation[] selectionRelations = generateEntityRelations(rootEntityNode.getEntityHandle().getEntity(), entryList);

        log.debug("[initJIDETable]- Exit.");
        // tableName is passed to appendNode as "All" or "Recent"; updateSelectionModel passes
        // "All" again when it refills the command table.
        return entityModel.appendNode(rootEntityNode, selectionRelations, browserConfig, view, tableName, false);
    }

    /**
     * Lays out the filter panel at the top, the split pane in the centre and the buttons at the
     * bottom, with the button and filter rows right-aligned. The history panel is passed to the
     * split pane first and the command panel second, and each table sits under its label in the
     * centre of a BorderLayout.
     */
    private void buildPanel(JComponent historyTablePanel, JComponent selectionTablePanel) {
        log.debug("[buildPanel]- Entry. historyTablePanel-<" + historyTablePanel + ">; selectionTablePanel-<" + selectionTablePanel + ">");

        // build main panel
        log.debug("[buildPanel]- Build main panel.");
        JLabel selectionLabel = ComponentFactory.LABEL.create(view, local, "All", null, 0);
        JLabel historyLabel = ComponentFactory.LABEL.create(view, local, "Recent", null, 0);
        selectionLabel.setText("All");
        historyLabel.setText("Recent");

        // build command/selection panel
        log.debug("[buildPanel]- Build command/selection panel.");
        JPanel selectionPanel = ComponentFactory.PANEL.create(view, local);
        selectionPanel.setBackground(GuiGetter.getCachedColor(view, "docking-inactivetitle-background"));
        selectionPanel.setLayout(new BorderLayout());
        selectionPanel.add(selectionLabel, BorderLayout.NORTH);
        selectionPanel.add(selectionTablePanel, BorderLayout.CENTER);

        // build history panel
        log.debug("[buildPanel]- Build history panel.");
        JPanel historyPanel = ComponentFactory.PANEL.create(view, local);
        historyPanel.setBackground(GuiGetter.getCachedColor(view, "docking-inactivetitle-background"));
        historyPanel.setLayout(new BorderLayout());
        historyPanel.add(historyLabel, BorderLayout.NORTH);
        historyPanel.add(historyTablePanel, BorderLayout.CENTER);

        // create split pane
        JSplitPane splitPane = ComponentFactory.PANEL.createSplitPane(view, local, JSplitPane.HORIZONTAL_SPLIT, historyPanel, selectionPanel);

        // build button panel
        log.debug("[buildPanel]- Build button panel.");
        JButton okButton = ComponentFactory.BUTTON.create(view, local, okButtonAction);
        JButton cancelButton = ComponentFactory.BUTTON.create(view, local, cancelButtonAction);
        okButton.setText("OK");
        cancelButton.setText("Cancel");
        JPanel buttonPanel = ComponentFactory.PANEL.create(view, local);
        FlowLayout buttonLayout = new FlowLayout();
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // build filterpanel
        log.debug("[buildPanel]- Build filter panel.");
        JLabel filterLabel = ComponentFactory.LABEL.create(view, local, "Filter", null, JTextField.RIGHT);
        // Kept in fields because the filter listeners read the text and the checkbox state when
        // they fire.
        filterTextField = ComponentFactory.TEXT.create(view, local, 20);
        filterTextField.addKeyListener(new FilterKeyListener());
        // Starts selected, so filtering ignores case until the user clears it; its listener
        // re-runs the filter with the current text on every toggle.
        filterIgnoreCaseCheckBox = ComponentFactory.BUTTON.createCheckBox(view, local, "filter ignore case", true);
        filterIgnoreCaseCheckBox.addActionListener(new FilterCheckBoxActionListener());
        filterIgnoreCaseCheckBox.setText("Filter ignore case");
        filterIgnoreCaseCheckBox.setSelected(true);

        JPanel filterPanel = ComponentFactory.PANEL.create(view, local);
        FlowLayout filterLayout = new FlowLayout();
        filterLayout.setAlignment(FlowLayout.RIGHT);
        filterPanel.setLayout(filterLayout);
        filterPanel.add(filterLabel);
        filterPanel.add(filterTextField);

        // build parent panel
        log.debug("[buildPanel]- Build parent/root panel.");
        cmdChooserPanel = ComponentFactory.PANEL.create(view, local);
        cmdChooserPanel.setLayout(new BorderLayout());
        cmdChooserPanel.add(filterPanel, BorderLayout.NORTH);
        cmdChooserPanel.add(splitPane, BorderLayout.CENTER);
        cmdChooserPanel.add(buttonPanel, BorderLayout.SOUTH);

        log.debug("[buildPanel]- Exit.");
    }

    /**
     * Builds one Relation per child, at the same index and all with the same parent; an empty list
     * gives an empty array, which appends no rows.
     */
    private Relation[] generateEntityRelations(Entity parent, List<? extends CmdChooserElement> children) {
        log.debug("[generateEntityRelations]- Entry. parent-<" + parent + ">; children-<" + children + ">");
        Relation[] relations = new Relation[children.size()];
        for (int i = 0; i < children.size(); i++) {
            CmdChooserElement cur = children.get(i);
            Entity childEntity = cur.getEntity();
            relations[i] = new Relation(parent, childEntity);
        }
        log.debug("[generateEntityRelations]- Exit.");
        return relations;
    }

    /**
     * Returns false and restores the full list when the text is null or empty; otherwise it keeps,
     * in their original order, the elements whose name or clazz contains the text, and returns
     * true. Each element's name and clazz must be non-null. Example with ignore case on: "Del"
     * becomes "del" and matches name "DeleteItem" through "deleteitem"; with it off, "Del" does
     * not match "deleteItem". The command table is refilled in both cases.
     */
    private boolean filterCommandList(String currentText) {
        log.debug("[filterCommandList]- Entry. currentText-<" + currentText + ">");
        // all happens on the filteredCommandList

        // anything to filter?
        if (currentText == null || currentText.isEmpty()) {
            // no text entered, reset filteredCommandList to originalCommandList
            filteredCommandList = new ArrayList<CmdChooserElement>(originalCommandList);

            // update Selection part
            updateSelectionModel();
            log.debug("[filterCommandList]- Exit. No filter text entered.");
            return false;
        }
        // check upper/lower case
        if (filterIgnoreCaseCheckBox.isSelected()) {
            // Lowercased once here, and each name and clazz is lowercased in the loop, so both
            // sides are compared in the same case.
            currentText = currentText.toLowerCase();
        }

        filteredCommandList = new ArrayList<CmdChooserElement>();

        log.debug("[filterCommandList]- Filter original list.");
        for (CmdChooserElement currentElement : originalCommandList) {
            String name = currentElement.getName();
            String clazz = currentElement.getClazz();

            // check case
            if (filterIgnoreCaseCheckBox.isSelected()) {
                name = name.toLowerCase();
                clazz = clazz.toLowerCase();
            }

            log.debug("[filterCommandList]- Check if current element contains the filtering text.");
            // clazz- or name-check
            if (name.contains(currentText) || clazz.contains(currentText)) {
                log.debug("[filterCommandList]- Yes, it does. Add it to the filter list. currentElement-<" + currentElement + ">");
                // one of the checks is valid - filter applies - add item to filterList.
                filteredCommandList.add(currentElement);
            }
        }

        // update Selection part
        updateSelectionModel();

        log.debug("[filterCommandList]- Exit.");
        return true;
    }

    /**
     * Replaces historyList with whatever the persistence layer returns; initJIDETable later builds
     * one row per entry from it.
     */
    private void initHistory() throws CommandException, CfgException {
        log.debug("[initHistory]- Entry.");
        // load formerly saved history values
        historyList = CmdChooserHistoryPersistence.loadCommandHistory();
        log.debug("[initHistory]- Exit.");
    }

    /**
     * Removes the rows added last time, then appends one row per entry of historyList under the
     * same root, and keeps the new handles for the next refresh.
     */
    private void updateHistoryModel() {
        log.debug("[updateHistoryModel]- Entry.");

        // clear table data
        EntityModel historyEM = historyTable.getEntityModel();
        EntityTreeNode historyRootEntityNode = historyTable.getEntityModel().getRoot();

        // The handles are null only if the history table was never filled, in which case there is
        // nothing to remove.
        if (historyRootEntityHandles != null) {
            log.debug("[updateHistoryModel]- Clear table data.");
            historyEM.removeHandles(historyRootEntityHandles);
        }
        // populate table
        log.debug("[updateHistoryModel]- Populate table.");
        Relation[] historyRelations = generateEntityRelations(historyRootEntityNode.getEntityHandle().getEntity(), historyList);
        historyRootEntityHandles = historyEM.appendNode(historyRootEntityNode, historyRelations, historyBrowserConfig, view, "RECENT", false);
        log.debug("[updateHistoryModel]- Exit.");
    }

    /**
     * Same steps as updateHistoryModel, applied to the command table and filteredCommandList, so
     * after each filter run the table shows exactly that list.
     */
    private void updateSelectionModel() {
        log.debug("[updateSelectionModel]- Entry.");

        // clear table data
        EntityModel selectionEM = selectionTable.getEntityModel();
        EntityTreeNode selectionRootEntityNode = selectionTable.getEntityModel().getRoot();

        if (selectionRootEntityHandles != null) {
            log.debug("[updateSelectionModel]- Clear table data.");
            selectionEM.removeHandles(selectionRootEntityHandles);
        }
        // populate table
        log.debug("[updateSelectionModel]- Populate table.");
        Relation[] selectionRelations = generateEntityRelations(selectionRootEntityNode.getEntityHandle().getEntity(), filteredCommandList);
        selectionRootEntityHandles = selectionEM.appendNode(selectionRootEntityNode, selectionRelations, selectionBrowserConfig, view, "All",
                false);
        log.debug("[updateSelectionModel]- Exit.");
    }

    /**
     * Works only when the command table has a selected row, and then acts like a double click on
     * it: every command listener gets onExecution with the history list and the selected entity,
     * and after that the history table is redrawn.
     */
    private class OKButtonAction extends AbstractAction {
        public OKButtonAction() {
            super();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            log.debug("[OKButtonAction#actionPerformed]- Entry. e-<" + e + ">");
            // get selected entity (entity-handle)
            int selRow = selectionTable.getSelectedRow();
            if (selRow != -1) {
                log.debug("[OKButtonAction#actionPerformed]- Notifying listeners...");
                for (ICommandListEventListener commandListEventsListener : commandListEventsListeners) {
                    commandListEventsListener.onExecution(historyList, selectionTable.getSelection().getSelection().getEntity());
                }
                // Runs after all listeners have been notified, so the redraw reflects whatever
                // they did to historyList.
                updateHistoryModel();

            } else {
                log.debug("[OKButtonAction#actionPerformed]- No row selected - exiting.");
            }

            log.debug("[OKButtonAction#actionPerformed]- Exit.");
        }
    }

    /**
     * Only mousePressed does work; the other mouse methods are empty. A click count of 1 reports
     * onSelection, 2 reports onExecution and redraws the history, and any other count does
     * nothing. Nothing happens when no row is selected or when the selection or its handle is
     * null.
     */
    private class CmdChooserHistoryTableMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- Entry. e-<" + e + ">");
            int selRow = historyTable.getSelectedRow();
            if (selRow != -1) {
                log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- retrieving selected entity.");

                // get selected entity (entity-selection and entity-handle)
                EntitySelection selectedEntitySelection = historyTable.getSelection();
                if (selectedEntitySelection == null) {
                    log.error("[CmdChooserHistoryTableMouseListener#mousePressed]- Exit. HEAVYEXCEPTION: Selected entity not found (EntitySelection). Cannot continue processing.");
                    return;
                }
                EntityHandle selectedEntityHandle = selectedEntitySelection.getSelection();
                if (selectedEntityHandle == null) {
                    log.error("[CmdChooserHistoryTableMouseListener#mousePressed]- Exit. HEAVYEXCEPTION: Selected entity not found (EntityHandle). Cannot continue processing.");
                    return;
                }

                // singleclick?
                if (e.getClickCount() == 1) {
                    log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- singleKlick - notifying listeners (onSelection).");
                    for (IHistoryListEventListener historyListEventsListener : historyListEventsListeners) {
                        historyListEventsListener.onSelection(historyList, selectedEntityHandle.getEntity());
                    }
                    // doubleclick?
                } else if (e.getClickCount() == 2) {
                    log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- doubleClick - validating availability of doubleClick.");
                    // check if request/source of double click is checkbox in TreeSelectionCheckbox column
                    // -> yes -> exit method w/o further processing.
                    int selColumn = historyTable.getSelectedColumn();
                    ColumnConfig[] columns = historyBrowserConfig.getAllColums();
                    // The guard skips the check when the selected index is past the configured
                    // columns; for example, with 4 columns and index 4 the press goes on to
                    // execution.
                    if (columns.length > selColumn) {
                        // A double click on the tree selection checkbox column toggles the box,
                        // not an execution, so the method returns before any listener is notified.
                        if (columns[selColumn].getColumnType().getType().equalsIgnoreCase("treeselectioncheckbox")) {
                            return;
                        }
                    }

                    log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- notifying listeners (onExecution).");
                    for (IHistoryListEventListener historyListEventsListener : historyListEventsListeners) {
                        historyListEventsListener.onExecution(historyList, selectedEntityHandle.getEntity());
                    }

                    log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- update history model...");
                    // Redrawn after the listeners run, so a history entry they added or moved
                    // shows up at once.
                    updateHistoryModel();
                }

            } else {
                log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- No row selected - exiting.");
            }

            log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- Exit.");
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

    }

    /**
     * Mirrors the history listener but notifies the command listeners. onSelection gets only the
     * entity, while onExecution also gets historyList, since running a command may change the
     * history.
     */
    private class CmdChooserSelectionTableMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- Entry. e-<" + e + ">");

            int selRow = selectionTable.getSelectedRow();
            if (selRow != -1) {
                log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- retrieving selected entity.");
                // get selected entity (entity-selection and entity-handle)

                EntitySelection selectedEntitySelection = selectionTable.getSelection();
                if (selectedEntitySelection == null) {
                    log.error("[CmdChooserSelectionTableMouseListener#mousePressed]- Exit. HEAVYEXCEPTION: Selected entity not found (EntitySelection). Cannot continue processing.");
                    return;
                }
                EntityHandle selectedEntityHandle = selectedEntitySelection.getSelection();
                if (selectedEntityHandle == null) {
                    log.error("[CmdChooserSelectionTableMouseListener#mousePressed]- Exit. HEAVYEXCEPTION: Selected entity not found (EntityHandle). Cannot continue processing.");
                    return;
                }

                // singleclick?
                if (e.getClickCount() == 1) {
                    log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- singleKlick - notifying listeners (onSelection).");
                    for (ICommandListEventListener commandListEventsListener : commandListEventsListeners) {
                        commandListEventsListener.onSelection(selectedEntityHandle.getEntity());
                    }
                    // doubleclick?
                } else if (e.getClickCount() == 2) {
                    log.debug("[CmdChooserHistoryTableMouseListener#mousePressed]- doubleClick - validating availability of doubleClick.");
                    // check if request/source of double click is checkbox in TreeSelectionCheckbox column
                    // -> yes -> exit method w/o further processing.
                    int selColumn = selectionTable.getSelectedColumn();
                    ColumnConfig[] columns = selectionBrowserConfig.getAllColums();
                    if (columns.length > selColumn) {
                        // Same checkbox-column guard as in the history listener, checked against
                        // the command table's configured columns.
                        if (columns[selColumn].getColumnType().getType().equalsIgnoreCase("treeselectioncheckbox")) {
                            return;
                        }
                    }

                    log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- notifying listeners (onExecution).");
                    for (ICommandListEventListener commandListEventsListener : commandListEventsListeners) {
                        commandListEventsListener.onExecution(historyList, selectedEntityHandle.getEntity());
                    }
                    log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- update history model...");
                    // Executing from the command table also refreshes the history table, not the
                    // command table.
                    updateHistoryModel();
                }

            } else {
                log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- No row selected - exiting.");
            }
            log.debug("[CmdChooserSelectionTableMouseListener#mousePressed]- Exit.");
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

    }

    /**
     * Only clears the selection in the command table's header table; no listener is notified and
     * the filter is left as it is.
     */
    private class CancelButtonAction extends AbstractAction {
        public CancelButtonAction() {
            super();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            log.debug("[CancelButtonAction#actionPerformed]- Entry. e-<" + e + ">");
            // remove the selection in the JIDETreeTable
            selectionTable.getHeaderTable().clearSelection();
            log.debug("[CancelButtonAction#actionPerformed]- Exit.");
        }
    }

    /**
     * Works on keyReleased, when the field already holds the edited text. Every key release,
     * including arrows or Shift, re-runs the filter and rebuilds the command table.
     */
    private class FilterKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
            log.debug("[FilterKeyListener#keyReleased]- Entry. e-<" + e + ">");
            // get current text
            String currentText = filterTextField.getText();

            // trigger model-filter
            log.debug("[FilterKeyListener#keyReleased]- text changed. currentText-<" + currentText + ">.");
            // Records whether the last run applied a non-empty filter text.
            filtered = filterCommandList(currentText);

            log.debug("[FilterKeyListener#keyReleased]- Exit.");
        }
    }

    /**
     * Re-applies the current filter text whenever the case checkbox is toggled, so the table
     * matches the new case rule without more typing.
     */
    private class FilterCheckBoxActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            log.debug("[FilterCheckBoxActionListener#actionPerformed]- Entry. e-<" + e + ">");
            String currentText = filterTextField.getText();

            log.debug("[FilterCheckBoxActionListener#actionPerformed]- CheckBox - value changed.");
            filtered = filterCommandList(currentText);
            log.debug("[FilterCheckBoxActionListener#actionPerformed]- Exit.");
        }
    }
}
