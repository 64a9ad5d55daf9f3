/*
 * Lays out NavigationHistory entries as a vertical stack. New entries are inserted at the top of a
 * BoxLayout panel, which sits above the button panel in a two-row FormLayout. Whether another
 * entry fits is decided by comparing the summed preferred heights of the visible entries with the
 * available height.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.NavigationHistoryView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class VerticalNavigationHistory extends NavigationHistory {
    public VerticalNavigationHistory(NavigationHistoryView navigationHistoryView, int maxEntries) {
        super(navigationHistoryView, maxEntries);
    }

    @Override
    public void init(IGuiContext guiContext, ILocal local) {
        super.init(guiContext, local);
    }
    
    @Override
    protected JPanel getVisibleEntriesPanel(IGuiContext guiContext, ILocal local) {
        // The panel is created on first request and reused afterwards, so createContentPanel and
        // addEntryToVisiblePanel act on the same instance.
        if (visiblePanel == null) {
            visiblePanel = ComponentFactory.PANEL.create(guiContext, local);
            visiblePanel.setLayout(new BoxLayout(visiblePanel, BoxLayout.Y_AXIS));
            visiblePanel.setBackground(Color.GREEN);
        }
        return visiblePanel;
    }

    @Override
    protected void addEntryToVisiblePanel(JComponent entryPanel) {
        // Inserting at index 0 places the newest entry at the top of the stack.
        visiblePanel.add(entryPanel, 0);
    }
    
    private int getComponentPreferredHeight(List<HistoryEntry> entries) {
        int totalPreferredHeight = 0;
        for (HistoryEntry entry : entries) {
            // Compound assignment truncates the sum to an int after each addition.
            totalPreferredHeight += entry.getPanel().getPreferredSize().getHeight();
        }
        return totalPreferredHeight;
    }
    
    @Override
    protected JPanel createContentPanel(IGuiContext guiContext, ILocal local) {
        // One column at preferred width; the first row grows and fills to hold the entries, and
        // the second keeps the buttons at preferred height, aligned to the bottom.
        JPanel contentPanel = ComponentFactory.PANEL.create(guiContext, local, new FormLayout("pref", "fill:pref:grow,bottom:pref"));
        contentPanel.add(getButtonPanel(guiContext, local), cellConstraints.xy(1, 2));
        contentPanel.add(getVisibleEntriesPanel(guiContext, local), cellConstraints.xy(1, 1, CellConstraints.FILL, CellConstraints.FILL));
        return contentPanel;
    }

    @Override
    protected boolean fitsToVisible(JComponent entryPanel, int maxWidthForVisibleEntries, int maxHeightForVisibleEntries) {
        // Width is ignored. With 300 pixels available and visible entries of 120 and 100, 80
        // pixels remain: an entry of height 80 fits, and one of height 90 does not.
        return maxHeightForVisibleEntries - getComponentPreferredHeight(visibleEntries) >= entryPanel.getPreferredSize().getHeight();
    }
}
