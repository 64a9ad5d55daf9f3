package com.valrotra.client.gui.dialog.grid;

/**
 * Position of a cell, column or row in the grid, with the pixel bounds of its border tracks (west,
 * east, north, south) and of its center as computed by the GridMapper.
 */
public abstract class AbstractGridCellInfo {

	/**
	 * Column and row never change after construction; the pixel bounds below stay zero until set
	 * from this package.
	 */
	final int column;
	final int row;

	/**
	 * Each pair holds the first and last pixel of one track.
	 */
	int westFrom;
	int westTo;
	int eastFrom;
	int eastTo;
	int northFrom;
	int northTo;
	int southFrom;
	int southTo;
	int centerFromX;
	int centerToX;
	int centerFromY;
	int centerToY;

	protected AbstractGridCellInfo(final int column, final int row) {
		this.column = column;
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}
}
