/*
 * Models one grid of a dialog form. It reads its row and column layout and its child cells from a
 * configuration node, writes them back, and renders them through a GridContainer created on first
 * layout, wrapped either in a collapsible pane or under a titled separator. Editing operations
 * move, resize and insert rows or columns in 1-based cell coordinates, checked by isValid against
 * the current counts in gridData. Adding or removing cells sets the cell's container and notifies
 * the registered IComponentListeners, and label alignment and position fall back to the parent tab
 * when they are not set here.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.FormGenerator;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.BasicLayoutInfo;
import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.dialog.grid.GridData;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.IComponentListener;
import com.valrotra.client.gui.dialog.model.LabelComponent;
import com.valrotra.client.gui.dialog.model.SeparatorComponent;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.tools.IUiUpdateListener;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * this objects presents the whole internal grid of a form
 */
public class GridComponent extends AbstractGridContainerComponent implements ILayouter
{
	private static Logger log = Logger.getLogger(GridComponent.class);
	
	protected boolean grow;
	protected boolean collapsible = false;
	/**
	 * Initial state handed to the collapsible pane; it only matters when collapsible is true, and
	 * it starts as collapsed.
	 */
	protected boolean collapsed = true;
	protected String icon = "";
	protected boolean evenColumns;
	protected boolean smallRowGap;
	/**
	 * Passed together with smallRowGap to the GridContainer only when that container is first
	 * created in getContent.
	 */
	protected boolean spreadFirstRow = true;
	protected boolean indentFirstColumn = true;
	
	
	/**
	 * Handler given to FormGenerator.createCollapsiblePane that ignores UI updates; visibility
	 * changes are handled by the pane listener that createCollapsiblePane adds.
	 */
	private static final IUiUpdateListener EMPTY_HANDLER = new IUiUpdateListener()
	{
		@Override
		public void uiUpdated(JComponent component)
		{
		}};
	
	/**
	 * Row and column layout; stays null if the configuration could not be read in the first
	 * constructor, which storeComponent checks for.
	 */
	protected GridData gridData;

	/**
	 * Null until the first call to layout, then reused, so getGridContainer returns null before
	 * the grid has been laid out.
	 */
	private GridContainer gridContainer;
	
	public GridComponent(TabComponent _parent, CfgNode cfg)
	{
		// The superclass receives null as parent; the tab is kept in this class's own parent field
		// instead.
		super(null, cfg);
		/*
		 * creates new layout data for this component by reading in the
		 * column and row information of the configuration node
		 */
		try
		{
			gridData = new GridData(
				new BasicLayoutInfo(cfg, "columns", "c"), 
				new BasicLayoutInfo(cfg, "rows", "r"));
			// The spacing attributes are passed as null when cfg does not define them.
			gridData.setInterColumnSpacing(cfg.getAttribute("interColumnSpacing", null));
			gridData.setInterRowSpacing(cfg.getAttribute("interRowSpacing", null));
			log.debug("loaded layout for grid");
			log.debug("columns ::: "+ gridData.getBasicColumns());
			log.debug("rows ::: "+ gridData.getBasicRows());
		}
		catch (CfgException e)
		{
			// A failed read is only logged, so the grid goes on with gridData left null.
			log.error("Error loading layout data.", e);
		}
		this.parent = _parent;
	}
	
	/*
	 * creates a grid using already existing layout data
	 */
	public GridComponent(TabComponent _parent, CfgNode cfg, GridData gridData)
	{
		super(null, cfg);
		// The reference is stored as given, so later row and column edits change the same GridData
		// for every holder.
		this.gridData = gridData;
		this.parent = _parent;
	}
	
	private static final String INDENT_FIRST_COLUMN = "indentFirstColumn";

	protected TabComponent parent;
	public void setParent(TabComponent _parent)
	{
		this.parent = _parent;
	}
	
	/**
	 * Reads the display flags after the superclass load. A missing attribute keeps the flag's
	 * current value, except that indentFirstColumn falls back to true and icon to an empty string;
	 * smallRowGap and spreadFirstRow are not read here.
	 */
	@Override
	public void load(CfgNode cfg, 
						EntityType dialogType, 
						Dialog preset,
						boolean entityInfo,
						FormComponent.DefaultTypeProvider defaultTypeProvider)
	{
		super.load(cfg, dialogType, preset, entityInfo,defaultTypeProvider);
		grow = Getter.getBooleanAttribute(cfg, "grow", grow);
		collapsible = Getter.getBooleanAttribute(cfg,"collapsible", collapsible);
		collapsed = Getter.getBooleanAttribute(cfg, "collapsed", collapsed);
		indentFirstColumn = Getter.getBooleanAttribute(cfg, INDENT_FIRST_COLUMN, true);
		icon = cfg.getAttribute("icon", "");
		evenColumns = Getter.getBooleanAttribute(cfg, "evenColumns", evenColumns);
	}

	@Override
	public CfgNode createNode()
	{
		ListNode node = new ListNode("grid");
		storeComponent(node);
		return node;
	}
	
	/**
	 * icon, collapsed, collapsible and evenColumns are always written, while indentFirstColumn is
	 * written only when false and grow only when true. A missing indentFirstColumn reads back as
	 * true in load. Nested containers are stored before field components, each as its own child
	 * node.
	 */
	@Override
	public void storeComponent(CfgNode node)
	{
		super.storeComponent(node);
		node.setAttribute("icon", icon);
		node.setAttribute("collapsed", Boolean.toString(collapsed));
		node.setAttribute("collapsible", Boolean.toString(collapsible));
		node.setAttribute("evenColumns", Boolean.toString(evenColumns));
		if (!indentFirstColumn)
		{
			node.setAttribute(INDENT_FIRST_COLUMN, "false");
		}
		if (grow)
		{
			node.setAttribute("grow", "true");
		}
		if (gridData != null)
		{
			gridData.getBasicColumns().store(node);
			gridData.getBasicRows().store(node);
		}
		
		for(IGridContainerComponent container:containers)
		{
			node.addChild(container.createNode());
		}
		for(IFieldComponent component:components)
		{
			node.addChild(component.createNode());
		}
	}
	
	/**
	 * Builds the grid content before wrapping it, so a collapsible pane, a separator panel or the
	 * bare content all show the same container.
	 */
	@Override
	public JComponent layout(TabComponent component, 
							 IDialogProvider formPanel, 
							 final JPanel topPanel)
	{
		final IGuiContext context = formPanel.getGuiContext();
		final ILocal local = context.getManager().loadLocal(this.getNode());
		final JComponent content = this.getContent(formPanel, context, local);
		if(collapsible)
		{
			return createCollapsiblePane(context, local, content, topPanel);
		}
		else
		{
			// this grid will display a separator, when a name is given
			return (getInternalName() == null) ? content
					 								 				 : createSeparatedPane(formPanel, context, local, content);
		}
	}
	
	/*
	 * either gets or updates a grid container
	 */
	private JComponent getContent(IDialogProvider formPanel, IGuiContext context, ILocal local)
	{
		// Later layout calls refresh the existing container with updateLayout(true); smallRowGap
		// and spreadFirstRow are not passed again.
		if(this.gridContainer == null)
		{
			this.gridContainer = new GridContainer(this, formPanel, context, local, this.smallRowGap, this.spreadFirstRow);
		}
		else
		{
			this.gridContainer.updateLayout(true);
		}
		
		
		return this.gridContainer.getComponent();
	}
	
	private CollapsiblePane createCollapsiblePane(IGuiContext context, 
									 		   ILocal local, 
									 		   final JComponent content,
									 		   final JPanel topPanel)
	{
		final CollapsiblePane panel =  FormGenerator.createCollapsiblePane(context, 
				   local, 
				   content, 
				   Translations.get(getName()),
				   icon,
				   collapsed,
				   EMPTY_HANDLER);
		// Expanding or collapsing toggles the content's visibility and then revalidates and
		// repaints the pane, the content and the enclosing top panel, so Swing recomputes the
		// space the grid takes.
		panel.addCollapsiblePaneListener
		(
			new CollapsiblePaneAdapter()
			{
				@Override
				public void paneExpanded(CollapsiblePaneEvent collapsiblePaneEvent)
				{
					content.setVisible(true);
					panel.revalidate();
					panel.repaint();
					content.revalidate();
					content.repaint();
					topPanel.revalidate();
					topPanel.repaint();
				}
				
				public void paneCollapsed(CollapsiblePaneEvent collapsiblePaneEvent)
				{
					content.setVisible(false);
					panel.revalidate();
					panel.repaint();
					content.revalidate();
					content.repaint();
					topPanel.revalidate();
					topPanel.repaint();
				}
			}
		);
		return panel;
	}
	
	private JPanel createSeparatedPane(IDialogProvider formPanel, 
										  IGuiContext context, 
										  ILocal local, 
										  JComponent content)
	{
		final JPanel panel = ComponentFactory.PANEL.create(context, local);
		final JComponent separator = FormGenerator.createSeparator(
										context, local, 
										formPanel.getTranslations().translate(this.attributeType.getName()));
		// One column filling the width; the first row takes the separator's preferred height and
		// the second row grows to hold the grid content.
		final DefaultFormBuilder builder = 
			new DefaultFormBuilder(
				new FormLayout(
					"fill:pref:grow", 
					"pref, fill:pref:grow"), panel);
		final CellConstraints cc = new CellConstraints();
		// add separator
		builder.add(separator, cc.xy(1, 1));
		// add grid
		builder.add(content, cc.xy(1, 2));
		return panel;
	}

	protected String getInternalName()
	{
		return this.attributeType.getName();
	}

	@Override
	public String getRowLayout()
	{
		// Row spec this grid gets in its enclosing layout: with grow it fills and takes extra
		// height, otherwise it keeps its preferred height.
		return this.grow ? "fill:default:grow" : "pref";
	}

	public IFieldComponent[] getFieldComponents()
	{
		// Returns a new array, so the loops in appendColumn, insertRow and the others iterate over
		// a snapshot of components.
		return components.toArray(new IFieldComponent[0]);
	}

	/**
	 * Creates one cell for each child node of layout, chosen by the node key. Children keyed
	 * parameter or ui are skipped, and any other unknown key throws CfgRuntimeException, which
	 * leaves the cells created before it in the grid.
	 */
	public void addCells(CfgNode layout, 
						 EntityType dialogType, 
						 Dialog preset,
						 boolean entityInfo,
						 FormComponent.DefaultTypeProvider defaultTypeProvider)
	{
		Collection<CfgNode> col = layout.getChildren();
		for(CfgNode item:col)
		{
			IFieldComponent comp;
			if (item.getKey().equals("attribute"))
			{
				comp = new AttributeComponent(item);
			}
			else if (item.getKey().equals("separator"))
			{
				comp = new SeparatorComponent(item.getAttribute("name"), item);
			}
			else if (item.getKey().equals("label"))
			{
				comp = new LabelComponent(item);
			}
			else if (item.getKey().equals("button"))
			{
				comp = new ButtonComponent(item.getAttribute("name"), item.getAttribute("action", null), item);
			}
			else
			{
				if (item.getKey().equals("parameter") || item.getKey().equals("ui"))
				{
					continue;
				}
				else
				{
					throw new CfgRuntimeException("Unexpected node " + item);
				}
			}
			// Each cell is loaded before add, so listeners notified by add see the loaded cell.
			comp.load(item, dialogType, preset,entityInfo,defaultTypeProvider);
			add(comp);
		}
	}
	
	//Override to remember that this component is here
	@Override
	public void add(IFieldComponent comp)
	{
		comp.setContainer(this); // no warning because GridComponent knows its stuff
		components.add(comp);
		// The container is set first, so componentAdded sees this grid as the container and
		// notifies listeners without firing containerChanged.
		componentAdded(comp);
	}
	
	private void fireComponentAdded(IFieldComponent component)
	{
		for(IComponentListener listener:listeners)
		{
			listener.componentAdded(component);
		}
	}
	
	@Override
	public void remove(IFieldComponent component)
	{
		// An unknown component is only logged, and no listener is notified.
		if(!components.contains(component))
		{
			log.warn("Field " + component + " not contained");
			return;
		}
		this.components.remove(component);
		// Listeners are told before the container is cleared, so componentRemoved still sees this
		// grid and skips containerChanged.
		componentRemoved(component);
		component.setContainer(null);
	}
	
	private void fireComponentRemoved(IFieldComponent component)
	{
		for(IComponentListener listener:listeners)
		{
			listener.componentRemoved(component);
		}
	}
	
	public GridData getGridData()
	{
		return this.gridData;
	}
	
	public void appendRow(String layout)
	{
		this.gridData.appendRow(layout);
	}
	
	/**
	 * For a separator that starts in column 1 and covers getColumnCount() columns, its size point
	 * is translated by one column. The count is read before gridData.appendColumn, so it is the
	 * old count: with 3 columns, a separator at x=1 with width 3 matches.
	 */
	public void appendColumn(String layout)
	{
		IFieldComponent[] components = getFieldComponents();
		for(IFieldComponent component:components)
		{
			if(component.getContainer() == this)
			{
				Point p = this.getPosition(component);
				Point d = this.getSize(component);
				if(component.getType() == GridComponentType.SEPARATOR && p.x == 1 && d.x == getColumnCount())
				{
					d.translate(1, 0);
				}
			}
		}
		this.gridData.appendColumn(layout);
	}
	
	/**
	 * Position is a 1-based row index. Cells that start at or below it are shifted down, and cells
	 * that start above it but reach into it are stretched. Example: when a row is inserted at 3, a
	 * cell at y=2 with height 3 covers rows 2 to 4, and since 2+3-1=4 >= 3 its height becomes 4; a
	 * cell at y=2 with height 1 is left alone.
	 */
	public void insertRow(int position, String layout)
	{
		IFieldComponent[] components = getFieldComponents();
		for(IFieldComponent component:components)
		{
			if(component.getContainer() == this)
			{
				Point p = this.getPosition(component);
				Point d = this.getSize(component);
				if(p.y >= position) // component is completely below inserted row
				{
					p.translate(0, 1); // shift down by one cell
				}
				else if(d.y > 1 && p.y + d.y - 1 >= position) // component is partly below row
				{
					d.translate(0, 1); // stretch component
				}
			}
		}
		this.gridData.insertRow(position, layout);
	}
	
	/**
	 * Same shifting and stretching as insertRow, applied to x and width.
	 */
	public void insertColumn(int position, String layout)
	{
		IFieldComponent[] components = getFieldComponents();
		for(IFieldComponent component:components)
		{
			if(component.getContainer() == this)
			{
				Point p = this.getPosition(component);
				Point d = this.getSize(component);
				if(p.x >= position) // component is completely right of inserted column
				{
					p.translate(1, 0); // shift right by one cell
				}
				else if(d.x > 1 && p.x + d.x - 1 >= position) // component is partly right of column
				{
					d.translate(1, 0); // stretch component
				}
				if(component.getType() == GridComponentType.SEPARATOR && p.x == 1 && d.x == getColumnCount())
				{
					d.translate(1, 0);
				}
			}
		}
		this.gridData.insertColumn(position, layout);
	}
	
	/**
	 * Registration ignores a listener that is already present, so each listener is notified at
	 * most once per event.
	 */
	private ArrayList<IComponentListener> listeners = new ArrayList<IComponentListener>();
	public void addComponentListener(IComponentListener l)
	{
		if(!listeners.contains(l))
		{
			listeners.add(l);
		}
	}
	public void removeComponentListener(IComponentListener l)
	{
		if(listeners.contains(l))
		{
			listeners.remove(l);
		}
	}
	
	@Override
	public void componentChanged(IFieldComponent component)
	{
		for(IComponentListener listener:listeners)
		{
			listener.componentChanged(component);
		}
	}
	
	@Override
	public void containerChanged(IGridContainerComponent container)
	{
		for(IComponentListener listener:listeners)
		{
			listener.containerChanged(container);
		}
	}
	
	@Override
	public void componentRemoved(IFieldComponent component)
	{
		fireComponentRemoved(component);
		// Only true for components whose container is not this grid.
		if(component.getContainer() != this)
		{
			containerChanged(this);
		}
	}

	@Override
	public void componentAdded(IFieldComponent component)
	{
		fireComponentAdded(component);
		if(component.getContainer() != this)
		{
			containerChanged(this);
		}
	}
	
	@Override
	public void setName(String name)
	{
		this.attributeType.setName(name);
	}
	
	/**
	 * Takes this grid's own value first, then the parent tab's, and "l" when there is no parent.
	 */
	@Override
	public String getLabelHorizontalAlignment()
	{
		if(this.labelHorizontalAlignment != null)
		{
			return this.labelHorizontalAlignment;
		}
		else if(this.parent == null)
		{
			return "l";
		}
		return parent.getLabelHorizontalAlignment();
	}
	
	/**
	 * Same fallback order as the horizontal alignment, ending at WEST when there is no parent.
	 */
	@Override
	public GridDirection getLabelPosition()
	{
		if(this.labelPosition != null)
		{
			return this.labelPosition;
		}
		else if(this.parent != null)
		{
			return this.parent.getLabelPosition();
		}
		return GridDirection.WEST;
	}
	
	public void addRow(GridRowComponent row)
	{
		this.add(row);
	}

	@Override
	public ArrayList<String> getColumns()
	{
		return new ArrayList<String>(this.gridData.getBasicColumns().getComponents());
	}

	@Override
	public ArrayList<String> getRows()
	{
		return new ArrayList<String>(this.gridData.getBasicRows().getComponents());
	}

	public boolean isSmallRowGap() {
		return smallRowGap;
	}

	public void setSmallRowGap(boolean smallRowGap) {
		this.smallRowGap = smallRowGap;
	}
	
	public boolean isEvenColumns()
	{
		return evenColumns;
	}

	public void setEvenColumns(boolean evenColumns)
	{
		this.evenColumns = evenColumns;
	}

	@Override
	Point getLocalPosition(IGridComponent component)
	{
		return null;
	}

	@Override
	Point getLocalSize(IGridComponent component)
	{
		return DEFAULT_SIZE;
	}
	
	@Override
	public String toString()
	{
		ArrayList<String> s = new ArrayList<String>();
		s.add("grid");
		if(position != null)
		{
			s.add("@" + position.x + "/" + position.y);
		}
		if(this.size != null)
		{
			s.add("#" + size.x + "/" + size.y);
		}
		return StringUtils.getReadableList(s, " ");
	}

	/**
	 * Coordinates are 1-based. A jump north or west only needs the span to start after row or
	 * column 1. Example: with 5 rows, a cell at y=3 with height 3 ends at row 5, so 3+3-1 < 5
	 * fails and a jump south is refused.
	 */
	@Override
	public boolean canMove(IFieldComponent component, GridDirection direction,
								  boolean singleStep)
	{
		Point pos = this.getPosition(component);
		Point dim = this.getSize(component);
		if(direction == GridDirection.EAST)
		{
			// A single step checks that the shifted span stays inside the grid. A jump only needs
			// the far edge of the span to be away from the grid edge, because move places the
			// span so that it ends at the edge cell.
			return singleStep ? this.isValid(pos.x + 1, pos.y, dim.x, dim.y) : pos.x + dim.x - 1 < this.getColumnCount();
		}
		else if(direction == GridDirection.WEST)
		{
			return singleStep ? this.isValid(pos.x - 1, pos.y, dim.x, dim.y) : pos.x > 1;
		}
		else if(direction == GridDirection.SOUTH)
		{
			return singleStep ? this.isValid(pos.x, pos.y + 1, dim.x, dim.y) : pos.y + dim.y - 1 < this.getRowCount();
		}
		else if(direction == GridDirection.NORTH)
		{
			return singleStep ? this.isValid(pos.x, pos.y - 1, dim.x, dim.y) : pos.y > 1;
		}
		else
		{
			throw new IllegalArgumentException("Unsupported direction: " + direction);
		}
	}

	@Override
	public void move(IFieldComponent component, GridDirection direction, boolean singleStep)
	{
		// Every move is checked first, so an impossible move throws IllegalStateException rather
		// than placing the cell outside the grid.
		if(!this.canMove(component, direction, singleStep))
		{
			throw new IllegalStateException("Unable to move " + component + " in direction " + direction);
		}
		if(direction == GridDirection.NORTH)
		{
			Point position = this.getPosition(component);
			if(singleStep)
			{
				position.translate(0, -1);
			}
			else
			{
				position.y = 1;
			}
			component.setPosition(position);
		}
		else if(direction == GridDirection.SOUTH)
		{
			Point position = this.getPosition(component);
			if(singleStep)
			{
				position.translate(0, 1);
			}
			else
			{
				// A jump moves the component so that its bottom edge lies in the last row.
				position.y = this.getRowCount() - this.getSize(component).y + 1;
			}
			component.setPosition(position);
		}
		else if(direction == GridDirection.WEST)
		{
			Point position = this.getPosition(component);
			if(singleStep)
			{
				position.translate(-1, 0);
			}
			else
			{
				position.x = 1;
			}
			component.setPosition(position);
		}
		else if(direction == GridDirection.EAST)
		{
			Point position = this.getPosition(component);
			if(singleStep)
			{
				position.translate(1, 0);
			}
			else
			{
				// Example: with 5 columns and width 2, a jump east sets x to 5-2+1=4, so the cell
				// covers columns 4 and 5.
				position.x = this.getColumnCount() - this.getSize(component).x + 1;
			}
			component.setPosition(position);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported direction: " + direction);
		}
	}
	
	private int getRowCount()
	{
		return this.gridData.getBasicRows().getCount();
	}

	/**
	 * Checks a 1-based span against the current counts. Example: with 4 columns, x=3 with width 2
	 * ends at column 4 and passes, while width 3 would end at column 5 and fail.
	 */
	protected boolean isValid(int x, int y, int width, int height)
	{
		int columns = getColumnCount();
		int rows = getRowCount();

		return (x >= 1 &&
				y >= 1 &&
				x + width - 1 <= columns &&
				y + height - 1 <= rows &&
				width >= 1 &&
				height >= 1);
	}
	
	private int getColumnCount()
	{
		return this.gridData.getBasicColumns().getCount();
	}

	/**
	 * Delta is added to the size. Growing west or north also moves the start back by delta so the
	 * opposite edge stays put, and a negative delta shrinks the cell, which isValid rejects below
	 * a size of 1. Example: a cell at x=3 with width 2 resized west by 1 starts at x=2 with width
	 * 3.
	 */
	@Override
	public boolean canResize(IFieldComponent component, GridDirection direction, int delta)
	{
		Point pos = this.getPosition(component);
		Point dim = this.getSize(component);
		
		if(direction == GridDirection.EAST)
		{
			return this.isValid(pos.x, pos.y, dim.x + delta, dim.y);
		}
		else if(direction == GridDirection.WEST)
		{
			return this.isValid(pos.x - delta, pos.y, dim.x + delta, dim.y);
		}
		else if(direction == GridDirection.SOUTH)
		{
			return this.isValid(pos.x, pos.y, dim.x, dim.y + delta);
		}
		else if(direction == GridDirection.NORTH)
		{
			return this.isValid(pos.x, pos.y - delta, dim.x, dim.y + delta);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported direction: " + direction);
		}
	}

	@Override
	public void resize(IFieldComponent component, GridDirection direction, int delta)
	{
		if(!this.canResize(component, direction, delta))
		{
			throw new IllegalStateException("Unable to resize " + component + " in " + direction + " by " + delta);
		}
		if(direction == GridDirection.NORTH)
		{
			Point pos = this.getPosition(component);
			Point dim = this.getSize(component);
			pos.translate(0, -delta);
			dim.translate(0, delta);
			component.setPosition(pos);
			component.setSize(dim);
		}
		else if(direction == GridDirection.SOUTH)
		{
			Point dim = this.getSize(component);
			dim.translate(0, delta);
			component.setSize(dim);
		}
		else if(direction == GridDirection.WEST)
		{
			Point pos = this.getPosition(component);
			Point dim = this.getSize(component);
			pos.translate(-delta, 0);
			dim.translate(delta, 0);
			component.setPosition(pos);
			component.setSize(dim);
		}
		else if(direction == GridDirection.EAST)
		{
			Point dim = this.getSize(component);
			dim.translate(delta, 0);
			component.setSize(dim);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported direction: " + direction);
		}
	}

	/**
	 * Only attributes, buttons and separators can be placed; the target cell coordinates are not
	 * checked here.
	 */
	@Override
	public boolean canAdd(int x, int y, GridComponentType type)
	{
		return (type == GridComponentType.ATTRIBUTE ||
				type == GridComponentType.BUTTON ||
				type == GridComponentType.SEPARATOR);
	}
	
	@Override
	public GridComponentType getType()
	{
		return GridComponentType.GRID;
	}

	@Override
	public GridContainer getGridContainer()
	{
		return this.gridContainer;
	}

	/**
	 * Picks the topmost visible, editable attribute cell, and among those in the same row the
	 * leftmost. Example: cells at (3,2) and (1,2) give (1,2), and (1,4) loses to both. Positions
	 * are read from each cell's own container.
	 */
	@Override
	public IFieldComponent getComponentForFocus(IDialogProvider dialogProvider) 
	{
		IFieldComponent[] components = this.getFieldComponents();
		IFieldComponent component = null;
		for(IFieldComponent current:components)
		{
			if(current.getType() == GridComponentType.ATTRIBUTE &&
			   !current.isHidden() &&
			   current.getAttributeType().isEditable())
			{
				if(component == null)
				{
					component = current;
				}
				else
				{
					Point p1 = component.getContainer().getPosition(component);
					Point p2 = current.getContainer().getPosition(current);
					if(p1.y >= p2.y)
					{
						if(p1.y > p2.y)
						{
							component = current;
						}
						else if(p1.x > p2.x)
						{
							component = current;
						}
					}
				}
			}
		}
		return component;
	}

	public boolean isIndentFirstColumn() {
		return indentFirstColumn;
	}
	
	// only grids that are shown with a separator get indented
	public boolean shouldIndent() {
		return !collapsible && getInternalName() != null;
	}
	
	public TabComponent getParent()
	{
		return parent;
	}
	
	@Override
	public boolean isModifiable()
	{
		// A grid is modifiable only when its parent tab, if there is one, is modifiable and the
		// superclass also allows it.
		return (getParent() == null || getParent().isModifiable()) && super.isModifiable();
	}
	
}
