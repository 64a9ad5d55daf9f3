/*
 * Grid row descriptor that passes 0 and its row number to AbstractGridCellInfo and prints itself
 * as Row[n].
 */
package com.valrotra.client.gui.dialog.grid;

public class RowInfo extends AbstractGridCellInfo
{
/*
====================================================
	constructor
====================================================
*/
   public RowInfo(int row) {
      super(0, row);
   }
   public String toString() {
      return "Row[" + row + "]";
   }
}
