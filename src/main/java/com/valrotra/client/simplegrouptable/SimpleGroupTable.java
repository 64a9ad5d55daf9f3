/*
 * A tree table whose grouping calls all go to its inherited grouping provider, which defaults to a
 * GroupingProvider built on the table's frame. Adding or removing a group column updates the
 * provider's groups and re-runs grouping at once, while expand and collapse act only on the groups
 * that already exist.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.simpletree.IGroupingProvider;
import com.valrotra.client.simpletree.SimpleTreeTable;

public class SimpleGroupTable extends SimpleTreeTable implements IGroupTable
{

	/**
	 * Table identification
	 *
	 */
	public static final String GROUP_TABLE = "grouptable";

	public SimpleGroupTable(IView parent, String name)
	{
		super(parent, new ViewDescription(GROUP_TABLE, name));
	}

	public SimpleGroupTable(IView parent, ViewDescription desc)
	{
		super(parent, desc);
	}

	@Override
	public IGroupingProvider getDefaultGroupingProvider()
	{
		return new GroupingProvider(frame);
	}

	@Override
	public void addGroupColumn(int columnIndex)
	{
		// columnIndex counts visible columns only, and is mapped to its column config through the
		// root browser config.
		getGroupingProvider().addGroup(getRootBrowserConfig().getVisibleColums()[columnIndex]);
		getGroupingProvider().performGrouping();
	}

	@Override
	public void removeGroupColumn(int columnIndex)
	{
		getGroupingProvider().removeGroup(getRootBrowserConfig().getVisibleColums()[columnIndex]);
		getGroupingProvider().performGrouping();
	}

	@Override
	public void expandAllGroups()
	{
		getGroupingProvider().expandAllGroups();
	}

	@Override
	public void collapseAllGroups()
	{
		getGroupingProvider().collapseAllGroups();
	}
}
