package com.valrotra.client.gui.dialog.grid;

/**
 * Describes a single column of the grid.
 */
public class ColumnInfo extends AbstractGridCellInfo {
	
    /**
     * Starts at 0, like the field in CellInfo.
     */
    int extraColWidth = 0;
    
    public ColumnInfo(final int column) {
    	super(column, 0);
    }
    
	@Override
	public String toString() {
		return "Column[" + column + "]";
	}


    
}
