/*
 * Moves one column from the main table of a browser into its header part. The column is shifted to
 * the slot just after the last header column, the header count is raised by one to take it in, the
 * configuration is stored through the StoreClientConfiguration command, and then the table is
 * refreshed. isAvailable keeps at least one column in the main table.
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
 * command to move a main table column in a browser to the header table
 */
public class MainTableColumnToHeaderColumn extends DefaultExecutable {
	private static Logger log = Logger
			.getLogger(MainTableColumnToHeaderColumn.class);

	public void performAction(Command cmd, CommandContext context)
			throws CommandException {
		// get browser view if passed
		IView targetView = context.getTargetView(false);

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
		// columnIndex counts within the main table, so headerColumns is added to get the position
		// in the whole configuration. Example: 2 header columns and columnIndex 1 move column 3 to
		// index 2, which setHeaderColumns(3) then takes into the header.
		manager.getBrowserConfiguration().moveColumn(
				columnIndex + headerColumns, headerColumns);
		// increase headerColumns
		manager.getBrowserConfiguration().setHeaderColumns(
				headerColumns + 1);

		// persist everything
		Command storeCommand = CommandFactory.getInstance().get(
				"StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig",
				manager.getBrowserConfiguration());
		// The configuration is stored before the refresh, so the stored state already holds the
		// new order.
		storeCommand.execute();

		// regenerate everything
		manager.getJIDETable().refresh(false, true);

		context.commandFinished();
	}

	@Override
	public boolean isAvailable(Command cmd, CommandContext context) {
		// Fewer than two main columns would leave the main table empty after the move, so the
		// command is then unavailable.
		if (((Integer) context.getCommandParameter().getParameter("numberOfMainColumns")).intValue() < 2) {
			return false;
		}
		return true;
	}

}
