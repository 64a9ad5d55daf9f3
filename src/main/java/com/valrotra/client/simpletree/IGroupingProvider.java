package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.jidesoft.swing.StyledLabel;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

/**
 * Builds the rows of a {@link JIDETable} from its entity model and puts them into group rows for
 * the columns that are grouped.
 */
public interface IGroupingProvider {

	public void addGroup(ColumnConfig group);

	public void removeGroup(ColumnConfig group);

	public void clearGroups();

	public boolean isColumnGrouped(ColumnConfig config);

	/**
	 * Rebuilds the rows of the table with the current groups.
	 */
	public void performGrouping();

	public void groupTable(EntityModel model, BrowserConfig config);

	/**
	 * Builds the rows for the whole model; the maps hold the expanded and expandable state to keep
	 * per handle and may be null.
	 */
	public List<RowWrapper> generateRowsForModel(EntityModel newModel, Map<EntityHandle, Boolean> expanded,
			Map<EntityHandle, Boolean> expandable);

	/**
	 * Returns the top-level rows with the new rows put in at pos, or appended when pos is -1.
	 */
	public List<RowWrapper> insertRows(List<RowWrapper> currentRows, List<RowWrapper> newRows, int pos);

	/**
	 * Moves rows whose values no longer match their groups.
	 */
	public void reGroup(List<EntityTreeNode> toplevelNodes);

	/**
	 * Returns the selected entities of the table, group rows left out, with the one in row current
	 * as the lead.
	 */
	public EntitySelection getEntitySelection(int current);

	public boolean isGroupRow(int row);

	public void expandAllGroups();

	public void collapseAllGroups();

	public void prepareGroupRenderer(StyledLabel defaultText, TableCellValue value);

	/**
	 * Returns the grouping commands for the header popup of table 0 (header table) or 1 (main
	 * table).
	 */
	public List<Command> buildGroupingCommands(MouseEvent e, int tableNumber);

	public void showGroupPopup(MouseEvent e, int row);
}
