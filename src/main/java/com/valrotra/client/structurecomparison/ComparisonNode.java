package com.valrotra.client.structurecomparison;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.tools.ResourceLoader;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;

import java.awt.Font;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * A node in the tree result of a structure comparison.
 * <p/>
 * Stores the {@link EntityHandle} describing the entity referenced by either side (left or right).
 * Stores the {@link StructureComparisonInfo} describing the state of the entity (what the change is).
 * Stores the index in the result tree where this entity was located (used for sorting).
 */
class ComparisonNode extends DefaultExpandableRow implements Comparable<ComparisonNode> 
{
	private static Logger log = Logger.getLogger( ComparisonNode.class );

	/**
	 * Shared empty list returned for nodes without children.
	 */
	private static final List<ComparisonNode> NO_CHILDREN = Collections.unmodifiableList( new LinkedList<ComparisonNode>() ); 
	
	/**
	 * The handle of this entity.
	 */
	private EntityHandle handle;
	/**
	 * The index of the entity in the compared tree (left and right sides are sorted by this index values).
	 * Use this to compare two nodes.
	 */
	private int index;
	/**
	 * The {@link StructureComparisonInfo} of this entity, holds the state info.
	 */
	private StructureComparisonInfo info;
	/**
	 * The side, either <code>true</code> for the left side or <code>false</code> for the right side.
	 */
	private boolean left;
	/**
	 * The children of this node, in the order they were added.
	 */
	private List<ComparisonNode> children;
	/**
	 * The root configuration used to construct this node structure.
	 */
	private BrowserConfig rootConfig;
	/**
	 * The specific configuration of the entity this node represents.
	 * May be the same as {@link #rootConfig}.
	 */
	private BrowserConfig config;
	
	/**
	 * Constructor
	 */
	public ComparisonNode( final EntityHandle handle, final int index, final StructureComparisonInfo info, final boolean left, final BrowserConfig rootConfig )
	{
		this.children = null;
		this.handle = handle;
		this.index = index;
		this.info = info;
		this.left = left;
		this.rootConfig = rootConfig;
		
		// determine the configuration given the handle
		this.config = Application.instance().getTypeConfigurationLoader().getBrowserConfig( 
			new BrowserKey( handle.getEntity().getType(), rootConfig.getKey().getView() )
		);
	}
	
	/**
	 * Add the given <code>child</code> to this nodes children.
	 * <p/>
	 * This automatically sets the new child's parent.
	 */
	public void addChild( ComparisonNode child )
	{
		if( children == null )
			children = new LinkedList<ComparisonNode>();
		children.add( child );
		// The child's parent is set so expansion and visibility checks can walk upwards.
		child.setParent( this );
	}
	
	/**
	 * @return the index
	 */
	public int getIndex()
	{
		return index;
	}
	
	/**
	 * @return the info
	 */
	public StructureComparisonInfo getInfo()
	{
		return info;
	}
	
	/**
	 * Retrieve the value of the associated column for this node.
	 * <p/>
	 * Column 0 returns the node itself.
	 */
	public Object getValueAt( int columnIndex )
	{
		// Beyond the configured columns the cell is empty.
		if( columnIndex >= rootConfig.getAllColums().length )
			return null;
		
		// Column 0 returns the node itself so the renderer and converter can draw icon and name;
		// ComparisonNodeConverter turns it into the first-column text.
		return columnIndex == 0 ? this : getAttributeValueAt( columnIndex );
	}
	
	/**
	 * Retrieve the value of the first column for this node.
	 * <p/>
	 * This is shortcut for <code>getAttributeValueAt( 0 )</code>.
	 */
	public String getValueAtFirstColumn()
	{
		Object o = getAttributeValueAt( 0 );
		return o == null ?  null : o.toString();
	}
	
	/**
	 * Retrieve the value of the attribute that is handled by the given column of the root configuration.
	 * <p/>
	 * If the column has a name, the column configuration of the same name in the configuration
	 * of the node itself is used, if present, in order to read the attribute configured there.
	 */
	public Object getAttributeValueAt( int columnIndex )
	{
		ColumnConfig columnConfig = rootConfig.getAllColums()[columnIndex];
		AttributeKey attributeKey = columnConfig.getAttribute();
		String columnName = columnConfig.getColumnName();
		// Without a column name the root config's attribute is used unchanged.
		if( columnName == null || columnName.trim().isEmpty() )
		{
			// There is no external column name definition.
		}
		else
		{
			// we have to use the configuration of
			// the node itself as we have an external column that we need to check manually
			ColumnConfig cc = config.getColumnConfig( columnName );
			if( cc != null )
			{
				// OK, it is found now.
				attributeKey = cc.getAttribute();
			}
			else
			{
				// go with what we have
				// (will appear as empty cell if the entity doesn't have the value).
			}
		}
		
		// try to get attribute value
		Entity entity = handle.getEntity();
		// Relation attributes are read from the relation entity of the handle rather than from the
		// entity.
		if( attributeKey.isRelationAttribute() )
		{
			entity = handle.getRelation();
			attributeKey = attributeKey.getRelationAttribute();
		}
		
		if( entity == null || !entity.hasAttribute( attributeKey ) )
		{
			// A missing entity or attribute shows as an empty string, never null.
			return "";
		}
		else
			return entity.getAttribute( attributeKey ).getStringValue();
	}
	
	/**
	 * Retrieve the type of the cell for the given <code>columnIndex</code>.
	 */
	public Class<?> getCellClassAt( int columnIndex )
	{
		return columnIndex == 0 ? ComparisonNode.class : String.class;
	}
	
	public EditorContext getEditorContextAt( int columnIndex )
	{
		return ComparisonNodeRenderer.CONTEXT;
	}
	
	@Override
	public ConverterContext getConverterContextAt( int columnIndex )
	{
		return columnIndex == 0 ?  ComparisonNodeConverter.CONTEXT : super.getConverterContextAt( columnIndex );
	}
	
	/**
	 * @return the name of the node.
	 */
	public String getName()
	{
		return handle.getEntity().getDisplay();
	}
	
	/**
	 * Compares this ComparisonNode with the given one.
	 * <p/>
	 * This compare only uses the index of the node, its side and its detail to decide what comes first.
	 * The result is logged.
	 *
	 * @return The result of the comparison.
	 */
	@Override
	public int compareTo( ComparisonNode other )
	{
		int i = doCompare( other );

		// Every comparison is logged at info level, so sorting large trees writes many log lines.
		log.info( "compareTo ::: " + this + " <=> " + other + " ::: " + i );
		return i;
	}
	
	/**
	 * Is this node visible?
	 * I.e. are this node and all ancestors expanded?
	 */
	private boolean isVisible()
	{
		Expandable row = this;
		while( row != null )
		{
			if( !row.isExpanded() )
				return false;
			row = row.getParent();
		}
		return true;
	}
	
	/**
	 * Core compare method for {@link #compareTo(ComparisonNode)}.
	 *
	 * Returns -1 when <code>this < other</code>, 0 when <code>this == other</code> and 1 when <code>this > other</code>.
	 */
	private int doCompare( ComparisonNode other )
	{
		// first sort by index
		if( index != other.index )
			return index < other.index ? -1 : 1;

		// indexes are identical, now really get interesting
		if( info.getDetail() == StructureComparisonDetail.IDENTICAL || other.info.getDetail() == StructureComparisonDetail.IDENTICAL )
			return 0; // one side has no change
		
		if( left == other.left )
			return 0; // same side
		
		// different sides, sort by detail
		if( left && info.getDetail() == StructureComparisonDetail.ADDED )
			return 1;
		if( !left && info.getDetail() == StructureComparisonDetail.REMOVED )
			return 1;
		
		if( left && info.getDetail() == StructureComparisonDetail.REMOVED )
			return -1;
		if( !left && info.getDetail() == StructureComparisonDetail.ADDED )
			return -1;

		// otherwise sort by side
		return left ? -1 : 1;
	}


	@Override
	public String toString()
	{
		return "[" + getName() + " ::: " + index + "@" + ( left ? "left" : "right" ) + " ::: " + info.getDetail() + "]";
	}
	
	/**
	 * @return the children of this node, never <code>null</code>.
	 */
	public List<ComparisonNode> getChildren()
	{
		return children == null ? NO_CHILDREN : children;
	}
	
	/**
	 * @return
	 * 		  The icon of this entity.
	 */
	public Icon getIcon( final Font font )
	{
		return handle.getEntity().getIcon().getIcon( ResourceLoader.getInstance(), font );
	}
	
	/**
	 * @return the {@link EntityHandle} handle
	 */
	public EntityHandle getEntityHandle()
	{
		return handle;
	}

}
