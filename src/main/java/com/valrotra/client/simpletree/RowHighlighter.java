package com.valrotra.client.simpletree;

import com.jidesoft.grid.TreeTable;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Mouse motion adapter that repaints a table when the mouse moves from
 * cell to cell to highlight the row of the selected cell.
 */
public class RowHighlighter extends MouseMotionAdapter {

	/** the table that use _this_ instance */
	private TreeTable headerTable = null;
	private JTable mainTable = null;
	
	/** row / column of last event */
	int activeRow = -1;
	int activeColumn = -1;
	
	private JIDETableManager manager;

	private JTable activeComponent=null;

	public RowHighlighter(JIDETableManager manager){
		this.manager = manager;
	}

	/** 
	 * Sets the table that use _this_ instance to hightlight rows
	 * @param table reference to the table that use _this_ instance
	 */
	public void setHeaderTable(TreeTable table) {
		this.headerTable = table;
		activeRow = -1;
		activeColumn = -1;
	}

	public void setMainTable(JTable table) {
		this.mainTable = table;
		activeRow = -1;
		activeColumn = -1;
	}


	/**
	 * Every time the mous is within a table cell, the whole row 
	 * of that cell will be repaint
	 */
	public void mouseMoved( MouseEvent e ) {
		
		// calculate column, row and component the mouse is in
		boolean contentChanged = false;
		JTable newComponent = (JTable)e.getSource();
		int newColumn ;
		int newRow ;
		// Header and main tables are tracked separately; moving onto a different instance of
		// either counts as a content change and repaints the whole table.
		if(newComponent instanceof TreeTable){
			if(headerTable != newComponent){
				contentChanged = true;
				this.headerTable = (TreeTable)newComponent;
			}
			newColumn = newComponent.columnAtPoint( e.getPoint() );
			newRow = newComponent.rowAtPoint( e.getPoint() );
		}else{
			if(mainTable != newComponent){
				contentChanged = true;
				mainTable = newComponent;
			}
			newColumn = newComponent.columnAtPoint( e.getPoint() );
			newRow = newComponent.rowAtPoint( e.getPoint() );
		}
		
		// calculate if aomething changed
		boolean componentChanged = activeComponent != newComponent;
		// Switching between header and main table is treated like a column change.
		boolean columnChanged = contentChanged || componentChanged || activeColumn != newColumn;
		boolean rowChanged = contentChanged || activeRow != newRow;
		
		// memorize current values for next interaction 
		int lastRow = activeRow;
		activeRow = newRow;
		activeComponent = newComponent;
		activeColumn = newColumn;
		
		if(contentChanged){
			manager.getJIDETable().repaint();
		}else if( columnChanged){
			// In every branch newRow is repainted; only on a pure row change is the previous row
			// cleared as well.
			repaintRow( newRow );
		}else if(rowChanged){
			repaintRow( lastRow );
			repaintRow( newRow );
		}
	}

	/**
	 * Repaint the component at the given row
	 * @param row the row index to repaint
	 */
	private void repaintRow(int row) {		
		// The rectangle comes from the header table at column 0 and is widened to the full content
		// width, so the whole row is repainted across both tables; this needs headerTable to be
		// set.
		Rectangle rectangle = headerTable.getCellRect(row,0,false);
		rectangle.width = manager.getJIDETable().getContent().getWidth();
		manager.getJIDETable().repaint(rectangle);
	}

	/** 
	 * Returns the active column refered by the last mouse move 
	 * event 
	 */
	public int getActiveColumn() {
		return activeColumn;
	}


	/**
	 * Returns the active row refered by the last mouse move event
	 */
	public int getActiveRow() {
		return activeRow;
	}

	
	/**
	 * Calls when the mouse enters a cell. The whole table 
	 * will be repainted to ensure that an other than hightlighting row will be 
	 * removed
	 */
	public void enter(MouseEvent e) {
		manager.getJIDETable().repaint();								
	}

	
	/**
	 * Calls when the mouse exists a cell. The whole table will be repainted 
	 * to ensure that the active row is not hightlighted any more.
	 */
	public void exit(MouseEvent e) {
		// The -1 values mean no cell is active, the same as the initial state.
		activeRow = -1;
		activeColumn = -1;
		activeComponent  = null;
		if(mainTable != null) mainTable.repaint();
		if(headerTable != null) headerTable.repaint();
	}

	public JComponent getActiveComponent() {
		return activeComponent;
	}

	public boolean isMainTable() {
		// True only when the last mouse move was over the main table; after exit both values may
		// be null and this returns true when mainTable is null.
		return activeComponent == mainTable;
	}
	
}
