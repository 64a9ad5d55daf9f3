package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.dialog.model.IComponentListener;

import java.awt.Point;
import java.util.ArrayList;

/**
 * A grid cell holds either child containers or field components; the grid classes here throw if
 * both are present.
 */
public interface IGridContainerComponent extends IGridComponent, IComponentListener
{
   /**
    * @return The name of the component or null
    */
   public String getName();
   /**
    * Groups also pass the name to their separator label.
    */
   public void setName(String name);
   
   /**
    * The size specifications of all columns contained in this container.
    *
    * @return The column specifications or an empty list. The first element corresponds to the first column in this container.
    * This is never null.
    * 
    * @see #getRows()
    */
   public ArrayList<String> getColumns();
   
   /**
    * The size specifications of all rows contained in this container.
    *
    * @return The row specifications or an empty list. The first element corresponds to the first row in this container.
    * This is never null.
    * 
    * @see #getColumns()
    */
   public ArrayList<String> getRows();
   
   /**
    * @return The containers or an empty list. This is never null.
    * 
    * @see #getComponents()
    */ 
   public ArrayList<IGridContainerComponent> getContainers();
   
   /**
    * @return The components or an empty list. This is never null.
    * 
    * @see #getContainers()
    */
   public ArrayList<IFieldComponent> getComponents();
   
   /**
    * Clears all caches of this layout.
    */
   public void clearCaches();
   
   /**
    * Returns the top left position of the specified child component. The specified component is contained in this grid cell or in
    * one of it's children. 
    *
    * @param component The component for which the position should be returned. The position is local. The top-left-most component returns
    * the point (1/1).
    *
    * @return The current position of this component
    */
   public Point getPosition(IGridComponent component);
   
   /**
    * Returns the size of the specified child component. The specified component is contained in this grid cell or in
    * one of it's children. 
    * 
    * @return The current size of this component
    */
   public Point getSize(IGridComponent component);
   
   /**
    * Checks whether the specified move is valid.
    * 
    * @param component The not-null component that will be moved. The component is contained in this grid or in one of it's children.
    * @param direction The direction in which the move should be done. This is not null.
    * @param peers Whether the component should try to move it's peers too.
    *
    * @return True if this move is valid, false otherwise
    */
   public boolean canMove(IFieldComponent component, GridDirection direction, boolean peers);
   
   /**
    * Moves the specified component in the specified direction.
    */
   public void move(IFieldComponent component, GridDirection direction, boolean peers);
   
   /**
    * Returns whether the component can be resized in the specified direction.
    * The component must exist in this grid or one of it's children.
    *
    * @param component The not-null component that will be resized. The component is contained in this grid or in one of it's children.
    * @param direction The direction in which the resize should be done. This is not null.
    * @param amount The amount in which fields are resized. 
    */
   public boolean canResize(IFieldComponent component, GridDirection direction, int amount);
   
   /**
    * Resizes the specified component.
    */
   public void resize(IFieldComponent component, GridDirection direction, int amount);
   
   /**
    * Returns whether the layout could contain an additional component.
    * 
    * @param width The requested width of the component.
    * @param height The requested height of the component.
    * @param type The {@link GridComponentType} of the requested component.
    *
    * @return True if the component can be added, false otherwise.
    */
   public boolean canAdd(int width, int height, GridComponentType type);
   
   /**
    * Returns whether the layout could contain an additional component.
    *
    * @param type The {@link GridComponentType} of the requested component.
    *
    * @return True if the component can be added, false otherwise.
    */
   public boolean canAdd(GridComponentType type);
   
   /**
    * Adds the specified component.
    */
   public void add(IFieldComponent component);
   
   /**
    * Removes the specified component. The component must exist in this grid or in one of it's children.
    */
   public void remove(IFieldComponent component);
   
   /**
    * Returns the grid of this component.
    *
    * @return The grid or null if no grid could be found
    */
   public IGridContainerComponent getGrid();
  
   /**
    * Returns the {@link GridContainer} of this component.
    * 
    * @return The grid container or null if none could be found
    */
   public GridContainer getGridContainer();

   /**
    * Recomputes the layouting information.
    */
   public void revalidate();
}
