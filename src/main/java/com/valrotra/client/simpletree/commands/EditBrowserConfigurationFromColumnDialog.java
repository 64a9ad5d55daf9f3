package com.valrotra.client.simpletree.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.client.webservice.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * uses a given set of columns (in the arrangement from columndialog
 * active-control) and updates configuration arrangement (so that header
 * columns are up front etc.). this command will persist the configuration and
 * will also regenerate the browser table in the process.
 */
public class EditBrowserConfigurationFromColumnDialog extends DefaultExecutable {

	/**
	 * Saves the reordered configuration first and then rebuilds the table from it, so the stored
	 * and shown layouts match.
	 */
	public void performAction(Command cmd, CommandContext context)
			throws CommandException {

		// get browser view if passed
		IView targetView = context.getTargetView(false);

		// Only a browser view carries the manager and column parameters read below.
		if (!(targetView instanceof IBrowser)) {
			throw new CommandException("Destination is not a browser view");
		}

		// get needed parameters
		JIDETableManager manager = (JIDETableManager) context
				.getCommandParameter().getParameter("manager");

		// Columns in this array become visible in its order; every other configured column is
		// hidden.
		ColumnConfig[] newColumns = (ColumnConfig[]) context
				.getCommandParameter().getParameter("columns");

		// update browser configuration according to new column configurations
		BrowserConfig newBrowserConfig = updateBrowserConfiguration(manager,
				newColumns);

		// The old configuration is passed along with the new one so the store command receives
		// both.
		Command storeCommand = CommandFactory.getInstance().get(
				"StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig",
				newBrowserConfig);
		storeCommand.getParameter().setParameter("oldConfig",
				context.getCommandParameter().getParameter("oldConfig"));
		storeCommand.execute();

		// regenerate everything
		manager.setBrowserConfiguration(newBrowserConfig);
		// The manager gets the new configuration before the refresh, so the rebuilt table uses the
		// new layout.
		manager.getJIDETable().refresh(false, true);

		context.commandFinished();
	}

	/**
	 * update browser configuration
	 */
	private BrowserConfig updateBrowserConfiguration(JIDETableManager manager,
			ColumnConfig[] newColumns) {
		// The manager's configuration is changed in place and returned, not copied.
		BrowserConfig newBrowserConfig = manager.getBrowserConfiguration();

		List<ColumnConfig> columnsOfTable = new ArrayList<ColumnConfig>();
		// fill area of all columns
		columnsOfTable.addAll(Arrays.asList(newColumns));
		// Counts the hidden columns already moved to the end, so the loop bound shrinks and never
		// looks at them again.
		int invisibleOffset = 0;
		// go through all columns
		for (int idx = 0; idx < newBrowserConfig.getAllColums().length
				- invisibleOffset; idx++) {
			// if correct column was in idx
			if (columnsOfTable.contains(newBrowserConfig.getAllColums()[idx])) {
				// specific column was found in other position
				if (newBrowserConfig.getAllColums()[idx] != columnsOfTable
						.get(idx)) {
					// search for specific column and move to correct position
					for (int n = 0; n < newBrowserConfig.getAllColums().length
							- invisibleOffset; n++) {
						// Columns are compared by identity, not equals, so the dialog must pass
						// the same ColumnConfig objects.
						if (newBrowserConfig.getAllColums()[n] == columnsOfTable
								.get(idx)) {

							// move to correct position, start search again to
							// avoid errors
							newBrowserConfig.moveColumn(n, idx, false);
							// The loop then increments, so the scan restarts at index 1 rather
							// than 0.
							idx = 0;
							break;
						}
					}
				}
				// set column visible
				newBrowserConfig.setVisible(newBrowserConfig.getAllColums()[idx],
						true);

			} else {
				// move invisible column to the end
				newBrowserConfig.moveColumn(idx, newBrowserConfig.getAllColums().length-1, false);

				// set column invisible
				newBrowserConfig.setVisible(
						newBrowserConfig.getAllColums()[newBrowserConfig
								.getAllColums().length - 1], false);

				// Taking back idx re-checks the column that shifted into this slot. For example,
				// with 5 columns, hiding the one at 2 moves it to 4 and the next pass checks 2
				// again against a bound of 4.
				invisibleOffset++;
				idx--;
			}

		}

		return newBrowserConfig;
	}

}
