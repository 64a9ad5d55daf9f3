/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.StyleModel, written from its
 * callers in this project: a table model that gives cells a CellStyle (applied by PropertyTable).
 */
package com.jidesoft.grid;

public interface StyleModel {

	CellStyle getCellStyleAt(int rowIndex, int columnIndex);

	boolean isCellStyleOn();
}
