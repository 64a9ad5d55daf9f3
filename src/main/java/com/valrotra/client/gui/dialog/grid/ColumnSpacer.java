package com.valrotra.client.gui.dialog.grid;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Manages the configuration and the content of the spacers around a single
 * middle column index in the grid.
 * <p>The spacers are laid out relative to the column as follows:
 * <pre>
 *   -5 west separator spreader
 *   -4 west label spreader
 *   -3 west label-icon spacer
 *   -2 west icon spreader
 *   -1 west icon-component spacer
 *    0 component spreader
 *    1 east icon-component spacer
 *    2 east icon spreader
 *    3 east label-icon spacer
 *    4 east label spreader
 * </pre>
 * followed by the inter column spacer.
 */
class ColumnSpacer {
    
    private JComponent westSeparatorSpreader = _GridTools.createInterColumnSpacer();
    private JComponent westLabelSpreader = _GridTools.createInterColumnSpacer();
    
    private JPanel westLabelIconSpacer = _GridTools.createIntraColumnSpacer();
    private JComponent westIconSpreader = _GridTools.createInterColumnSpacer();
    private JPanel westIconComponentSpacer = _GridTools.createIntraColumnSpacer();
    
    private JComponent componentSpreader = _GridTools.createInterColumnSpacer();
    
    private JPanel eastLabelIconSpacer = _GridTools.createIntraColumnSpacer();
    private JComponent eastIconSpreader = _GridTools.createInterColumnSpacer();
    private JPanel eastIconComponentSpacer = _GridTools.createIntraColumnSpacer();
    private JComponent eastLabelSpreader = _GridTools.createInterColumnSpacer();

    private JPanel interColumnSpacer;
    
    private int index;
    
    public ColumnSpacer(int index, String interColumnSpacing) {
        this.index = index;
        this.interColumnSpacer = _GridTools.createInterColumnSpacer(interColumnSpacing);
        // Replaces the field initializer's spreader with one built for this column index.
        this.componentSpreader = _GridTools.createComponentSpreader(false, index);

        init(true, true);
    }

    /**
     * Configures the spacers to be visible according to the given flags.
     *
     * @param hideSpacers  indicates whether empty spacers shall be hidden
     * @param hideEmpty  indicates whether empty rows and columns shall be hidden
     */
    public void init(boolean hideSpacers, boolean hideEmpty) {
        
        westSeparatorSpreader.setVisible(!hideSpacers); 
        westLabelSpreader.setVisible(!hideSpacers);
        westLabelIconSpacer.setVisible(!hideSpacers);
        westIconSpreader.setVisible(!hideSpacers);
        westIconComponentSpacer.setVisible(!hideSpacers);
        
        // The component spreader and inter-column spacer follow hideEmpty, while all label and
        // icon spacers follow hideSpacers.
        componentSpreader.setVisible(!hideEmpty);
        
        eastLabelIconSpacer.setVisible(!hideSpacers);
        eastIconSpreader.setVisible(!hideSpacers);
        eastIconComponentSpacer.setVisible(!hideSpacers);
        eastLabelSpreader.setVisible(!hideSpacers);
        
        interColumnSpacer.setVisible(!hideEmpty);
        
    }

    public void setWestSeparatorSpreaderVisible(boolean visible) {
        westSeparatorSpreader.setVisible(visible);
    }
    
    public void setInterColumnSpacerVisible(boolean visible) {
        interColumnSpacer.setVisible(visible);
    }
    
    public void setLabelIconSpacerVisible(boolean visible, boolean pre) {
        (pre ? westLabelIconSpacer : eastLabelIconSpacer).setVisible(visible);
    }
    
    public void setIconComponentSpacerVisible(boolean visible, boolean pre) {
        (pre ? westIconComponentSpacer : eastIconComponentSpacer).setVisible(visible);
    }
    
    public void add(DefaultFormBuilder builder) {
        CellConstraints cc = new CellConstraints();
        
        // The dx offsets have to match the layout shown in the class comment, measured from this
        // column's basic spacer position.
        addIntercomponentSpacer(builder, index, -5, westSeparatorSpreader, cc, "d, d");
        addIntercomponentSpacer(builder, index, -4, westLabelSpreader, cc, "d, d");
        addIntercomponentSpacer(builder, index, -3, westLabelIconSpacer, cc, "d, d");
        addIntercomponentSpacer(builder, index, -2, westIconSpreader, cc, "d, d");
        addIntercomponentSpacer(builder, index, -1, westIconComponentSpacer, cc, "d, d");

        // Only the component spreader is centered; all other spacers use the default alignment.
        addIntercomponentSpacer(builder, index, 0, componentSpreader, cc, "center, d");
        
        addIntercomponentSpacer(builder, index, 1, eastIconComponentSpacer, cc, "d, d");
        addIntercomponentSpacer(builder, index, 2, eastIconSpreader, cc, "d, d");
        addIntercomponentSpacer(builder, index, 3, eastLabelIconSpacer, cc, "d, d");
        addIntercomponentSpacer(builder, index, 4, eastLabelSpreader, cc, "d, d");
        
        _GridTools.addColumnSpacer(builder, cc, index, interColumnSpacer);
    }

    private void addIntercomponentSpacer(
            DefaultFormBuilder builder,
            int index, 
            int dx, 
            JComponent iconSpacer, 
            CellConstraints cc, 
            String constraints) {
        Point position = _GridTools.getBasicIntercomponentSpacerPosition(false, index);
        // Only x moves, so every spacer of one column shares the same row.
        position.translate(dx, 0);
        _GridTools.add(builder, iconSpacer, cc.xy(position.x, position.y, constraints));
    }
    
}
