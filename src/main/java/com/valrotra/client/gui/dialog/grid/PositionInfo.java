/*
 * Mutable record of a grid hit-test result; its package-level fields have no setters and
 * GridRenderer reads them directly. Which neighbour fields are set decides the case: a column
 * alone means on that column, west and east together mean the gap between them, and only one of
 * them means beyond an end; rows follow the same pattern with north and south. copy, equals and
 * hashCode handle the container chain element by element, while the other values are compared with
 * their own equals.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;
import com.valrotra.tools.StringUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

class PositionInfo implements IPositionInfo
{
/*
====================================================
	fields
====================================================
*/
   CellInfo cell;
   RowInfo northRow;
   RowInfo row;
   RowInfo southRow;
   ColumnInfo westColumn;
   ColumnInfo column;
   ColumnInfo eastColumn;
   IFieldComponent field;
   /**
    * getGrid reads index 0 of this array and getContainer reads the last entry.
    */
   IGridContainerComponent[] containerChain;
   
   /**
    * The chain array is copied, so the copy's array can change without touching the source's; its
    * elements and all other values are shared references. A null chain stays null.
    */
   public static PositionInfo copy(PositionInfo source){
      PositionInfo copy = new PositionInfo();
      copy.cell = source.cell;
      copy.northRow = source.northRow;
      copy.row = source.row;
      copy.southRow = source.southRow;
      copy.westColumn = source.westColumn;
      copy.column = source.column;
      copy.eastColumn = source.eastColumn;
      copy.field = source.field;
      if(source.containerChain != null){
         copy.containerChain = new IGridContainerComponent[source.containerChain.length];
         System.arraycopy(source.containerChain, 0, copy.containerChain, 0, source.containerChain.length);
      }
      return copy;
   }
   
   /**
    * Clears each hit so every is*Hit predicate returns false; containerChain keeps its value, so
    * getGrid and getContainer still answer from it.
    */
   public void reset(){
      cell = null;
      northRow = null;
      row = null;
      southRow = null;
      westColumn = null;
      column = null;
      eastColumn = null;
      field = null;
   }
   
   /**
    * A cell hit prints only the cell, and a field hit prints the field's grid position and size as
    * read from its parent. Otherwise each active row and column case is listed, for example
    * "between Row[2] and Row[3]".
    */
   public String toString(){
      ArrayList<Object> t = new ArrayList<Object>();
      if(isCellHit()){
         t.add(cell);
      }else if(isFieldHit()){
         Point p = field.getContainer().getPosition(field);
         Point s = field.getContainer().getSize(field);
         t.add("Pos[" + p.x + ", " + p.y + "], Size[" + s.x + ", " + s.y + "] ::: " + field);
      }else{
         if(isColumnHit())t.add(column);
         if(isInterColumnHit())t.add("between " + westColumn + " and " + eastColumn);
         if(isWestEndColumnHit())t.add("before " + eastColumn);
         if(isEastEndColumnHit())t.add("after " + westColumn);
         if(isRowHit())t.add(row);
         if(isInterRowHit())t.add("between " + northRow + " and " + southRow);
         if(isNorthEndRowHit())t.add("above " + southRow);
         if(isSouthEndRowHit())t.add("below " + northRow);
      }
      if(isFieldHit()){
      }
      return StringUtils.getReadableList(t, ", ");
   }
/*
====================================================
	public methods
====================================================
*/
   public boolean isFieldHit(){
      return field != null;
   }

   /**
    * Compares the same fields that hashCode combines, so equal positions hash equally;
    * containerChain is compared element by element with Arrays.equals.
    */
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PositionInfo that = (PositionInfo) o;

      if (cell != null ? !cell.equals(that.cell) : that.cell != null) return false;
      if (column != null ? !column.equals(that.column) : that.column != null) return false;
      if (!Arrays.equals(containerChain, that.containerChain)) return false;
      if (eastColumn != null ? !eastColumn.equals(that.eastColumn) : that.eastColumn != null) return false;
      if (field != null ? !field.equals(that.field) : that.field != null) return false;
      if (northRow != null ? !northRow.equals(that.northRow) : that.northRow != null) return false;
      if (row != null ? !row.equals(that.row) : that.row != null) return false;
      if (southRow != null ? !southRow.equals(that.southRow) : that.southRow != null) return false;
      if (westColumn != null ? !westColumn.equals(that.westColumn) : that.westColumn != null) return false;

      return true;
   }

   /**
    * Null fields contribute 0, and each step multiplies by 31 before adding the next field's hash.
    */
   public int hashCode() {
      int result = cell != null ? cell.hashCode() : 0;
      result = 31 * result + (northRow != null ? northRow.hashCode() : 0);
      result = 31 * result + (row != null ? row.hashCode() : 0);
      result = 31 * result + (southRow != null ? southRow.hashCode() : 0);
      result = 31 * result + (westColumn != null ? westColumn.hashCode() : 0);
      result = 31 * result + (column != null ? column.hashCode() : 0);
      result = 31 * result + (eastColumn != null ? eastColumn.hashCode() : 0);
      result = 31 * result + (field != null ? field.hashCode() : 0);
      result = 31 * result + Arrays.hashCode(containerChain);
      return result;
   }

   public boolean isColumnHit(){
      return column != null;
   }

   /**
    * Both neighbours set and no column means the point lies in the gap between them.
    */
   public boolean isInterColumnHit(){
      return (!isColumnHit()) && (westColumn != null) && (eastColumn != null);
   }
   
   /**
    * Only westColumn set means the point lies past the east end of the last column; toString
    * prints this as "after" that column.
    */
   public boolean isEastEndColumnHit(){
      return (!isColumnHit()) && (!isInterColumnHit()) && (westColumn != null);
   }

   /**
    * Only eastColumn set means the point lies before the first column.
    */
   public boolean isWestEndColumnHit(){
      return (!isColumnHit()) && (!isInterColumnHit()) && (eastColumn != null);
   }

   public boolean isRowHit(){
      return row != null;
   }

   public boolean isInterRowHit(){
      return (!isRowHit()) && (northRow != null) && (southRow != null);
   }

   /**
    * Rows mirror the column cases: only northRow means below the last row, and only southRow means
    * above the first row.
    */
   public boolean isSouthEndRowHit(){
      return (!isRowHit()) && (!isInterRowHit()) && (northRow != null);
   }

   public boolean isNorthEndRowHit(){
      return (!isRowHit()) && (!isInterRowHit()) && (southRow != null);
   }

   public boolean isCellHit(){
      return cell != null;
   }

   public CellInfo getCell(){
      return cell;
   }

   public RowInfo getNorthRow(){
      return northRow;
   }

   public RowInfo getRow(){
      return row;
   }

   public RowInfo getSouthRow(){
      return southRow;
   }

   public ColumnInfo getWestColumn(){
      return westColumn;
   }

   public ColumnInfo getColumn(){
      return column;
   }

   public ColumnInfo getEastColumn(){
      return eastColumn;
   }

   public IFieldComponent getField()
   {
      return field;
   }

   public IGridContainerComponent[] getContainerChain(){
      return containerChain;
   }

   /**
    * Returns null when the chain is null or empty.
    */
   public IGridContainerComponent getGrid(){
      return ((containerChain != null) && (containerChain.length != 0)) ? containerChain[0] : null;
   }

   /**
    * Falls back to getGrid only when the chain is null or empty, and getGrid then returns null, so
    * the result is either the last chain entry or null.
    */
   public IGridContainerComponent getContainer(){
      IGridContainerComponent[] chain = getContainerChain();
      return ((chain != null) && (chain.length != 0)) ? chain[chain.length-1] : getGrid();
   }
}
