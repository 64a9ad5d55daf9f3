/*
 * Adds row and column access, cell editing, selection position and a resize trigger for a tree
 * table host; the column count is asked per row, so rows may differ in width.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.gui.views.ISelectionHolder;

public interface ITreeTableHolder extends ISelectionHolder {
	
	public boolean isCellEditable(int row, int column);
	
	public Object getValueAt(int row, int column);
	
	public void setValueAt(Object value, int row, int column);
	
	public int getRowCount();
	
	public int getColumnCount(int row);
	
	public int getSelectedRow();
	
	public int getSelectedColumn();
		
	public void triggerResize();
	
}
