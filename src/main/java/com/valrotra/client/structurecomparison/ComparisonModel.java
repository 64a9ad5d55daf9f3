package com.valrotra.client.structurecomparison;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.TreeTableModel;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

class ComparisonModel extends TreeTableModel
{
	private static Logger log = Logger.getLogger( ComparisonModel.class );
	
	private BrowserConfig rootConfig;
	
	public ComparisonModel( final ComparisonNode root, final BrowserConfig rootConfig )
	{
		// The model holds a single top-level row, the comparison root, so row 0 is always that
		// root.
		super( Arrays.asList( new ComparisonNode[] { root } ) );
		this.rootConfig = rootConfig;
	}
	
	public ComparisonModel()
	{
		super();
		rootConfig = null;
	}
	
	@Override
	public int getColumnCount()
	{
		// The no-argument model has no config and reports zero columns.
		if( rootConfig == null )
			return 0;
		return rootConfig.getVisibleColums().length;
	}

	@Override
	public String getColumnName( int col )
	{
		// Column indexes refer to visible columns, whereas ComparisonNode reads by the index into
		// all columns.
		ColumnConfig columnConfig = rootConfig.getVisibleColums()[col];
		return columnConfig.getColumnDisplay( rootConfig, ServerApi.getClient() );
	}
	
	public int getInitialColumnWidth( int col )
	{ 
		ColumnConfig columnConfig = rootConfig.getVisibleColums()[col];
		return columnConfig.getColumnSize();
	}
	
	@Override
	public Object getValueAt( int row, int col )
	{
		return super.getValueAt( row, col );
	}
	
	/**
	 * Find the {@link ComparisonNode} for the given <code>thatHandle</code> in the model.
	 *
	 * @param thatHandle
	 * 		  The handle to search for.
	 * @return
	 * 		  The node that holds the equivalent {@link EntityHandle} or <code>null</code> if no equivalent handle could be found.
	 */
	public ComparisonNode getNodeForHandle( final EntityHandle thatHandle )
	{
		// Search is depth-first in child order and returns the first node whose handle equals the
		// given one.
		final RootExpandableRow root = (RootExpandableRow)getRoot();
		List<ComparisonNode> children = root.getChildren();
		for( ComparisonNode child : children )
		{
			final ComparisonNode node = getNodeForHandle( thatHandle, child );
			if( node != null )
				return node;
		}

		// not found
		return null;
	}
	
	/**
	 * Find the {@link ComparisonNode} for the given <code>thatHandle</code> in the sub tree of <code>node</code>.
	 *
	 * @param thatHandle
	 * 		  The handle to search for.
	 * @param node
	 * 		  Start of the sub tree.
	 * @return
	 * 		  The node that holds the equivalent {@link EntityHandle} or <code>null</code> if no equivalent handle could be found.
	 */
	private ComparisonNode getNodeForHandle( final EntityHandle thatHandle, final ComparisonNode node )
	{
		// Casting to Object forces Object.equals dispatch instead of any EntityHandle-specific
		// overload.
		if( ( (Object)node.getEntityHandle() ).equals( thatHandle ) )
		{
			// found
			return node;
		}
		
		// check children
		for( ComparisonNode child : node.getChildren() )
		{
			final ComparisonNode n = getNodeForHandle( thatHandle, child );
			if( n != null )
				return n;
		}

		// not found
		return null;
	}

}
