package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.model.IDialogComponent;

import java.awt.Point;

/**
 * Position and size are counted in grid cells, starting from 1.
 */
public interface IGridComponent extends IDialogComponent
{
   /**
    * The {@link GridComponentType} of this component.
    */
   GridComponentType getType();

   IGridContainerComponent getContainer();
   
   public void setContainer(IGridContainerComponent container);

   /**
    * @return The position of this component in the parent grid or null.
    * Position <code>(1, 1)</code> is the first cell in the parent grid.
    */
   Point getPosition();

   /**
    * @return The size of this component in the parent grid or null.
    */
   Point getSize();
   
   /**
    * Setting these is meaningful only while isModifiable() returns true.
    */
   void setPosition(Point point);
   void setSize(Point size);
   
   int getX();
   int getY();
   int getWidth();
   int getHeight();
   
   
   /**
    * Returns whether the position/size of this component is currently modifiable.
    */
   boolean isModifiable();
}
