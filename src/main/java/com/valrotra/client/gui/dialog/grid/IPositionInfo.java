/*
 * Read-only view of where a point falls in the grid: on a field, a cell, a row or a column, in the
 * gap between two rows or columns, or beyond either end, together with the chain of containers
 * around it. The is*Hit predicates tell which of the row and column getters hold meaningful values
 * for that position.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;

public interface IPositionInfo
{
   public boolean isFieldHit();

   public boolean isColumnHit();

   public boolean isInterColumnHit();

   public boolean isEastEndColumnHit();

   public boolean isWestEndColumnHit();

   public boolean isRowHit();

   public boolean isCellHit();

   public boolean isInterRowHit();

   public boolean isSouthEndRowHit();

   public boolean isNorthEndRowHit();

   public CellInfo getCell();

   public RowInfo getNorthRow();

   public RowInfo getRow();

   public RowInfo getSouthRow();

   public ColumnInfo getWestColumn();

   public ColumnInfo getColumn();

   public ColumnInfo getEastColumn();

   public IFieldComponent getField();

   public IGridContainerComponent[] getContainerChain();

   public IGridContainerComponent getGrid();
   public IGridContainerComponent getContainer();

}
