/*
 * Builds and maintains the grouped row tree of a JIDE tree table. Visible columns with a grouping
 * parameter are put in grouping order, and createRowsForModel wraps the entity model's nodes in
 * RowWrappers. recursiveGroup then nests those rows under GroupRowWrapper headers, one level per
 * grouping column. groupRow chooses a type-specific IGrouper to split the rows, and sortRows puts
 * group rows first, in each column's configured direction. insertRows and reGroup merge rows into
 * the groups already on the table rather than rebuilding it, while the menu, selection, expand and
 * popup methods read the same table's rows and configuration.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.simpletree.ExtendedTreeTableModel;
import com.valrotra.client.simpletree.IGroupingProvider;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.StyledLabel;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class GroupingProvider implements IGroupingProvider {
	private static Logger log = Logger.getLogger(GroupingProvider.class);
	/**
	 * Column parameter holding a column's grouping position; isColumnGrouped counts any non-null
	 * value, while configureGrouping also needs it to differ from "false".
	 */
	public static final String GROUPING_PARAMETER = "grouping";
	public static final String GROUPING_SHOW_COUNT_PARAMETER = "grouping.showcount";
	public static final String GROUPING_SHOW_TYPE_PARAMETER = "grouping.showtype";
	/**
	 * Read by sortRows from a group row's column: "descending" or "desc" reverses the order, and
	 * any other value sorts ascending.
	 */
	public static final String GROUPING_SORT_PARAMETER = "grouping.sort";

	/**
	 * Table whose root configuration, model, headers and manager all the methods here read or
	 * change.
	 */
	JIDETable table;

	public GroupingProvider(JIDETable table) {
		this.table = table;
	}

	/**
	 * Returns the map's value when the handle is a key, even a stored null, and the default when
	 * the map is null or lacks the handle.
	 */
	private Boolean get(Map<EntityHandle, Boolean> map, EntityHandle handle, Boolean defaultValue) {
		return map != null && map.containsKey(handle) ? map.get(handle) : defaultValue;
	}

	public Map<ValidValueObject, List<RowWrapper>> groupRow(List<RowWrapper> toGroup, AttributeKey group,
			AttributeType type) {
		// Date and short date share DateGrouper, integer, double and long go to NumberGrouper,
		// booleans go to BooleanGrouper, and every other type is grouped as text.
		IGrouper grouper;
		if (type.isDate())
			grouper = new DateGrouper();
		else if (type.isShortDate())
			grouper = new DateGrouper();
		else if (type.isBoolean())
			grouper = new BooleanGrouper();
		else if (type.isInteger() || type.isDouble() || type.isLong())
			grouper = new NumberGrouper();
		else
			grouper = new StringGrouper();
		return grouper.groupRows(group, toGroup);
	}

	/**
	 * Keeps visible columns whose grouping parameter is not "false", where an absent parameter
	 * counts as "false", and returns them in grouping order.
	 */
	private static List<ColumnConfig> configureGrouping(BrowserConfig browserConfig) {
		List<ColumnConfig> tmpGroups = new ArrayList<ColumnConfig>();
		for (ColumnConfig columnConfig : browserConfig.getVisibleColums()) {
			if (!columnConfig.getParameter(GROUPING_PARAMETER, "false").equals("false")) {
				tmpGroups.add(columnConfig);
			}
		}

		// Ordering compares the parameter as a number, falling back to text for values that do not
		// parse as integers.
		ColumnConfig[] sort = tmpGroups.toArray(new ColumnConfig[0]);
		Arrays.sort(sort, new Comparator<ColumnConfig>() {
			@Override
			public int compare(ColumnConfig o1, ColumnConfig o2) {
				String s1 = o1.getParameter(GROUPING_PARAMETER).toString();
				String s2 = o2.getParameter(GROUPING_PARAMETER).toString();
				try {
					// Numeric comparison keeps "2" before "10", which text order would reverse; if
					// either side fails to parse, that pair is compared as text.
					return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
				} catch (NumberFormatException e) {
					return s1.compareTo(s2);
				}
			}
		});
		return Arrays.asList(sort);
	}

	/**
	 * Two configurations differ when their ordered grouping columns differ in count or in the
	 * attribute at any position; the parameter values themselves are not compared.
	 */
	public static boolean groupingChanged(BrowserConfig c1, BrowserConfig c2) {
		List<ColumnConfig> g1 = configureGrouping(c1);
		List<ColumnConfig> g2 = configureGrouping(c2);
		if (g1.size() != g2.size())
			return true;
		for (int i = 0; i < g1.size(); i++) {
			if (!g1.get(i).getAttribute().equals(g2.get(i).getAttribute()))
				return true;
		}
		return false;
	}

	public GroupRowWrapper createRowWrapper(ColumnConfig group, AttributeKey attribute, AttributeType type,
			ValidValueObject text, BrowserConfig config, JIDETableManager manager,
			Map<ValidValueObject, Boolean> expandedGroups) {
		GroupRowWrapper wrapper = new GroupRowWrapper(group, attribute, type,
				new PlaceholderTreeNode(text), config, manager);
		// A group is expanded unless the map holds an explicit false for its value, so a missing
		// map or a missing entry both mean expanded.
		boolean expanded = expandedGroups == null || !expandedGroups.containsKey(wrapper.getGroupValue())
				|| expandedGroups.get(wrapper.getGroupValue());
		wrapper.setExpanded(expanded);
		wrapper.setExpandable(true);
		return wrapper;
	}

	@Override
	public void addGroup(ColumnConfig group) {
		BrowserConfig config = table.getRootBrowserConfig();
		// Assigns the next position: one more than the highest integer grouping value among all
		// columns, or 1 if none is set. For example, values 1 and 3 give 4. Every set value must
		// parse as an integer.
		int columName = 1;
		for (ColumnConfig columnConfig : config.getAllColums()) {
			if (columnConfig.getParameter(GROUPING_PARAMETER, null) != null) {
				if (Integer.parseInt(columnConfig.getParameter(GROUPING_PARAMETER).toString()) >= columName) {
					columName = Integer.parseInt(columnConfig.getParameter(GROUPING_PARAMETER).toString()) + 1;
				}
			}
		}
		group.setParameter(GROUPING_PARAMETER, "" + columName);
	}

	@Override
	public void clearGroups() {
		// Clears the parameter on every column, visible or not; only configuration changes here,
		// and the rows change when performGrouping or groupTable rebuilds them.
		BrowserConfig config = table.getRootBrowserConfig();
		for (ColumnConfig columnConfig : config.getAllColums()) {
			if (columnConfig.getParameter(GROUPING_PARAMETER, null) != null) {
				columnConfig.setParameter(GROUPING_PARAMETER, null);
			}
		}
	}

	@Override
	public void performGrouping() {
		groupTable(table.getEntityModel(), table.getRootBrowserConfig());
	}

	@Override
	public List<RowWrapper> generateRowsForModel(EntityModel newModel, Map<EntityHandle, Boolean> expanded,
			Map<EntityHandle, Boolean> expandable) {
		// Groups by the model's own root configuration rather than the table's.
		return createRowsForModel(newModel, expanded, expandable, newModel.getRootConfig());
	}

	@Override
	public boolean isColumnGrouped(ColumnConfig config) {
		// Any non-null value counts here, including "false", which configureGrouping ignores.
		return config.getParameter(GROUPING_PARAMETER, null) != null;
	}

	@Override
	public EntitySelection getEntitySelection(int current) {
		TreeTable tree = table.getHeaderTable();
		List<EntityHandle> entHand = new ArrayList<EntityHandle>();

		// Selected group header rows are skipped, so only entity rows contribute handles.
		int[] iter = tree.getSelectedRows();
		for (int selectedRow : iter) {
			RowWrapper wrapper = ((RowWrapper) tree.getRowAt(selectedRow));
			if (wrapper instanceof GroupRowWrapper)
				continue;
			entHand.add(wrapper.getTreeNode().getEntityHandle());
		}

		// The current handle is the entity at row current if it is selected, else the first
		// selected entity, or null when nothing is selected or that row is absent.
		EntityHandle currentHandle = null;
		RowWrapper currentRow = ((RowWrapper) tree.getRowAt(current));
		if (currentRow != null) {
			if (!entHand.contains(currentRow.getTreeNode().getEntityHandle())) {
				if (!entHand.isEmpty()) {
					currentHandle = entHand.get(0);
				}
			} else {
				currentHandle = currentRow.getTreeNode().getEntityHandle();
			}
		}

		return new EntitySelection(entHand.toArray(new EntityHandle[0]), currentHandle);
	}

	@Override
	public List<RowWrapper> insertRows(List<RowWrapper> currentRows, List<RowWrapper> newRows, int pos) {
		List<ColumnConfig> grouping = configureGrouping(table.getRootBrowserConfig());
		// Without grouping the new rows are spliced in directly, and pos -1 means append.
		if (grouping.isEmpty()) {
			ArrayList<RowWrapper> result = new ArrayList<RowWrapper>(currentRows);
			if (pos == -1)
				result.addAll(newRows);
			else
				result.addAll(pos, newRows);
			return result;
		}

		// With grouping, every top-level row must be a group header; these are the groups the new
		// rows may join.
		List<GroupRowWrapper> currentGroups = new ArrayList<GroupRowWrapper>();
		for (Object currentRow : currentRows) {
			if (currentRow instanceof GroupRowWrapper)
				currentGroups.add((GroupRowWrapper) currentRow);
			else
				throw new IllegalStateException("todo: non-group row found for grouped table on level 0");
		}
		// Rows whose groups already exist are added into those groups in place, and only newly
		// created top-level groups come back; those are inserted at pos and the whole level is
		// re-sorted.
		List<RowWrapper> createdWrapper = recursiveGroup(grouping, newRows, currentGroups, null);

		ArrayList<RowWrapper> newList = new ArrayList<RowWrapper>(currentRows);
		if (pos == -1)
			newList.addAll(createdWrapper);
		else
			newList.addAll(pos, createdWrapper);
		return sortRows(newList);
	}

	/**
	 * Moves a row into the groups matching its values when its attribute value no longer matches a
	 * group on its ancestor chain. New groups are inserted unsorted, and the selection is saved first and restored
	 * afterwards because removing and adding rows would clear it.
	 */
	@Override
	public void reGroup(List<EntityTreeNode> toplevelNodes) {
		for (EntityTreeNode toplevelNode : toplevelNodes) {
			RowWrapper wrapper = (RowWrapper) toplevelNode.getEntityHandle().getViewObject();
			if (wrapper == null)
				continue;
			// Rows whose parent is not a row sit at top level and have no group to leave.
			if (!(wrapper.getParent() instanceof RowWrapper))
				continue;
			// ok, wrapper has a parent so
			boolean groupChanged = false;
			RowWrapper parent = (RowWrapper) wrapper.getParent();
			// Walks every group ancestor, because a change in any of their attributes puts the row
			// on a different branch.
			while (parent != null && parent instanceof GroupRowWrapper) {
				GroupRowWrapper parentGroup = (GroupRowWrapper) parent;
				ArrayList<RowWrapper> wrappersToGroup = new ArrayList<RowWrapper>();
				wrappersToGroup.add(wrapper);
				Map<ValidValueObject, List<RowWrapper>> grouping = groupRow(wrappersToGroup,
						parentGroup.getAttribute(), parentGroup.getType());
				// The first key from grouping this single row is its current value for the
				// ancestor's attribute, and it is compared with that group's value.
				if (!grouping.keySet().iterator().next().equals(parentGroup.getGroupValue())) {
					groupChanged = true;
				}
				if (parent.getParent() instanceof RowWrapper) {
					parent = (RowWrapper) parent.getParent();
				} else {
					parent = null;
				}

			}
			if(groupChanged) {
				Row[] selectedRows = TableUtils.saveSelection(table.getTable1());
				//remove from parent
				wrapper.getParent().removeChild(wrapper);
				// add to root!
				ArrayList<RowWrapper> wrappersToGroup = new ArrayList<RowWrapper>();
				wrappersToGroup.add(wrapper);
				
				// Top-level groups are taken from the model's original rows so that the row joins
				// them instead of duplicating them.
				ExtendedTreeTableModel model = table.getExtendedTreeTableModel();
				List<GroupRowWrapper> currentGroups = new ArrayList<GroupRowWrapper>();
				for (Object row : model.getOriginalRows()) {
					if (row instanceof GroupRowWrapper)
						currentGroups.add((GroupRowWrapper) row);
				}
				// Grouping again from the root rebuilds the row's full path; only groups that did
				// not exist come back, and they are appended at the end.
				ArrayList<RowWrapper> wrappersToInsert = new ArrayList<RowWrapper>(recursiveGroup(
						configureGrouping(table.getRootBrowserConfig()), wrappersToGroup, currentGroups, null));
				if (!wrappersToInsert.isEmpty())
					model.addRowWithoutSorting(wrappersToInsert,table.getTable1(),-1);
				
				TableUtils.loadSelection(table.getTable1(), selectedRows);
				
			}

		}
	}

	@Override
	public void prepareGroupRenderer(StyledLabel defaultText, TableCellValue value) {
		// Group header cells are drawn in bold; other cells keep the label's default font.
		if (value instanceof GroupCellValue) {
			defaultText.setFont(defaultText.getFont().deriveFont(Font.BOLD));
		}
	}

	@Override
	public void removeGroup(ColumnConfig group) {
		// Other columns keep their positions, so numbering may have gaps; addGroup's max-plus-one
		// and the numeric sort both allow for that.
		group.setParameter(GROUPING_PARAMETER, null);
	}

	/**
	 * Passes no saved expansion state, so every row takes the defaults of generateRow and
	 * createRowWrapper.
	 */
	public List<RowWrapper> createRowsForModel(EntityModel newModel, BrowserConfig config) {
		return createRowsForModel(newModel, null, null, config);
	}

	public List<RowWrapper> createRowsForModel(EntityModel newModel, Map<EntityHandle, Boolean> expanded,
			Map<EntityHandle, Boolean> expandable, BrowserConfig config) {
		List<RowWrapper> rows = new ArrayList<RowWrapper>();

		// Each top-level entity node becomes a RowWrapper subtree before any grouping is applied.
		for (int idx = 0; idx < newModel.getRoot().getChildCount(); idx++) {
			EntityTreeNode node = (EntityTreeNode) newModel.getRoot().getChildAt(idx);
			RowWrapper row = generateRow(node, expanded, expandable, newModel);
			rows.add(row);
		}

		// now apply grouping
		List<ColumnConfig> grouping = configureGrouping(config);
		if (grouping.isEmpty())
			return rows;

		// Group rows keep their expand state across rebuilds: each group entity is keyed by its
		// DisplayedName value, which createRowWrapper then looks up by group value.
		Map<ValidValueObject, Boolean> expandedGroups = new HashMap<ValidValueObject, Boolean>();
		if (expanded != null) {
			for (EntityHandle entityHandle : expandable.keySet()) {
				if (entityHandle.getEntity().getType() == GroupRowWrapper.ENTITY_GROUP_TYPE) {
					ValidValueObject groupValue = new ValidValueObject(
							"" + entityHandle.getEntity().getAttribute("DisplayedName", "CORE").getValue(),
							entityHandle.getEntity().getAttribute("DisplayedName", "CORE").getValue());
					expandedGroups.put(groupValue, expanded.get(entityHandle));
				}
			}
		}
		// Starts from an empty list of existing groups, so every group is created fresh and the
		// top level is sorted.
		return sortRows(recursiveGroup(grouping, rows, new ArrayList<GroupRowWrapper>(), expandedGroups));
	}

	/**
	 * Splits rows by the first column and recurses on the remaining ones. With no columns left it
	 * returns the rows themselves, which become the innermost group's children. Rows that fall
	 * into an existing group are added to it in place and not returned. For example, with columns
	 * A and B and an existing group A=x, a row with A=x and B=y gets a new B=y group under A=x,
	 * and the result is empty.
	 */
	private List<RowWrapper> recursiveGroup(List<ColumnConfig> groups, List<RowWrapper> rows,
			List<GroupRowWrapper> existingGroups, Map<ValidValueObject, Boolean> expandedGroups) {
		if (groups == null || groups.isEmpty())
			return rows;
		ColumnConfig group = groups.get(0);
		List<ColumnConfig> subGroups = groups.subList(1, groups.size());
		List<RowWrapper> newGroupsInThisLevel = new ArrayList<RowWrapper>();
		AttributeType type = group.getColumnAttributeType();
		Map<ValidValueObject, List<RowWrapper>> newGroups = groupRow(rows, group.getAttribute(), type);
		
		// Existing groups are indexed by group value so that each new partition can find its
		// match.
		Map<ValidValueObject, GroupRowWrapper> sortedExistingGroups = collectExistingGroups(existingGroups);
		for (ValidValueObject currentGroup : newGroups.keySet()) {
			if (sortedExistingGroups.containsKey(currentGroup)) {
				// group already available
				List<RowWrapper> newChildGroups = recursiveGroup(subGroups, newGroups.get(currentGroup),
						sortedExistingGroups.get(currentGroup).getGroupChildren(), expandedGroups);
				// Children added to an existing group are appended without re-sorting that group.
				for (RowWrapper childGroup : newChildGroups) {
					sortedExistingGroups.get(currentGroup).addChild(childGroup);
				}
			} else {
				GroupRowWrapper groupRow = createRowWrapper(group, group.getAttribute(), type, currentGroup,
						table.getRootBrowserConfig(), table.getManager(), expandedGroups);
				List<RowWrapper> newChildGroups = recursiveGroup(subGroups, newGroups.get(currentGroup),
						new ArrayList<GroupRowWrapper>(), expandedGroups);
				// A new group's children are sorted before they are attached, with subgroups first
				// in group order.
				newChildGroups = sortRows(newChildGroups);
				for (RowWrapper childGroup : newChildGroups) {
					groupRow.addChild(childGroup);
				}
				newGroupsInThisLevel.add(groupRow);
			}
		}
		return newGroupsInThisLevel;
	}

	/**
	 * sort rows so {@link GroupRowWrapper GroupRowWrappers} come first (and sort by comparable group value)
	 */
	public static List<RowWrapper> sortRows(List<RowWrapper> newChildGroups) {
		//sort so grouped rows are leading the list
		Collections.sort(newChildGroups, new Comparator<RowWrapper>() {
			@Override
			public int compare(RowWrapper o1, RowWrapper o2) {
				// Plain rows compare equal, and Collections.sort is stable, so they keep their
				// incoming order after the groups.
				if(!(o1 instanceof GroupRowWrapper) && !(o2 instanceof GroupRowWrapper)) {
					// ok
					return 0;
				}
				if(o1 instanceof GroupRowWrapper && !(o2 instanceof GroupRowWrapper)) {
					// o1 is before o2
					return -1;
				}
				if(!(o1 instanceof GroupRowWrapper) && o2 instanceof GroupRowWrapper) {
					// o2 is before o1
					return 1;
				}
				// both are  GroupRowWrapper
				GroupRowWrapper groupRowWrapper1 = (GroupRowWrapper) o1;
				GroupRowWrapper groupRowWrapper2 = (GroupRowWrapper) o2;
				// The direction is taken from o1's column; groups sorted together by
				// recursiveGroup come from one column.
				String sort = groupRowWrapper1.getGroup().getParameter(GROUPING_SORT_PARAMETER, "");
				int sortFactor = 1;
				if ("descending".equals(sort) || "desc".equals(sort)) {
					sortFactor = -1;
				}
				
				if(groupRowWrapper1.getGroupComparable() == null && groupRowWrapper2.getGroupComparable() == null)
					return 0;
				// Null values sort before non-null ones when ascending and after them when
				// descending.
				if(groupRowWrapper1.getGroupComparable() == null)
					return sortFactor * -1;
				if(groupRowWrapper2.getGroupComparable() == null)
					return sortFactor * 1;
				
				return  sortFactor * ((GroupRowWrapper) o1).getGroupComparable()
						.compareTo(((GroupRowWrapper) o2).getGroupComparable());
			}
		});
		// The list is sorted in place and the same instance is returned.
		return newChildGroups;
	}

	/**
	 * A later group with the same value replaces an earlier one in the map.
	 */
	private Map<ValidValueObject, GroupRowWrapper> collectExistingGroups(List<GroupRowWrapper> existingGroups) {
		Map<ValidValueObject, GroupRowWrapper> sorted = new HashMap<ValidValueObject, GroupRowWrapper>();
		for (GroupRowWrapper existingGroup : existingGroups) {
			sorted.put(existingGroup.getGroupValue(), existingGroup);
		}
		return sorted;
	}

	@Override
	public void groupTable(EntityModel model, BrowserConfig config) {
		// Replaces the model's whole original row list with freshly grouped rows.
		table.getExtendedTreeTableModel().setOriginalRows(createRowsForModel(model, config));
	}

	public RowWrapper generateRow(EntityTreeNode node, Map<EntityHandle, Boolean> expanded,
			Map<EntityHandle, Boolean> expandable, EntityModel model) {
		EntityHandle handle = node.getEntityHandle();
		RowWrapper row = new RowWrapper(node, model.getRootConfig(), table.getManager());
		for (int idx = 0; idx < node.getChildCount(); idx++) {
			row.addChild(generateRow((EntityTreeNode) node.getChildAt(idx), expanded, expandable, model));
		}

		// Expanded defaults to whether the row has children, and expandable defaults to that
		// expanded value.
		row.setExpanded(get(expanded, handle, row.getChildrenCount() != 0));
		Boolean isExpandable = get(expandable, handle, row.isExpanded());
		// Expandable is only ever set to true here, never cleared.
		if (isExpandable)
			row.setExpandable(true);
		return row;
	}

	@Override
	public List<Command> buildGroupingCommands(MouseEvent e, int tableNumber) {

		// context menu for header
		ArrayList<Command> commands = new ArrayList<Command>();

		Command command;

		JIDETableManager manager = table.getManager();

		int colIndex;

		String display;
		// Table number 1 reads the main table's header and offsets the index by table1's column
		// count, so it points past table1's columns in the visible column list.
		if (tableNumber == 1) {
			JTableHeader header = ((JTableHeader) ((JIDETable) manager.getJIDETable()).getMainTable().getTableHeader());
			colIndex = header.getColumnModel().getColumnIndexAtX(e.getPoint().x);
			display = "" + header.getColumnModel().getColumn(colIndex).getHeaderValue();
			colIndex += manager.getJIDETable().getTable1().getColumnCount();
		} else {
			JTableHeader header = ((JTableHeader) ((JIDETable) manager.getJIDETable()).getTable1().getTableHeader());
			colIndex = header.getColumnModel().getColumnIndexAtX(e.getPoint().x);
			display = "" + header.getColumnModel().getColumn(colIndex).getHeaderValue();
		}

		ColumnConfig[] columnConfigs = manager.getBrowserConfiguration().getVisibleColums();
		ColumnConfig config = columnConfigs[colIndex];

		boolean isColumnGrouped = manager.getJIDETable().getGroupingProvider().isColumnGrouped(config);
		// Adding a group is offered only for a column that is not yet grouped.
		if (!isColumnGrouped) {
			command = CommandFactory.getInstance().get("AddGroupColumnToSimpleGroupTable");
			command.getConfiguration().setDisplay(Translations.get("text.grouptable.group.addgroupcolumn") + ": " + display);
			command.getParameter().setParameter("view", manager.getParentView());
			command.getParameter().setParameter("column", config);
			commands.add(command);
		}

		ColumnConfig[] configs = manager.getJIDETable().getRootBrowserConfig().getVisibleColums();
		boolean groupingActive = false;
		// Builds one remove command per grouped visible column, labelled with its display name;
		// finding any such column also enables the clear command.
		for (ColumnConfig columnConfig : configs) {

			if (manager.getJIDETable().getGroupingProvider().isColumnGrouped(columnConfig)) {
				command = CommandFactory.getInstance().get("RemoveGroupColumnToSimpleGroupTable");
				command.getConfiguration()
						.setDisplay(Translations.get("text.grouptable.group.removegroupcolumn") + ": " + manager.getJIDETable().getRootBrowserConfig().getColumnDisplay(columnConfig));
				command.getParameter().setParameter("view", manager.getParentView());
				command.getParameter().setParameter("column", columnConfig);
				commands.add(command);
				groupingActive = true;
			}
		}

		if (groupingActive) {
			command = CommandFactory.getInstance().get("ClearGroupColumnsToSimpleGroupTable");
			command.getConfiguration().setDisplay(Translations.get("text.grouptable.group.cleargroupcolumns"));
			command.getParameter().setParameter("view", manager.getParentView());
			commands.add(command);
		}

		return commands;
	}

	@Override
	public void expandAllGroups() {
		List<?> originalRows = table.getExtendedTreeTableModel().getOriginalRows();
		// Only top-level group rows are expanded, and each expansion is queued separately on the
		// Swing thread.
		for (Object row : originalRows) {
			if (row instanceof GroupRowWrapper) {
				final GroupRowWrapper rowWrapper = (GroupRowWrapper) row;
				SwingThreadRunner.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.expandRow(rowWrapper.getTreeNode().getEntityHandle(), true);
					}
				});
			}
		}
	}

	@Override
	public void collapseAllGroups() {
		List<?> originalRows = table.getExtendedTreeTableModel().getOriginalRows();
		// Follows the same walk as expandAllGroups, with expansion set to false.
		for (Object row : originalRows) {
			if (row instanceof GroupRowWrapper) {
				final GroupRowWrapper rowWrapper = (GroupRowWrapper) row;
				SwingThreadRunner.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.expandRow(rowWrapper.getTreeNode().getEntityHandle(), false);
					}
				});
			}
		}
	}

	@Override
	public boolean isGroupRow(int row) {
		TreeTable tree = table.getHeaderTable();
		RowWrapper wrapper = ((RowWrapper) tree.getRowAt(row));
		return wrapper instanceof GroupRowWrapper;
	}

	@Override
	public void showGroupPopup(MouseEvent e, int row) {
		// The cast needs row to be a group row, which isGroupRow can check first; the popup is
		// built for the group's node entity and may be null, in which case nothing is shown.
		GroupRowWrapper rowWrapper = (GroupRowWrapper) table.getHeaderTable().getRowAt(row);
		EntityHandle handle = rowWrapper.getTreeNode().getEntityHandle();
		ContextMenu popup = Application.instance().getTypeConfigurationLoader().getPopupForBrowser(table.getManager().getParentView(),
				new EntitySelection(handle), table.getManager().getEntityModel().getRootConfig().getName(),
				new Command[0], Application.instance().getCurrentPerspectiveName());
		if (popup != null) {
			popup.display(e);
		}

	}
}
