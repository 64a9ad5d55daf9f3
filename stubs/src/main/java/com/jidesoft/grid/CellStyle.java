/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.CellStyle, written from its callers
 * in this project: the look a StyleModel gives a cell (here its border).
 */
package com.jidesoft.grid;

import javax.swing.border.Border;

public class CellStyle {

	/**
	 * Holds only a border; JIDE's CellStyle also has colors and a font.
	 */
	private Border border;

	public Border getBorder() {
		return border;
	}

	public void setBorder(Border border) {
		this.border = border;
	}
}
