/*
 * Holds the user-defined column and row specs of a grid and turns them into layout strings, with
 * each user spec placed between fixed "p" entries. insertColumn, insertRow, appendColumn and
 * appendRow change the BasicLayoutInfo first and then notify each listener in order of
 * registration. update replaces both infos without notifying anyone. The inter-row and
 * inter-column spacing strings are only stored here.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.tools.StringUtils;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GridData {
	private static Logger log = Logger.getLogger(GridData.class);
	
	private BasicLayoutInfo basicColumns; 
	private BasicLayoutInfo basicRows;
	private String interRowSpacing = null;
	private String interColumnSpacing = null;
	
	/**
	 * Default grid: one column and one row, each with the spec "p".
	 */
	public GridData() {
		this(new BasicLayoutInfo(new String[]{"p"}, "columns"), new BasicLayoutInfo(new String[]{"p"}, "rows"));
	}
	
	public GridData(BasicLayoutInfo columns, BasicLayoutInfo rows) {
		this.basicColumns = columns;
		this.basicRows = rows;
	}

	public BasicLayoutInfo getBasicColumns() {
		return basicColumns;
	}

	public BasicLayoutInfo getBasicRows() {
		return basicRows;
	}
	
	/**
	 * Example: two non-growing user columns whose layouts are A and B give "p, A, p, B, p:g". If
	 * either column grows, the end becomes ", p" instead.
	 */
	public String getColumnsLayout() {
		ArrayList<String> columns = new ArrayList<String>();
		int count = basicColumns.getCount();
		boolean growing = false;
		// BasicLayoutInfo components are addressed from 1 to count here.
		for (int i=1;i<=count;i++) {
			String component = basicColumns.getComponent(i);
			if (isGrowing(component))
				growing=true;
			columns.add(getColumnLayout(component)); 
		}
		// the trailing column only grows if no user column does
		return "p, " + StringUtils.getReadableList(columns,", p, ") + (growing ? ", p" : ", p:g");
	}
	
	/**
	 * A spec grows when the part after its last ":" contains "g"; for example, "f:p:g" ends in "g"
	 * and counts as growing.
	 */
	private boolean isGrowing(String component) {
		return StringUtils.getLastComponent(component, ":").contains("g");
	}
	
	public String getRowsLayout() {
		ArrayList<String> columns = new ArrayList<String>();
		int count = basicRows.getCount();
		for (int i=1;i<=count;i++)
			columns.add(getRowLayout(basicRows.getComponent(i))); 
		// Rows end with a fixed "3dlu" entry; no trailing row is ever made growing.
		return "p, " + StringUtils.getReadableList(columns,", p, ") + ", 3dlu";
	}
	
	
	
	
	/**
	 * Writes the basic layout into index 5 of the shared static COLUMN_TEMPLATE and joins the
	 * whole array. The result therefore also holds every other template entry, and the slot keeps
	 * the last value written.
	 */
	String getColumnLayout(String basicLayout) {
		_GridTools.COLUMN_TEMPLATE[5] = basicLayout;
		return StringUtils.getReadableList(_GridTools.COLUMN_TEMPLATE,", ");
	}
	
	/**
	 * Same as getColumnLayout, but writes into index 2 of the shared ROW_TEMPLATE.
	 */
	String getRowLayout(String basicLayout) {
		_GridTools.ROW_TEMPLATE[2] = basicLayout;
		return StringUtils.getReadableList(_GridTools.ROW_TEMPLATE,", ");
	}
	
	/**
	 * addListener ignores a listener already present (by equals).
	 */
	private  ArrayList<Listener> listeners = new ArrayList<Listener>();
	public void addListener(Listener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}
	public void removeListener(Listener l) {
		if (listeners.contains(l))
			listeners.remove(l);
	}
	/**
	 * The column is inserted before listeners are told, so they see the new layout info.
	 */
	public void insertColumn(int index, String s) {
		basicColumns.insert(index, s);
		for (Listener listener:listeners) {
			listener.columnInserted(index);
		}
	}
	public void insertRow(int index, String s) {
		basicRows.insert(index, s);
		for (Listener listener:listeners) {
			listener.rowInserted(index);
		}
	}
	public static interface Listener {
		public void rowAppended();
		public void columnAppended();
		public void rowInserted(int index);
		public void columnInserted(int index);
	}
	/**
	 * Listeners are not notified of this replacement.
	 */
	public void update(BasicLayoutInfo columnInfo, BasicLayoutInfo rowInfo) {
		
		this.basicColumns = columnInfo;
		this.basicRows = rowInfo;
	}
	public void appendRow(String s) {
		basicRows.add(s);
		for (Listener listener:listeners) {
			listener.rowAppended();
		}
	}
	
	public void appendColumn(String s) {
		basicColumns.add(s);
		for (Listener listener:listeners) {
			listener.columnAppended();
		}
	}

	public String getInterColumnSpacing() {
		return interColumnSpacing;
	}

	public void setInterColumnSpacing(String interColumnSpacing) {
		this.interColumnSpacing = interColumnSpacing;
	}

	public String getInterRowSpacing() {
		return interRowSpacing;
	}

	public void setInterRowSpacing(String interRowSpacing) {
		this.interRowSpacing = interRowSpacing;
	}
	
	
}
