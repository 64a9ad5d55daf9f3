package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.NavigationHistoryView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lines history entries up from left to right, with the newest at the left and the button panel
 * to the right of them.
 */
public class HorizontalNavigationHistory extends NavigationHistory {
    public HorizontalNavigationHistory(NavigationHistoryView navigationHistoryView, int maxEntries) {
        super(navigationHistoryView, maxEntries);
    }

    @Override
    protected JPanel getVisibleEntriesPanel(IGuiContext guiContext, ILocal local) {
        // Made once and reused, so every call returns the panel the entries were added to.
        if (visiblePanel == null) {
            visiblePanel = ComponentFactory.PANEL.create(guiContext, local);
            visiblePanel.setLayout(new BoxLayout(visiblePanel, BoxLayout.X_AXIS));
        }
        return visiblePanel;
    }

    @Override
    protected void addEntryToVisiblePanel(JComponent entryPanel) {
        // Inserting at index 0 puts each new entry left of the earlier ones.
        visiblePanel.add(entryPanel, 0);
    }

    /**
     * Sum of the preferred widths of the given entries, with no gap counted between them.
     */
    private int getComponentPreferredWidth(List<HistoryEntry> entries) {
        int totalPreferredWidth = 0;
        for (HistoryEntry entry : entries) {
            totalPreferredWidth += entry.getPanel().getPreferredSize().getWidth();
        }
        return totalPreferredWidth;
    }

    @Override
    protected JPanel createContentPanel(IGuiContext guiContext, ILocal local) {
        // The first column grows to take the spare width for the entries, and the second column
        // keeps the buttons at the right. The row has the height of the buttons, so an entry taller
        // than them does not make the bar, and the views below it, move when it comes.
        int height = getButtonPanel(guiContext, local).getPreferredSize().height;
        JPanel contentPanel = ComponentFactory.PANEL.create(guiContext, local, new FormLayout("fill:pref:grow,right:pref", height + "px"));
        contentPanel.add(getVisibleEntriesPanel(guiContext, local), cellConstraints.xy(1, 1, CellConstraints.FILL, CellConstraints.FILL));
        // Default constraints keep the buttons at their preferred size, aligned right by the
        // column spec.
        contentPanel.add(getButtonPanel(guiContext, local), cellConstraints.xy(2, 1));
        return contentPanel;
    }

    @Override
    protected boolean fitsToVisible(JComponent entryPanel, int maxWidthForVisibleEntries, int maxHeightForVisibleEntries) {
        // Only width is tested; the entry fits when its preferred width is no more than the room
        // the visible entries leave.
        return maxWidthForVisibleEntries - getComponentPreferredWidth(visibleEntries) >= entryPanel.getPreferredSize().getWidth();
    }
}
