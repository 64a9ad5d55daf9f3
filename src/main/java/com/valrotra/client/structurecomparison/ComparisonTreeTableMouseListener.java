package com.valrotra.client.structurecomparison;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

/**
 * Handles mouse clicks on a comparison tree table. A right click makes sure the clicked row is
 * selected, then asks the view for a popup menu. A single left click is passed to the view as a
 * single click.
 */
public class ComparisonTreeTableMouseListener extends MouseAdapter {
	private static Logger log = Logger.getLogger(ComparisonTreeTableMouseListener.class);

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() instanceof ComparisonTreeTable) {
			ComparisonTreeTable source = (ComparisonTreeTable) e.getSource();
			boolean left = source.isLeft();
			
			// Checks whether the clicked row is already part of the selection.
			int hitRow = source.rowAtPoint(e.getPoint());
			boolean contained = false;
			for (int row : source.getSelectedRows()) {
				if (row == hitRow) {
					contained = true;
					break;
				}
			}
			
			if (e.getButton()==MouseEvent.BUTTON3) {
				// Right-clicking inside an existing selection keeps it intact, so a popup can act
				// on several rows; outside it, only the clicked row becomes selected.
				if (!contained) {
					ListSelectionModel selectionModel = source.getSelectionModel();
					selectionModel.setSelectionInterval(hitRow, hitRow);
				}
				StructureComparisonView view = source.getDiffPane().getView();
				if (view!=null) {
					view.handlePopupMenu(source, e.getPoint());
				}
			}
			
			// A double click's second event has a click count of 2, so it does not trigger a
			// second single-click call.
			if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==1) {
				StructureComparisonView view = source.getDiffPane().getView();
				if (view!=null) {
					view.handleSingleClick(source, e.getPoint());
				}				
			}
			
		}
	}
}
