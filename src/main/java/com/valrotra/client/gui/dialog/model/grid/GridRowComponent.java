/*
 * Models the top of a grid tree below a tab: a row container whose child groups or columns are
 * stacked vertically, and whose column and row size specifications become the GridData used for
 * layout. Loading sets evenColumns, then addGroups or addColumns build GridGroupComponent and
 * GridColumnComponent children from configuration nodes. Before the first layout, computeGridData
 * turns getColumns and getRows into BasicLayoutInfo. Once GridData holds basic specs, getColumns
 * and getRows return copies of them instead of asking the children. revalidate clears caches and
 * passes null info to GridData before recomputing.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.BasicLayoutInfo;
import com.valrotra.client.gui.dialog.grid.GridData;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class GridRowComponent extends GridComponent
{
   private static Logger log = Logger.getLogger(GridRowComponent.class);
   
   public GridRowComponent(TabComponent parent, CfgNode node)
   {
      super(parent, node, null);
   }
   
   @Override
   public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider)
   {
      // Every row sets evenColumns to true before the base load runs.
      evenColumns = true;
      super.load(node, dialogType, preset, isForInfo, typeProvider);
   }

   @Override
   public CfgNode createNode()
   {
      // ignore GridData for row
      GridData oldGridData = this.gridData; 
      // gridData is nulled only while storeComponent runs and is restored in finally. The saved
      // node therefore carries no grid data, and the live row keeps its layout even if storing
      // throws.
      try
      {
         this.gridData = null;
         
         CfgNode node = new ListNode("row");
         
         storeComponent(node);
         
         return node;
      }
      finally
      {
         this.gridData = oldGridData;
      }
   }

   
   public void addColumns(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider)
   {
      addColumns(node, dialogType, preset, isForInfo, typeProvider, false);
   }
   
   /**
    * Builds columns the same way groups do, except that nested groups are added without a
    * fromGroups flag and unexpected content is only warned about. fromGroups itself is not read
    * here.
    */
   public void addColumns(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider, boolean fromGroups)
   {
      CfgNode[] columns = node.getChildren("column");
      for(CfgNode column : columns)
      {
         GridColumnComponent columnComponent = new GridColumnComponent(this, column);
         columnComponent.load(column, dialogType, preset, isForInfo, typeProvider);
         addColumn(columnComponent);
         if(column.hasChild("group"))
         {
            columnComponent.addGroups(column, dialogType, preset, isForInfo, typeProvider);
         }
         else if(column.hasChild("attribute") || column.hasChild("button"))
         {
            columnComponent.addFields(column, dialogType, preset, isForInfo, typeProvider);
         }
         else
         {
            log.warn("Unexpected node in " + column.getPath() + " (allowed: attribute, button or group only) " + Getter.getOrigin(column));
         }
      }
   }

   private void addColumn(GridColumnComponent columnComponent)
   {
      add(columnComponent);
   }

   /**
    * Builds one GridGroupComponent per group child, in order. Groups with column children get
    * columns. Groups with attribute or button children get a single implicit column built from the
    * group node itself. Empty groups stay empty, and any other content throws CfgRuntimeException.
    */
   public void addGroups(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider)
   {
      CfgNode[] groups = node.getChildren("group");
      for(int i = 0; i < groups.length; i++)
      {
         CfgNode group = groups[i];
         GridGroupComponent groupComponent = new GridGroupComponent(this, group);
         groupComponent.load(group, dialogType, preset, isForInfo, typeProvider);
         // Applies only to index 0: in a collapsible row, the first group's separator is hidden
         // unless its node sets showLabel explicitly, in which case whatever load applied is kept.
         if(i == 0 && !group.hasAttribute("showLabel") && collapsible)
         {
            groupComponent.setShowLabel(false);
         }
         addGroup(groupComponent);
         // A child count of 0 leaves the group without columns rather than failing.
         if(group.getChildCount() != 0)
         {
            if(group.hasChild("column"))
            {
               groupComponent.addColumns(group, dialogType, preset, isForInfo, typeProvider, true);
            }
            else if(group.hasChild("attribute") || group.hasChild("button"))
            {
               // The implicit column is loaded from the group's own node. setHasOwnNode(false) and
               // a null name mark it as the unnamed column standing for the group's direct fields.
               GridColumnComponent columnComponent = new GridColumnComponent(groupComponent, group);
               columnComponent.load(group, dialogType, preset, isForInfo, typeProvider);
                  columnComponent.setHasOwnNode(false);
                  columnComponent.setName(null);
               groupComponent.addColumn(columnComponent);
               columnComponent.addFields(group, dialogType, preset, isForInfo, typeProvider); 
            }
            else
            {
               throw new CfgRuntimeException("Unexpected node in " + group.getPath() + " (allowed: column or attribute only) " + Getter.getOrigin(group));
            }
         }
      }
   }

   public void addGroup(GridGroupComponent group)
   {
      add(group);
   }

   @Override
   public JComponent layout(TabComponent componentTree, IDialogProvider formPanel, JPanel topPanel)
   {
      // GridData is computed lazily on the first layout and reused afterwards.
      if(this.gridData == null)
      {
         computeGridData();
      }

      // A non-collapsible row switches off spreadFirstRow before the base layout runs.
      if(!collapsible)
      {
         this.spreadFirstRow = false;
      }
      
      return super.layout(componentTree, formPanel, topPanel);
   }

   /**
    * Converts the spec lists into BasicLayoutInfo for columns and rows, then either creates
    * GridData or updates the existing instance in place, so anything holding that GridData sees
    * the new info.
    */
   public void computeGridData()
   {
      ArrayList<String> c = getColumns();
      ArrayList<String> r = getRows();
      BasicLayoutInfo columnInfo = new BasicLayoutInfo(c.toArray(new String[0]), "columns");
      BasicLayoutInfo rowInfo = new BasicLayoutInfo(r.toArray(new String[0]), "rows");
      if(gridData == null)
      {
         gridData = new GridData(columnInfo, rowInfo);
      }
      else
      {
         gridData.update(columnInfo, rowInfo);
      }
   }

   
   @Override
   public ArrayList<String> getColumns()
   {
      // While GridData holds basic columns, a copy of those specs is returned and the children are
      // not consulted.
      if(gridData != null && gridData.getBasicColumns() != null)
      {
         return new ArrayList<String>(gridData.getBasicColumns().getComponents());
      }
      
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      ArrayList<String> columns = new ArrayList<String>();
      
      // Merges the children by length: each index takes its spec from the first child that reaches
      // it, so children with 3 and 2 columns give the row 3 columns. A row with only field
      // components gets a single "p" column, and a row with no children gets an empty list.
      for(IGridContainerComponent container : containers)
      {
         ArrayList<String> subColumns = container.getColumns();
         for(int j = 0; j < subColumns.size(); j++)
         {
            if(j >= columns.size())
            {
               columns.add(subColumns.get(j));
            }
         }
      }

      if(!this.components.isEmpty())
      {
         columns.add("p");
      }
      
      return columns;
   }

   /**
    * Children are stacked, so their row specs are concatenated, and each direct field adds one "p"
    * row; a group with rows [p, p, f] followed by one with [p] gives [p, p, f, p].
    */
   @Override
   public ArrayList<String> getRows()
   {
      if(gridData != null && gridData.getBasicRows() != null)
      {
         return new ArrayList<String>(gridData.getBasicRows().getComponents());
      }
      
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      ArrayList<String> rows = new ArrayList<String>();
      
      for(IGridContainerComponent container : containers)
      {
         ArrayList<String> subRows = container.getRows();
         rows.addAll(subRows);
      }
      
      for(int i = 0; i < components.size(); i++)
      {
         rows.add("p");
      }
      
      return rows;
   }

   /**
    * Containers stack in column 1, each starting below the heights of those before it, so heights
    * 3 and 2 put the third container at row 6. Fields take rows 1, 2 and so on by index, because
    * fields and containers never mix here. Anything else is passed to the superclass.
    */
   @Override
   Point getLocalPosition(IGridComponent component)
   {
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      int currentRow = 1;
      
      for(IGridContainerComponent c : containers)
      {
         if(c.equals(component))
         {
            return new Point(1, currentRow);
         }
         
         currentRow += getSizeByContent(c).y;
      }
      
      for(int rowIndex = 0; rowIndex < components.size(); rowIndex++)
      {
         IFieldComponent c = components.get(rowIndex);
         if(c.equals(component))
         {
            return new Point(1, rowIndex + 1);
         }
      }
      
      return super.getLocalPosition(component);
   }

   /**
    * Every direct child spans all of the row's columns. A container keeps its content height, and
    * a field gets getRows(c) rows.
    */
   @Override
   Point getLocalSize(IGridComponent component)
   {
      if(!this.containers.isEmpty() && !this.components.isEmpty())
      {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      
      int width = getColumnCount();
      for(IGridContainerComponent c : containers)
      {
         if(c.equals(component))
         {
            Point size = getSizeByContent(c);
            size.x = width;
            return size;
         }
      }
      
      for(IFieldComponent c : components)
      {
         int height = getRows(c);
         if(c.equals(component))
         {
            return new Point(width, height);
         }
      }
      
      throw new IllegalArgumentException(component + " is not contained in " + this);
   }

   private int getColumnCount()
   {
      // Prefers the column count from the computed GridData, otherwise counts the list returned by
      // getColumns.
      return gridData != null ? gridData.getBasicColumns().getCount() : getColumns().size(); 
   }

   /**
    * Depth-first: a container's own fields come first, including a group's separator that
    * getComponents puts in front, then each sub-container's fields recursively.
    */
   private void collectComponents(IGridContainerComponent c, ArrayList<IFieldComponent> components)
   {
      components.addAll(c.getComponents());
      ArrayList<IGridContainerComponent> containers = c.getContainers();
      for(IGridContainerComponent container : containers)
      {
         collectComponents(container, components);
      }
   }

   @Override
   public IFieldComponent[] getFieldComponents()
   {
      ArrayList<IFieldComponent> allComponents = new ArrayList<IFieldComponent>();
      // Flattens every field in this row's tree into an array, in collection order.
      collectComponents(this, allComponents);
      return allComponents.toArray(new IFieldComponent[0]);
   }

   @Override
   protected String getInternalName()
   {
      // Only a collapsible row reports the inherited internal name; any other row returns null.
      return collapsible? super.getInternalName() : null;
   }
   
   @Override
   public String toString()
   {
      ArrayList<String> s = new ArrayList<String>();
      s.add("row");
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
      return GridComponentType.ROW;
   }

   @Override
   public void revalidate()
   {
      clearCaches();
      this.gridData.update(null, null);
      computeGridData();
   }
}
