/*
 * Keeps a capped history of selected entities as hyperlink buttons, split between an inline
 * visible panel and an overflow popup reached from a button bar. Selection events come in through
 * selectionChanged, go to addEntry, which trims the oldest entry and drops a repeat of the last
 * one, and then go to push. On the Swing thread, push asks the subclass's fitsToVisible whether
 * the new button fits and moves older visible entries into the popup until it does. Both entry
 * lists are kept oldest first, with index 0 the oldest. The popup panel is created only by
 * getButtonPanel, and visiblePanel is not assigned in this class, so both must exist before the
 * history changes.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.NavigationHistoryView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.ResourceLoader;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public abstract class NavigationHistory extends JPanel implements ISelectionListener {
    /**
     * Shared by all instances and reused for every layout placement, because each xy call returns
     * the same mutable constraints object.
     */
    protected static CellConstraints cellConstraints = new CellConstraints();
    /**
     * Entries shown inline, oldest at index 0; protected so subclasses can lay them out, while
     * this class keeps it in step with visiblePanel.
     */
    protected List<HistoryEntry> visibleEntries = Collections.synchronizedList(new LinkedList<HistoryEntry>());
    /**
     * Entries pushed out of the visible panel, oldest at index 0; their buttons are inserted at
     * the top of the popup panel, so the newest shows first.
     */
    private final List<HistoryEntry> invisibleEntries = Collections.synchronizedList(new LinkedList<HistoryEntry>());
    private JPanel buttonBar;
    protected JPanel visiblePanel;
    private JPanel invisiblePanel;
    private JPanel contentPanel;
    private final IView view;
    /**
     * Upper bound on visible plus invisible entries; zero turns recording off entirely in
     * addEntry.
     */
    private final int maxEntryCount;
    // set while navigating from a history entry, so that the resulting selection is not recorded again
    private static boolean ignoreSelection = false;

    /**
     * One recorded entity together with its lazily built button; equality is decided by the entity
     * handle alone.
     */
    class HistoryEntry {
        private static final String defaultIcon = "icons/16x16/empty.png";
        private final EntityHandle entityHandle;
        private JideButton panel;

        public HistoryEntry(EntityHandle entityHandle) {
            this.entityHandle = entityHandle;
            if (entityHandle == null) {
                throw new IllegalArgumentException("null handle not allowed");
            }
        }

        public JComponent getPanel() {
            if (panel == null) {
                // Built on first use so that getIcon and update can read the button's font and set
                // its state.
                panel = new JideButton(new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        IBrowser browser = (IBrowser) entityHandle.getEntityView();
                        // The flag wraps only the browser call, so selection events fired during
                        // setSelection are skipped by selectionChanged; the later SelectionContext
                        // call runs with the flag cleared.
                        ignoreSelection = true;
                        browser.setSelection(entityHandle, false);
                        ignoreSelection = false;
                        SelectionContext.getInstance().setSelectedEntity(new EntitySelection(entityHandle));
                    }
                });
                panel.setButtonStyle(JideButton.HYPERLINK_STYLE);
                // getIcon reads panel.getFont(), so it can only run after the button has been
                // constructed above.
                panel.setIcon(getIcon());
                panel.setText(getEntityName());
                panel.setToolTipText("Entity: " + getEntityName());
                // The enabled state is computed once, when the button is built, and is not
                // recalculated later in this class.
                update();
            }
            return panel;
        }

        private String getEntityName() {
            return entityHandle.getEntity().getDisplay();
        }

        private Icon getIcon() {
            // Falls back to the bundled empty icon when the entity supplies none.
            Icon icon = entityHandle.getEntity().getIcon().getIcon(ResourceLoader.getInstance(), panel.getFont());
            if (icon == null) {
                icon = ResourceLoader.getInstance().loadImageIcon(defaultIcon, panel.getFont());
            }
            return icon;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof HistoryEntry) {
                HistoryEntry otherHistoryEntry = (HistoryEntry) other;
                return this.entityHandle.equals(otherHistoryEntry.entityHandle);
            }
            return super.equals(other);
        }

        /**
         * The button is enabled only when the entity's view is a browser, the application's
         * current perspective is this history view's perspective, and that view is visible to the
         * user.
         */
        private void update() {
            panel.setEnabled(entityHandle.getEntityView() instanceof IBrowser && entityHandle.getEntityView() != null && Application.instance().getCurrentPerspective().equals(view.getPerspective()) && entityHandle.getEntityView().isVisibleForUser());
        }

        @Override
        public String toString() {
            return "HistoryEntry(" + getEntityName() + ")";
        }
    }

    public NavigationHistory(NavigationHistoryView view, int maxEntryCount) {
        this.view = view;
        this.maxEntryCount = maxEntryCount;
    }

    /**
     * Lays this panel out as a single cell with 2dlu margins, fills it with the subclass's content
     * panel and then starts listening for selections; dismiss undoes the registration.
     */
    public void init(IGuiContext guiContext, ILocal local) {
        ComponentFactory.PANEL.configure(this, guiContext, local);

        setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        setLayout(new FormLayout("2dlu,fill:pref:grow,2dlu", "2dlu,fill:pref:grow,2dlu"));

        contentPanel = createContentPanel(guiContext, local);
        add(contentPanel, cellConstraints.xy(2, 2, CellConstraints.FILL, CellConstraints.FILL));

        SelectionContext.getInstance().addSelectionChangedListener(this);
    }

    protected abstract JPanel createContentPanel(IGuiContext guiContext, ILocal local);

    protected abstract JPanel getVisibleEntriesPanel(IGuiContext guiContext, ILocal local);

    protected abstract void addEntryToVisiblePanel(JComponent panel);

    protected abstract boolean fitsToVisible(JComponent panel, int maxWidth, int maxHeight);

    /**
     * Built once and cached. Building it also creates invisiblePanel, which clear, swapToInvisible
     * and removeFirst all use.
     */
    public JPanel getButtonPanel(IGuiContext guiContext, ILocal local) {
        if (buttonBar == null) {
            buttonBar = ComponentFactory.PANEL.create(guiContext, local);
            buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.X_AXIS));
            buttonBar.add(createClearButton(guiContext, local));
            buttonBar.add(createInvisibleEntriesButton(guiContext, local));
        }
        return buttonBar;
    }

    private JButton createInvisibleEntriesButton(IGuiContext guiContext, ILocal local) {

        invisiblePanel = ComponentFactory.PANEL.create(guiContext, local);
        invisiblePanel.setLayout(new BoxLayout(invisiblePanel, BoxLayout.Y_AXIS));

        final JidePopup popup = new JidePopup();
        // The row height min(pref;200) caps the popup at 200 units, and the scroll pane handles
        // anything taller.
        popup.getContentPane().setLayout(new FormLayout("pref", "min(pref;200)"));
        JScrollPane scrollPane = new JScrollPane(invisiblePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ComponentFactory.setECSScrollbarUI(scrollPane, guiContext, local);
        popup.getContentPane().add(scrollPane, cellConstraints.xy(1, 1));

        popup.setDefaultFocusComponent(invisiblePanel);
        popup.setPopupBorder(BorderFactory.createRaisedBevelBorder());
        popup.setAttachable(true);
        popup.setDetached(false);

        // Toggles the popup, but it will only open while there are overflow entries to show.
        JideButton stackButton = new JideButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setResizable(false);
                popup.setMovable(false);
                if (popup.isPopupVisible()) {
                    popup.hidePopup();
                } else {
                    if (!invisibleEntries.isEmpty()) {
                        popup.showPopup();
                    }
                }
            }
        });

        ComponentFactory.BUTTON.configure(stackButton, guiContext, local);
        stackButton.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/navigate_down2.png", stackButton.getFont()));
        stackButton.setButtonStyle(JideButton.TOOLBOX_STYLE);
        popup.setOwner(stackButton);
        return stackButton;
    }

    private JButton createClearButton(IGuiContext guiContext, ILocal local) {
        JideButton clearButton = new JideButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        ComponentFactory.BUTTON.configure(clearButton, guiContext, local);
        clearButton.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/garbage_empty.png", clearButton.getFont()));
        clearButton.setToolTipText("clear history");
        clearButton.setButtonStyle(JideButton.TOOLBOX_STYLE);
        return clearButton;
    }

    /**
     * The lists are emptied right away, but the widgets are cleared on the Swing thread
     * afterwards, so for a short time the panels still show the old buttons.
     */
    protected void clear() {
        visibleEntries.clear();
        invisibleEntries.clear();
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
                visiblePanel.removeAll();
                invisiblePanel.removeAll();
                visiblePanel.revalidate();
                visiblePanel.repaint();
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Synchronized so that size checks and list edits from concurrent selection events do not
     * interleave. Example: with maxEntryCount 3 and entries A, B, C, selecting D first drops A
     * (from the popup if it has any, else from the visible list) and then queues D. The trim runs
     * before the duplicate check.
     */
    private synchronized void addEntry(EntityHandle handle) {
        if (maxEntryCount == 0) {
            return;
        }
        if (visibleEntries.size() + invisibleEntries.size() >= maxEntryCount) {
            removeFirst();
        }
        HistoryEntry entry = new HistoryEntry(handle);
        HistoryEntry lastEntry = getLastEntry();
        if (lastEntry != null && lastEntry.equals(entry)) {
            return;
        }
        // The panel size is sampled now, on the calling thread, and used as the limit when the
        // queued push runs.
        push(entry, visiblePanel.getWidth(), visiblePanel.getHeight());
    }

    /**
     * Each retry queues another runnable instead of looping, so an entry may take several
     * Swing-thread turns to settle. It stops when the entry fits, or when nothing visible is left
     * to move, in which case the entry itself goes to the popup.
     */
    private void push(final HistoryEntry entry, final int maxWidthForVisibleEntries, final int maxHeightForVisibleEntries) {
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (fitsToVisible(entry.getPanel(), maxWidthForVisibleEntries, maxHeightForVisibleEntries)) {
                    addToVisible(entry);
                } else if (!visibleEntries.isEmpty()) {
                    // make room by moving the oldest visible entry to the popup, then retry
                    swapToInvisible();
                    push(entry, maxWidthForVisibleEntries, maxHeightForVisibleEntries);
                } else {
                    addToInvisible(entry);
                }
            }
        });
    }

    /**
     * Rebuilds the layout for a new panel size by taking a snapshot of all entries in
     * chronological order, clearing both lists and pushing each entry again under the new limits.
     */
    public void update(int newWidthForVisiblePanel, int newHeightForVisiblePanel) {
        List<HistoryEntry> allEntries = getAllEntries();
        clear();
        for (HistoryEntry entry : allEntries) {
            push(entry, newWidthForVisiblePanel, newHeightForVisiblePanel);
        }
    }

    /**
     * Popup entries come first because they are older than every visible one, which gives
     * oldest-to-newest order.
     */
    protected List<HistoryEntry> getAllEntries() {
        LinkedList<HistoryEntry> allEntries = new LinkedList<HistoryEntry>();
        allEntries.addAll(invisibleEntries);
        allEntries.addAll(visibleEntries);
        return allEntries;
    }

    /**
     * Moves the oldest visible entry to the end of the popup list; it returns false and does
     * nothing when the visible list is empty.
     */
    private boolean swapToInvisible() {
        if (visibleEntries.size() <= 0) {
            return false;
        }
        HistoryEntry entry = remove(visiblePanel, visibleEntries.remove(0));
        addToInvisible(entry);
        return true;
    }

    /**
     * Evicts the oldest entry overall: popup entries are all older than visible ones, so they are
     * dropped first.
     */
    private void removeFirst() {
        if (!invisibleEntries.isEmpty()) {
            remove(invisiblePanel, invisibleEntries.remove(0));
        } else {
            remove(visiblePanel, visibleEntries.remove(0));
        }
    }

    /**
     * Detaches the button later on the Swing thread but returns the entry at once, so callers can
     * move it into another list without waiting.
     */
    private HistoryEntry remove(final JPanel panel, final HistoryEntry entry) {
        SwingThreadRunner.invokeLater(new Runnable() {

            @Override
            public void run() {
                panel.remove(entry.getPanel());
                panel.revalidate();
                panel.repaint();
            }
        });
        return entry;
    }

    private HistoryEntry removeFirstFromVisible() {
        final HistoryEntry entry = visibleEntries.remove(0);
        SwingThreadRunner.invokeLater(new Runnable() {

            @Override
            public void run() {
                visiblePanel.remove(entry.getPanel());
                visiblePanel.revalidate();
                visiblePanel.repaint();
            }
        });
        return entry;
    }

    /**
     * The list is updated immediately, but the subclass places the button only when the queued
     * runnable runs.
     */
    private void addToVisible(final HistoryEntry entry) {
        visibleEntries.add(entry);
        SwingThreadRunner.invokeLater(new Runnable() {

            @Override
            public void run() {
                addEntryToVisiblePanel(entry.getPanel());
                visiblePanel.revalidate();
                visiblePanel.repaint();
            }
        });
    }

    private void addToInvisible(final HistoryEntry entry) {
        invisibleEntries.add(entry);
        SwingThreadRunner.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Index 0 places the most recently overflowed entry at the top of the popup.
                invisiblePanel.add(entry.getPanel(), 0);
                invisiblePanel.revalidate();
                invisiblePanel.repaint();
            }
        });
    }

    /**
     * Used for duplicate suppression: returns the newest visible entry, else the first popup
     * entry, else null when the history is empty.
     */
    private HistoryEntry getLastEntry() {
        if (!visibleEntries.isEmpty()) {
            return visibleEntries.get(visibleEntries.size() - 1);
        }
        if (!invisibleEntries.isEmpty()) {
            return invisibleEntries.get(0);
        }
        return null;
    }

    @Override
    public void selectionChanged(EntitySelection entitySelection) {
        // Null selections and selections made while replaying a history click are not recorded.
        if (!ignoreSelection) {
            if (entitySelection != null && entitySelection.getSelection() != null) {
                addEntry(entitySelection.getSelection());
            }
        }
    }

    public void dismiss() {
        SelectionContext.getInstance().removeSelectionChangedListener(this);
    }
}
