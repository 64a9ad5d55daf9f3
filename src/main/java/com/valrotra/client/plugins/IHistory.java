package com.valrotra.client.plugins;

import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;

/**
 * returns historical data, for displaying in a history-table
 */
public interface IHistory extends IPlugin, IHistoryView.StyleProvider{
	/**
	 * create the result, the content of the browser
	 */
	public EntityListResult getHistory(Command command) throws CommandException;

	/**
	 * the structure of the browser (column headers)
	 */
	public Relation[] getHistoryStructure(Command command, Entity[] entities);
}
