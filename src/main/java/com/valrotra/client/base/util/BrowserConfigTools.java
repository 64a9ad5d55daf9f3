/*
 * Adds and strips the per-type property columns of a browser configuration, keeping the
 * header-column count consistent.
 */
package com.valrotra.client.base.util;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;

import java.util.LinkedList;
import java.util.List;

public class BrowserConfigTools
{
   public static void removeDynamicColumns(BrowserConfig copy)
   {
      // The first headercolumns entries of the visible columns are header columns. Removing one of
      // them lowers that count.
      int headercolumns = copy.getHeaderColumns();
      int headercolumnsRemoved = 0;
      
      ColumnConfig[] columns = copy.getVisibleColums();
      List<ColumnConfig> newColumns = new LinkedList<ColumnConfig>();
      for(int counter = 0; counter < columns.length; counter++)
      {
         ColumnConfig columnConfig = columns[counter];
         
         // Dynamic columns and columns whose attribute identifier is "Properties" are dropped.
         boolean removeColumn = columnConfig.isDynamic() || "Properties".equals(columnConfig.getAttribute().getIdentifier()); 
         if(removeColumn)
         {
            if(counter < headercolumns)
            {
               headercolumnsRemoved++;
            }
         }
         else
         {
            newColumns.add(columnConfig);
         }
      }
      
      ColumnConfig[] configs = newColumns.toArray(new ColumnConfig[0]);
      copy.setColumns(configs);
      
      // With 3 header columns where columns 0 and 4 are removed, only index 0 counts, so the
      // result is 2. The floor keeps at least one header column even when all of them are removed.
      int headercolumnsNew = Math.max(1, headercolumns - headercolumnsRemoved); 
      copy.setHeaderColumns(headercolumnsNew);
   }

   public static AttributeKey getKeyForProperty(String system, String id)
   {
      return AttributeKey.getInstance(id, system, "Properties");
   }
   
   public static void addDynamicColumn(BrowserConfig config, AttributeType attr, String system)
   {
      // Keys the new column by the attribute name under the given system, then fixes its size at
      // 50 and makes it non-removable.
      ColumnConfig s = config.addColumn(
         BrowserConfigTools.getKeyForProperty(system, attr.getName()), 
         config.getEntityType(),
         attr);
      s.setColumnSize(50);
      s.setRemovable(false);
   }

}
