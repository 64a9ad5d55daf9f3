package com.valrotra.client.plugins;

import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.views.IBrowser;

/**
 * Lets a plugin veto copying a value into single cells of a target browser.
 */
public interface ICopyCellValuePlugin extends IPlugin {
	/**
	 * determine whether a value should be copied to a certain cell value
	 * @param targetBrowser
	 * @param targetCell
	 * @param sourceValue
	 * @return true if sourceValue shall be copied to targetCellValue
	 */
	public boolean shallCopyToCell(IBrowser targetBrowser, TableCellInfo targetCell, Object sourceValue, int cellType, int row);
}
