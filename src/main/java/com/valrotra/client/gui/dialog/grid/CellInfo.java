package com.valrotra.client.gui.dialog.grid;

/**
 * Describes the position of a component in the grid defined by a two-dimensional
 * array of cells.
 */
public class CellInfo extends AbstractGridCellInfo {
	
    /**
     * Starts at 0; this field is not read anywhere in this class.
     */
    int extraColWidth = 0;
    
    public CellInfo(final int column, final int row) {
    	super(column, row);
    }
    
    @Override
    public String toString() {
    	return "Cell[" + column + ", " + row + "]";
    }
    
}
