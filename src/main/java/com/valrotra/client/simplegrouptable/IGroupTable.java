/*
 * Browser view that adds grouping by column index and expanding or collapsing every group at once.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.gui.views.IBrowser;

public interface IGroupTable extends IBrowser {
	public void addGroupColumn(int column);

	public void removeGroupColumn(int column);
	
	public void expandAllGroups();
	
	public void collapseAllGroups();
}
