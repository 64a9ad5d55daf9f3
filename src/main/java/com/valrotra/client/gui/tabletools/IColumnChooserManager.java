package com.valrotra.client.gui.tabletools;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;

/**
 * Gives the column chooser access to the configuration, view and model whose columns it edits.
 */
public interface IColumnChooserManager {
	/**
	 * returns a command that stores the supplied array of ColumnConfig objects.
	 */
	Command getStoreCommand(ColumnConfig[] columnConfigs);

	/**
	 * returns the current browser configuration
	 */
	BrowserConfig getBrowserConfiguration();

	/**
	 * returns the current parent view
	 */
	IView getParentView();

	/**
	 * Returns the model behind the table whose columns are being chosen.
	 */
	EntityModel getEntityModel();

	/**
	 * Redraws the table after its column setup has changed.
	 */
	void refreshTable();
}
