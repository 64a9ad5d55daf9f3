/*
 * Reads and checks grid layout attributes from configuration nodes, and decides whether a field is
 * actually shown. The load methods return null for an absent attribute and throw
 * CfgRuntimeException for a value outside the fixed sets filled in the static block. isVisible
 * walks from a field up through its chain of containers to the grid component and its tab.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

public class GridTools
{
   private static Logger log = Logger.getLogger(GridTools.class);

   /**
    * Full alignment names plus one-letter short forms. Matching is exact and case-sensitive, so
    * "Left" is rejected.
    */
   private static final ArrayList<String> validHorizontalAlignments = new ArrayList<String>();
   private static final ArrayList<String> validVerticalAlignments = new ArrayList<String>();
   /**
    * Holds the names of the four GridDirection constants. Input is lowercased with the English
    * locale before lookup, so matches depend on these names being lowercase.
    */
   private static final ArrayList<String> validLabelPositions = new ArrayList<String>();

   static
   {
      validHorizontalAlignments.add("left");
      validHorizontalAlignments.add("l");
      validHorizontalAlignments.add("right");
      validHorizontalAlignments.add("r");
      validHorizontalAlignments.add("center");
      validHorizontalAlignments.add("c");
      validHorizontalAlignments.add("fill");
      validHorizontalAlignments.add("f");
      validHorizontalAlignments.add("default");
      validHorizontalAlignments.add("d");

      validVerticalAlignments.add("top");
      validVerticalAlignments.add("t");
      validVerticalAlignments.add("bottom");
      validVerticalAlignments.add("b");
      validVerticalAlignments.add("center");
      validVerticalAlignments.add("c");
      validVerticalAlignments.add("fill");
      validVerticalAlignments.add("f");
      validVerticalAlignments.add("default");
      validVerticalAlignments.add("d");

      validLabelPositions.add(GridDirection.NORTH.getName());
      validLabelPositions.add(GridDirection.SOUTH.getName());
      validLabelPositions.add(GridDirection.WEST.getName());
      validLabelPositions.add(GridDirection.EAST.getName());
   }

   public static String loadHorizontalAlignment(CfgNode node, String key)
   {
      String value = node.getAttribute(key, null);
      if (value != null && !isValidHorizontalAlignment(value))
      {
         throw new CfgRuntimeException(node, value + " is no valid value for " + key);
      }
      return value;
   }

   public static String loadVerticalAlignment(CfgNode node, String key)
   {
      String value = node.getAttribute(key, null);
      if (value != null && !isValidVerticalAlignment(value))
      {
         throw new CfgRuntimeException(node, value + " is no valid value for " + key);
      }

      return value;
   }

   /**
    * Returns null when labelPosition is absent. Otherwise the value is checked case-insensitively,
    * and its lowercased form is passed to GridDirection.get.
    */
   public static GridDirection loadLabelPosition(CfgNode node)
   {
      String value = node.getAttribute("labelPosition", null);
      if (value == null)
      {
         return null;
      }

      if (isValidLabelPosition(value))
      {
         return GridDirection.get(value.toLowerCase(Locale.ENGLISH));
      }
      else
      {
         throw new CfgRuntimeException(node, value + " is no valid value for labelPosition");
      }
   }

   public static boolean isValidHorizontalAlignment(String value)
   {
      return validHorizontalAlignments.contains(value);
   }

   public static boolean isValidVerticalAlignment(String value)
   {
      return validVerticalAlignments.contains(value);
   }

   public static boolean isValidLabelPosition(String value)
   {
      // value must be non-null. Locale.ENGLISH keeps the lowercasing independent of the default
      // locale, which matters for letters like "I" under a Turkish locale.
      return validLabelPositions.contains(value.toLowerCase(Locale.ENGLISH));
   }

   /**
    * A field counts as visible only if neither it nor any ancestor container is hidden, the
    * topmost container has a GridContainer whose GridComponent exists and is shown, and that
    * component's parent tab exists and is shown. A field without a container is never visible.
    */
   public static boolean isVisible(IFieldComponent fieldComponent)
   {
      if (fieldComponent.isHidden())
      {
         return false;
      }

      IGridContainerComponent container = fieldComponent.getContainer();
      if (container == null)
      {
         return false;
      }

      // The field's direct container and all its ancestors are checked for hidden here.
      if (container.isHidden())
      {
         return false;
      }
      while (container.getContainer() != null)
      {
         container = container.getContainer();
         if (container.isHidden())
         {
            return false;
         }
      }

      // container is now the topmost ancestor, so the GridContainer is looked up from the root of
      // the chain.
      GridContainer gridContainer = container.getGridContainer();

      if (gridContainer == null)
      {
         return false;
      }

      GridComponent gridComponent = gridContainer.getGridComponent();
      if (gridComponent == null || gridComponent.isHidden())
      {
         return false;
      }

      TabComponent tabComponent = gridComponent.getParent();
      return tabComponent != null && !tabComponent.isHidden();
   }
}
