package com.valrotra.client.simpletree.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.client.webservice.CommandException;
import com.jidesoft.grid.TreeTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * uses a given set of jidetables and updates configuration arrangement (so that
 * header columns are up front etc.). this command will persist the configuration.
 */
public final class EditBrowserConfigurationJIDETable extends DefaultExecutable {
	private static Logger log = Logger
			.getLogger(EditBrowserConfigurationJIDETable.class);

	/**
	 * Builds the configuration from the live column order and widths and stores it. Unlike the
	 * dialog command it does not refresh the table.
	 */
	public void performAction(Command cmd, CommandContext context)
			throws CommandException {

		// get browser view if passed
		IView targetView = context.getTargetView(false);

		// Only a browser view supplies the two tables and the manager read below.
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

		// build configuration from the tables, then persist it
		BrowserConfig newBrowserConfig = generateBrowserConfigFromJideTableProperties(
				jt, table, manager);

		Command storeCommand = CommandFactory.getInstance().get(
				"StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig",
				newBrowserConfig);
		storeCommand.getParameter().setParameter("oldConfig",
				context.getCommandParameter().getParameter("oldConfig"));
		// Calls getValue so the store result is taken before the command finishes.
		storeCommand.execute().getValue();

		context.commandFinished();
	}

	/**
	 * generate new browser config with arrangement of existing jidetables -
	 * basically only the header columns are moved around, so they can be left
	 * and right, so that header columns are always to the left
	 * 
	 * @return BrowserConfig
	 */
	public BrowserConfig generateBrowserConfigFromJideTableProperties(
			JTable jt, TreeTable table, JIDETableManager manager) {
		// The manager's configuration is changed in place; the width passes below write to that
		// same object.
		BrowserConfig newBrowserConfig = manager.getBrowserConfiguration();
		// helper
		List<String> columnsOfTable = new ArrayList<String>();

		// basically ignore newBrowserConfig and only use jt and treetable
		for (int idx = 0; idx < table.getColumnCount(); idx++) {
			// Tree table columns come first, then main table columns, matching the header-first
			// order of the visible columns.
			columnsOfTable.add(table.getColumnName(idx));
		}

		// Assumes the two tables together hold at least as many columns as the configuration has
		// visible columns, or get(idx) goes out of range.
		for (int idx = 0; idx < jt.getColumnCount(); idx++) {
			columnsOfTable.add(jt.getColumnName(idx));
		}

		// update column order
		// go through all columns
		for (int idx = 0; idx < newBrowserConfig.getVisibleColums().length; idx++) {
			// if correct column was in idx
			if (!newBrowserConfig.getColumnDisplay(
					newBrowserConfig.getVisibleColums()[idx]).equals(
					columnsOfTable.get(idx))) {
				// specific column was found in other position
				// search for specific column and move to correct position
				for (int n = 0; n < newBrowserConfig.getVisibleColums().length; n++) {
					// Matching is by display name, so two columns with the same name can cause a
					// wrong move.
					if (newBrowserConfig.getColumnDisplay(
							newBrowserConfig.getVisibleColums()[n]).equals(
							columnsOfTable.get(idx))) {

						// move to correct position, start search again to
						// avoid errors
						newBrowserConfig.moveColumn(n, idx);
						// The loop then increments, so the scan restarts at index 1.
						idx = 0;
						break;
					}
				}
			}

		}

		// update column sizes
		boolean errorOccurred = false;
		// The bound stops one short, so the last visible column never gets its width stored.
		for (int idx = 0; idx < manager.getBrowserConfiguration()
				.getVisibleColums().length - 1; idx++) {
			// we are in tree column?
			if (idx < manager.getBrowserConfiguration().getHeaderColumns()) {
				// Indexes below the header count belong to the tree table. For example, with 2
				// header columns, index 3 reads main table column 1.
				String columnName = table.getColumnName(idx);
				TableColumn column = table.getColumnModel().getColumn(idx);
				// set column size (descaled) from treetable
				manager.getBrowserConfiguration().getVisibleColums()[idx]
						.setColumnSize(manager.descale(column.getWidth()));
				// If the name and identifier differ, the widths may belong to the wrong columns,
				// so a by-name pass follows.
				if (!Objects.equals(columnName, column.getIdentifier())) {
					log.warn("Invalid state in column model: '" + columnName
							+ "' != '" + column.getIdentifier() + "'");
					errorOccurred = true;
				}
			} else {
				// we are in main table column
				String columnName = jt.getColumnName(idx
						- manager.getBrowserConfiguration().getHeaderColumns());
				// Subtracts the header count so the index points into the main table.
				TableColumn column = jt.getColumnModel().getColumn(
						idx
								- manager.getBrowserConfiguration()
										.getHeaderColumns());
				// set column size (descaled) from jtable
				manager.getBrowserConfiguration().getVisibleColums()[idx]
						.setColumnSize(manager.descale(column.getWidth()));
				if (!Objects.equals(columnName, column.getIdentifier())) {
					log.warn("Invalid state in column model: '" + columnName
							+ "' != '" + column.getIdentifier() + "'");
					errorOccurred = true;
				}
			}

		}

		// fallback if the column model was inconsistent: take the widths from
		// the columns looked up by their names
		if (errorOccurred) {

			// Looks each column up by its name, so the widths stay right even when view and model
			// positions differ.
			for (int idx = 0; idx < manager.getBrowserConfiguration()
					.getVisibleColums().length - 1; idx++) {
				// we are in tree column?
				if (idx < manager.getBrowserConfiguration().getHeaderColumns()) {
					// set column size (descaled) from treetable
					manager.getBrowserConfiguration()
							.getVisibleColums()[idx]
							.setColumnSize(manager.descale(table
									.getColumn(table.getColumnName(idx))
									.getWidth()));
				} else {
					// we are in main table column
					// set column size (descaled) from jtable
					manager.getBrowserConfiguration()
							.getVisibleColums()[idx]
							.setColumnSize(manager.descale(jt.getColumn(jt
									.getColumnName(idx
											- manager
													.getBrowserConfiguration()
													.getHeaderColumns()))
									.getWidth()));
				}

			}

		}
		// This is the same object as the manager's configuration.
		return newBrowserConfig;

	}

}
