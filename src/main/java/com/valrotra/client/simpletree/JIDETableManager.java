/*
 * Keeps the per-table state behind a JIDETable, whose tree table (table1) and main table are
 * driven together: display and theme flags, row heights, expand/collapse node icons, column
 * scaling, filter delegation and the column-chooser store command. Selection is read from the lead
 * row of table1 through the table's grouping provider and, when asked, pushed into the shared
 * SelectionContext. The selection is snapshotted before a tree expand/collapse or an index change
 * and restored afterwards, so treeWillExpandOrCollapse must come before treeExpandedOrCollapsed,
 * and setIndexChanging(true) before setIndexChanging(false). getAttributeCellControl builds cell
 * controls by reflection from the column type's "controlclass" parameter and caches them in a map
 * shared by all instances. dismiss drops the held references, after which
 * getOrUpdateSelectionContext returns null.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.tabletools.IColumnChooserManager;
import com.valrotra.client.gui.tools.JIDEFilterManager;
import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.dnd.DNDIconProvider;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.Getter;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.TreeTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;

import org.apache.log4j.Logger;

public class JIDETableManager implements Cloneable, IColumnChooserManager {
  private static Logger log = Logger.getLogger(JIDETableManager.class);

  private int hightlightedRow = 0;
  private BrowserConfig browserConfiguration;
  private Font tableFont;
  private EntityModel entModel;
  private IView parentView;
  private Recognizer reco;
  private String defaultBrowserViewName;
  private boolean tableInEditMode = false;
  private boolean executeExpandCommand = true;
  private boolean showHeaderPopup = true;
  private List<JIDETableEditor> tableEditors;
  private EntityHandle[] lastSelection;
  private JIDEEditEventHandler editEventHandler;
  /**
   * The custom and default row heights both start at 19 and are only stored and returned here.
   */
  private int customRowHeight = 19;
  private int defaultRowHeight = 19;
  private JIDETable jideTable;
  private RowHighlighter rowHighlighter;
  private boolean columnStartMoved = false;
  private boolean columnEndMoved = true;
  private int fromIndex = 0;
  private int toIndex = 0;
  private boolean filterHeaderActive = false;
  private int rowFontHightOffset = 7;
  private int focusedRow = -1;
  private int topVisibleRow = -1;
  private int bottomVisibleRow = -1;
  private double treeIconWidthRatio = 1.0;
  private BrowserConfig titMaterialBrowserConfig;
  private boolean isDragging = false;
  private boolean emptyTab = false;
  /**
   * -1 means no header column is highlighted; the two setters below keep at most one of these two
   * indexes different from -1.
   */
  private int highlightTableHeaderIndex = -1;
  private int highlightTreeTableHeaderIndex = -1;
  private boolean minimalTableHeader = false;
  private boolean showVerticalGridLines = true;
  private boolean minimalHeaderWithGradient = false;
  private boolean calculateHeaderHighlightBackground = true;
  private Color headerHighlightBackground = null;
  private boolean showNavigation = true;

  /**
   * scalingFactor only takes effect while columnWidthAutoScaleEnabled is true; see scale and
   * descale.
   */
  private double scalingFactor = 1.0;
  private boolean columnWidthAutoScaleEnabled = false;
  /**
   * While true, storeCurrentFilters does nothing; setBatchFilterChange(false) then stores once for
   * the whole batch.
   */
  private boolean batchFilterChange = false;
  private boolean headerDarkTheme = false;
  private boolean tableDarkTheme = false;

  public boolean isHeaderDarkTheme() {
    return headerDarkTheme;
  }

  public void setHeaderDarkTheme(boolean headerDarkTheme) {
    this.headerDarkTheme = headerDarkTheme;
  }

  public boolean isTableDarkTheme() {
    return tableDarkTheme;
  }

  public void setTableDarkTheme(boolean tableDarkTheme) {
    this.tableDarkTheme = tableDarkTheme;
  }

  public boolean isMinimalTableHeader() {
    return minimalTableHeader;
  }

  public void setMinimalTableHeader(boolean minimalTableHeader) {
    this.minimalTableHeader = minimalTableHeader;
  }

  public boolean isCalculateHeaderHighlightBackground() {
    return calculateHeaderHighlightBackground;
  }

  public void setCalculateHeaderHighlightBackground(boolean calculateHeaderHighlightBackground) {
    this.calculateHeaderHighlightBackground = calculateHeaderHighlightBackground;
  }

  public Color getHeaderHighlightBackground() {
    return headerHighlightBackground;
  }

  public void setHeaderHighlightBackground(Color headerHighlightBackground) {
    this.headerHighlightBackground = headerHighlightBackground;
  }

  public boolean isShowVerticalGridLines() {
    return showVerticalGridLines;
  }

  public void setShowVerticalGridLines(boolean verticalGridLines) {
    showVerticalGridLines = verticalGridLines;
  }

  public boolean isMinimalHeaderWithGradient() {
    return minimalHeaderWithGradient;
  }

  public void setMinimalHeaderWithGradient(boolean minimalHeaderWithGradient) {
    this.minimalHeaderWithGradient = minimalHeaderWithGradient;
  }

  public int getHighlightTableHeaderIndex() {
    return highlightTableHeaderIndex;
  }

  public void setHighlightTableHeaderIndex(int highlightTableHeaderIndex) {
    this.highlightTableHeaderIndex = highlightTableHeaderIndex;
    // Setting a real index here resets the tree-table index, so only one header is highlighted at
    // a time.
    if (highlightTableHeaderIndex != -1) {
      this.highlightTreeTableHeaderIndex = -1;
    }
  }

  public int getHighlightTreeTableHeaderIndex() {
    return highlightTreeTableHeaderIndex;
  }

  public void setHighlightTreeTableHeaderIndex(int highlightTreeTableHeaderIndex) {
    this.highlightTreeTableHeaderIndex = highlightTreeTableHeaderIndex;
    // This mirrors setHighlightTableHeaderIndex: a real index here clears the main-table index.
    if (highlightTreeTableHeaderIndex != -1) {
      this.highlightTableHeaderIndex = -1;
    }
  }

  public void setDragging(boolean value) {
    // Either setter clears the other flag, so dragging and keyboard selection are never both true.
    isKeyboardSelection = false;
    isDragging = value;
  }

  public boolean isDragging() {
    return isDragging;
  }

  private boolean isKeyboardSelection = false;

  public void setKeyboardSelection(boolean value) {
    isDragging = false;
    isKeyboardSelection = value;
  }

  public boolean isKeyboardSelection() {
    return isKeyboardSelection;
  }

  public BrowserConfig getTitMaterialBrowserConfig() {
    return this.titMaterialBrowserConfig;
  }

  /**
   * Changed only through setDismissed. While it is true, getOrUpdateSelectionContext returns null
   * and skips all selection work.
   */
  private boolean isDismissed = false;

  public void setDismissed(boolean value) {
    this.isDismissed = value;
  }

  public boolean isDismissed() {
    return this.isDismissed;
  }

  private void calcCellSpan() {
    Double rootWidth = 0.0;
    Double titWidth = 0.0;
    ColumnConfig[] visibleColumns = this.browserConfiguration.getVisibleColums();
    Map<Integer, Integer> spans = new HashMap<>();
    for (int n = 1; n < visibleColumns.length; n++) {
      rootWidth += visibleColumns[n].getColumnSize();
    }
    ColumnConfig[] visibleTitColumns = this.titMaterialBrowserConfig.getVisibleColums();
    for (int n = 1; n < visibleTitColumns.length; n++) {
      titWidth += visibleTitColumns[n].getColumnSize();
    }
    Double[] widths = new Double[visibleTitColumns.length];
    for (int n = 1; n < visibleTitColumns.length; n++) {
      widths[n] = (visibleTitColumns[n].getColumnSize() * titWidth) / rootWidth;
    }
    int acquiredColumns = 0;
    for (Double width : widths) {
      int sum = 0;
      int n = acquiredColumns + 1;
      for (; n < visibleColumns.length - widths.length - 2; n++) {
        sum += visibleColumns[n].getColumnSize();
        if (sum >= width) {
          break;
        }
      }
      spans.put(acquiredColumns, n);
      acquiredColumns += n;
    }
    log.info("test");
  }

  public void setTitMaterialBrowserConfig(BrowserConfig config) {
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares the editor list, event handler, table
    // and configuration objects with this instance.
    return super.clone();
  }

  public void setRowHighlighter(RowHighlighter rowHighlighter) {
    this.rowHighlighter = rowHighlighter;
  }

  public RowHighlighter getRowHighlighter() {
    return rowHighlighter;
  }

  public void setJIDETable(JIDETable jt) {
    this.jideTable = jt;
  }

  public JIDETable getJIDETable() {
    return jideTable;
  }

  public void setCustomRowHeight(int height) {
    this.customRowHeight = height;
  }

  public int getCustomRowHeight() {
    return customRowHeight;
  }

  public void setDefaultRowHeight(int height) {
    this.defaultRowHeight = height;
  }

  public int getDefaultRowHeight() {
    return defaultRowHeight;
  }

  public JIDEEditEventHandler getEditEventHandler() {
    return editEventHandler;
  }

  public void setLastSelection(EntityHandle[] eh) {
    // The array is copied, so later changes to the caller's array do not reach the stored
    // selection. A null argument throws here. The getter returns the stored array itself.
    lastSelection = new EntityHandle[eh.length];
    System.arraycopy(eh, 0, this.lastSelection, 0, eh.length);
  }

  public EntityHandle[] getLastSelection() {
    return lastSelection;
  }

  public void addTableEditor(JIDETableEditor selectionEditor) {
    // The list is created in the constructor and set to null by dismiss, so editors can only be
    // added before dismiss.
    tableEditors.add(selectionEditor);
  }

  public List<JIDETableEditor> getTableEditors() {
    return tableEditors;
  }

  public void setExecuteExpandCommand(boolean execute) {
    this.executeExpandCommand = execute;
  }

  public boolean isExecuteExpandCommand() {
    return executeExpandCommand;
  }

  public void setTableInEditMode(boolean inEditMode) {
    this.tableInEditMode = inEditMode;
  }

  public boolean isInEditMode() {
    return tableInEditMode;
  }

  public void setDefaultBrowserViewName(String dbvn) {
    defaultBrowserViewName = dbvn;
  }

  public String getDefaultBrowserViewName() {
    return defaultBrowserViewName;
  }

  public void setRecognizer(Recognizer re) {
    reco = re;
  }

  public Recognizer getRecognizer() {
    return reco;
  }

  /**
   * Only the editor list and edit event handler are created here. The font, configuration and
   * icons stay null until their setters run. setTableFont calls updateNodeIcons, which reads
   * getJIDETable().isDrawLines(), so the table passed here must not be null.
   */
  public JIDETableManager(int hlRow, JIDETable jt) {
    this.hightlightedRow = hlRow;
    tableEditors = new ArrayList<JIDETableEditor>();
    editEventHandler = new JIDEEditEventHandler();
    jideTable = jt;
  }

  public void setParentView(IView pView) {
    this.parentView = pView;
  }

  @Override
  public IView getParentView() {
    return parentView;
  }

  public void setEntityModel(EntityModel entityModel) {
    this.entModel = entityModel;
  }

  @Override
  public EntityModel getEntityModel() {
    return this.entModel;
  }

  public void setHightlightedRow(int hlRow) {
    this.hightlightedRow = hlRow;
  }

  public int getHighlightedRow() {
    return hightlightedRow;
  }

  @Override
  public BrowserConfig getBrowserConfiguration() {
    return browserConfiguration;
  }

  private boolean propagateEventsForCellControlToOtherTable = false;

  public void setBrowserConfiguration(BrowserConfig config) {
    // config must not be null. The flag is computed once per configuration. Because ||
    // short-circuits, the available columns are only scanned when no column in the full list needs
    // propagation.
    this.browserConfiguration = config;
    boolean propagate = requiresPropagation(config.getAllColums())
        || requiresPropagation(config.getAvailableColumns());
    propagateEventsForCellControlToOtherTable = propagate;
  }

  /**
   * For each cell-control column, loads the class named by the type's "controlclass" parameter,
   * creates it through its no-argument constructor and configures it with a TableCellValue that
   * has no node or value. It then asks the control whether events must be propagated. These
   * instances are only used for this check and are not put into cellControlMap.
   */
  private boolean requiresPropagation(ColumnConfig[] allColums) {
    boolean propagate = false;
    for (ColumnConfig columnConfig : allColums) {
      if (columnConfig.getColumnAttributeType().isCellControl()) {
        IAttributeCellControl renderer = null;
        try {
          String controlClassName = columnConfig.getColumnAttributeType().getParameter("controlclass",
              null);
          Class<IAttributeCellControl> controlClass = ResourceLoader.getInstance()
              .classForName(controlClassName);
          renderer = controlClass.getConstructor().newInstance();
          renderer.configure(new TableCellValue(columnConfig.getColumnAttributeType(), null,
              columnConfig.getAttribute(), null, columnConfig.getColumnName(), columnConfig));
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
            | NoSuchMethodException | InvocationTargetException e) {
          // A control that cannot be loaded or built is logged and counts as not needing
          // propagation, so a bad class name never fails setBrowserConfiguration.
          log.error(e.getMessage(), e);
        }
        if (renderer != null && renderer.requiresEventsPropagation()) {
          propagate = true;
        }
      }

    }
    return propagate;
  }

  public boolean isPropagateEventsForCellControlToOtherTable() {
    return propagateEventsForCellControlToOtherTable;
  }

  /**
   * Paints a filled square with a one-pixel outline, used both as the frame behind resource icons
   * and as the base for the drawn plus/minus icons.
   */
  private static class EmptyTreeIcon implements Icon, Serializable {

    protected int size;
    protected int halfSize;
    protected int thirdSize;

    protected Color background;
    protected Color foreground;

    public EmptyTreeIcon(int size, Color background, Color foreground) {
      super();
      this.size = size;
      // Integer division: for size 11, halfSize is 5 and thirdSize is 3.
      this.halfSize = size / 2;
      this.thirdSize = size / 3;
      this.background = background;
      this.foreground = foreground;
    }

    protected Color getBackground() {
      return background;
    }

    protected Color getForeground() {
      return foreground;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(getBackground());
      // Both the fill and the outline use size - 1. drawRect then covers size pixels (x to x +
      // size - 1), so the border stays inside getIconWidth/getIconHeight.
      g.fillRect(x, y, size - 1, size - 1);
      g.setColor(getForeground());
      g.drawRect(x, y, size - 1, size - 1);
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }

  }

  private static class ExpandedTreeIcon extends EmptyTreeIcon {
    public ExpandedTreeIcon(int size, Color background, Color foreground) {
      super(size, background, foreground);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      super.paintIcon(c, g, x, y);
      g.setColor(getForeground());
      // Horizontal minus bar across the middle. For size 11 it runs from x+2 to x+8 at y+5,
      // centred exactly because updateNodeIcons always passes an odd size.
      g.drawLine(x + thirdSize - 1, y + halfSize, x + (size - thirdSize), y + halfSize);
    }
  }

  private static class CollapsedTreeIcon extends ExpandedTreeIcon {
    public CollapsedTreeIcon(int size, Color background, Color foreground) {
      super(size, background, foreground);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      super.paintIcon(c, g, x, y);
      // Adds the vertical bar on top of the inherited minus to form a plus. For size 11 it runs
      // from y+2 to y+8 at x+5.
      g.drawLine(x + halfSize, y + thirdSize - 1, x + halfSize, y + (size - thirdSize));
    }
  }

  /**
   * Loads the named resource icon at iconHeight in the table's light or dark variant. When the
   * table draws tree lines, the icon is laid over an EmptyTreeIcon frame at the origin. The result
   * is then padded by the margins computed in updateNodeIcons.
   */
  private ImageIcon createPaddedIcon(String fullResourceName, int iconHeight) {
    ImageIcon rawIcon = ResourceLoader.getInstance().loadImageIcon(fullResourceName, iconHeight,
        this.tableDarkTheme);
    if (!getJIDETable().isDrawLines()) {
      return createPaddedIcon(rawIcon);
    }

    ImageIcon frameIcon = new ImageIcon(GuiTools
        .iconToImage(new EmptyTreeIcon(iconHeight, JIDETable.background, JIDETable.foreground)));
    ImageIcon framedRawIcon = GuiTools.createAnnotatedIcon(frameIcon, rawIcon, new Point(0, 0),
        new Point(rawIcon.getIconWidth(), rawIcon.getIconHeight()));
    return createPaddedIcon(framedRawIcon);
  }

  private ImageIcon createPaddedIcon(ImageIcon rawIcon) {
    // With no margins the icon is returned unchanged, with no new image.
    if (additionalIconWidth == 0 && additionalIconHeight == 0) {
      return rawIcon;
    }
    // The transparent canvas is larger by both margins, and the raw icon is placed at
    // (additionalIconWidth, additionalIconHeight), so all padding lands on the left and top. Both
    // fields must already be set by updateNodeIcons.
    ImageIcon transparentIcon = GuiTools.createTransparentIcon(
        rawIcon.getIconWidth() + additionalIconWidth, rawIcon.getIconHeight() + additionalIconHeight);
    return GuiTools.createAnnotatedIcon(transparentIcon, rawIcon,
        new Point(additionalIconWidth, additionalIconHeight),
        new Point(rawIcon.getIconWidth(), rawIcon.getIconHeight()));
  }

  // derives odd-sized expand/collapse icons from the table font height and pads them
  public void updateNodeIcons() {
    // Needs tableFont set. Example: a font height of 16 gives 16*12/16 = 12, which is decremented
    // to 11. A height of 21 gives 252/16 = 15, which stays odd.
    int fontHeight = GuiTools.getFontMetrics(getTableFont()).getHeight();
    // The floor of 12 is reduced to 11 by the odd check below, so drawn icons are never smaller
    // than 11 pixels.
    int iconHeight = Math.max(12, fontHeight * 12 / 16);
    if (iconHeight % 2 == 0) {
      iconHeight--;
    }

    // For an 11-pixel icon the left padding is 9. The same value is returned by
    // getAdditionalLeftMargin and getAdditionalIndent.
    additionalIconWidth = iconHeight - 2;
    // The top padding is 2 when font height minus icon height is odd, and 0 when it is even. For
    // example, 16 - 11 = 5 gives 2, and 21 - 15 = 6 gives 0.
    additionalIconHeight = 2 * ((fontHeight - iconHeight) % 2);

    // Without tree lines the icons come from resources; with lines they are drawn as framed
    // plus/minus squares in the table's static colours.
    if (!getJIDETable().isDrawLines()) {
      ResourceLoader.getInstance().loadImageIcon("treetable.nolines.node.expanded.icon", iconHeight,
          this.tableDarkTheme);
      expandedIcon = createPaddedIcon("treetable.nolines.node.expanded.icon", iconHeight);
      collapsedIcon = createPaddedIcon("treetable.nolines.node.collapsed.icon", iconHeight);
    } else {
      ImageIcon rawCollapsed = new ImageIcon(GuiTools.iconToImage(
          new CollapsedTreeIcon(iconHeight, JIDETable.background, JIDETable.foreground)));
      ImageIcon rawExpanded = new ImageIcon(GuiTools.iconToImage(
          new ExpandedTreeIcon(iconHeight, JIDETable.background, JIDETable.foreground)));

      expandedIcon = createPaddedIcon(rawExpanded);
      collapsedIcon = createPaddedIcon(rawCollapsed);
    }
  }

  public void setTableFont(Font newFont) {
    // Setting the font immediately rebuilds both node icons and their padding, so the JIDETable
    // must already be set.
    tableFont = newFont;
    updateNodeIcons();
  }

  /**
   * Both icons and both margins stay null or 0 until updateNodeIcons has run, normally through
   * setTableFont.
   */
  private ImageIcon expandedIcon;
  private ImageIcon collapsedIcon;
  private int additionalIconWidth;
  private int additionalIconHeight;

  public ImageIcon getExpandedIcon() {
    return expandedIcon;
  }

  public ImageIcon getCollapsedIcon() {
    return collapsedIcon;
  }

  public int getAdditionalLeftMargin() {
    return additionalIconWidth;
  }

  public int getAdditionalIndent() {
    return additionalIconWidth;
  }

  public Font getTableFont() {
    return tableFont;
  }

  public int getFromIndex() {
    return fromIndex;
  }

  public void setFromIndex(int fromIndex) {
    this.fromIndex = fromIndex;
  }

  public int getToIndex() {
    return toIndex;
  }

  public void setToIndex(int toIndex) {
    this.toIndex = toIndex;
  }

  public boolean isColumnStartMoved() {
    return columnStartMoved;
  }

  public void setColumnStartMoved(boolean columnStartMoved) {
    this.columnStartMoved = columnStartMoved;
  }

  public boolean isColumnEndMoved() {
    return columnEndMoved;
  }

  public void setColumnEndMoved(boolean columnEndMoved) {
    this.columnEndMoved = columnEndMoved;
  }

  public boolean isFilterHeaderActive() {
    return filterHeaderActive;
  }

  public void setFilterHeaderActive(boolean filterHeaderActive) {
    this.filterHeaderActive = filterHeaderActive;
  }

  public int getRowFontHightOffset() {
    return rowFontHightOffset;
  }

  public void setRowFontHightOffset(int rowFontHightOffset) {
    this.rowFontHightOffset = rowFontHightOffset;
  }

  public void setShowHeaderPopup(boolean showHeaderPopup) {
    this.showHeaderPopup = showHeaderPopup;
  }

  public boolean isShowHeaderPopup() {
    return showHeaderPopup;
  }

  public int getFocusedRow() {
    return focusedRow;
  }

  public void setFocusedRow(int focusedRow) {
    this.focusedRow = focusedRow;
  }

  public int getTopVisibleRow() {
    return topVisibleRow;
  }

  public void setTopVisibleRow(int topVisibleRow) {
    this.topVisibleRow = topVisibleRow;
  }

  public int getBottomVisibleRow() {
    return bottomVisibleRow;
  }

  public void setBottomVisibleRow(int bottomVisibleRow) {
    this.bottomVisibleRow = bottomVisibleRow;
  }

  public int getTreeIconWidth() {
    // The font height times the ratio, truncated: a height of 16 gives 16 at ratio 1.0 and 24 at
    // ratio 1.5. tableFont must be set.
    return (int) (GuiTools.getFontHeight(getTableFont()) * treeIconWidthRatio);
  }

  public void setTreeIconWidthRatio(double ratio) {
    this.treeIconWidthRatio = ratio;
  }

  public double getTreeIconWidthRatio() {
    return treeIconWidthRatio;
  }

  // dispose all used data and references to be ready for Garbage collection
  public void dismiss() {
    // isDismissed is not changed here. Once jideTable is null, getOrUpdateSelectionContext returns
    // null, and most other methods that use the table, editors or configuration will fail.
    browserConfiguration = null;
    entModel = null;
    parentView = null;
    reco = null;
    tableEditors = null;
    lastSelection = null;
    editEventHandler = null;
    jideTable = null;
    rowHighlighter = null;
    titMaterialBrowserConfig = null;
  }

  /**
   * Maps the lead index of table1 to an EntitySelection through the grouping provider and always
   * returns it. With update false this is a pure read. With update true the shared context is
   * changed only when the selection differs and, unless ignoreDndState is set, no drag and drop is
   * running. The lead index may be -1 when nothing is selected.
   */
  public EntitySelection getOrUpdateSelectionContext(boolean ignoreDndState, boolean update) {
    // skip all this if the table is gone or the manager has been dismissed
    if (this.jideTable == null || this.isDismissed) {
      log.debug(
          "getOrUpdateSelectionContext ::: skipping execution as jideTable == null, probably already dismissed");
      return null;
    }
    JIDETableManager manager = this;
    TreeTable table1 = this.jideTable.getTable1();
    JTable mainTable = this.jideTable.getMainTable();
    SelectionContext selectionContext = this.jideTable.getSelectionContext();
    int leadIndex = table1.getSelectionModel().getLeadSelectionIndex();
    EntitySelection selection = manager.getJIDETable().getGroupingProvider()
        .getEntitySelection(leadIndex);
    if (update) {
      if (!selectionContext.getSelection().equals(selection)) {
        // selection changed
        if (ignoreDndState || !DNDIconProvider.isInDND()) {
          // only update the selection context when no drag and drop is in progress
          selectionContext.setSelectedEntity(selection);
          // After a new entity is set, commands are re-enabled against it and both tables are
          // repainted, so the context and the display change together.
          selectionContext.enableCommands();
          // ...reflect the newly clicked entity in table1 & tree2:
          mainTable.repaint();
          table1.repaint();
        }
      }
    }
    return selection;
  }

  /**
   * Sends the lead row's tree node to the recognizer as a click, but only when the lead selection
   * differs from the one in the selection context. The context itself is not updated here; callers
   * do that next with getOrUpdateSelectionContext(false, true). The click must run first, because
   * once the context matches, the equality check below returns early.
   */
  public void executeOnClickForCurrentLeadSelection() {
    EntitySelection newSelection = this.getOrUpdateSelectionContext(false, false);
    if (newSelection == null) {
      return;
    }
    // there should be no need to update the selection

    if (newSelection.equals(this.jideTable.getSelectionContext().getSelection())) {
      return;
    }
    TreeTable table1 = this.jideTable.getTable1();

    int leadIndex = table1.getSelectionModel().getLeadSelectionIndex();
    // -1 means table1 has no lead selection, so there is no row to click.
    if (leadIndex == -1) {
      return;
    }

    RowWrapper leadRow = (RowWrapper) table1.getRowAt(leadIndex);
    if (leadRow == null) {
      return;
    }

    getRecognizer().clickOnNode(leadRow.getTreeNode());
  }

  private EntitySelection selectionBeforeExpandOrCollapse = null;
  private boolean treeExpandingOrCollapsing = false;

  public boolean isTreeExpandingOrCollapsing() {
    return treeExpandingOrCollapsing;
  }

  public void treeWillExpandOrCollapse(boolean collapse, RowWrapper triggeringWrapper,
      final JIDETableSelectionListener jtsl) {
    // Stays true until treeExpandedOrCollapsed runs; callers can query it through
    // isTreeExpandingOrCollapsing.
    this.treeExpandingOrCollapsing = true;

    // collect data that needs to be restored
    this.selectionBeforeExpandOrCollapse = getOrUpdateSelectionContext(true, false);

    // collect data that might need to be restored
    if (collapse) {

      // prevent selection events being fired during collapsing of the tree.
      // This is done by simply removing the listener from the table

      EntityHandle[] handlesSelectedBeforeExpandOrCollapse = this.selectionBeforeExpandOrCollapse
          .getMultiSelection();
      ArrayList<EntityHandle> selectedHandlesStillVisible = new ArrayList<>(
          handlesSelectedBeforeExpandOrCollapse.length);

      for (EntityHandle handle : handlesSelectedBeforeExpandOrCollapse) {
        // The triggering row is passed as the row being collapsed, so its descendants already
        // count as hidden even though the collapse has not happened yet.
        if (isVisibleInJideTable(handle, triggeringWrapper)) {
          selectedHandlesStillVisible.add(handle);
        }
      }
      // make sure all visible handles stay selected during collapse operation
      boolean disabled = jideTable.setSelectionEventsEnabled(false);
      jideTable.getTable1().getSelectionModel().removeListSelectionListener(jtsl);
      try {
        EntityHandle[] remainingHandles = selectedHandlesStillVisible.toArray(new EntityHandle[0]);
        jideTable.setSelection(remainingHandles);
      } finally {
        if (disabled) {
          jideTable.setSelectionEventsEnabled(true);
        }
        // The listener is re-added through invokeLater, so selection events already queued by this
        // change and the collapse run before it is listening again.
        SwingThreadRunner.invokeLater(new Runnable() {
          @Override
          public void run() {
            jideTable.getTable1().getSelectionModel().addListSelectionListener(jtsl);
          }
        });
      }
    }
  }

  /**
   * The temporary state is cleared right away, but the check runs later on the Swing thread
   * through invokeDelayed, once the tree has settled. If the selection is unchanged, only the
   * expand command and resize run. Otherwise it rebuilds a selection from the handles that are
   * still visible plus the nearest visible ancestors of the hidden ones.
   */
  public void treeExpandedOrCollapsed(final boolean collapsed, final RowWrapper triggeringWrapper,
      JIDETableSelectionListener jtsl) {
    // restore selection before 'treeWillExpandOrCollapse' event is processed
    final EntitySelection selectionToRestore = this.selectionBeforeExpandOrCollapse;

    // release temp data
    this.treeExpandingOrCollapsing = false;
    this.selectionBeforeExpandOrCollapse = null;

    Runnable checker = new Runnable() {
      @Override
      public void run() {
        EntitySelection selectionAfterExpandOrCollapse = JIDETableManager.this
            .getOrUpdateSelectionContext(true, false);
        // selectionToRestore is the snapshot taken by treeWillExpandOrCollapse, so that call must
        // have happened first.
        if (selectionToRestore.equals(selectionAfterExpandOrCollapse)) {
          if (!collapsed) {
            // expanded a node: let the recognizer handle the expanded node
            if (JIDETableManager.this.isExecuteExpandCommand()) {
              JIDETableManager.this.getRecognizer()
                  .expandNodeHandle(triggeringWrapper.getTreeNode());
            }
          }
          JIDETableManager.this.getJIDETable().triggerResizeIfInViewList();
          return;
        } else {
          // not possible to restore the same selection, may be parent node not visible
          //
          // find the node that is visible and select that

          EntityHandle[] handlesSelectedBeforeExpandOrCollapse = selectionToRestore.getMultiSelection();
          ArrayList<EntityHandle> selectedHandlesStillVisible = new ArrayList<>(
              handlesSelectedBeforeExpandOrCollapse.length);
          ArrayList<EntityHandle> parentHandlesForNoLongerVisibleHandles = new ArrayList<>(
              handlesSelectedBeforeExpandOrCollapse.length);

          // Each hidden handle is replaced by its nearest visible ancestor. For example, with c
          // selected under B and B collapsed, B is used unless it is already in one of the two
          // lists.
          for (EntityHandle handle : handlesSelectedBeforeExpandOrCollapse) {
            if (JIDETableManager.this.isVisibleInJideTable(handle)) {
              selectedHandlesStillVisible.add(handle);
              continue;
            }

            RowWrapper wrapper = getVisibleParentWrapper(handle);
            if (wrapper == null) {
              log.info("no visible parent found for " + handle);
              continue;
            }

            EntityHandle visibleParent = wrapper.getTreeNode().getEntityHandle();
            if (!selectedHandlesStillVisible.contains(visibleParent) && !parentHandlesForNoLongerVisibleHandles
                .contains(visibleParent)) {
              parentHandlesForNoLongerVisibleHandles.add(visibleParent);
            }
          }

          // Every old handle is still visible, so the same set is reapplied with selection events
          // suppressed, as in treeWillExpandOrCollapse.
          if (selectedHandlesStillVisible.size() == handlesSelectedBeforeExpandOrCollapse.length) {

            // selection can be restored as is

            boolean disabled = jideTable.setSelectionEventsEnabled(false);
            try {
              jideTable.setSelection(handlesSelectedBeforeExpandOrCollapse);
            } finally {
              if (disabled) {
                jideTable.setSelectionEventsEnabled(true);
              }
            }
          } else {
            // select the parent nodes that are still visible - but
            // avoid selecting the parent if another visible subnode is selected

            parentHandlesForNoLongerVisibleHandles.addAll(selectedHandlesStillVisible);
            EntityHandle[] newSelection = parentHandlesForNoLongerVisibleHandles
                .toArray(new EntityHandle[0]);
            // Unlike the branch above, this selection is set with events on. The click then fires
            // for the new lead, and the context is updated after it so the click is not skipped.
            jideTable.setSelection(newSelection);
            JIDETableManager.this.executeOnClickForCurrentLeadSelection();
            JIDETableManager.this.getOrUpdateSelectionContext(false, true);
          }

          // The expand command is sent here as well, so an expand reaches the recognizer whether
          // or not the selection had to be rebuilt.
          if (!collapsed && JIDETableManager.this.isExecuteExpandCommand()) {
            JIDETableManager.this.getRecognizer().expandNodeHandle(triggeringWrapper.getTreeNode());
          }
          JIDETableManager.this.getJIDETable().triggerResizeIfInViewList();
        }
      }
    };

    SwingThreadRunner.invokeDelayed(checker);
  }

  private boolean isVisibleInJideTable(EntityHandle handle) {
    return isVisibleInJideTable(handle, null);
  }

  /**
   * A handle with no row in the table counts as not visible.
   */
  private boolean isVisibleInJideTable(EntityHandle handle, RowWrapper collapsed) {
    RowWrapper wrapper = jideTable.getRowForHandle(handle);
    return wrapper != null && isVisible(wrapper, collapsed);
  }

  /**
   * Only the ancestors are checked, not the row itself. It walks up until the root row and returns
   * false if any ancestor is collapsed or is the given row. A top-level row, whose parent is the
   * root, is always visible. A chain ending in null without reaching the root also counts as
   * visible.
   */
  private boolean isVisible(RowWrapper wrapper, RowWrapper collapsed) {
    // check for first parent, if it is the root, then its visible as it has no parent:
    Expandable p = wrapper.getParent();
    if (p instanceof RootExpandableRow) {
      return true;
    }
    RowWrapper parent = (RowWrapper) p;
    while (parent != null) {
      if (!parent.isExpanded() || parent.equals(collapsed)) {
        return false;
      }
      p = parent.getParent();
      if (p instanceof RootExpandableRow) {
        return true;
      }
      parent = (RowWrapper) p;
    }
    return true;
  }

  /**
   * Starting at the handle's own row, climbs the parents and returns the first visible row, which
   * may be the row itself. It returns null only when the handle has no row.
   */
  private RowWrapper getVisibleParentWrapper(EntityHandle handle) {
    RowWrapper wrapper = jideTable.getRowForHandle(handle);
    while (wrapper != null) {
      if (isVisible(wrapper, null)) {
        return wrapper;
      }
      Expandable p = wrapper.getParent();
      if (p instanceof RootExpandableRow) {
        return wrapper;
      }
      wrapper = (RowWrapper) p;
    }
    return null;
  }

  @Override
  public Command getStoreCommand(ColumnConfig[] newColumns) {
    // The command gets this manager and the new columns as parameters, and its target description
    // comes from the parent view, so setParentView must have been called.
    Command storeCommand = CommandFactory.getInstance().get("EditBrowserConfigFromColumnChooser");
    storeCommand.getParameter().setParameter("manager", this);
    storeCommand.getParameter().setParameter("columns", newColumns);
    storeCommand.getConfiguration().setAlternativeTargetDescription(getParentView().getDescription());
    return storeCommand;
  }

  @Override
  public void refreshTable() {
    getJIDETable().refresh(false, true);
  }

  private EntitySelection selectionBeforeIndexChange = null;
  private boolean indexChanging = false;

  public boolean isIndexChanging() {
    return indexChanging;
  }

  /**
   * Works as a begin/end pair: a call repeating the current state does nothing. Begin snapshots
   * the selection without updating the context and clears table1's selection. End restores it,
   * dropping handles hidden by the filter when the filter header is active and the filter changed.
   */
  public void setIndexChanging(boolean indexChanging, boolean filterChanged) {
    if (this.indexChanging == indexChanging) {
      return;
    }
    if (indexChanging) {
      this.indexChanging = true;
      this.selectionBeforeIndexChange = getOrUpdateSelectionContext(true, false);
      // clear selection
      jideTable.getTable1().getSelectionModel().clearSelection();
    } else {
      // With no snapshot, for example when the table was already dismissed at begin, the restore
      // uses an empty selection.
      EntityHandle[] handlesSelectedBeforeIndexChange = (this.selectionBeforeIndexChange == null)
          ? new EntityHandle[0]
          : this.selectionBeforeIndexChange.getMultiSelection();

      if (filterChanged && isFilterHeaderActive()) {
        ArrayList<EntityHandle> selectedHandlesStillVisible = new ArrayList<>(
            handlesSelectedBeforeIndexChange.length);

        for (EntityHandle handle : handlesSelectedBeforeIndexChange) {
          if (jideTable.isVisibleWithFiltersApplied(handle)) {
            selectedHandlesStillVisible.add(handle);
          }
        }
        // All handles pass the filter, so the old selection is reapplied and no click or context
        // update is needed.
        if (handlesSelectedBeforeIndexChange.length == selectedHandlesStillVisible.size()) {
          jideTable.setSelection(handlesSelectedBeforeIndexChange);
          this.indexChanging = false;
          this.selectionBeforeIndexChange = null;
          return;
        } else {
          // The state is cleared before the click and context update, so isIndexChanging already
          // reports false while they run.
          this.indexChanging = false;
          this.selectionBeforeIndexChange = null;
          jideTable.setSelection(selectedHandlesStillVisible.toArray(new EntityHandle[0]));
          // The click must come before the context update, for the reason given at
          // executeOnClickForCurrentLeadSelection.
          executeOnClickForCurrentLeadSelection();
          getOrUpdateSelectionContext(false, true);
          return;
        }
      } else {
        jideTable.setSelection(handlesSelectedBeforeIndexChange);
        this.indexChanging = false;
        this.selectionBeforeIndexChange = null;
      }
    }
  }

  public void ensureEqualRowHeights() {
    // Copies each of table1's row heights to the same index in the main table. Main-table rows
    // beyond table1's row count keep their current height.
    for (int i = 0; i < getJIDETable().getMainTable().getRowCount(); i++) {
      if (getJIDETable().getTable1().getRowCount() > i) {
        getJIDETable().getMainTable().setRowHeight(i, getJIDETable().getTable1().getRowHeight(i));
      }
    }
  }

  public boolean isEmptyTab() {
    return emptyTab;
  }

  public void setEmptyTab(boolean emptyTab) {
    this.emptyTab = emptyTab;
  }

  /**
   * Static, so it is shared by every manager and is never cleared here. The key has four parts
   * joined by ":::": perspective name, browser type, browser view name and attribute key.
   */
  private static HashMap<String, IAttributeCellControl> cellControlMap = new HashMap<>();

  public IAttributeCellControl getAttributeCellControl(TableCellValue tableCellValue) {
    String currentPerspectiveName = Application.instance().getCurrentPerspectiveName();
    String key = currentPerspectiveName + ":::" + tableCellValue.getNode().getBrowserType() + ":::"
        + tableCellValue.getNode().getBrowserViewName() + ":::" + tableCellValue.getAttributeKey();
    // One control is reused for every cell with the same key, so configure only ever sees the
    // first TableCellValue that created it.
    IAttributeCellControl renderer = cellControlMap.get(key);
    if (renderer == null) {
      try {
        String controlClassName = tableCellValue.getType().getParameter("controlclass", null);
        Class<IAttributeCellControl> controlClass = ResourceLoader.getInstance()
            .classForName(controlClassName);
        renderer = controlClass.getConstructor().newInstance();
        renderer.configure(tableCellValue);
        cellControlMap.put(key, renderer);
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
          | NoSuchMethodException | InvocationTargetException e) {
        // Failures are not cached: the load is tried again on the next call, and null is returned
        // in the meantime.
        log.error(e.getMessage(), e);
      }
    }
    return renderer;

  }

  public int getTreeColumnIndex() {
    // 0 is used when no configuration has been set.
    return browserConfiguration != null ? browserConfiguration.getTreeColumnIndex() : 0;
  }

  public boolean isFixedTreeColumn() {
    return browserConfiguration != null && browserConfiguration.isFixedTreeColumn();
  }

  
  public boolean isShowNavigation() {
    // A false local flag always wins, and so does a missing configuration or configuration node;
    // in those cases the local flag is returned unchanged.
    if (!showNavigation || browserConfiguration == null || browserConfiguration.getConfigNode() == null)
    {
        return showNavigation;
    }
    
    // re-read the configuration from the loader to pick up changed settings
    BrowserConfig configWithNavigation = Application.instance().getTypeConfigurationLoader().getBrowserConfig(browserConfiguration.getEntityType(), browserConfiguration.getName(), "navigation");
    if (configWithNavigation != null && configWithNavigation.getConfigNode().hasChild("navigation")) {
      // The "show" attribute of the navigation child decides, defaulting to true. Without that
      // child, navigation is shown.
      return Getter.getBooleanAttribute(configWithNavigation.getConfigNode().getChild("navigation"), "show", true);
    } else {
      return true;
    }
  }

    public void setShowNavigation(boolean showNavigation) {
        this.showNavigation = showNavigation;
    }

  public boolean isColumnWidthAutoScaleEnabled() {
    return columnWidthAutoScaleEnabled;
  }

  public void setColumnWidthAutoScaleEnabled(boolean columnWidthAutoScaleEnabled) {
    this.columnWidthAutoScaleEnabled = columnWidthAutoScaleEnabled;
  }

  public double getScalingFactor() {
    return scalingFactor;
  }

  public void setScalingFactor(double scalingFactor) {
    this.scalingFactor = scalingFactor;
  }

  public int scale(int value) {
    // Math.round rounds half up: 100 at factor 1.25 gives 125, and 3 at 1.5 gives 5 (from 4.5).
    return this.columnWidthAutoScaleEnabled ? (int) Math.round(value * this.scalingFactor) : value;
  }

  public int descale(int value) {
    // The inverse of scale: 125 at factor 1.25 gives 100, and 5 at 1.5 gives 3 (from 3.33). A
    // scalingFactor of 0 would divide by zero while scaling is enabled.
    return this.columnWidthAutoScaleEnabled ? (int) Math.round(value / this.scalingFactor) : value;
  }

  /**
   * These hold the last cell that was reported, so repeated notifications for the same cell do
   * nothing.
   */
  int lastCellSelectionRow = -1;
  int lastCellSelectionColumn = -1;

  public void handleCellSelectionChange() {
    // Runs later on the Swing thread and returns quietly if the table has been dismissed by then.
    SwingThreadRunner.invokeDelayed(new Runnable() {
      @Override
      public void run() {
        if (getJIDETable() == null) {
          return;
        }
        int row = getJIDETable().getSelectedRow();
        int column = getJIDETable().getSelectedColumn();
        if (lastCellSelectionColumn == column && lastCellSelectionRow == row) {
          return;
        }
        // The cell is recorded before the configuration lookup, so it counts as handled even when
        // no commands are configured.
        lastCellSelectionRow = row;
        lastCellSelectionColumn = column;
        Object value = getJIDETable().getValueAt(row, column);
        // A cell without a TableCellValue is reported with AttributeKey.NULL_KEY.
        AttributeKey key = (value instanceof TableCellValue) ? ((TableCellValue) value).getAttributeKey()
            : AttributeKey.NULL_KEY;
        @SuppressWarnings("deprecation")
        TableCellInfo tableCellInfo = new TableCellInfo(getParentView().getDescription(), row, column,
            key);
        // The configuration is re-read with the "oncellselectionchange" part, and the commands for
        // the parent view's perspective are taken from it.
        BrowserConfig config = Application.instance().getTypeConfigurationLoader()
            .getBrowserConfig(getBrowserConfiguration().getEntityType(),
                getBrowserConfiguration().getName(), "oncellselectionchange");
        if (config == null) {
          return;
        }
        for (Command onCellSelectionChange : config
            .getOnCellSelectionChange(parentView.getPerspective().getPerspectiveName())) {
            // Each configured command is cloned, so the tableCellInfo parameter and the current
            // selection are set on the copy and not on the shared command.
            Command clickCommand = onCellSelectionChange.cloneCommand(false);
            CommandParameter p = clickCommand.getParameter(jideTable.getSelection().getSelection());
            p.setParameter("tableCellInfo", tableCellInfo);
            if (clickCommand.isAvailable()) {
              clickCommand.execute();
            }
          }
        }
    });
  }

  public void clearEditCell() {
    int row = getJIDETable().getSelectedRow();
    int column = getJIDETable().getSelectedColumn();
    // Only an editable selected cell holding a TableCellValue whose entity has a dialog and a
    // non-null attribute for the key is cleared; anything else is left untouched.
    if (!getJIDETable().isCellEditable(row, column)) {
      return;
    }
    Object value = getJIDETable().getValueAt(row, column);
    if (value instanceof TableCellValue) {
      TableCellValue tableCellValue = (TableCellValue) value;
      AttributeKey key = tableCellValue.getAttributeKey();
      if (tableCellValue.getNode().getEntityHandle() != null &&
          tableCellValue.getNode().getEntityHandle().getEntityDialog() != null &&
          tableCellValue.getNode().getEntityHandle().getEntity().getAttribute(key) != null) {
        // The value is set to null on the dialog's attribute. Both the attribute and the entity
        // are marked modified, then the recognizer runs the table's cell-editor-closed commands as
        // if an edit had finished.
        tableCellValue.getNode().getEntityHandle().getEntityDialog().getAttribute(key).setValue(null);
        tableCellValue.getNode().getEntityHandle().getEntityDialog().getAttribute(key).setModified(true);
        tableCellValue.getNode().getEntityHandle().setModifiedEntity(true);
        getRecognizer().onCellEditorClosed(tableCellValue.getNode(), getJIDETable().getOnCellEditorClosedCommands(), null);
        getJIDETable().repaint();
      }
    }
  }

  private JIDEFilterManager getFilterManager() {
    return Application.instance().getFilterManager();
  }

  public void clearCurrentFilter() {
    // Delegates to the application-wide filter manager, keyed by the parent view.
    getFilterManager().clearCurrentFilter(getParentView());
  }

  @SuppressWarnings("unchecked")
  public void storeCurrentFilters() {
    // Filters are stored only while the filter header is active and no batch change is running.
    if (filterHeaderActive && !batchFilterChange) {
      IFilterableTableModel filterableModel = getJIDETable().getFilterableModel();
      getFilterManager().storeCurrentFilters(getParentView(), filterableModel, getBrowserConfiguration());
    }
  }

  public boolean hasActiveFilters() {
    Map<AttributeKey, Filter[]> currentFilters = getCurrentFilters();
    // False when the header is inactive (null map) as well as when no filters are set.
    return currentFilters != null && !currentFilters.isEmpty();
  }

  public Map<AttributeKey, Filter[]> getCurrentFilters() {
    // Returns null rather than an empty map when the filter header is off.
    if (!isFilterHeaderActive()) {
      return null;
    }
    return getFilterManager().getCurrentFilters(getParentView(), getBrowserConfiguration());
  }

  @SuppressWarnings("squid:S2583")
  public List<Map<AttributeKey, Filter[]>> getAvailableFilters() {
    return getFilterManager().getAvailableFilters(getParentView(), getBrowserConfiguration());
  }

  public void setBatchFilterChange(boolean batchFilterChange) {
    this.batchFilterChange = batchFilterChange;
    // Ending a batch stores the filters once. Calling this with false when no batch was running
    // also stores them.
    if (!batchFilterChange) {
      storeCurrentFilters();
    }
  }
}
