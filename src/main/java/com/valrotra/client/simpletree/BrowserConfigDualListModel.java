/*
 * A JIDE dual-list model over the non-dynamic columns of a browser configuration, shown by their
 * display names. sortLeft reorders that list so selected columns come first in their existing
 * order and the rest follow alphabetically, ignoring case.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.ColumnConfig;
import com.jidesoft.list.AbstractDualListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class BrowserConfigDualListModel extends AbstractDualListModel {

	private static Logger log = Logger.getLogger(BrowserConfigDualListModel.class);
	private List<ColumnConfig> columns;
	private JIDETableManager manager;

	private Comparator comp;

	/**
	 * Set by sortLeft right before each sort, so the comparator relies on a sortLeft call having
	 * happened first.
	 */
	private List<ColumnConfig> sortSnapshot;

	public BrowserConfigDualListModel(ColumnConfig[] colConfigs, JIDETableManager man) {

		manager = man;
		initComparator();
		columns = new ArrayList<ColumnConfig>();

		for (ColumnConfig colConfig : colConfigs)
			if (!colConfig.isDynamic())
				columns.add(colConfig);
	}

	private void initComparator() {
		comp = new Comparator() {
			public int compare(Object o1, Object o2) {
				ColumnConfig c1 = (ColumnConfig) o1;
				ColumnConfig c2 = (ColumnConfig) o2;
				String s1 = manager.getBrowserConfiguration().getColumnDisplay(c1);
				String s2 = manager.getBrowserConfiguration().getColumnDisplay(c2);

				Comparator<String> sc = String.CASE_INSENSITIVE_ORDER;

				// Selection is looked up by index in a copy of columns taken before sorting.
				boolean b1 = isSelectedIndex(sortSnapshot.indexOf(o1));
				boolean b2 = isSelectedIndex(sortSnapshot.indexOf(o2));

				// Two selected columns compare equal, and Collections.sort is stable, so they keep
				// their relative order. With A unselected and B, C selected, the order A, B, C
				// sorts to B, C, A.
				if (b1 && !b2)
					return -1;

				else if (!b1 && b2)
					return 1;

				else if (b1 && b2)
					return 0;

				else
					return sc.compare(s1, s2);
			}

		};
	}

	public String getElementAt(int index) {
		return manager.getBrowserConfiguration().getColumnDisplay(columns.get(index));
	}

	public void sortLeft() {
		sortSnapshot = new ArrayList<ColumnConfig>(columns);
		Collections.sort(columns, comp);
	}

	public List<ColumnConfig> getColumnList() {
		return columns;
	}

	@Override
	public int getSize() {
		return this.columns.size();
	}
}
