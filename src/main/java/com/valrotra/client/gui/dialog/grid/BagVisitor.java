package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.JComponent;

/**
 * Collects information about visible labels, icons and extra components
 * of component bags and configures the related spacers accordingly.
 */
class BagVisitor {

    // Collected Visitor State Information **************************************

    private boolean iconFound = false;
    /**
     * These flags stay set across checkIconAndLabel calls until reset() is called, so one visitor
     * gathers the state of every bag for a single spacer.
     */
    private boolean labelFound = false;
    private boolean extraFound = false;

    // Bag Iteration State ******************************************************

    private boolean vertical;
    /**
     * before selects the west pass (horizontal) or north pass (vertical); false selects east or
     * south.
     */
    private boolean before;

    protected BagVisitor(boolean vertical, boolean before) {
        this.vertical = vertical;
        this.before = before;
    }

    // Bag Iteration ************************************************************

    /**
     * Checks whether the given bag's label component shall be collected.
     * The check depends on the label position and visibility and takes into account
     * the current pass.
     * <p>For horizontal spacers: for west spacer iterations always collect west components
     * with ShowLabel <code>true</code>; other non-east components are only collected if
     * SpanWest and ShowLabel are <code>true</code>; for the east iteration collect all labels with
     * position <code>East</code> and ShowLabel <code>true</code>.
     * <p>For vertical spacers, SpanHorizontal, SpanWest and SpanEast are ignored.
     * <p>Always checks whether the bag is showing a label at all.
     * 
     * @param bag  the bag that's checked
     * @return <code>true</code> if the bag's label shall be collected
     */
    boolean hasRequiredLabelPosition(ComponentBag bag) {
        if (!GridLayoutManager.hasVisibleLabelComponent(bag))
            return false;

        IFieldComponent component = bag.getComponent();
        GridDirection labelPosition = component.getLabelPosition();
        if (vertical) {
            return before 
                ? labelPosition == GridDirection.NORTH
                : labelPosition == GridDirection.SOUTH;
        } else if (before) {
            if (labelPosition == GridDirection.WEST) {
                return component.isShowLabel();
            } else {
                return labelPosition != GridDirection.EAST  
                        && component.isSpanWest()   
                        && component.isShowLabel(); 

            }
        } else {
            return labelPosition == GridDirection.EAST && component.isShowLabel();
        }
    }

    public void reset() {
        iconFound = false;
        labelFound = false;
        extraFound = false;
    }

    /**
     * Checks and collects the label and icon of the given ComponentBag.
     * The label is checked for <code>null</code>, the icon for visibility.
     * <p>In the west pass of horizontal spacers, west spanning separators
     * are collected as extra components.
     * 
     * @param bag  the ComponentBag to be inspected
     */
    public void checkIconAndLabel(ComponentBag bag) {
        IFieldComponent component = bag.getComponent();

        // A west-spanning horizontal separator is recorded even when hidden or without a label,
        // because it still needs the west separator spreader.
        if (!vertical && before 
                && component.isSpanHorizontal() 
                && component.isSpanWest() 
                && component.getType() == GridComponentType.SEPARATOR) {
            extraFound = true;
        }
        
        if (component.isHidden()) {
            return;
        } else if (!hasRequiredLabelPosition(bag)) {
            return;
        } else {
            if (bag.getLabel() != null) {
                labelFound = true;
            }
            JComponent icon = bag.getIcon();
            if (icon != null && icon.isVisible()) {
                iconFound = true;
            }
        }
    }

    /**
     * Configures the spacers related to the given index according to the collected
     * information and the current pass. Depending on the flag hideSpacers the
     * spacers are visible or hidden to the user.
     * 
     * @param manager   the layout manager holding the spacers
     * @param cc        a CellConstraints that may be used along the iteration
     * @param index     the index of the spacers to be configured
     * @param hideSpacers  indicates whether empty spacers shall be hidden
     * @param spreadFirstColumn  applies to west iteration only; indicates that the spreader
     *     before the first column shall be activated
     */
    public void configureSpacer(
            GridLayoutManager manager, 
            CellConstraints cc, 
            int index, 
            boolean hideSpacers, 
            boolean spreadFirstColumn) {
        
        if (vertical) {
            RowSpacer rowSpacer = manager.getRowSpacer(index);
            // Row spacers have one combined visibility for label and icon, so either one found
            // keeps it shown.
            rowSpacer.setLabelComponentSpacerVisible(!hideSpacers || labelFound || iconFound, before);
        } else {
            ColumnSpacer columnSpacer = manager.getColumnSpacer(index);
            columnSpacer.setLabelIconSpacerVisible(!hideSpacers || labelFound, before);
            columnSpacer.setIconComponentSpacerVisible(!hideSpacers || iconFound, before);

            if (before) {
                // && binds tighter than ||, so the first-column spread applies only when index is
                // 1 and spreadFirstColumn is set.
                columnSpacer.setWestSeparatorSpreaderVisible(extraFound || index == 1 && spreadFirstColumn);
            }
        }
        
    }

    
}
