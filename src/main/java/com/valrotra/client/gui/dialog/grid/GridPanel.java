/*
 * Tracks where the mouse is over a grid layout and reports it as PositionInfo values: the hover
 * position in info and the clicked position in selection. The mouse listeners send each event to
 * getPositionInfo. That method matches the point against the GridMapper's column and row bounds,
 * the child component under the point and the nested containers holding it. Hover changes repaint
 * only when the renderer shows info, while selection changes always repaint, and a popup trigger
 * can open the GridPopup. Each paint first refreshes the mapper from the live layout, then hands
 * drawing to the GridRenderer.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/*
 * Representación de panel para Grid Container
 */
class GridPanel extends JPanel {


	private static Logger log = Logger.getLogger(GridPanel.class);

	private GridContainer container;

	private GridMapper mapper;

	private boolean popupOnDisplay;

	private GridRenderer renderer;

	private GridPopup popup;

	/**
	 * The popup trigger is checked on press, release and click because the event that carries it
	 * differs by platform; each of these events also refreshes the hover position.
	 */
	private MouseListener listener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			handlePopupRelatedEvent(e);
			handleClickRelatedEvent(e);
			handleMoveRelatedEvent(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			handlePopupRelatedEvent(e);
			handleMoveRelatedEvent(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			handlePopupRelatedEvent(e);
			handleMoveRelatedEvent(e);
		}

		// While a popup is shown, entering, leaving and moving leave the hover position unchanged.
		@Override
		public void mouseEntered(MouseEvent e) {
			if (!popupOnDisplay) {
				handleMoveRelatedEvent(e);
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (!popupOnDisplay) {
				handleMoveRelatedEvent(e);
			}
		}
	};

	private MouseMotionListener motionListener = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			super.mouseDragged(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if (popupOnDisplay) {
				return;
			}
			handleMoveRelatedEvent(e);
		}
	};

	/**
	 * Hover position, replaced by a new object on each change; selection holds the last clicked
	 * position.
	 */
	PositionInfo info = new PositionInfo();

	PositionInfo selection = new PositionInfo();

	boolean showSelection;

	public GridPanel(GridContainer container, GridMapper mapper, boolean isEditor) {
		this.container = container;
		this.mapper = mapper;

		this.renderer = new GridRenderer(container);
		this.popup = new GridPopup(container, this);

		if (isEditor) {
			// as editor fields is shown
			renderer.showInfo = true;
			// as editor selection is always visible
			renderer.showSelection = true;
		} else {
			renderer.showInfo = false;
			renderer.showSelection = false;
		}

		this.setOpaque(!isEditor);

		this.addMouseListener(listener);
		this.addMouseMotionListener(motionListener);
	}

	/**
	 * A new position replaces the stored one only when equals reports a difference, and a repaint
	 * follows only if the renderer draws hover info.
	 */
	private void handleMoveRelatedEvent(MouseEvent e) {
		PositionInfo current = getPositionInfo(e, null);
		if (current.equals(info)) {
			return;
		}
		info = current;
		if (renderer.showInfo) {
			repaint();
		}
	}

	private void handlePopupRelatedEvent(MouseEvent e) {

		// The selection is updated before the check, so any popup trigger moves it, but the popup
		// opens only when the hover position's getGrid() is non-null.
		if (e.isPopupTrigger()) {
			updateSelection(e);
			if (info.getGrid() == null) {
				return; // only on content
			}
			popup.show(e);
		}
	}

	private void handleClickRelatedEvent(MouseEvent e) {
		// select on left click
		if (e.getButton() == MouseEvent.BUTTON1) {
			updateSelection(e);
		}
	}

	private void updateSelection(MouseEvent e) {
		PositionInfo current = getPositionInfo(e, null);
		if (current.equals(selection)) {
			return;
		}
		selection = current;
		repaint();
	}

	void setPopupOnDisplay(boolean popupOnDisplay) {
		this.popupOnDisplay = popupOnDisplay;
	}

	/**
	 * Takes the deepest component under the point and climbs to its ancestor that is a direct
	 * child of parent, so nested widgets resolve to the component looked up in the grid layout
	 * manager. It returns parent when no child is hit.
	 */
	private Component getComponent(MouseEvent e, Component parent) {
		Point p = e.getPoint();
		Component component = SwingUtilities.getDeepestComponentAt(parent, p.x, p.y);

		if (component == null) {
			return null;
		}
		if (component == parent) {
			return component;
		}
		while (component.getParent() != null && component.getParent() != parent) {
			component = component.getParent();
		}
		return component;
	}

	/**
	 * Resets and reuses a given object, or creates one when it is null; every caller in this class
	 * passes null.
	 */
	private PositionInfo getInfo(PositionInfo info) {
		if (info == null) {
			return new PositionInfo();
		}
		info.reset();
		return info;
	}

	private PositionInfo getPositionInfo(MouseEvent e, PositionInfo info) {
		Component parent = container.getContent();

		PositionInfo result = getInfo(info);

		Point p = e.getPoint();

		GridMapper mapper = this.mapper;

		// An invalid or empty mapper yields a position with nothing set.
		if (!mapper.isValid()) {
			return result;
		}
		if (mapper.columnCount == 0 || mapper.rowCount == 0) {
			return result;
		}

		// Columns are scanned left to right. A column containing x is the hit, the first column
		// starting to the right of x becomes eastColumn, and each column ending to the left
		// overwrites westColumn, which leaves the nearest one. For example, x between columns 2
		// and 3 of 4 gives westColumn 2, eastColumn 3 and no column hit.
		for (int columnIndex = 1; columnIndex <= mapper.columnCount; columnIndex++) {
			ColumnInfo column = mapper.getColumnInfo(columnIndex);

			// check if column is hit by position
			if (p.x >= column.westFrom && p.x <= column.eastTo) {
				result.column = column;
				continue;
			}

			if (p.x < column.westFrom) {
				if (result.eastColumn == null) {
					result.eastColumn = column;
					continue;
				}
			}
			if (p.x > column.eastTo) {
				result.westColumn = column;
				continue;
			}

		}

		// The same scan runs vertically: southRow is the first row below y, and northRow is the
		// last row above it.
		for (int rowIndex = 1; rowIndex <= mapper.rowCount; rowIndex++) {
			RowInfo row = mapper.getRowInfo(rowIndex);
			if (p.y >= row.northFrom && p.y <= row.southTo) {
				result.row = row;
				continue;
			}
			if (p.y < row.northFrom) {
				if (result.southRow == null) {
					result.southRow = row;
					continue;
				}
			}
			if (p.y > row.southTo) {
				result.northRow = row;
				continue;
			}
		}

		// if we have a full hit also fill cell info
		if (result.row != null && result.column != null) {
			// yes, hit on cell
			result.cell = mapper.getCell(result.column.getColumn(), result.row.getRow());
		}

		// check for hit on field
		if ((result.row != null || (result.northRow != null && result.southRow != null))
				&& (result.column != null || (result.westColumn != null && result.eastColumn != null))) {
			// This lookup runs only when the point is inside a row or between two rows, and
			// likewise for columns, so points in the outer margins never resolve to a field.
			Component component = getComponent(e, parent);
			// we have a hit
			if (component != null) {
				result.field = container.getGridLayoutManager().get(component);
			}
		}

		// A field hit takes priority over the cell it lies in.
		if (result.isFieldHit() && result.isCellHit()) {
			result.cell = null;
		}
		
		// The selected field is used to fill all necessary information
		if (result.isFieldHit()) {
			// The chain is ordered outermost first, because each parent is inserted at the front.
			IGridContainerComponent container = result.field.getContainer();
			ArrayList<IGridContainerComponent> chain = new ArrayList<IGridContainerComponent>();
			while (container != null) {
				chain.add(0, container);
				container = container.getContainer();
			}

			result.containerChain = chain.toArray(new IGridContainerComponent[0]);
		} else if (result.isCellHit()) {
			int column = result.cell.getColumn();
			int row = result.cell.getRow();

			ArrayList<IGridContainerComponent> chain = new ArrayList<IGridContainerComponent>();
			chain.add(this.container.getGridComponent());
			addHitContainer(column, row, chain, this.container.getGridComponent());

			result.containerChain = chain.toArray(new IGridContainerComponent[0]);
		} else if (result.isEastEndColumnHit() || result.isWestEndColumnHit() || result.isSouthEndRowHit() || result.isNorthEndRowHit()) {
			result.containerChain = new IGridContainerComponent[] { this.container.getGridComponent() };
		} else {
			// In a gap, the position becomes the earlier index plus 0.5, for example 2.5 after
			// column 2. Rectangle.contains then tests it against each container's half-open span
			// from pos up to pos plus size.
			double column = (result.isColumnHit()) ? result.getColumn().getColumn() : result.getWestColumn().getColumn() + 0.5;
			double row = (result.isRowHit()) ? result.getRow().getRow() : result.getNorthRow().getRow() + 0.5;

			ArrayList<IGridContainerComponent> chain = new ArrayList<IGridContainerComponent>();
			chain.add(this.container.getGridComponent());
			addHitContainer(column, row, chain, this.container.getGridComponent());

			result.containerChain = chain.toArray(new IGridContainerComponent[0]);
		}

		return result;
	}

	/*
	 * collect the nested containers which contain given position
	 */
	private void addHitContainer(double column, double row, ArrayList<IGridContainerComponent> chain, IGridContainerComponent container) {
		// Descends depth first but follows only the first subcontainer containing the point at
		// each level, appending it after its parent.
		ArrayList<IGridContainerComponent> containers = container.getContainers();
		for (IGridContainerComponent subcontainer : containers) {
			Point pos = container.getPosition(subcontainer);
			Point dim = container.getSize(subcontainer);
			Rectangle rect = new Rectangle(pos.x, pos.y, dim.x, dim.y);
			if (rect.contains(column, row)) {
				chain.add(subcontainer);
				// check childs
				addHitContainer(column, row, chain, subcontainer);
				// if we have an hit exit loop -> no more other container in that row and column
				return;
			}
		}
	}

	public PositionInfo getPositionInfo() {
		return PositionInfo.copy(info);
	}

	/**
	 * Returns a copy, unchanged when the grid component's type is GRID. Otherwise a separator
	 * field directly in a group, or a cell in a group, becomes the cell at its column and row, or
	 * at its west or north neighbour when the point was in a gap. Its chain is rebuilt from the
	 * group child covering that column.
	 */
	public PositionInfo getSelection() {
		PositionInfo selection = PositionInfo.copy(this.selection);

		if (container.getGridComponent().getType() == GridComponentType.GRID) {
			return selection;
		}

		// only as not grid container most likely selection are situation including fields and containers

		if (selection.isFieldHit()) {
			if ((selection.field.getType() == GridComponentType.SEPARATOR)
					&& (selection.getContainer().getType() == GridComponentType.GROUP)) {
				// at separator field as direct child of group the provided selection may be a field and a column. Both encloses
				// more than one column so check that the special location information is resolve accordingly.
				// The point of interest is the left position of any enclosing column.
				// assign to full column
				int column = (selection.isColumnHit()) ? selection.getColumn().getColumn() : selection.getWestColumn().getColumn();
				int row = (selection.isRowHit()) ? selection.getRow().getRow() : selection.getNorthRow().getRow();
				return createPositionInfoForColumn(selection, column, row);
			} else {
				return selection;
			}
		} else if (selection.isCellHit()) {
			if (selection.getContainer().getType() == GridComponentType.GROUP) {
				return createPositionInfoForColumn(selection, selection.getColumn().getColumn(), selection.getRow().getRow());
			} else {
				return selection;
			}
		} else {
			return selection;
		}
	}

	/**
	 * A child covers column when pos.x <= column <= pos.x + width - 1; for example, pos.x 3 with
	 * width 2 covers columns 3 and 4. If several children match, the last one in list order wins.
	 */
	private PositionInfo createPositionInfoForColumn(PositionInfo selection, int column, int row) {
		IGridContainerComponent container = selection.getContainer();
		
		// but column may be just a part not the full column -> so we try to find the origin column, by case
		ArrayList<IGridContainerComponent> list = container.getContainers();
		
		IGridContainerComponent hitColumn = null;
		for (IGridContainerComponent containerComponent : list) {
			Point pos = container.getPosition(containerComponent);
			Point dim = container.getSize(containerComponent);
			if ((pos.x <= column) && (column <= pos.x + dim.x - 1)) {
				hitColumn = containerComponent;
			}
		}
		PositionInfo info = createCellPositionInfo(column, row);
		info.containerChain = getChain(selection, hitColumn);
		return info;
	}

	private PositionInfo createCellPositionInfo(int column, int row) {
		PositionInfo info = new PositionInfo();
		info.row = mapper.getRowInfo(row);
		info.column = mapper.getColumnInfo(column);
		info.cell = mapper.getCell(column, row);
		return info;
	}

	/**
	 * Without a covering child the chain holds only the selection's grid; otherwise it runs from
	 * the outermost container down to startContainer.
	 */
	private IGridContainerComponent[] getChain(PositionInfo selection, IGridContainerComponent startContainer) {
		if (startContainer == null) {
			return new IGridContainerComponent[] { selection.getGrid() };
		} else {
			ArrayList<IGridContainerComponent> chain = new ArrayList<IGridContainerComponent>();
			IGridContainerComponent container = startContainer;
			while (container != null) {
				chain.add(0, container);
				container = container.getContainer();
			}
			return chain.toArray(new IGridContainerComponent[0]);
		}
	}

	/**
	 * Resets the selection in place without repainting.
	 */
	public void clearSelection() {
		selection.reset();
	}

	void dump(int[] rows, String s) {
		StringBuffer text = new StringBuffer();
		for (int row : rows) {
			text.append(row).append("  ");
		}
		log.info(rows.length + " " + s + " ::: " + text);

	}

	public void setShowGrid(boolean showGrid) {
		renderer.showGrid = showGrid;
	}

	/**
	 * The mapper is refreshed on every paint so that bounds follow the current layout. Any failure
	 * is logged, and the overlay is skipped instead of breaking painting.
	 */
	private boolean shouldPaint() {
		try {
			mapper.update();
		} catch (Exception e) {
			log.error("Error updating GridInfo", e);
			return false;
		}
		return mapper.isValid();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (shouldPaint()) {
			renderer.paint(g, this);
		}
	}

	public boolean isShowSelection() {
		return renderer.isShowSelection();
	}

	public void setShowSelection(boolean showSelection) {
		renderer.setShowSelection(showSelection);
	}
}
