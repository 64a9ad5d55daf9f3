/*
 * Paints debug overlays for a grid layout onto a Graphics: the full map of cells and row and
 * column header strips, the current info position and the current selection. All geometry comes
 * from the container's GridMapper, whose rows and columns are indexed from 1 and whose CellInfo,
 * RowInfo and ColumnInfo hold pixel edges such as westFrom, eastTo, northFrom and southTo. paint
 * chooses layers by the show flags, and paintInfo turns a PositionInfo into outlines for the hit
 * column or row gap, the container chain, the cell and the field's components. Cell, container and
 * component outlines go through paintRectangle, which adds a second inset outline for selections.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.grid.GridColumnComponent;
import com.valrotra.client.gui.dialog.model.grid.GridRowComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class GridRenderer
{
/*
====================================================
	private access
====================================================
*/
   private GridContainer container;
/*
====================================================
	constructors
====================================================
*/
   GridRenderer(GridContainer container)
   {
      this.container = container;
   }
/*
====================================================
	fields
====================================================
*/
   Color cellSpacerBackground = Color.LIGHT_GRAY;

   /**
    * Fill for the central component area of cells, row strips and column strips.
    */
   Color cellComponentBackground = new Color(0xa0, 0xa0, 0xa0);

   /**
    * Outline color for cells and for the row and column header strips.
    */
   Color cellBorderColor = Color.GRAY;

   /**
    * Outline color for the area above the first row; the other row and column border methods set
    * Color.ORANGE directly.
    */
   Color rowAndColumnBorder = Color.ORANGE;
/*
====================================================
	helper methods 
====================================================
*/
   private GridMapper getMapper()
   {
      return container.getMapper();
   }
/*
====================================================
	"public" methods 
====================================================
*/
   void paint(Graphics g, GridPanel panel)
   {
      if(showGrid){
         paintGrid(g);
      }
      if(showInfo){
         paintStandardInfo(g, panel.info);
      }
      if(showSelection){
         paintSelection(g, panel.selection);
      }
   }
/*
====================================================
	helper methods 
====================================================
*/
   void paintSelection(Graphics g, PositionInfo info)
   {
      // Same flags as paintStandardInfo except selection=true, which makes paintInfo draw the cell
      // and component outlines doubled.
      paintInfo(g, info, false, true, true, false, true); // dont paint borders, do paint components and the cell border
   }
   void paintStandardInfo(Graphics g, PositionInfo info)
   {
      paintInfo(g, info, false, true, true, false, false); // dont paint borders, do paint components and the cell border
   }
   /**
    * Layers are drawn as borders, then containers, then the hit cell in red, then field components
    * in blue, so later outlines overdraw earlier ones. The column and row branches are
    * independent, so one position can get both a column and a row border; within each axis the
    * IPositionInfo predicates exclude one another, so at most one border per axis is drawn.
    */
   void paintInfo(
      Graphics g, PositionInfo info, 
      boolean paintBorders, 
      boolean paintField, boolean paintCells, boolean paintContainer, 
      boolean selection
   )
   {
      if(paintBorders){
         if(info.isColumnHit()){
            paintColumnBorder(g, info.column);
         }else if(info.isInterColumnHit()){
            paintInterColumnBorder(g, info.westColumn, info.eastColumn);
         }else if(info.isEastEndColumnHit()){
            paintEastEndColumnBorder(g);
         }else if(info.isWestEndColumnHit()){
            paintWestEndColumnBorder(g);
         }

         if(info.isRowHit()){
            RowInfo r = info.row;
            paintRowBorder(g, r);
         }else if(info.isInterRowHit()){
            paintInterRowBorder(g, info.northRow, info.southRow);
         }else if(info.isSouthEndRowHit()){
            paintSouthEndRowBorder(g);
         }else if(info.isNorthEndRowHit()){
            paintNorthEndRowBorder(g);
         }
      }
      if(paintContainer){
         // A null or empty chain draws nothing; containers are outlined from index 0, the grid, to
         // the last entry, so later entries draw over earlier ones.
         if((info.containerChain != null) && (info.containerChain.length != 0)){
            for(int i=0; i<info.containerChain.length; i++){
               paintContainer(g, info.containerChain[i], selection);
            }
         }
      }
      if(info.isCellHit() && paintCells){
         // selection is inverted into paintRectangle's single flag, so a selected cell gets a
         // double red outline.
         paintCellBorder(g, info.cell, Color.RED, !selection);
      }
      if(info.isFieldHit() && paintField){
         // The layout manager's ComponentBag groups the field's layout component with its label,
         // icon and wrapper; each part is outlined only if it exists, is visible and sits directly
         // in the content panel.
         ComponentBag bag = container.getGridLayoutManager().get(info.field);
         IValueField field = bag.getField();
         if(field != null){
            paintComponentBorder(g, Color.BLUE, field.getLayoutComponent(), selection);
         }
         paintComponentBorder(g, Color.BLUE, bag.getLabel(), selection);
         paintComponentBorder(g, Color.BLUE, bag.getIcon(), selection);
         paintComponentBorder(g, Color.BLUE, bag.getWrapper(), selection);
      }
   }
   
   /**
    * Outlines a nested container over the pixel span of the grid cells it covers, in a color
    * chosen by its kind.
    */
   private void paintContainer(
      Graphics g,
      IGridContainerComponent container,
      boolean selection
   )
   {
      // A component with no parent container has no position to look up, so nothing is drawn for
      // it.
      if(container.getContainer() == null)return;
      Color c = getColor(container);
      Point position = container.getContainer().getPosition(container);
      Point size = container.getContainer().getSize(container);
      
      // Position and size are in grid units, so the last covered cell is position + size - 1: a
      // container at (2,3) with size (2,1) spans cells (2,3) to (3,3), and the rectangle runs from
      // the west and north edges of cell (2,3) to the east and south edges of cell (3,3).
      CellInfo fromCell = this.container.getMapper().getCell(position.x, position.y);
      CellInfo toCell = this.container.getMapper().getCell(position.x + size.x - 1, position.y + size.y - 1);
      
      Rectangle r = new Rectangle(
         fromCell.westFrom,
         fromCell.northFrom,
         toCell.eastTo - fromCell.westFrom,
         toCell.southTo - fromCell.northFrom
      );
      paintRectangle(g, c, r, !selection);
   }
   
   /**
    * Pink marks row containers, magenta column containers, and yellow any other container kind.
    */
   private Color getColor(IGridContainerComponent container)
   {
      if(container instanceof GridRowComponent){
         return Color.PINK;
      }else if(container instanceof GridColumnComponent){
         return Color.MAGENTA;
      }
      return Color.YELLOW;
   }

   void paintComponentBorder(Graphics g, Color color, Component component, boolean selection)
   {
      if(component != null){
         // Null parts are skipped; getBounds is relative to the component's own parent, so only
         // direct children of the content panel give coordinates that match this Graphics.
         if((component.getParent() == container.getContent()) && component.isVisible()){
            paintRectangle(g, color, component.getBounds(), !selection);
         }
      }
   }

   /**
    * Outlines the strip from the top of column 1 down to the top of row 1, across the row's full
    * width; drawRect covers width+1 by height+1 pixels, hence the -1s.
    */
   void paintNorthEndRowBorder(Graphics g)
   {
      ColumnInfo c = getMapper().getColumnInfo(1);
      RowInfo r = getMapper().getRowInfo(1);
      g.setColor(rowAndColumnBorder);
      g.drawRect(r.westFrom, c.northFrom, r.eastTo - r.westFrom -1, r.northFrom - c.northFrom -1);
   }

   /**
    * Outlines the strip from one pixel below the last row down to the bottom of column 1.
    */
   void paintSouthEndRowBorder(Graphics g)
   {
      ColumnInfo c = getMapper().getColumnInfo(1);
      RowInfo r = getMapper().getRowInfo(getMapper().rowCount);
      g.setColor(Color.ORANGE);
      g.drawRect(r.westFrom, r.southTo+1, r.eastTo - r.westFrom,c.southTo - r.southTo -2);
   }

   /**
    * Outlines the gap between two adjacent rows, from one pixel below r1 to one pixel above r2.
    */
   void paintInterRowBorder(Graphics g, RowInfo r1, RowInfo r2)
   {
      g.setColor(Color.ORANGE);
      g.drawRect(r1.westFrom, r1.southTo+1, r1.eastTo - r1.westFrom -1, r2.northFrom - r1.southTo -2);
   }

   void paintRowBorder(Graphics g, RowInfo r)
   {
      paintRectangle(g, Color.ORANGE, new Rectangle(r.westFrom, r.northFrom, r.eastTo - r.westFrom -1, r.southTo - r.northFrom), true);
   }

   /**
    * Outlines the strip from the west edge of row 1 to the west edge of column 1, over the
    * column's height.
    */
   void paintWestEndColumnBorder(Graphics g)
   {
      ColumnInfo c = getMapper().getColumnInfo(1);
      RowInfo r = getMapper().getRowInfo(1);
      g.setColor(Color.ORANGE);
      g.drawRect(r.westFrom, c.northFrom, c.westFrom - r.westFrom -1, c.southTo - c.northFrom -1);
   }

   /**
    * Outlines the strip from one pixel right of the last column to the east end of row 1.
    */
   void paintEastEndColumnBorder(Graphics g)
   {
      ColumnInfo c = getMapper().getColumnInfo(getMapper().columnCount);
      g.setColor(Color.ORANGE);
      g.drawRect(c.eastTo+1, c.northFrom, getMapper().getRowInfo(1).eastTo - c.eastTo -2, c.southTo - c.northFrom -1);
   }

   /**
    * Outlines the gap between two adjacent columns, one pixel inside each neighbour's edge, over
    * c1's height.
    */
   void paintInterColumnBorder(Graphics g, ColumnInfo c1, ColumnInfo c2)
   {
      g.setColor(Color.ORANGE);
      g.drawRect(c1.eastTo+1, c1.northFrom, c2.westFrom - c1.eastTo -2, c1.southTo - c1.northFrom -1);
   }

   void paintColumnBorder(Graphics g, ColumnInfo c)
   {
      paintRectangle(g, Color.ORANGE, new Rectangle(c.westFrom, c.northFrom, c.eastTo - c.westFrom, c.southTo - c.northFrom -1), true);
   }

   /**
    * single=false adds the inset second outline that selections use.
    */
   void paintCellBorder(Graphics g, CellInfo cell, Color color, boolean single)
   {
      paintRectangle(g, color, new Rectangle(cell.westFrom, cell.northFrom, cell.eastTo - cell.westFrom, cell.southTo - cell.northFrom), single);
   }

   /**
    * The inset outline is skipped when width or height is below 2: width 2 gives an inset width of
    * 0, which still draws as a line, while width 1 would give -1.
    */
   void paintRectangle(Graphics g, Color color, Rectangle r, boolean single)
   {
      g.setColor(color);
      g.drawRect(r.x, r.y, r.width, r.height);
      if(!single){
         if((r.height >= 2) && (r.width >= 2)){
            g.drawRect(r.x+1, r.y+1, r.width-2, r.height-2);
         }
      }
   }

   /**
    * Pass row 0 draws only the column header strips; rows 1 to rowCount draw the row's header
    * strips and then each of its cells. Mapper lookups start at 1, and getCell takes the column
    * first.
    */
   void paintGrid(Graphics g)
   {
      GridMapper mapper = getMapper();
      for(int row=0; row<=mapper.rowCount; row++){
         if(row != 0){
            paintRowInfo(g, mapper.getRowInfo(row));
         }
         for(int column=1; column<=mapper.columnCount; column++){
            if(row == 0){
               paintColumnInfo(g, mapper.getColumnInfo(column));
            }else{
               paintCell(g, mapper.getCell(column, row));
            }
         }
      }
   }

   void paintRowInfo(Graphics g, RowInfo row)
   {
      // Rows with zero height are skipped.
      if(row.northFrom == row.southTo)return;
      int widthWest = row.westTo - row.westFrom;
      // The east strip is never wider than the west one: with westFrom 0, westTo 10, eastFrom 90
      // and eastTo 104, widthWest is 10, widthEast is min(14,10)=10, and the east strip starts at
      // 104-10-1=93.
      int widthEast = Math.min(row.eastTo - row.eastFrom, widthWest);
      int eastFrom = row.eastTo - widthEast - 1;

      // The component band between centerFromY and centerToY is filled only in the west strip; the
      // spacer bands above and below it are filled in both strips.
      g.setColor(cellComponentBackground);
      g.fillRect(row.westFrom, row.centerFromY, widthWest, row.centerToY - row.centerFromY);

      g.setColor(cellSpacerBackground);
      g.fillRect(row.westFrom, row.northTo, widthWest, row.centerFromY - row.northTo);
      g.fillRect(row.westFrom, row.centerToY, widthWest, row.southFrom - row.centerToY);
      g.fillRect(eastFrom, row.northTo, widthEast, row.centerFromY - row.northTo);
      g.fillRect(eastFrom, row.centerToY, widthEast, row.southFrom - row.centerToY);

      g.setColor(cellBorderColor);
      g.drawRect(row.westFrom, row.northFrom, widthWest, row.southTo - row.northFrom);
      g.drawRect(eastFrom, row.northFrom, widthEast -1, row.southTo - row.northFrom);
   }

   void paintColumnInfo(Graphics g, ColumnInfo col)
   {
      // Columns with zero width are skipped.
      if(col.westFrom == col.eastTo)return;
      int heightNorth = col.northTo - col.northFrom;
      int heightSouth = col.southTo - col.southFrom;

      g.setColor(cellComponentBackground);
      g.fillRect(col.centerFromX, col.northFrom, col.centerToX - col.centerFromX, heightNorth);

      g.setColor(cellSpacerBackground);
      // A nonzero extraColWidth is marked by a two-pixel-wide line at that offset from westFrom,
      // in both the north and south strips.
      if(col.extraColWidth != 0){
         g.drawRect(col.westFrom+col.extraColWidth, col.northFrom, 1, heightNorth);
         g.drawRect(col.westFrom+col.extraColWidth, col.southFrom, 1, heightSouth);
      }
      // Spacer fills lie between westTo and centerFromX and between centerToX and eastFrom, in
      // both strips.
      g.fillRect(col.westTo, col.northFrom, col.centerFromX - col.westTo, heightNorth);
      g.fillRect(col.centerToX, col.northFrom, col.eastFrom - col.centerToX, heightNorth);
      g.fillRect(col.westTo, col.southFrom, col.centerFromX - col.westTo, heightSouth);
      g.fillRect(col.centerToX, col.southFrom, col.eastFrom - col.centerToX, heightSouth);

      g.setColor(cellBorderColor);
      g.drawRect(col.westFrom, col.northFrom, col.eastTo - col.westFrom, heightNorth);
      g.drawRect(col.westFrom, col.southFrom, col.eastTo - col.westFrom, heightSouth -1);
   }

   void paintCell(Graphics g, CellInfo cell)
   {
      // Cells with zero width or zero height draw nothing.
      if(cell.westFrom == cell.eastTo)return;
      if(cell.northFrom == cell.southTo)return;
      int height = cell.southTo - cell.northFrom;
      int width = cell.eastTo - cell.westFrom;

      g.setColor(cellComponentBackground);
      g.fillRect(cell.centerFromX, cell.centerFromY, cell.centerToX - cell.centerFromX, cell.centerToY - cell.centerFromY);

      g.setColor(cellSpacerBackground);
      if(cell.extraColWidth != 0){
         g.drawRect(cell.westFrom+cell.extraColWidth, cell.northFrom, 1, height);
      }
      // Vertical spacer bands span the full cell height and horizontal ones the full width, so the
      // corners are filled twice.
      g.fillRect(cell.westTo, cell.northFrom, cell.centerFromX - cell.westTo, height);
      g.fillRect(cell.centerToX, cell.northFrom, cell.eastFrom - cell.centerToX, height);
      g.fillRect(cell.westFrom, cell.northTo, width, cell.centerFromY - cell.northTo);
      g.fillRect(cell.westFrom, cell.centerToY, width, cell.southFrom - cell.centerToY);

      paintCellBorder(g, cell, cellBorderColor, true);
   }

   /**
    * Read by paint to decide whether the selection layer is drawn; showInfo and showGrid below
    * gate the other two layers.
    */
   boolean showSelection;
   
   boolean isShowSelection() {
      return showSelection;
   }

   void setShowSelection(boolean showSelection) {
      this.showSelection = showSelection;
   }
   boolean showInfo;
   boolean showGrid;
   boolean showGridBorder;
   boolean showGridCells;
   boolean popupOnDisplay;
}
