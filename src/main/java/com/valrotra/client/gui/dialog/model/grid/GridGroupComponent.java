/*
 * Models a group inside a grid row: a container that places its child column containers side by
 * side beneath a separator row that shows the group's name as a label. Loading reads the name
 * attribute, then addColumns builds one GridColumnComponent per column child and fills it with
 * nested groups or fields. getColumns and getRows derive the group's column and row size
 * specifications from its children. getLocalPosition and getLocalSize put the separator in the
 * first row and the children from row 2 on. The separator is shared by setName, setShowLabel and
 * getComponents, so its text and visibility follow the group's label settings.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.SeparatorComponent;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.awt.Point;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GridGroupComponent extends AbstractGridContainerComponent
{
   private static Logger log = Logger.getLogger(GridGroupComponent.class);
   
   /**
    * Label row created in each constructor. It is prepended by getComponents, sits at cell (1, 1)
    * and is hidden whenever the label is off or the name is null.
    */
   private SeparatorComponent separator;
   
   public GridGroupComponent(IGridContainerComponent container)
   {
      super(container);

      // The separator is built with a null first argument and this group's node, then attached to
      // this group so that its position and size lookups resolve here.
      separator = new SeparatorComponent(null, node);
      separator.setContainer(this);
   }
   
   /**
    * Same setup as the other constructor, but the given node is also handed to the base container.
    */
   public GridGroupComponent(IGridContainerComponent container, CfgNode node)
   {
      super(container, node);
      
      separator = new SeparatorComponent(null, node);
      separator.setContainer(this);
   }
   
   @Override
   public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider)
   {
      // After the base load, the name attribute (empty when absent) is copied into the attribute
      // type and passed through setName, which also updates the separator.
      super.load(node, dialogType, preset, isForInfo, typeProvider);
      String name = node.getAttribute("name", "");
      attributeType.setName(name);
      setName(name);
   }
   
   @Override
   public CfgNode createNode()
   {
      // Stored as a group element: the base component's settings first, then one child node per
      // contained container, in order.
      CfgNode node = new ListNode("group");
      super.storeComponent(node);
      
      for(IGridContainerComponent container : containers)
      {
         node.addChild(container.createNode());
      }
      
      return node;
   }

   public void addColumns(CfgNode dialogElement, EntityType dialogType, Dialog preset, boolean forInfo, FormComponent.DefaultTypeProvider typeProvider)
   {
      // Delegates with fromGroup set to false.
      addColumns(dialogElement, dialogType, preset, forInfo, typeProvider, false);
   }
   
   /**
    * Each column child becomes a GridColumnComponent that is loaded from its node and attached
    * before its content is added. A column holding a group gets nested groups, one holding
    * attribute or button children gets fields, and anything else is only logged, leaving an empty
    * column. The fromGroup flag is not read here; nested groups are always built with true.
    */
   public void addColumns(CfgNode group, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider, boolean fromGroup)
   {
      CfgNode[] columns = group.getChildren("column");
      for(CfgNode column : columns)
      {
         GridColumnComponent columnComponent = new GridColumnComponent(this, column);
         columnComponent.load(column, dialogType, preset, isForInfo, typeProvider);
         addColumn(columnComponent);
         // The group check comes first, so a column that has both group and attribute children is
         // treated as a group column.
         if(column.hasChild("group"))
         {
            columnComponent.addGroups(column, dialogType, preset, isForInfo, typeProvider, true);
         }
         else if(column.hasChild("attribute") || column.hasChild("button"))
         {
            columnComponent.addFields(column, dialogType, preset, isForInfo, typeProvider);
         }
         else
         {
            log.warn("Unexpected node in " + column.getPath() + " (allowed: attribute, button or group only) " + Getter.getOrigin(column));
            if(log.isDebugEnabled())
            {
               log.debug(CfgTools.toString(column));
            }
         }
      }
   }

   /**
    * Attaches the column and makes this group its container, so later position and size lookups
    * from the column reach this group.
    */
   public void addColumn(GridColumnComponent columnComponent)
   {
      add(columnComponent);
      columnComponent.setContainer(this);
   }

   /**
    * Concatenates the children's column specs because the columns sit side by side; for example,
    * children with [p, p] and [f] yield [p, p, f]. A group holding containers and field components
    * together throws.
    */
   @Override
   public ArrayList<String> getColumns()
   {
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      ArrayList<String> columns = new ArrayList<String>();
      
      for(IGridContainerComponent container : containers)
      {
         ArrayList<String> subColumns = container.getColumns();
         columns.addAll(subColumns);
      }
      
      if(!this.components.isEmpty())
      {
         throw new IllegalStateException("Not implemented");
      }
      
      return columns;
   }
   
   /**
    * Merges the child row specs by length. A child only contributes indexes beyond those supplied
    * by earlier children, so the result is as long as the tallest child. For example, [p] and [p,
    * f, p] give [p, f, p], and the separator row then makes it [p, p, f, p].
    */
   @Override
   public ArrayList<String> getRows()
   {
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      ArrayList<String> rows = new ArrayList<String>();
 
      for(IGridContainerComponent container : containers)
      {
         ArrayList<String> subRows = container.getRows();
         for(int j = 0; j < subRows.size(); j++)
         {
            if(j >= rows.size())
            {
               rows.add(subRows.get(j));
            }
         }
      }
      
      if(!this.components.isEmpty())
      {
         throw new IllegalStateException("Not implemented");
      }
      
      // first row holds the separator
      rows.add(0, "p");
      return rows;
   }

   /**
    * The separator is at (1, 1). Each child container sits in row 2, starting after the widths of
    * the containers before it; widths 2 and 3 put the third container at column 6. Field
    * components follow one column each after all containers. A component that is not a direct
    * child throws.
    */
   @Override
   Point getLocalPosition(IGridComponent component)
   {
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      int currentCol = 1;
      
      if(separator.equals(component))
      {
         return new Point(1, 1);
      }
      
      for(IGridContainerComponent c : containers)
      {
         if(c.equals(component))
         {
            return new Point(currentCol, 2);
         }

         // Advances by the container's content width, not by a fixed single column.
         currentCol += getSizeByContent(c).x;
      }
      
      for(int colIndex = 0; colIndex < components.size(); colIndex++)
      {
         IFieldComponent c = components.get(colIndex);
         Point position = new Point(currentCol + colIndex, 2);
         if(c.equals(component))
         {
            return position;
         }
      }
      
      throw new IllegalArgumentException(component + " is not contained in " + this);
   }

   /**
    * The separator spans the group's full width in one row. A child container keeps its content
    * width but takes every row below the separator: height - 1, so a group 4 rows high gives 3. A
    * field takes the full width and its own row count.
    */
   @Override
   Point getLocalSize(IGridComponent component)
   {
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }

      // Width and height come from this group's size as known to its parent container, so the
      // group must already be attached to that parent.
      int width = container.getSize(this).x;
      int height = container.getSize(this).y;

      if(separator.equals(component))
      {
         return new Point(width, 1);
      }
      
      for(IGridContainerComponent c : containers)
      {
         if(c.equals(component))
         {
            Point content = getSizeByContent(c);
            content.y = height - 1;
            return content;
         }
      }
      
      for(IFieldComponent c : components)
      {
         if(c.equals(component))
         {
            return new Point(width, getRows(c));
         }
      }
      
      throw new IllegalArgumentException(component + " is not contained in " + this);
   }
   
   @Override
   public ArrayList<IFieldComponent> getComponents()
   {
      // The separator is inserted at index 0 of the inherited list, so GridRowComponent's field
      // collection sees it before the group's own fields.
      ArrayList<IFieldComponent> c = super.getComponents();
      c.add(0, separator);
      return c;
   }

   @Override
   public void setName(String name)
   {
      super.setName(name);
      separator.setName(name);
      // An empty name from load still leaves the separator shown when labels are on; only a null
      // name or a switched-off label hides it.
      separator.setHidden(!attributeType.isShowLabel() || name == null);
   }
   
   @Override
   public void setShowLabel(boolean showLabel)
   {
      super.setShowLabel(showLabel);
      // Only the separator's visibility changes; its text keeps the current name.
      separator.setHidden(!showLabel);
   }

   @Override
   public String toString()
   {
      // Lists "group", then "@x/y" for the position and "#w/h" for the size when they are set,
      // joined by StringUtils.getReadableList with a space.
      ArrayList<String> s = new ArrayList<String>();
      s.add("group");
      if(this.position != null)
      {
         s.add("@" + position.x + "/" + position.y);
      }
      if(this.size != null)
      {
         s.add("#" + size.x + "/" + size.y);
      }
      return StringUtils.getReadableList(s, " ");
   }

   @Override
   public GridComponentType getType()
   {
      return GridComponentType.GROUP;
   }
}
