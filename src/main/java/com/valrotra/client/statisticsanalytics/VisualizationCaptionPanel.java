/*
 * Swing legend panel for a visualization: a bold title sits in a scroll pane at the top and a
 * content panel fills the rest. Each create method resets the title and content, then lays out
 * rows of text labels, optionally preceded by a color swatch and numbered from zero, either
 * directly in the content or split into two collapsible sections. createLabels does the layout for
 * all of them, with createRowSpec building the rows.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.CollapsiblePaneUI;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class VisualizationCaptionPanel extends JPanel {
    
    private JLabel title;
    private JPanel content;
    
    public VisualizationCaptionPanel(IView view) {
        super();
        this.setLayout(new BorderLayout());
        this.setBackground(Color.WHITE);
        this.title = ComponentFactory.LABEL.create(view, view.getLocal());
        this.title.setBackground(Color.WHITE);
        Font font = this.title.getFont();
        // deriveFont with a float sets the point size, so a 12pt default font becomes 16pt before
        // being made bold.
        this.title.setFont(font.deriveFont((float) (font.getSize() + 4)).deriveFont(Font.BOLD));
        this.content = ComponentFactory.PANEL.create(view, view.getLocal());
        this.content.setBackground(Color.WHITE);
        
        JScrollPane scroller = new JScrollPane(this.content);
        ComponentFactory.setECSScrollbarUI(scroller, view, view.getLocal());
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setBackground(Color.WHITE);
        
        SimpleScrollPane titleScroller = ComponentFactory.PANEL.createSimpleScrollPane(view, view.getLocal(),
                this.title);
        titleScroller.setBackground(Color.WHITE);
        titleScroller.getViewport().setBackground(Color.WHITE);
        add(titleScroller, BorderLayout.NORTH);
        add(scroller, BorderLayout.CENTER);
    }
    
    /**
     * A null title also drops the 5px gap below it, so an empty title adds no spacing.
     */
    public void setTitle(String title) {
        if (title == null) {
            this.title.setBorder(BorderFactory.createEmptyBorder());
        } else {
            this.title.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        }
        this.title.setText(title);
        this.title.setToolTipText(title);
    }
    
    public void clear() {
        this.setTitle(null);
        this.content.removeAll();
        // Resetting to BorderLayout leaves an empty panel; every create method replaces this
        // layout again.
        this.content.setLayout(new BorderLayout());
    }
    
    /**
     * Row 1 holds the color section and row 3 the entry section, with a 2px spacer row between;
     * entries are numbered and have no swatches, and the colors come from each AggregationInfo's
     * nominal color.
     */
    public void createColorAndEntryLabels(String title, List<AggregationInfo> colors, String entryLabel,
            List<VisualizationEntry> entries) {
        this.setTitle(title);
        this.content.removeAll();
        this.content.setLayout(new FormLayout("fill:pref:grow", "fill:pref, 2px, fill:pref"));
        JPanel colPanel = createAggregatedColorLabels(null, colors);
        content.add(wrapInCollapsiblePane("Colors", colPanel), new CellConstraints().xy(1, 1));
        JPanel entPanel = createLabels(null, true, getEntryDisplays(entries, true), null);
        content.add(wrapInCollapsiblePane(entryLabel, entPanel), new CellConstraints().xy(1, 3));
    }
    
    /**
     * Pairs entry i with colors.get(i), so colors must have at least as many items as entries;
     * labels are not numbered.
     */
    public void createColorLabels(String title, List<VisualizationEntry> entries, List<Color> colors) {
        this.setTitle(title);
        this.content.removeAll();
        createLabels(this.content, true, this.getEntryDisplays(entries, false), colors);
    }
    
    /**
     * Same as createColorLabels but each label is prefixed with its zero-based index, as in '0 :
     * name'.
     */
    public void createNumberedColorLabels(String title, List<VisualizationEntry> entries, List<Color> colors) {
        this.setTitle(title);
        this.content.removeAll();
        createLabels(this.content, true, this.getEntryDisplays(entries, true), colors);
    }
    
    public void createColorLabels(String title, List<AggregationInfo> colors) {
        this.setTitle(title);
        this.content.removeAll();
        createAggregatedColorLabels(this.content, colors);
    }
    
    /**
     * Row 1 lists the source attribute names of the mapped data, numbered, and row 3 pairs each
     * entry with colors.get(i) without numbers, so colors must cover all entries.
     */
    public void createNumberedEntryAndColorLabels(String title, String entryLabel,
            List<? extends MappedAttributeData<?>> mads, List<VisualizationEntry> entries, List<Color> colors) {
        this.setTitle(title);
        this.content.removeAll();
        this.content.setLayout(new FormLayout("fill:pref:grow", "fill:pref, 2px, fill:pref"));
        JPanel barLabelsPanel = createLabels(null, true, getVisualDataDisplays(mads, true), null);
        content.add(wrapInCollapsiblePane(entryLabel, barLabelsPanel), new CellConstraints().xy(1, 1));
        JPanel colorLabelsPanel = createLabels(null, true, getEntryDisplays(entries, false), colors);
        content.add(wrapInCollapsiblePane("Colors", colorLabelsPanel), new CellConstraints().xy(1, 3));
    }
    
    /**
     * Builds parallel lists from the aggregates: each value's text, or '<null>' for a null value,
     * next to its nominal color, so an aggregate for 3 shows '3' beside its swatch.
     */
    private JPanel createAggregatedColorLabels(JPanel panel, List<AggregationInfo> colors) {
        List<Color> colorList = new ArrayList<Color>(colors.size());
        List<String> keys = new ArrayList<String>(colors.size());
        for (AggregationInfo c : colors) {
            colorList.add(c.getNominal());
            keys.add(c.getValue() == null ? "<null>" : String.valueOf(c.getValue()));
        }
        return createLabels(panel, true, keys, colorList);
    }
    
    private CollapsiblePane wrapInCollapsiblePane(String title, JPanel panel) {
        CollapsiblePane c = new CollapsiblePane(title);
        c.setFocusPainted(false);
        c.setContentPane(panel);
        c.setBackground(Color.WHITE);
        c.setStyle(1);
        CollapsiblePaneUI cui = (CollapsiblePaneUI) c.getUI();
        BasicCollapsiblePaneTitlePane tp = (BasicCollapsiblePaneTitlePane) cui.getTitlePane();
        tp.setBorder(new PartialLineBorder(Color.BLACK, 1, 3));
        return c;
    }
    
    /**
     * Fills the given panel, or a new white one when panel is null, and returns it. With colors
     * the columns are a 10px swatch, a 2px gap and the text; without, just the text column.
     * colors, when given, must have at least as many items as descriptors.
     */
    private JPanel createLabels(JPanel panel, boolean makeSpace, List<String> descriptors, List<Color> colors) {
        if (panel == null) {
            panel = new JPanel();
            panel.setBackground(Color.WHITE);
        }
        int ents = descriptors.size();
        boolean coloring = colors != null;
        String colcon = coloring ? "10px, 2px, left:pref" : "left:pref";
        panel.setLayout(new FormLayout(colcon, createRowSpec(ents, makeSpace)));
        CellConstraints cc = new CellConstraints();
        for (int i = 0; i < ents; i++) {
            // Item rows alternate with 2px spacers, so with makeSpace item i sits on row 2 + 2i
            // (rows 2, 4, ...) behind the leading spacer, and without it on row 1 + 2i; every
            // caller here passes makeSpace as true.
            int row = (makeSpace ? 2 : 1) + i * 2;
            if (coloring) {
                panel.add(createColorLabel(colors.get(i)),cc.xy(1, row));    
            }
            panel.add(createEntryLabel(descriptors.get(i)), cc.xy(coloring ? 3 : 1, row));
        }
        return panel;
    }
    
    /**
     * Zero items with makeSpace gives just '2px', one spacer row and no labels; one item without
     * makeSpace gives 'fill:pref'.
     */
    private String createRowSpec(int ents, boolean makeSpace) {
        // For 2 items with makeSpace this gives "2px, fill:pref, 2px, fill:pref". Zero items with
        // no space gives an empty spec.
        String res = makeSpace ? "2px" : "";
        for (int i = 0; i < ents; i++) {
            if (i != 0) {
                res += ", 2px";
            }
            res += (res.isEmpty() ? "" : ", ") + "fill:pref";
        }
        return res;
    }
    
    /**
     * Uses the display text of each entry's entity; numbered prefixes the zero-based index, so the
     * third entry shows as '2 : ' plus its display.
     */
    private List<String> getEntryDisplays(List<VisualizationEntry> entries, boolean numbered) {
        int ents = entries.size();
        List<String> res = new ArrayList<String>(ents);
        for (int i = 0; i < ents; i++) {
            String d = entries.get(i).getHandle().getEntity().getDisplay();
            if (numbered) {
                d = i + " : " + d;
            }
            res.add(d);
        }
        
        return res;
    }
    
    private List<String> getVisualDataDisplays(List<? extends MappedAttributeData<?>> mads, boolean numbered) {
        int ents = mads.size();
        List<String> res = new ArrayList<String>(ents);
        for (int i = 0; i < ents; i++) {
            String d = mads.get(i).getSource().getKey().getName();
            if (numbered) {
                d = i + " : " + d;
            }
            res.add(d);
        }
        
        return res;
    }
    
    private JLabel createEntryLabel(String entryName) {
        JLabel l = new JLabel();
        l.setText(entryName);
        l.setToolTipText(entryName);
        return l;
    }
    
    private JLabel createColorLabel(Color color) {
        JLabel l = new JLabel();
        // An empty label has no text to size it, so its own preferred size minus 2 pixels of
        // height is fixed here; opaque is needed for the background color to be painted as the
        // swatch.
        l.setPreferredSize(new Dimension(l.getPreferredSize().width, l.getPreferredSize().height - 2));
        l.setOpaque(true);
        l.setBackground(color);
        return l;
    }
}
