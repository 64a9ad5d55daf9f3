/*
 * Models one grid column: a separator row on top, followed by either nested groups or attribute
 * and button fields stacked downward, but not a mix of both. It is built from a configuration
 * node. Group children become group components holding columns, or holding a column that wraps the
 * group's own fields, and attribute and button children become fields. From its children it
 * derives the column and row specs and each child's local cell, and it writes itself back as a
 * column node. Field order is the visual order, hidden fields are kept after visible ones, and add
 * and move keep that split while notifying the parent.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.SeparatorComponent;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class GridColumnComponent extends AbstractGridContainerComponent {
   private static Logger log = Logger.getLogger(GridColumnComponent.class);

   /**
    * Column spec used when the column holds fields directly; load may replace it with the layout
    * attribute.
    */
   private String layout = "max(pref;100):grow";
   /**
    * Header row above the children. It takes the column's name and is hidden when labels are off.
    */
   private SeparatorComponent separator;

   public GridColumnComponent(IGridContainerComponent container) {
      super(container);
      // The separator is linked to this column, which places it at row 1 in getLocalPosition.
      separator = new SeparatorComponent(null, node);
      separator.setContainer(this);
   }

   public GridColumnComponent(IGridContainerComponent container, CfgNode node) {
      super(container, node);
      separator = new SeparatorComponent(null, node);
      separator.setContainer(this);
   }

   @Override
   public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
      super.load(node, dialogType, preset, isForInfo, typeProvider);
      layout = node.getAttribute("layout", "max(pref;100):grow");
      // super.load sets the name on the attribute type directly, so calling setName again passes
      // the name on to the separator and updates its hidden flag.
      setName(attributeType.getName());
   }

   public void addGroups(CfgNode column, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
      addGroups(column, dialogType, preset, isForInfo, typeProvider, false);
   }

   public void addGroups(CfgNode column, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider, boolean fromColumn) {
      CfgNode[] groups = node.getChildren("group");
      for (CfgNode group : groups) {
         // Each group is loaded and attached to this column before its content is built.
         GridGroupComponent groupComponent = new GridGroupComponent(this, group);
         groupComponent.load(group, dialogType, preset, isForInfo, typeProvider);
         addGroup(groupComponent);
         if (group.getChildCount() == 0) {
            // empty group, nothing more to add
         } else if (group.hasChild("column")) {
            groupComponent.addColumns(group, dialogType, preset, isForInfo, typeProvider, true);
         } else if (group.hasChild("attribute") || group.hasChild("button")) {
            // Fields placed directly in a group get a column that shares the group's node and is
            // marked as having no node of its own. Its name is null, so its separator stays
            // hidden.
            GridColumnComponent columnComponent = new GridColumnComponent(groupComponent, group);
            columnComponent.load(group, dialogType, preset, isForInfo, typeProvider);
            columnComponent.setHasOwnNode(false);
            columnComponent.setName(null);
            groupComponent.addColumn(columnComponent);
            columnComponent.addFields(group, dialogType, preset, isForInfo, typeProvider);
         } else {
            // Any other child content is rejected, and the message carries the group's path and
            // origin.
            throw new CfgRuntimeException("Unexpected node in " + group.getPath() + " (allowed: column or attribute only) "
               + Getter.getOrigin(group));
         }
      }
   }

   @Override
   public CfgNode createNode() {
      // The base storeComponent writes name, hidden and showLabel, then the layout, fields and
      // nested containers follow. The separator is not written, because it is not in the
      // components list.
      CfgNode node = new ListNode("column");
      super.storeComponent(node);
      node.setAttribute("layout", layout);
      for (IFieldComponent component : components) {
         node.addChild(component.createNode());
      }
      for (IGridContainerComponent container : containers) {
         node.addChild(container.createNode());
      }

      return node;
   }

   private void addGroup(GridGroupComponent groupComponent) {
      add(groupComponent);
      groupComponent.setContainer(this);
   }

   public void addFields(CfgNode column, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
      // Children are read from this column's own node. ui children are skipped and any other key
      // throws.
      Collection<CfgNode> col = node.getChildren();
      ArrayList<IFieldComponent> hiddenFields = new ArrayList<>();
      for (CfgNode item : col) {
         if (item.getKey().equals("attribute")) {
            AttributeComponent comp = new AttributeComponent(item);
            comp.load(item, dialogType, preset, isForInfo, typeProvider);
            // Attributes with more than one row are marked to spread over their rows, with field
            // vertical alignment "f".
            if (comp.getAttributeType().getRows() > 1) {
               comp.setParameter("spreadRows", "true");
               comp.setFieldVerticalAlignment("f");
            }
            // Hidden fields are set aside so that the visible ones are added first, keeping the
            // visible-before-hidden order that getVisibleFieldCount relies on.
            if (comp.isHidden()) {
               hiddenFields.add(comp);
               continue;
            }
            addField(comp);
         } else if (item.getKey().equals("button")) {
            ButtonComponent comp = new ButtonComponent(item.getAttribute("name"), item.getAttribute("action", null), item);
            comp.load(item, dialogType, preset, isForInfo, typeProvider);
            if (comp.isHidden()) {
               hiddenFields.add(comp);
               continue;
            }
            addField(comp);
         } else if (item.getKey().equals("ui")) {
            // Ignore
         } else {
            throw new CfgRuntimeException("Unexpected node " + item);
         }
      }
      // Each hidden field goes through add, which inserts at the visible count. The first hidden
      // field already sits at that index, so later ones go in before it, and [h1, h2] ends up as
      // h2 then h1.
      for (IFieldComponent hiddenField : hiddenFields) {
         // move hidden fields to the end
         addField(hiddenField);
      }
   }

   private void addField(IFieldComponent fieldComponent) {
      // Uses this class's add, which places the field and sends componentAdded up to the root.
      add(fieldComponent);
      fieldComponent.setContainer(this);
   }

   @Override
   public void setName(String name) {
      super.setName(name);
      separator.setName(name);
      // The separator is hidden when labels are off or the name is null; an empty name still shows
      // it.
      separator.setHidden(!attributeType.isShowLabel() || name == null);
   }

   @Override
   public ArrayList<String> getColumns() {
      // A column may hold nested containers or fields, but not both.
      if (!containers.isEmpty() && !components.isEmpty()) {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      ArrayList<String> columns = new ArrayList<>();
      // Child specs are merged by index: each child only adds specs beyond the current length, so
      // the widest child sets the count and earlier children win shared indexes. Children giving
      // [a] and [b, c] yield [a, c].
      for (IGridContainerComponent container : containers) {
         ArrayList<String> subColumns = container.getColumns();
         for (int j = 0; j < subColumns.size(); j++) {
            if (j >= columns.size()) {
               columns.add(subColumns.get(j));
            }
         }
      }
      // Fields share a single column using this column's layout spec, and an empty column yields
      // no specs.
      if (!components.isEmpty()) {
         columns.add(layout);
      }
      return columns;
   }

   @Override
   public ArrayList<String> getRows() {
      if (!containers.isEmpty() && !components.isEmpty()) {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      ArrayList<String> rows = new ArrayList<>();
      for (IGridContainerComponent container : containers) {
         ArrayList<String> subRows = container.getRows();
         rows.addAll(subRows);
      }
      for (IFieldComponent c : components) {
         // Each field adds one p row per unit of height, and at least one even when its height is
         // zero. Heights 1 and 3 give four rows, and the separator row inserted at index 0 makes
         // five.
         int height = c.getHeight();
         for (int j = 1; j < height; j++) {
            rows.add("p");
         }
         rows.add("p");
      }
      rows.add(0, "p");
      return rows;
   }

   @Override
   public ArrayList<IFieldComponent> getComponents() {
      // The separator is prepended only to the returned copy. The stored list stays without it, so
      // moves and visible counts ignore it.
      ArrayList<IFieldComponent> c = super.getComponents();
      c.add(0, separator);
      return c;
   }

   @Override
   Point getLocalPosition(IGridComponent component) {
      if (!containers.isEmpty() && !components.isEmpty()) {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      // The separator fills row 1, and children start at row 2, each placed after the heights of
      // those before it. With heights 1 and 3, the third child starts at row 6, and the local
      // column is always 1.
      if (separator.equals(component)) {
         return new Point(1, 1);
      }
      int currentRow = 2;
      for (IGridContainerComponent c : containers) {
         if (c.equals(component)) {
            return new Point(1, currentRow);
         }
         currentRow += c.getHeight();
      }
      currentRow = 2;
      for (IFieldComponent c : components) {
         if (c.equals(component)) {
            return new Point(1, currentRow);
         }
         currentRow += c.getHeight();
      }
      throw new IllegalArgumentException(component + " is not contained in " + this);
   }

   @Override
   Point getLocalSize(IGridComponent component) {
      if (!containers.isEmpty() && !components.isEmpty()) {
         throw new IllegalStateException("Mixed componenents and containers");
      }
      // Every child spans this column's explicit width, or 1 when no size is set.
      int width = (size == null) ? 1 : size.x;
      if (separator.equals(component)) {
         return new Point(width, 1);
      }
      for (IGridContainerComponent c : containers) {
         if (c.equals(component)) {
            // A nested container's height comes from its row specs, and its width is replaced with
            // this column's width.
            Point size = getSizeByContent(c);
            size.x = width;
            return size;
         }
      }
      for (IFieldComponent c : components) {
         // A field's height comes from getRows, so a field with a dim attribute is one row tall
         // here.
         int height = getRows(c);
         if (c.equals(component)) {
            return new Point(width, height);
         }
      }
      throw new IllegalArgumentException(component + " is not contained in " + this);
   }

   @Override
   public void setShowLabel(boolean showLabel) {
      super.setShowLabel(showLabel);
      // Unlike setName, this ignores whether the name is null.
      separator.setHidden(!showLabel);
   }

   @Override
   public String toString() {
      ArrayList<String> s = new ArrayList<>();
      s.add("column");
      if (position != null) {
         s.add("@" + position.x + "/" + position.y);
      }
      if (size != null) {
         s.add("#" + size.x + "/" + size.y);
      }
      // The parts "column", then "@x/y" and "#w/h" when position and size are set, are passed to
      // StringUtils.getReadableList with a space.
      return StringUtils.getReadableList(s, " ");
   }

   private int getVisibleFieldCount() {
      // Counts the leading visible fields, assuming hidden ones sit after them. [v, v, h] gives 2,
      // and a list with no hidden field gives its full size.
      for (int i = 0; i < components.size(); i++) {
         IFieldComponent component = components.get(i);
         if (component.isHidden()) {
            return i;
         }
      }
      return components.size();
   }

   @Override
   public boolean canMove(IFieldComponent component, GridDirection direction, boolean singleStep) {
      if (direction == GridDirection.NORTH) {
         // North needs a field above, and south needs a visible field below, so the last visible
         // field and hidden fields cannot move south. All other directions are refused.
         return components.indexOf(component) > 0;
      } else if (direction == GridDirection.SOUTH) {
         return components.indexOf(component) + 1 < getVisibleFieldCount();
      }
      return false;
   }

   @Override
   public void move(IFieldComponent component, GridDirection direction, boolean singleStep) {
      if (!canMove(component, direction, singleStep)) {
         throw new IllegalStateException("Unable to move " + component + " in direction " + direction);
      }
      if (direction == GridDirection.NORTH) {
         // A field moves north one step or to the top. For example, moving c one step in [a, b, c]
         // gives [a, c, b], and the caches of c and of b, now at c's old index, are cleared.
         int oldPosition = components.indexOf(component);
         components.remove(component);
         components.add(singleStep ? oldPosition - 1 : 0, component);
         clearCache(component);
         clearCache(components.get(oldPosition));
         // container is dereferenced directly, so a move needs a parent, which then drops its
         // cached entry for this column.
         container.containerChanged(this);
      } else if (direction == GridDirection.SOUTH) {
         // For a single step, moving a south in [a, b, c, h] gives [b, a, c, h], and b, now at
         // index 0, has its cache cleared.
         int oldPosition = components.indexOf(component);
         components.remove(component);
         // After remove the visible count is one smaller, so a full move lands last among the visible fields.
         components.add(singleStep ? oldPosition + 1 : getVisibleFieldCount(), component);
         clearCache(component);
         clearCache(components.get(oldPosition));
         container.containerChanged(this);
      } else {
         // Other directions fall to the base method, which throws; canMove already refuses them.
         super.move(component, direction, singleStep);
      }
   }

   @Override
   public boolean canResize(IFieldComponent component, GridDirection direction, int delta) {
      return false;
   }

   @Override
   public void resize(IFieldComponent component, GridDirection direction, int delta) {
      throw new IllegalStateException("Not yet implemented");
   }

   @Override
   public boolean canAdd(GridComponentType type) {
      // Only attributes, buttons and separators may be added to a column, while the cell-specific
      // canAdd keeps the base answer false.
      return type == GridComponentType.ATTRIBUTE || type == GridComponentType.BUTTON || type == GridComponentType.SEPARATOR;
   }

   @Override
   public void remove(IFieldComponent component) {
      // A field that is not present is only logged. Otherwise caches up to the root are updated
      // before the field's container link is cleared.
      if (!components.contains(component)) {
         log.warn("Field " + component + " not contained");
         return;
      }
      components.remove(component);
      componentRemoved(component);
      component.setContainer(null);
   }

   @Override
   public void add(IFieldComponent component) {
      if (components.contains(component)) {
         log.warn("Field " + component + " already contained");
         return;
      }
      // Insert in visible area
      int count = getVisibleFieldCount();
      // New fields go after the last visible field and before any hidden one, so [v, v, h] gives
      // index 2. The container link is set before componentAdded notifies up the tree.
      components.add(count, component);
      component.setContainer(this);
      componentAdded(component);
   }

   @Override
   public GridComponentType getType() {
      return GridComponentType.COLUMN;
   }

}
