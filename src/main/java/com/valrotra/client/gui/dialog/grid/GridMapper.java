/*
 * Turns a FormLayout's column and row origin pixels into a grid of logical columns, rows and
 * cells, each with west/center/east and north/center/south pixel bounds. update() must run before
 * any getter is used. It reads the layout info for the container, sizes or reuses the info arrays,
 * then fills them. With no layout, or at most two origins in either direction, info is cleared and
 * isValid() returns false, while the arrays keep their last contents.
 */
package com.valrotra.client.gui.dialog.grid;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Container;

import org.apache.log4j.Logger;

/*
 * Estructura interna para mapeo de posiciones
 */
class GridMapper {

	private static Logger log = Logger.getLogger(GridMapper.class);

	FormLayout.LayoutInfo info;

	int rowCount;
	int columnCount;

	/**
	 * The arrays are zero-based but read through 1-based getters; cells is indexed [column][row].
	 */
	RowInfo[] rows;
	ColumnInfo[] columns;
	CellInfo[][] cells;
	private FormLayout layout;

	private Container container;

	public GridMapper(Container container) {
		this.container = container;
	}

	protected void update() {
		if (layout == null) {
			log.debug("No Formlayout available.");
			info = null;
			return;
		}
		info = layout.getLayoutInfo(container);
		int[] cols = info.columnOrigins;
		int[] rows = info.rowOrigins;

		int colCount = cols.length;
		int rowCount = rows.length;

		if (colCount <= 2 || rowCount <= 2) {
			log.debug("No content available.");
			info = null;
			return;
		}

		// After the two outer origins are dropped, each logical column takes 11 origins and each
		// row 6. For example, 24 column origins give (24-2)/11 = 2 columns, and any remainder from
		// the integer division is ignored.
		int gridColumns = (colCount - 2) / 11;
		int gridRows = (rowCount - 2) / 6;

		// adjust matrix according to count
		checkAndAdjustInfoArrays(gridColumns, gridRows);

		initInfos(cols, rows);
	}

	private void initInfos(int[] cols, int[] rows) {
		// init column / row iteration
		// include row 0 for columns
		for (int r = 0; r <= this.rowCount; r++) {
			// First origin of grid row r: row 1 starts at origin 1, row 2 at 7. At r == 0 the
			// value goes unused, because that pass fills only column infos, which span all rows.
			int rIndex = 1 + (r - 1) * 6;
			if (r != 0) {
				init(getRowInfo(r), cols, rows, rIndex);
			}
			for (int c = 1; c <= this.columnCount; c++) {
				int colIndex = 1 + (c - 1) * 11;
				if (r == 0) {
					init(getColumnInfo(c), cols, rows, colIndex);
				} else {
					init(getCell(c, r), cols, rows, colIndex, rIndex);
				}
			}
		}
	}

	protected CellInfo getCell(int column, int row) {
		return cells[column - 1][row - 1];
	}

	protected RowInfo getRowInfo(int row) {
		return rows[row - 1];
	}

	protected ColumnInfo getColumnInfo(int column) {
		return columns[column - 1];
	}

	/**
	 * Existing objects are kept when a count is unchanged, so initInfos overwrites them in place.
	 * A changed count drops only its own array, but the cell matrix is rebuilt on either change.
	 */
	private void checkAndAdjustInfoArrays(int gridColumns, int gridRows) {
		// adjust by diff
		if (gridColumns != columnCount) {
			columns = null;
			columnCount = gridColumns;
		}
		// adjust by diff
		if (gridRows != rowCount) {
			rows = null;
			rowCount = gridRows;
		}

		if (rows == null || columns == null) {
			cells = new CellInfo[columnCount][rowCount];

			for (int c = 0; c < columnCount; c++) {
				for (int r = 0; r < rowCount; r++) {
					cells[c][r] = new CellInfo(c + 1, r + 1);
				}
			}
		}

		if (columns == null) {
			columns = new ColumnInfo[columnCount];
			for (int c = 0; c < columnCount; c++) {
				columns[c] = new ColumnInfo(c + 1);
			}
		}

		if (rows == null) {
			rows = new RowInfo[rowCount];
			for (int r = 0; r < rowCount; r++) {
				rows[r] = new RowInfo(r + 1);
			}
		}

	}

	protected boolean isValid() {
		return info != null;
	}

	/**
	 * Offsets within a column's 11 origins: west runs from index to index+4, and extraColWidth is
	 * the width of the first sub-column. Center runs from index+5 to index+6, and east from
	 * index+7 to index+10. Vertically the column spans the whole grid.
	 */
	private void init(ColumnInfo column, int[] cols, int[] rows, int index) {
		column.westFrom = cols[index];
		column.extraColWidth = cols[index + 1] - column.westFrom;
		column.westTo = cols[index + 5 - 1];
		column.centerFromX = cols[index + 5];
		column.centerToX = cols[index + 5 + 1];
		column.eastFrom = cols[index + 5 + 2];
		column.eastTo = cols[index + 10];
		
		int rowCount = rows.length;
		column.northFrom = rows[0];
		column.northTo = rows[1];
		column.centerFromY = rows[1];
		column.centerToY = rows[rowCount - 2];
		column.southFrom = rows[rowCount - 2];
		column.southTo = rows[rowCount - 1];
	}

	/**
	 * Offsets within a row's 6 origins: north runs from index to index+1, center from index+2 to
	 * index+3, and south from index+4 to index+5. Horizontally the row spans the whole grid.
	 */
	private void init(RowInfo row, int[] cols, int[] rows, int index) {

		row.northFrom = rows[index];
		row.northTo = rows[index + 2 - 1];
		row.centerFromY = rows[index + 2];
		row.centerToY = rows[index + 2 + 1];
		row.southFrom = rows[index + 2 + 2];
		row.southTo = rows[index + 5];

		int colCount = cols.length;
		row.westFrom = cols[0];
		row.westTo = cols[1];
		row.centerFromX = cols[1];
		row.centerToX = cols[colCount - 2];
		row.eastFrom = cols[colCount - 2];
		row.eastTo = cols[colCount - 1];
	}

	private void init(CellInfo cell, int[] cols, int[] rows, int colIndex, int rowIndex) {

		cell.westFrom = cols[colIndex];
		cell.extraColWidth = cols[colIndex + 1] - cell.westFrom;
		cell.westTo = cols[colIndex + 5 - 1];
		cell.centerFromX = cols[colIndex + 5];
		cell.centerToX = cols[colIndex + 5 + 1];
		cell.eastFrom = cols[colIndex + 5 + 2];
		cell.eastTo = cols[colIndex + 10];

		cell.northFrom = rows[rowIndex];
		cell.northTo = rows[rowIndex + 2 - 1];
		cell.centerFromY = rows[rowIndex + 2];
		cell.centerToY = rows[rowIndex + 2 + 1];
		cell.southFrom = rows[rowIndex + 2 + 2];
		cell.southTo = rows[rowIndex + 5];
	}

	public void setLayout(FormLayout layout) {
		this.layout = layout;
	}

}
