package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Helper class to access the grid's internals. <br> Rationale: The grid is internally realized with a form and a panel and
 * used FormLayout row and column specifications. Consequently, external access to components uses this internal form. The
 * external grid coordinates are quite abstract: <ul> <li>Components are conceptually placed in a grid ignoring any gaps.
 * Hence, internal FormLayout row or column specs are frequently placed in intermediate gaps which are to be captured by
 * external grid coordinates. <li> The label is conceptually position expected to be adjacent to its content component on the
 * label orientation side. Hence, internal FormLayout rows or columns like appropriate padding spaces must be ignored if the
 * label occupies a standalone row, column or grid cell position. <br>Position constraints not yielding a standalone position
 * will be ignored. <li> Field highlighting should cover the component as closely as possible. Consequently,
 * component-adjacent FormLayout columns or rows related to the border and padding need to be accounted for. </ul> This class
 * mainly encapsulates the mapping from public grid coordinates to grid internals in a central location.
 */
class _GridTools {
	/** Number of internal expansion columns */
	public static final int INTERNAL_COLUMNS = 10;
	/**
	 * Internal rows per basic row, the vertical counterpart of INTERNAL_COLUMNS; it must match the
	 * length of ROW_TEMPLATE.
	 */
	public static final int INTERNAL_ROWS = 5;

	/** Column where to put inter-component spacers */
	public static final int INTER_COL_OFFSET = 5;
	/** Row where to put inter-component spacers */
	public static final int INTER_ROW_OFFSET = 3;
	/** Column where to put standard components */
	public static final int COMPONENT_COL_INDEX = 5;
	/** Row where to put standard components */
	public static final int COMPONENT_ROW_INDEX = 2;

	/** Position of additional spacer to ensure a dense icon column */
	public static final int PRE_LABEL_SPACER_COL_OFFSET = 5;

	/** Location of the label */
	public static final int LABEL_COL_OFFSET = 4;
	/**
	 * Row offset of the label when it sits north or south of its component.
	 */
	public static final int LABEL_ROW_OFFSET = 2;

	/** Position of additional label spacer to ensure a minimum distance. */
	public static final int LABEL_SPACER_COL_OFFSET = 3;
	/**
	 * Row offset of the label spacer for north or south labels.
	 */
	public static final int LABEL_SPACER_ROW_OFFSET = 1;

	/** Location of any icon */
	public static final int ICON_COL_OFFSET = 2;
	/**
	 * Row offset of the icon when it sits north or south of its component.
	 */
	public static final int ICON_ROW_OFFSET = 2;

	/** Position of additional icon spacer to ensure a minimum distance. */
	public static final int ICON_SPACER_COL_OFFSET = 1;
	/**
	 * Row offset of the icon spacer for north or south positions.
	 */
	public static final int ICON_SPACER_ROW_OFFSET = 1;

	/** Column separater spacing */
	public static final String INTER_COL_SPACING = "5dlu";
	/** Row separater spacing */
	public static final String INTER_ROW_SPACING = "3dlu";

	/**
	 * Row separator spacing used when a small inter-row spacer is requested; it takes precedence
	 * over any custom spacing.
	 */
	public static final String SMALL_INTER_ROW_SPACING = "1px";
	/** Row separater spacing for SPREADROWS */
	public static final String ROW_SPACING = "10dlu";

	/** Spacing between text and component within a cell */
	public static final String INTER_COMPONENT_SPACING = "2dlu";

	/** Row sped providing a minimum dimension/size */
	public static final String COMPONENT_SPACING = "max(p;10dlu)";

	/** Template specifying the number of available columns */
	static final String[] COLUMN_TEMPLATE = { "p", "p", "p", "p", "p", "p", "p", "p", "p", "p" };

	/** Template specifying the number of available rows */
	static final String[] ROW_TEMPLATE = { "p", "p", "p", "p", "p" };

	// --------------------------------------------------------------------------

	static Point mapPositionToInternal(Point basic) {
		// Positions and extents share mapBasicToInternal, so a grid rectangle's origin and size
		// always follow the same stride.
		return mapBasicToInternal(basic);
	}

	/**
	 * Maps the first and last basic cell and spans the internal range between them, so inner gaps
	 * and spacer lines are counted in the extent. For example, basic x=1 with width 2 maps to
	 * internal 7 and 18, giving width 12.
	 */
	static Point mapExtentToInternal(Point position, Point size) {
		Point intStart = mapBasicToInternal(position);
		// The -1 selects the last occupied basic cell rather than the one after it. A size of 0 or
		// less would therefore give a non-positive extent.
		Point intEnd = mapBasicToInternal(new Point(position.x + size.x - 1, position.y + size.y - 1));
		return new Point(intEnd.x - intStart.x + 1, intEnd.y - intStart.y + 1);
	}

	static Rectangle moveToLabelPosition(IFieldComponent component, Rectangle rect) {
		moveRectangleToPosition(rect, component, LABEL_COL_OFFSET, LABEL_ROW_OFFSET);
		return rect;
	}

	static Rectangle moveToIconPosition(IFieldComponent component, Rectangle rect) {
		moveRectangleToPosition(rect, component, ICON_COL_OFFSET, ICON_ROW_OFFSET);
		return rect;
	}

	/**
	 * Moves the given rectangle to the position as specified by the given component.
	 */
	static void moveRectangleToPosition(Rectangle rect, IFieldComponent component, int horizontalOffset, int verticalOffset) {
		// The offsets are applied against the side named by the label position. West and north
		// subtract from the origin; east and south start from the far edge.
		if (component.getLabelPosition() == GridDirection.WEST) {
			rect.setLocation(rect.x - horizontalOffset, rect.y);
		} else if (component.getLabelPosition() == GridDirection.EAST) {
			// The far edge is x + width - 1, so an east label at offset 4 lands 4 columns right of
			// the last occupied internal column.
			rect.setLocation(rect.x + rect.width + horizontalOffset - 1, rect.y);
		} else if (component.getLabelPosition() == GridDirection.NORTH) {
			rect.setLocation(rect.x, rect.y - verticalOffset);
		} else if (component.getLabelPosition() == GridDirection.SOUTH) {
			rect.setLocation(rect.x, rect.y + rect.height - 1 + verticalOffset);
		} else {
			// Any label position other than the four compass directions, including null, is
			// rejected here. Label and icon rects cannot be computed for such components.
			throw new IllegalStateException(component + " has no valid label position");
		}
	}

	/**
	 * Computes the number of separators for the given content size.
	 */
	static int getSeparatorCount(int basic) {
		// n cells are separated by n - 1 gaps; a value of 1 gives 0.
		return basic - 1;
	}

	/**
	 * Returns the centered internal start position for the basic size. The result needs to be increased by the number of
	 * separators to account for intercomponent padding.
	 */
	static int getCenteredInternal(int basic, boolean vertical) {
		// Each basic step advances by the internal template size (10 columns or 5 rows) and starts
		// at the component index. Basic 2 horizontally gives 10 + 5 + 1 = 16.
		return (basic - 1) * (vertical ? INTERNAL_ROWS : INTERNAL_COLUMNS) + (vertical ? COMPONENT_ROW_INDEX
				: COMPONENT_COL_INDEX) + 1;
	}

	/**
	 * Maps the given size to internal coordinates
	 */
	static int mapToInternal(int basic, boolean vertical) {
		// Adds one separator line per preceding cell. Horizontally this gives a stride of 11 per
		// basic column, so basic 1 maps to 6 and basic 2 to 17.
		return getCenteredInternal(basic, vertical) + getSeparatorCount(basic);
	}

	/**
	 * Maps the given size to internal coordinates
	 */
	static Point mapBasicToInternal(Point basic) {
		// The extra +1 yields 1-based FormLayout indices. Basic (1,1) maps to internal (7,4), and
		// (2,2) maps to (18,10).
		return new Point(mapToInternal(basic.x, false) + 1, mapToInternal(basic.y, true) + 1);
	}

	static Rectangle getComponentRect(IFieldComponent component) {
		// The container must already know this component, because position and size come from it.
		Point position = component.getContainer().getPosition(component);
		Point size = component.getContainer().getSize(component);
		// Returns a new Rectangle on each call, so callers may move and resize it freely.
		return getInternalRect(position, size);
	}

	static Rectangle getInternalRect(Point position, Point size) {
		Point origin = mapPositionToInternal(position);
		Point extent = mapExtentToInternal(position, size);
		return new Rectangle(origin.x, origin.y, extent.x, extent.y);
	}

	/**
	 * Returns the internal rectangle of the component's label.
	 */
	static Rectangle getLabelRect(IFieldComponent component) {
		// Moving is done on the full component rect so that the east and south offsets use its
		// width and height before it is shrunk.
		Rectangle rectangle = moveToLabelPosition(component, getComponentRect(component));

		// A label occupies a single internal cell whatever the component's span.
		rectangle.setSize(1, 1);
		return rectangle;
	}

	/**
	 * Returns the internal rectangle of the component's icon.
	 */
	static Rectangle getIconRect(IFieldComponent component) {
		Rectangle rectangle = moveToIconPosition(component, getComponentRect(component));

		// An icon occupies a single internal cell, like the label.
		rectangle.setSize(1, 1);
		return rectangle;
	}

	// --------------------------------------------------------------------------

	static JPanel createRowSpreader() {
		// Uses the larger ROW_SPACING so rows are spread apart when SPREADROWS is in effect.
		return createSpacer(new FormLayout("p", ROW_SPACING));
	}

	static JPanel createInterRowSpacer() {
		return createInterRowSpacer(false);
	}

	static JPanel createInterRowSpacer(boolean small) {
		return createInterRowSpacer(small, INTER_ROW_SPACING);
	}

	static JPanel createInterRowSpacer(boolean small, String interRowSpacing) {
		// The small flag wins over the given spacing. A null spacing falls back to
		// INTER_ROW_SPACING further down.
		return createInterRowSpacer(small ? SMALL_INTER_ROW_SPACING : interRowSpacing);
	}

	static JPanel createInterRowSpacer(String interRowSpacing) {
		// A null spacing means the default inter-row spacing.
		return createSpacer(new FormLayout("p", interRowSpacing == null ? INTER_ROW_SPACING : interRowSpacing));
	}

	static JPanel createInterColumnSpacer() {
		return createInterColumnSpacer(INTER_COL_SPACING);
	}

	static JPanel createInterColumnSpacer(String interColumnSpacing) {
		// A null spacing means the default inter-column spacing.
		return createSpacer(new FormLayout(interColumnSpacing == null ? INTER_COL_SPACING : interColumnSpacing, "p"));
	}

	// --------------------------------------------------------------------------

	private static JPanel createSpacer(FormLayout layout) {
		JPanel spacer = new JPanel(layout);
		// Non-opaque, so spacers never paint over the grid's background.
		spacer.setOpaque(false);
		return spacer;
	}

	static JPanel createIntraColumnSpacer() {
		return createSpacer(new FormLayout(INTER_COMPONENT_SPACING, "p"));
	}

	static JPanel createIntraRowSpacer() {
		return createSpacer(new FormLayout("p", INTER_COMPONENT_SPACING));
	}

	static JPanel createComponentSpreader(final boolean vertical, int index) {
		// The label shows the row or column index, and COMPONENT_SPACING keeps the spreader at
		// least 10dlu along the grid axis.
		JLabel label = new JLabel("" + index);
		FormLayout layout = vertical ? new FormLayout("r:p, " + INTER_COMPONENT_SPACING, COMPONENT_SPACING) : new FormLayout(
				"c:" + COMPONENT_SPACING, "p, " + INTER_COMPONENT_SPACING);
		JPanel spacer = new JPanel(layout);
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, spacer);
		builder.add(label, new CellConstraints().xy(1, 1));
		spacer.setOpaque(false);
		label.setOpaque(false);
		return spacer;
	}

	// --------------------------------------------------------------------------

	/**
	 * Single method to encapsulate internal allocations tracking.
	 * 
	 * @see com.jgoodies.forms.builder.DefaultFormBuilder#add(java.awt.Component, CellConstraints)
	 */
	static void add(DefaultFormBuilder builder, JComponent c, CellConstraints cc) {
		// All grid placements go through here so allocation tracking has a single entry point.
		builder.add(c, cc);
	}

	static void addColumnSpacer(DefaultFormBuilder builder, CellConstraints cc, int index, JPanel defaultSpacer) {
		// INTER_COL_OFFSET places the spacer between components. For index 1 this is internal
		// column 7 + 5 = 12 in row 1.
		add(builder, defaultSpacer, cc.xy(_GridTools.getSpacerPosition(false, index).x + INTER_COL_OFFSET, 1));
	}

	static void addRowSpacer(DefaultFormBuilder builder, CellConstraints cc, int index, JPanel defaultSpacer) {
		// For index 1 the spacer goes in internal row 4 + 3 = 7 in column 1.
		add(builder, defaultSpacer, cc.xy(1, _GridTools.getSpacerPosition(true, index).y + INTER_ROW_OFFSET));
	}

	/**
	 * Returns the position either in column or row dimension depending of 'vertical' to place a spacer for the given index.
	 */
	private static Point getSpacerPosition(boolean vertical, int index) {
		// Only the coordinate along the requested axis is meaningful; the other one is reset to 1
		// below.
		Point position = _GridTools.mapPositionToInternal(vertical ? new Point(1, index) : new Point(index, 1));

		// Set component position (1-based) related to lines being inserted
		if (vertical) {
			position.x = 1;
		} else {
			position.y = 1;
		}
		return position;
	}

	static Point getBasicIntercomponentSpacerPosition(boolean vertical, int index) {
		Point position = _GridTools.mapPositionToInternal(vertical ? new Point(1, index) : new Point(index, 1));

		// Set component position (1-based) related to lines being inserted
		if (vertical) {
			position.x = 1;
		} else {
			position.y = 1;
		}

		return position;
	}

}
