/*
 * Base for grid containers that hold nested containers and field components in two separate lists
 * and work out the grid cell of each child. Subclasses give each child's position and size in
 * local 1-based coordinates. The position is then shifted by this container's own position in its
 * parent, and both values are cached per child until a change notice clears them. Change notices
 * travel upward through the parent chain. Before an addition or removal is handed to the root
 * grid, the caches from the parent up to the root are cleared, while condition events travel
 * downward to every child. Label alignment and label position fall back to the parent's value,
 * then to fixed defaults.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.dialog.model.ComponentProperties;
import com.valrotra.client.gui.dialog.model.ComponentProperty;
import com.valrotra.client.gui.dialog.model.ConditionChangeEvent;
import com.valrotra.client.gui.dialog.model.DialogCondition;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class AbstractGridContainerComponent extends AbstractGridComponent implements IGridContainerComponent {
   private static Logger log = Logger.getLogger(AbstractGridContainerComponent.class);

   /**
    * Both lists keep insertion order, which subclasses use as layout order.
    */
   protected ArrayList<IGridContainerComponent> containers = new ArrayList<>();
   protected ArrayList<IFieldComponent> components = new ArrayList<>();

   /**
    * Per-child caches of resolved position and size. A null result is cached too, because lookups
    * test containsKey rather than the stored value.
    */
   private HashMap<IGridComponent, Point> positionCache = new HashMap<IGridComponent, Point>();
   private HashMap<IGridComponent, Point> sizeCache = new HashMap<IGridComponent, Point>();

   protected AbstractGridContainerComponent(IGridContainerComponent container) {
      super(container);
      this.container = container;
   }

   protected AbstractGridContainerComponent(IGridContainerComponent container, CfgNode node) {
      super(container, node);
   }

   @Override
   public void add(IFieldComponent component) {
      // A field that is already present is logged at debug level and ignored, so each field
      // appears only once.
      if (components.contains(component)) {
         log.debug("Already containing " + component);
         return;
      }
      components.add(component);
   }

   protected void add(IGridContainerComponent component) {
      if (containers.contains(component)) {
         log.debug("Already containing " + component);
         return;
      }
      containers.add(component);
   }
   @Override
   public String getName() {
      // A missing name is reported as an empty string, never as null.
      String name = attributeType.getName();
      return (name == null) ? "" : name;
   }

   @Override
   public void setName(String name) {
      attributeType.setName(name);
   }

   @Override
   public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
      // The flags are read with the defaults showLabel true, hidden false and no name.
      // storeComponent writes only values that differ from these defaults, so loading a stored
      // node restores the same state.
      super.load(node, dialogType, preset, isForInfo, typeProvider);
      loadParameters(node);
      attributeType.setShowLabel(Getter.getBooleanAttribute(node, "showLabel", true));
      attributeType.setHidden(Getter.getBooleanAttribute(node, "hidden", false));
      attributeType.setName(node.getAttribute("name", null));
      loadDynamicHandler();
   }

   @Override
   protected void storeComponent(CfgNode node) {
      String name = attributeType.getName();
      // Only non-default values are written: a non-empty name, hidden only when true, and
      // showLabel only when false.
      if (name != null && !name.equals("")) {
         node.setAttribute("name", name);
      }
      if (attributeType.isHidden()) {
         node.setAttribute("hidden", "true");
      }
      if (!attributeType.isShowLabel()) {
         node.setAttribute("showLabel", "false");
      }
      super.storeComponent(node);

      storeParameters(node);
   }

   protected Point getSizeByContent(IGridContainerComponent c) {
      // The width is the child's column spec count and the height is its row spec count, so 2
      // column specs and 5 row specs give (2, 5). A new Point is returned, so callers may change
      // it.
      return new Point(c.getColumns().size(), c.getRows().size());
   }

   @Override
   public ArrayList<IGridContainerComponent> getContainers() {
      // This is a copy, so changing it does not affect this container's children.
      return new ArrayList<>(containers);
   }

   @Override
   public ArrayList<IFieldComponent> getComponents() {
      return new ArrayList<>(components);
   }

   @Override
   public void clearCaches() {
      // This level is cleared, then every nested container recursively; fields are not visited.
      positionCache.clear();
      sizeCache.clear();
      for (IGridContainerComponent container : containers) {
         container.clearCaches();
      }
   }

   @Override
   public IGridContainerComponent getGrid() {
      // Walks up the parent chain to the container that has no parent.
      if (container == null) {
         return this;
      }
      return container.getGrid();
   }

   @Override
   public void componentChanged(IFieldComponent component) {
      // At each level on the way up, only the changed field's entries are dropped.
      clearCache(component);
      if (container != null) {
         container.componentChanged(component);
      }
   }

   protected void clearCache(IGridComponent component) {
      positionCache.remove(component);
      sizeCache.remove(component);
   }

   @Override
   public void componentAdded(IFieldComponent component) {
      clearCache(component);
      // Below the root, the caches from the parent up to the root are cleared, and the root's
      // clearCaches recurses down through every nested container. The root then receives the
      // notice itself.
      IGridContainerComponent root = getGrid();
      if (root != this) {
         clearCachesToRoot(container);
         root.componentAdded(component);
      } else {
         if (container != null) {
            container.containerChanged(this);
         }
      }
   }

   @Override
   public void componentRemoved(IFieldComponent component) {
      // Handles removals in the same way componentAdded handles additions.
      clearCache(component);
      IGridContainerComponent root = getGrid();
      if (root != this) {
         clearCachesToRoot(container);
         root.componentRemoved(component);
      } else {
         if (container != null) {
            container.containerChanged(this);
         }
      }
   }

   private void clearCachesToRoot(
      IGridContainerComponent c
   ) {
      // Follows getContainer until a null parent is reached, clearing each level's caches together
      // with all containers nested below it.
      IGridContainerComponent container = c;
      while (container != null) {
         container.clearCaches();
         container = container.getContainer();
      }
   }

   @Override
   public void containerChanged(IGridContainerComponent container) {
      // The same container argument is forwarded unchanged, so every ancestor drops its cached
      // entry for that container, not for itself.
      clearCache(container);
      if (this.container != null) {
         this.container.containerChanged(container);
      }
   }

   @Override
   public Point getPosition(IGridComponent component) {
      if (!positionCache.containsKey(component)) {
         positionCache.put(component, getUncachedPosition(component));
      }
      return positionCache.get(component);
   }

   protected Point getUncachedPosition(IGridComponent component) {
      // An explicit position on the component wins and is returned untranslated. Otherwise the
      // local position is shifted by this container's position in its parent, a lookup that
      // recurses up the chain and caches at each level. A root, or a parent answering null, leaves
      // the local position unchanged.
      Point componentPosition = component.getPosition();
      if (componentPosition != null) {
         return componentPosition;
      }
      Point localPosition = getLocalPosition(component);
      if (localPosition == null) {
         return null;
      }
      if (getContainer() == null) {
         return localPosition;
      }
      Point position = getContainer().getPosition(this);
      if (position == null) {
         return localPosition;
      }
      // The Point from getLocalPosition is changed in place before being cached.
      translate(localPosition, position);
      return localPosition;
   }

   abstract Point getLocalPosition(IGridComponent component);

   protected void translate(Point localPosition, Point parentPosition) {
      // Both origins are 1-based, so one is subtracted: local (1, 3) inside a container placed at
      // (2, 4) becomes (2, 6).
      localPosition.translate(parentPosition.x - 1, parentPosition.y - 1);
   }

   @Override
   public Point getSize(IGridComponent component) {
      if (!sizeCache.containsKey(component)) {
         sizeCache.put(component, getUncachedSize(component));
      }
      return sizeCache.get(component);
   }

   public Point getUncachedSize(IGridComponent component) {
      // Sizes are never translated, and an explicit size on the component wins over the subclass's
      // local size.
      Point componentSize = component.getSize();
      if (componentSize != null) {
         return componentSize;
      }
      return getLocalSize(component);
   }

   abstract Point getLocalSize(IGridComponent component);

   protected int getRows(
      IFieldComponent c
   ) {
      // A field whose node has a dim attribute takes one row; otherwise the row count comes from
      // its attribute type.
      if (!c.getNode().hasAttribute("dim")) {
         return c.getAttributeType().getRows();
      }
      return 1;
   }

   @Override
   public boolean canMove(IFieldComponent component, GridDirection direction, boolean singleStep) {
      // The base container allows no editing. Every can-check answers false, while move, resize
      // and remove throw IllegalStateException.
      return false;
   }

   @Override
   public void move(IFieldComponent component, GridDirection direction, boolean singleStep) {
      throw new IllegalStateException("Not yet implemented");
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
   public boolean canAdd(int column, int row, GridComponentType type) {
      return false;
   }

   @Override
   public boolean canAdd(GridComponentType type) {
      return false;
   }

   @Override
   public void remove(IFieldComponent component) {
      throw new IllegalStateException("Not yet implemented");
   }

   @Override
   public GridContainer getGridContainer() {
      // At the root this implementation returns null, and nested containers defer to whatever the
      // root returns.
      IGridContainerComponent grid = getGrid();
      return (grid == this) ? null : grid.getGridContainer();
   }

   @Override
   public void revalidate() {
   }

   @Override
   public String getLabelHorizontalAlignment() {
      // The container's own value wins; otherwise the parent's value is used, and the root
      // defaults to "l".
      if (labelHorizontalAlignment != null) {
         return labelHorizontalAlignment;
      }
      if (container == null) {
         return "l";
      }
      return container.getLabelHorizontalAlignment();
   }

   @Override
   public void setLabelHorizontalAlignment(String labelHorizontalAlignment) {
      this.labelHorizontalAlignment = labelHorizontalAlignment;
   }

   @Override
   public GridDirection getLabelPosition() {
      // The container's own value is used, otherwise the parent's, otherwise WEST at the root.
      if (labelPosition != null) {
         return labelPosition;
      }
      if (container != null) {
         return container.getLabelPosition();
      }
      return GridDirection.WEST;
   }

   @Override
   public void setLabelPosition(GridDirection labelPosition) {
      this.labelPosition = labelPosition;
   }

   @Override
   protected void init(ComponentProperties properties) {
      // Seeds the property set with the current flags, which update later compares against.
      properties.put(ComponentProperty.SHOW_LABEL, isShowLabel());
      properties.put(ComponentProperty.HIDDEN, isHidden());
   }

   @Override
   protected void update(ComponentProperties current, IComponentProperties properties) {
      // A show-label change fires only if the container was visible before this update, and a
      // hidden change fires only if the flag actually flips. For example, hidden changing from
      // true to false together with a show-label change gives false from the first check and true
      // from the second, so one event fires.
      boolean fireChange = false;
      if (current.hasChanged(properties, ComponentProperty.SHOW_LABEL)) {
         attributeType.setShowLabel((Boolean) properties.getValue(ComponentProperty.SHOW_LABEL));
         fireChange = !isHidden();
      }
      if (current.hasChanged(properties, ComponentProperty.HIDDEN)) {
         boolean wasHidden = isHidden();
         attributeType.setHidden((Boolean) properties.getValue(ComponentProperty.HIDDEN));
         fireChange = wasHidden != isHidden() || fireChange;
      }
      if (fireChange) {
         fireContainerChanged();
      }
   }

   protected void fireContainerChanged() {
      // The root has no parent to tell, so it notifies itself, which drops its own cache entry for
      // itself.
      if (container != null) {
         container.containerChanged(this);
      } else {
         containerChanged(this);
      }
   }

   @Override
   public void conditionChanged(ConditionChangeEvent event) {
      // The event reaches this component first, then nested containers, which pass it on to their
      // own children, then fields.
      super.conditionChanged(event);
      for (IGridContainerComponent container : containers) {
         container.conditionChanged(event);
      }
      for (IFieldComponent component : components) {
         component.conditionChanged(event);
      }
   }

   @Override
   public void collectConditions(Collection<DialogCondition> conditions) {
      // The caller's collection receives this component's conditions first, then those of nested
      // containers, then those of fields.
      super.collectConditions(conditions);
      for (IGridContainerComponent container : containers) {
         container.collectConditions(conditions);
      }
      for (IFieldComponent component : components) {
         component.collectConditions(conditions);
      }
   }

   @Override
   public IFieldComponent getComponentForFocus(IDialogProvider dialogProvider) {
      return null;
   }

}
