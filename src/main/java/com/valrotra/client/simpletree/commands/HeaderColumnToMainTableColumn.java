/*
 * Moves one column out of the header part of a browser into its main table. The browser
 * configuration is reordered so that the chosen column sits in the last header slot, the header
 * count is lowered by one so that slot becomes the first main-table column, the configuration is
 * stored through the StoreClientConfiguration command, and the table is refreshed. isAvailable
 * keeps the tree column in the header and requires at least two header columns.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.client.webservice.CommandException;
import com.jidesoft.grid.TreeTable;

import javax.swing.JTable;

import org.apache.log4j.Logger;

/**
 * command to move a header column in a browser to the main table
 */
public class HeaderColumnToMainTableColumn extends DefaultExecutable {
	private static Logger log = Logger
			.getLogger(HeaderColumnToMainTableColumn.class);

	public void performAction(Command cmd, CommandContext context)
			throws CommandException {
		// get browser view if passed
		IView targetView = context.getTargetView(false);

		// Only browser views are handled; any other target aborts before the configuration is
		// touched.
		if (!(targetView instanceof IBrowser)) {
			throw new CommandException("Destination is not a browser view");
		}

		// get needed parameters
		JTable jt = (JTable) context.getCommandParameter().getParameter(
				"jTable");
		TreeTable table = (TreeTable) context.getCommandParameter()
				.getParameter("treeTable");
		JIDETableManager manager = (JIDETableManager) context
				.getCommandParameter().getParameter("manager");

		int columnIndex = (Integer) context.getCommandParameter().getParameter(
				"columnIndex");

		// pre-process: move column that is being moved to the right side
		int headerColumns = manager.getBrowserConfiguration().getHeaderColumns();
		// Example: with 3 header columns and columnIndex 0, the column moves to index 2; after
		// setHeaderColumns(2) it is the first column of the main table.
		manager.getBrowserConfiguration().moveColumn(columnIndex,
				headerColumns - 1);
		// reduce headerColumns
		manager.getBrowserConfiguration().setHeaderColumns(
				headerColumns - 1);

		// persist everything
		Command storeCommand = CommandFactory.getInstance().get(
				"StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig",
				manager.getBrowserConfiguration());
		// Storing runs before the refresh, so the stored configuration already holds the new order
		// and header count.
		storeCommand.execute();

		// regenerate everything
		manager.getJIDETable().refresh(false, true);

		context.commandFinished();

	}

	@Override
	public boolean isAvailable(Command cmd, CommandContext context) {
		JIDETableManager manager = (JIDETableManager) context
				.getCommandParameter().getParameter("manager");

		int columnIndex = (Integer) context.getCommandParameter().getParameter(
				"columnIndex");

		// With a fixed tree column, that column and any column left of it may not leave the
		// header.
		if (manager.isFixedTreeColumn()) {
			if (columnIndex <= manager.getTreeColumnIndex()) {
				return false;
			}
		}
		// at least two header columns are needed
		if (((Integer) context.getCommandParameter().getParameter("numberOfHeaderColumns")).intValue() < 2) {
			return false;
		}
		return true;
	}

}
