package com.valrotra.client.plugins;

import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Default plugin that lets a copied value go into every editable target cell outside the source row.
 * 
 */
public class DefaultCopyCellValuePlugin implements ICopyCellValuePlugin {



	public void configure(CfgNode node, CommandKey copy) {
		// nothing to do here
	}

	public boolean shallCopyToCell(IBrowser browser, TableCellInfo sourceInfo, Object v, int row,
			int column) {
		// Skips every cell in the source row, even other columns. Outside that row, only editable
		// cells receive the value.
		return		row != sourceInfo.getRow() // exclude source row
					&&
					browser.isCellEditable(row, column);
	}
}
