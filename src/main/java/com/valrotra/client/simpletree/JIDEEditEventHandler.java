package com.valrotra.client.simpletree;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * Listens to the cell editors of a {@link JIDETable}: when an edit is finished, the
 * "oncelleditorclosed" commands of the table run for the row of the edited cell.
 */
class JIDEEditEventHandler implements CellEditorListener {

	@Override
	public void editingStopped(ChangeEvent e) {
		if (!(e.getSource() instanceof JIDETableEditor)) {
			return;
		}
		JIDETableEditor editor = (JIDETableEditor) e.getSource();
		JIDETable table = editor.getJIDETable();
		RowWrapper wrapper = table.getRowWrapper(editor.getEditRow());
		if (wrapper == null || table.getManager().getRecognizer() == null) {
			return;
		}
		table.getManager().getRecognizer().onCellEditorClosed(wrapper.getTreeNode(), table.getOnCellEditorClosedCommands(), e);
		table.repaint();
	}

	/**
	 * A cancelled edit changed nothing, so no command runs.
	 */
	@Override
	public void editingCanceled(ChangeEvent e) {
	}
}
