/*
 * Places the Swing parts of each grid field into a JGoodies FormLayout on the container's content
 * panel and keeps that layout in step with changes to the grid model. Each IFieldComponent gets
 * one ComponentBag (field, label, icon, wrapper and spacers), created lazily and cached, and its
 * grid position and size are turned into layout cells through _GridTools. Changes to rows, columns
 * or the container rebuild the whole layout, while single component changes remove and re-add one
 * bag. After either, the row and column spacers are set up again from where visible bags start and
 * end. Listener callbacks and both rebuild paths are deferred to the Swing thread through
 * SwingThreadRunner.invokeLater.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.model.IComponentListener;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Reacts to grid structure changes as a GridData.Listener and to single-field changes as an
 * IComponentListener. Each callback reduces to either a full rebuild through revalidate or an
 * incremental add or remove followed by layout.
 */
class GridLayoutManager implements GridData.Listener, IComponentListener {

   private static Logger log = Logger.getLogger(GridLayoutManager.class);

   /**
    * Cache of bags keyed by model component, filled by get(component) and emptied per entry only
    * by remove. It can hold bags that are not in the bags list.
    */
   private HashMap<IFieldComponent, ComponentBag> bagMap = new HashMap<IFieldComponent, ComponentBag>();
   /**
    * Bags in the order they were added. This includes hidden components, which are recorded but
    * never placed, so that a rebuild can still reach them.
    */
   private ArrayList<ComponentBag> bags = new ArrayList<ComponentBag>();
   private ArrayList<ColumnSpacer> columnSpacers = new ArrayList<ColumnSpacer>();
   private ArrayList<RowSpacer> rowSpacers = new ArrayList<RowSpacer>();
   /**
    * Sits in cell (1,1). It is shown only when spreadFirstRow is set, and configureSpacers
    * reapplies that on every layout pass.
    */
   private JPanel firstRowSpacer;

   private GridContainer container;
   private GridData gridData = new GridData();
   private FormLayout layout;

   /**
    * The west and north visitors handle bags starting at an index, and the east and south visitors
    * handle bags ending there. The first constructor argument is true only for the row-axis pair,
    * and the second is true only for the start pair.
    */
   private BagVisitor westVisitor = new BagVisitor(false, true);
   private BagVisitor eastVisitor = new BagVisitor(false, false);
   private BagVisitor northVisitor = new BagVisitor(true, true);
   private BagVisitor southVisitor = new BagVisitor(true, false);

   private boolean hideSpacers;
   private boolean hideEmpty;
   private boolean smallRowGap;
   private boolean evenColumns;

   private DefaultFormBuilder builder;
   private CellConstraints cc = new CellConstraints();

   private boolean spreadFirstRow;
   private boolean spreadFirstColumn;

   public GridLayoutManager(GridContainer container, boolean hideSpacers, boolean hideEmpty, boolean evenColumns,
         boolean smallRowGap, boolean spreadFirstRow) {
      this.container = container;
      this.hideSpacers = hideSpacers;
      this.hideEmpty = hideEmpty;
      this.evenColumns = evenColumns;
      this.smallRowGap = smallRowGap;
      this.spreadFirstRow = spreadFirstRow;

      gridData = container.getGridData();
      // Runs before initLayout, while bags is still empty, so only the grid and tab checks in
      // mustSpreadFirstColumn can make this true here.
      spreadFirstColumn = mustSpreadFirstColumn(getComponentsMap(false, true));
      initLayout(false);
   }

   /**
    * Rebuilds the content panel from scratch. It clears all children and spacers, makes a new
    * FormLayout from the grid's column and row specs, adds the spacers, and then places every
    * known bag again. When reRegister is true, each bag is deregistered and registered again with
    * the dialog provider before it is placed.
    */
   private void initLayout(boolean reRegister) {
      container.getContent().removeAll();
      columnSpacers.clear();
      rowSpacers.clear();

      String referenceFontSetting = GuiGetter.getString(container.getContext(), container.getLocal(),
            "form-layout-autoscale-reference-font", null);
      // Only a non-blank reference-font setting selects the scaled layout. A null or
      // whitespace-only value falls back to a plain FormLayout.
      if (referenceFontSetting != null && !referenceFontSetting.trim().isEmpty()) {
         layout = ComponentFactory.createScaledFormLayout(container.getContext(), container.getLocal(),
               gridData.getColumnsLayout(), gridData.getRowsLayout(), "view-font");
      }
      else {
         layout = new FormLayout(gridData.getColumnsLayout(), gridData.getRowsLayout());
      }
      container.getMapper().setLayout(layout);
      builder = new DefaultFormBuilder(layout, container.getContent());

      initAndAddSpacers();

      // For each basic column, the layout columns at r.x - 4, r.x and r.x + 4 of its cell in row 1
      // go into three groups. FormLayout gives every column in a group the same width, so the
      // matching columns of all basic columns come out equally wide.
      if (evenColumns) {
         int columns = getColumnCount();
         int columnGroup1[] = new int[columns];
         int columnGroup2[] = new int[columns];
         int columnGroup3[] = new int[columns];

         Point p = new Point(1, 1);
         Point s = new Point(1, 1);
         for (int index = 0; index < columns; index++) {
            Rectangle r = _GridTools.getInternalRect(p, s);
            columnGroup1[index] = r.x - 4;
            columnGroup2[index] = r.x;
            columnGroup3[index] = r.x + 4;

            p.translate(1, 0);
         }
         layout.setColumnGroups(new int[][] { columnGroup1, columnGroup2, columnGroup3 });
      }

      // The list is copied and then cleared because add(bag) skips bags already listed. Without
      // the clear, every bag would be skipped and the rebuilt panel would be empty.
      ArrayList<ComponentBag> bags = new ArrayList<ComponentBag>(this.bags);
      this.bags.clear();

      for (ComponentBag bag : bags) {
         if (reRegister) {
            bag.deregister(container.getDialogProvider());
            bag.register(container.getDialogProvider());
         }
         add(bag);
      }
   }

   @Override
   public void rowAppended() {
      revalidate();
   }

   @Override
   public void rowInserted(int row) {
      revalidate();
   }

   @Override
   public void columnInserted(int column) {
      revalidate();
   }

   @Override
   public void columnAppended() {
      revalidate();
   }

   public void revalidate() {
      revalidate(false);
   }

   /**
    * Deferred to the Swing thread. It invalidates the cached layout state before the rebuild, and
    * the final layout() call queues a second task, so spacer configuration runs after this rebuild
    * has finished.
    */
   public void revalidate(final boolean reRegister) {
      Runnable r = new Runnable() {

         @Override
         public void run() {
            container.getGridComponent().revalidate();
            layout.invalidateLayout(container.getContent());
            initLayout(reRegister);
            layout();
         }
      };
      SwingThreadRunner.invokeLater(r);
   }

   private void initAndAddSpacers() {
      initColumnAndRowSpacers();
      addColumnAndRowSpacers(builder);
   }

   /**
    * Column and row numbers are 1-based, so column 1 maps to list index 0. An index outside
    * 1..count throws IndexOutOfBoundsException.
    */
   ColumnSpacer getColumnSpacer(int column) {
      return columnSpacers.get(column - 1);
   }

   RowSpacer getRowSpacer(int row) {
      return rowSpacers.get(row - 1);
   }

   /**
    * Reconfigures spacers from the current bags and then revalidates and repaints the container,
    * on the Swing thread. The layout cells themselves are not rebuilt here.
    */
   public void layout() {
      Runnable r = new Runnable() {

         @Override
         public void run() {
            long pre = System.currentTimeMillis();
            configureSpacers();
            container.revalidate();
            container.repaint();
            long post = System.currentTimeMillis();
            log.debug("layout ::: " + "layout took " + (post - pre) + "ms");
         }
      };
      SwingThreadRunner.invokeLater(r);
   }

   private void initSpacers() {

      for (ColumnSpacer s : columnSpacers) {
         s.init(hideSpacers, hideEmpty);
      }
      for (RowSpacer s : rowSpacers) {
         s.init(hideSpacers, hideEmpty);
      }
   }

   /**
    * Resets every spacer to the current hide flags first, so the visitor pass starts from a known
    * state. It then recomputes spreadFirstColumn, because the visible bags in column 1 may have
    * changed.
    */
   private void configureSpacers() {
      initSpacers();
      HashMap<Integer, List<ComponentBag>> firstColumn = getComponentsMap(false, true);
      spreadFirstColumn = mustSpreadFirstColumn(firstColumn);
      configureSpacers(firstColumn, getComponentsMap(false, false), westVisitor, eastVisitor, getColumnCount(), false);
      configureSpacers(getComponentsMap(true, true), getComponentsMap(true, false), northVisitor, southVisitor,
            getRowCount(), true);

      firstRowSpacer.setVisible(spreadFirstRow);

   }

   /**
    * The checks are tried in order: indenting must be enabled on the grid, then a parent tab with
    * two or more grids or the grid's own shouldIndent both force spreading. Failing those,
    * spreading happens only if a visible separator starts in column 1.
    */
   private boolean mustSpreadFirstColumn(HashMap<Integer, List<ComponentBag>> firstColumn) {
      GridComponent grid = container.getGridComponent();
      if (!grid.isIndentFirstColumn()) {
         return false;
      }
      TabComponent tab = grid.getParent();
      if (tab != null && tab.getGrids().size() >= 2) {
         return true;
      }

      if (grid.shouldIndent()) {
         return true;
      }

      Integer key = 1;
      if (!firstColumn.containsKey(key)) {
         return false;
      }

      List<ComponentBag> list = firstColumn.get(key);
      for (ComponentBag bag : list) {
         IFieldComponent component = bag.getComponent();
         if (component.getType() == GridComponentType.SEPARATOR && !component.isHidden()) {
            return true;
         }
      }
      return false;
   }

   private void addColumnAndRowSpacers(DefaultFormBuilder builder) {
      for (int i = 1; i <= getColumnCount(); i++) {
         getColumnSpacer(i).add(builder);
      }
      for (int i = 1; i <= getRowCount(); i++) {
         getRowSpacer(i).add(builder);
      }

      // firstRowSpacer takes cell (1,1) after the per-row spacers have been added.
      _GridTools.add(builder, firstRowSpacer, new CellConstraints().xy(1, 1));
   }

   private int getRowCount() {
      return gridData.getBasicRows().getCount();
   }

   private void initColumnAndRowSpacers() {
      firstRowSpacer = _GridTools.createInterRowSpacer();
      firstRowSpacer.setVisible(false);

      int columnCount = getColumnCount();
      for (int i = 0; i < columnCount; i++) {
         columnSpacers.add(new ColumnSpacer(i + 1, gridData.getInterColumnSpacing()));
      }

      int rowCount = getRowCount();
      for (int i = 0; i < rowCount; i++) {
         rowSpacers.add(new RowSpacer(i + 1, smallRowGap, gridData.getInterRowSpacing()));
      }
   }

   private int getColumnCount() {
      return gridData.getBasicColumns().getCount();
   }

   /**
    * First pass: for each index from 1 to count, usage records whether any visible bag starts or
    * ends there, and the visitors configure that index's spacer from the labels and icons of those
    * bags. Second pass: the inter-spacers for indices 1 to count - 1 are shown unless hideEmpty is
    * set and the index is unused. Example: with count 3, hideEmpty set and bags only in columns 1
    * and 3, usage is [true, false, true], so column spacer 2 is hidden. Index count is never
    * touched in the second pass.
    */
   private void configureSpacers(HashMap<Integer, List<ComponentBag>> startMap,
         HashMap<Integer, List<ComponentBag>> endMap, BagVisitor beforeVisitor, BagVisitor afterVisitor, int count,
         boolean vertical) {

      // A fresh local CellConstraints that shadows the field of the same name.
      CellConstraints cc = new CellConstraints();
      Boolean[] usage = new Boolean[count];
      for (int i = 1; i <= count; i++) {
         Integer key = i;

         List<ComponentBag> startList = startMap.get(key);
         List<ComponentBag> endList = endMap.get(key);

         usage[i - 1] = checkMaps(startList, endList);

         visitComponents(startList, beforeVisitor, cc, i);
         visitComponents(endList, afterVisitor, cc, i);
      }

      for (int i = 1; i < count; i++) {
         boolean visible = usage[i - 1];
         if (vertical) {
            getRowSpacer(i).setInterRowSpacerVisible(!hideEmpty || visible);
         }
         else {
            getColumnSpacer(i).setInterColumnSpacerVisible(!hideEmpty || visible);
         }
      }
   }

   /**
    * An index counts as used when either list is non-null and non-empty. Indices with no entry in
    * the map arrive here as null.
    */
   private Boolean checkMaps(List<ComponentBag> startMap, List<ComponentBag> endMap) {
      return (startMap != null && !startMap.isEmpty()) || (endMap != null && !endMap.isEmpty());
   }

   /**
    * Resets the visitor for each index before feeding it the bags. A null list still configures
    * the spacer, just from a visitor with nothing recorded.
    */
   private void visitComponents(List<ComponentBag> startComponents, BagVisitor visitor, CellConstraints cc, int index) {
      visitor.reset();
      if (startComponents != null) {
         for (ComponentBag b : startComponents) {
            visitor.checkIconAndLabel(b);
         }
      }
      visitor.configureSpacer(this, cc, index, hideSpacers, spreadFirstColumn);
   }

   /**
    * Groups visible bags by their first or last cell on one axis, with hidden components skipped.
    * Example: x = 2 and width 3 with start false gives key 2 + 3 - 1 = 4.
    */
   private HashMap<Integer, List<ComponentBag>> getComponentsMap(boolean rows, boolean start) {
      HashMap<Integer, List<ComponentBag>> map = new HashMap<Integer, List<ComponentBag>>();
      for (ComponentBag bag : bags) {
         IFieldComponent component = bag.getComponent();
         if (component.isHidden()) {
            continue;
         }
         Point p = component.getContainer().getPosition(component);
         Point s = component.getContainer().getSize(component);
         if (rows) {
            addTo(map, start ? p.y : p.y + s.y - 1, bag);
         }
         else {
            addTo(map, start ? p.x : p.x + s.x - 1, bag);
         }
      }
      return map;
   }

   private void addTo(HashMap<Integer, List<ComponentBag>> map, int i, ComponentBag bag) {
      Integer key = i;
      if (!map.containsKey(key)) {
         map.put(key, new ArrayList<ComponentBag>());
      }
      map.get(key).add(bag);
   }

   public ComponentBag get(IFieldComponent component) {
      return get(component, true);
   }

   /**
    * With createIfMissing false, an unknown component yields null. Otherwise the representation is
    * built once from the dialog provider, context and local and then reused.
    */
   public ComponentBag get(IFieldComponent component, boolean createIfMissing) {
      if (!bagMap.containsKey(component) && createIfMissing) {
         bagMap.put(component, component.createRepresentation(container.getDialogProvider(), container.getContext(),
               container.getLocal()));
      }
      return bagMap.get(component);
   }

   /**
    * Rejects components that have no position or size in their container before any bag is created
    * for them.
    */
   public void add(IFieldComponent component) {
      Point p = component.getContainer().getPosition(component);
      Point s = component.getContainer().getSize(component);

      if (p == null || s == null) {
         throw new IllegalStateException(component + " misses size/position");
      }

      ComponentBag bag = get(component);
      add(bag);
   }

   /**
    * Puts one bag into the layout. The label is placed first according to its position, then the
    * field cell, which may be widened, then any column and row spacers. A bag that is already
    * listed is ignored, and a hidden one is listed but not placed.
    */
   private void add(ComponentBag bag) {
      if (contains(bag)) {
         return;
      }

      bags.add(bag);

      IFieldComponent component = bag.getComponent();
      if (component.isHidden()) {
         return;
      }

      GridDirection labelPosition = component.getLabelPosition();
      if (labelPosition == GridDirection.WEST || labelPosition == GridDirection.EAST) {
         addLabelWestOrEast(component, bag, builder, cc);
      }
      else {
         // A north or south label on a west-spanning field only goes to the shifted-west placement
         // when the bag has a visible label. Otherwise the normal north/south placement is used.
         if (component.isSpanWest() && hasVisibleLabelComponent(bag)) {
            addLabelNorthOrSouthWest(component, bag, builder, cc);
         }
         else {
            addLabelNorthOrSouth(component, bag, builder, cc);
         }
      }

      // add components themselves
      if (bag.getField() != null) {
         Rectangle r = _GridTools.getComponentRect(component);
         spanRectangleForField(component, r);
         String h = component.getFieldHorizontalAlignment();
         String v = component.getFieldVerticalAlignment();
         _GridTools.add(builder, bag.getField().getLayoutComponent(), cc.xywh(r.x, r.y, r.width, r.height, h + ", " + v));

         // A one-column field whose rectangle was widened by spanning also gets the bag's spacer
         // placed in its unwidened rectangle.
         if (component.getWidth() == 1) {
            Rectangle r2 = _GridTools.getComponentRect(component);
            if (!r2.equals(r)) {
               bag.createColumnSpacer();
               _GridTools.add(builder, bag.getSpacer(), cc.xywh(r2.x, r2.y, r2.width, r2.height));

            }
         }

         // add row spacers for multiline fields
         int height = component.getHeight();
         // One spacer is requested for each basic row the field covers, each shifted i * 6 rows
         // down from the field's first cell. Each one is recorded as an additional component so
         // that remove() can take it out again.
         if (height > 1) {
            for (int i = 0; i < height; i++) {
               JComponent rowSpacer = bag.createRowSpacer();
               if (rowSpacer != null) {
                  Rectangle r2 = _GridTools.getComponentRect(component);
                  r2.translate(0, i * 6);
                  _GridTools.add(builder, rowSpacer, cc.xywh(r2.x, r2.y, 1, 1));
                  bag.addAdditionalComponent(rowSpacer);
               }
            }
         }
      }
   }

   private boolean contains(ComponentBag bag) {
      return bags.contains(bag);
   }

   /**
    * Requires both the model's show-label flag and an existing label component. An icon alone does
    * not count.
    */
   static boolean hasVisibleLabelComponent(ComponentBag bag) {
      return bag.getComponent().isShowLabel() && bag.getLabel() != null;
   }

   private void spanRectangleForField(IFieldComponent component, Rectangle r) {
      if (!component.isSpanHorizontal()) {
         return;
      }
      spanRectangle(component, r);
   }

   /**
    * Widens the field rectangle into its neighbours unless a visible label already sits on that
    * side. West spanning moves the start 4 columns left and grows the width by 4. East spanning
    * grows the width by 4. Separators get one more column each way, but on the east only when
    * spanGrid (default true) holds and the separator covers every basic column. Example: with 3
    * columns, x = 1 and width 3 gives 1 + 3 - 1 = 3, so the extra column is added.
    */
   private void spanRectangle(IFieldComponent component, Rectangle r) {
      GridDirection labelPosition = component.getLabelPosition();
      ComponentBag bag = get(component);

      if (labelPosition != GridDirection.WEST || !hasVisibleLabelComponent(bag)) {
         if (component.isSpanWest()) {
            r.translate(-4, 0);
            r.setSize(r.width + 4, r.height);
            if (component.getType() == GridComponentType.SEPARATOR) {
               r.translate(-1, 0);
               r.setSize(r.width + 1, r.height);
            }
         }
      }

      if (labelPosition != GridDirection.EAST || !hasVisibleLabelComponent(bag)) {
         if (component.isSpanEast()) {
            r.setSize(r.width + 4, r.height);
            if (component.getType() == GridComponentType.SEPARATOR) {
               if (component.getBooleanParameter("spanGrid", true) && component.getX() == 1
                     && component.getX() + component.getWidth() - 1 == getColumnCount()) {
                  r.setSize(r.width + 1, r.height);

               }
            }
         }
      }
   }

   private void addLabelNorthOrSouth(IFieldComponent component, ComponentBag bag, DefaultFormBuilder builder,
         CellConstraints cc) {
      JComponent label = bag.getLabel();
      JComponent icon = bag.getIcon();

      boolean top = component.getLabelPosition() == GridDirection.NORTH;

      // A spanning label takes its row from the field's widened rectangle. North goes 2 rows above
      // the field. South goes to r.y + r.height + 1, which is 2 rows below the field's last row:
      // with r.y = 10 and height 3 the label lands in row 14. The height is forced to one row.
      if (component.isSpanLabel()) {
         Rectangle r = _GridTools.getComponentRect(component);
         spanRectangleForField(component, r);

         if (top) {
            r.y -= 2;
         }
         else {
            r.y += r.height + 2 - 1;
         }
         r.height = 1;

         // Bottom alignment for labels above and top alignment for labels below keep the label
         // against the field.
         _GridTools.add(builder, createWrapperPanel(bag, label, icon, top),
               cc.xywh(r.x, r.y, r.width, r.height, top ? "d, b" : "d, t"));
      }
      else {
         Rectangle r = _GridTools.getLabelRect(component);
         _GridTools.add(builder, createWrapperPanel(bag, label, icon, top),
               cc.xywh(r.x, r.y, r.width, r.height, top ? "d, b" : "d, t"));
      }
   }

   /**
    * Used for north or south labels on west-spanning fields without spanLabel. The label and icon
    * are placed directly, without a wrapper, shifted 4 and 2 columns left respectively.
    */
   private void addLabelNorthOrSouthWest(IFieldComponent component, ComponentBag bag, DefaultFormBuilder builder,
         CellConstraints cc) {
      if (component.isSpanLabel()) {
         addLabelNorthOrSouth(component, bag, builder, cc);
         return;
      }

      JComponent label = bag.getLabel();
      JComponent icon = bag.getIcon();
      if (label == null && icon == null) {
         return;
      }

      String constraints = component.getLabelHorizontalAlignment() + ", " + getLabelRowAlignment(component);

      if (label != null) {
         Rectangle r = _GridTools.getLabelRect(component);
         r.translate(-4, 0);
         _GridTools.add(builder, label, cc.xywh(r.x, r.y, r.width, r.height, constraints));
      }
      if (icon != null) {
         Rectangle r = _GridTools.getIconRect(component);
         r.translate(-2, 0);
         _GridTools.add(builder, icon, cc.xywh(r.x, r.y, r.width, r.height, constraints));
      }
   }

   /**
    * Rules in order: a specific alignment wins for one-row fields. Otherwise north gives "b" and
    * south gives "t". Otherwise a specific alignment is used. Otherwise "t" when the attribute
    * wants more rows than the field has, else "d". Example: a west label with "c" on a two-row
    * field skips the first rule and returns "c". The alignment must be non-null, because equals is
    * called on it.
    */
   private String getLabelRowAlignment(IFieldComponent component) {
      String alignment = component.getLabelVerticalAlignment();
      boolean isSpecificAlignment = isSpecificAlignment(alignment);

      if (isSpecificAlignment && component.getHeight() == 1) {
         return alignment;
      }

      if (component.getLabelPosition() == GridDirection.NORTH) {
         return "b";
      }

      if (component.getLabelPosition() == GridDirection.SOUTH) {
         return "t";
      }

      if (isSpecificAlignment) {
         return alignment;
      }

      if (component.getAttributeType().getRows() > component.getHeight()) {
         return "t";
      }

      return "d";
   }

   /**
    * Anything other than "d" or "default" is treated as an explicit alignment.
    */
   private boolean isSpecificAlignment(String alignment) {
      return !alignment.equals("d") && !alignment.equals("default");
   }

   private void addLabelWestOrEast(IFieldComponent component, ComponentBag bag, DefaultFormBuilder builder,
         CellConstraints cc) {
      if (!hasVisibleLabelComponent(bag)) {
         return;
      }
      JComponent label = bag.getLabel();
      JComponent icon = bag.getIcon();
      if (label == null && icon == null) {
         return;
      }

      String rowAligmnent = getLabelRowAlignment(component);
      String constraints = component.getLabelHorizontalAlignment() + ", " + rowAligmnent;

      if (label != null) {
         Rectangle r = _GridTools.getLabelRect(component);

         // With an explicit row alignment, the label is stretched to the field's full height so
         // that the alignment applies across the whole field span.
         if (isSpecificAlignment(rowAligmnent)) {
            Rectangle componentRect = _GridTools.getComponentRect(component);
            r.height = componentRect.height;
         }

         _GridTools.add(builder, label, cc.xywh(r.x, r.y, r.width, r.height, constraints));
      }
      if (icon != null) {
         Rectangle r = _GridTools.getIconRect(component);
         _GridTools.add(builder, icon, cc.xywh(r.x, r.y, r.width, r.height, constraints));
      }
   }

   /**
    * Builds a label-spacer-icon strip and records it on the bag so that remove() and
    * get(Component) can find it. The panel starts hidden and is shown only if a visible label
    * component exists and its label or icon is visible. Otherwise it stays empty and hidden.
    */
   private JPanel createWrapperPanel(ComponentBag bag, JComponent label, JComponent icon, boolean top) {
      JPanel wrapperPanel = new JPanel();
      wrapperPanel.setOpaque(false);
      wrapperPanel.setVisible(false);
      if (hasVisibleLabelComponent(bag)) {
         DefaultFormBuilder b2 = new DefaultFormBuilder(new FormLayout("p, p, p", "p"), wrapperPanel);
         CellConstraints cc = new CellConstraints();

         boolean visible = false;
         if (label != null) {
            _GridTools.add(b2, label, cc.xy(1, 1, top ? "d, b" : "d, t"));
            _GridTools.add(b2, _GridTools.createIntraColumnSpacer(), cc.xy(2, 1));
            if (label.isVisible()) {
               visible = true;
            }
         }
         if (icon != null) {
            _GridTools.add(b2, icon, cc.xy(3, 1));
            if (icon.isVisible()) {
               visible = true;
            }
         }
         wrapperPanel.setVisible(visible);
      }
      bag.setWrapper(wrapperPanel);
      return wrapperPanel;
   }

   /**
    * Changes only spacer visibility, so the spacers are reconfigured at once on the calling thread
    * without rebuilding the layout.
    */
   public void setHideEmpty(boolean hideEmpty) {
      if (this.hideEmpty == hideEmpty) {
         return;
      }
      this.hideEmpty = hideEmpty;
      configureSpacers();
   }

   public void setHideSpacers(boolean hideSpacers) {
      if (this.hideSpacers == hideSpacers) {
         return;
      }
      this.hideSpacers = hideSpacers;
      configureSpacers();
   }

   public boolean isSmallRowGap() {
      return smallRowGap;
   }

   /**
    * Row spacers take this flag when they are created, so a change needs a full rebuild.
    */
   public void setSmallRowGap(boolean smallRowGap) {
      if (this.smallRowGap == smallRowGap) {
         return;
      }
      this.smallRowGap = smallRowGap;
      revalidate();
   }

   public boolean isEvenColumns() {
      return evenColumns;
   }

   /**
    * Column groups are set only in initLayout, so a change needs a full rebuild.
    */
   public void setEvenColumns(boolean evenColumns) {
      if (this.evenColumns == evenColumns) {
         return;
      }
      this.evenColumns = evenColumns;
      revalidate();
   }

   /**
    * Reverse lookup from a Swing component to its model component by scanning every bag's field,
    * label, icon and wrapper. It returns null when nothing matches.
    */
   public IFieldComponent get(Component component) {
      for (ComponentBag bag : bags) {
         if (bag.getField() != null && bag.getField().getLayoutComponent() == component) {
            return bag.getComponent();
         }
         if (bag.getLabel() == component) {
            return bag.getComponent();
         }
         if (bag.getIcon() == component) {
            return bag.getComponent();
         }
         if (bag.getWrapper() == component) {
            return bag.getComponent();
         }
      }
      return null;
   }

   /**
    * Replaces the component's bag. The field state is saved, the old bag is removed (which also
    * drops its cache entry), and add then creates a new representation. The saved state is
    * restored into the new field before spacers are reconfigured.
    */
   @Override
   public void componentChanged(final IFieldComponent component) {
      Runnable r = new Runnable() {
         @Override
         public void run() {
            FieldState fieldState = get(component).getField() != null ? get(component).getField().getState() : null;
            remove(component);
            add(component);
            if (fieldState != null && get(component).getField() != null) {
               get(component).getField().restoreState(fieldState, false);
            }
            layout();
         }
      };
      SwingThreadRunner.invokeLater(r);
   }

   /**
    * Takes every Swing part of the bag off the content panel, resets the bag against the dialog
    * provider, and forgets it in both the list and the cache.
    */
   private void remove(IFieldComponent component) {
      ComponentBag bag = get(component);
      GridPanel content = container.getContent();
      removeComponent(content, bag.getField() != null ? bag.getField().getLayoutComponent() : null);
      removeComponent(content, bag.getIcon());
      removeComponent(content, bag.getLabel());

      Collection<JComponent> additionalComponents = bag.getAdditionalComponents();
      for (JComponent additionalComponent : additionalComponents) {
         removeComponent(content, additionalComponent);
      }

      removeComponent(content, bag.getWrapper());
      removeComponent(content, bag.getSpacer());

      bag.reset(container.getDialogProvider());
      bags.remove(bag);
      bagMap.remove(component);
   }

   @Override
   public void componentAdded(final IFieldComponent component) {
      Runnable r = new Runnable() {
         @Override
         public void run() {
            // For ROW grids the bag is only appended to the list and the full rebuild places it.
            // Other grids place the bag directly and then reconfigure the spacers.
            if (component.getContainer().getGrid().getType() == GridComponentType.ROW) {
               bags.add(get(component));
               revalidate();
            }
            else {
               add(component);
               layout();
            }
         }
      };
      SwingThreadRunner.invokeLater(r);
   }

   @Override
   public void componentRemoved(final IFieldComponent component) {
      Runnable r = new Runnable() {
         @Override
         public void run() {
            remove(component);
            // Removal from a ROW grid triggers a full rebuild. Other grids only need the spacers
            // reconfigured.
            if (component.getContainer().getGrid().getType() == GridComponentType.ROW) {
               revalidate();
            }
            else {
               layout();
            }
         }
      };
      SwingThreadRunner.invokeLater(r);
   }

   @Override
   public void containerChanged(IGridContainerComponent container) {
      revalidate();
   }

   /**
    * Parts a bag never created are null and are skipped.
    */
   private void removeComponent(GridPanel content, JComponent c) {
      if (c != null) {
         content.remove(c);
      }
   }
}
