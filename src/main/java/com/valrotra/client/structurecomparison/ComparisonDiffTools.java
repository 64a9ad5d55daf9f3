package com.valrotra.client.structurecomparison;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.valrotra.datamodel.result.StructureComparisonInfo;

import java.util.Map;

import javax.swing.tree.TreePath;

/**
 * A set of tools to aid in working with the {@link ComparisonDiffPane}
 */
public class ComparisonDiffTools
{
	/**
	 * Does the given <code>node</code> have an actual change?
	 * 
	 * @param node
	 * 		  The node to check.
	 * @return <code>true</code> if the node has a change, <code>false</code> otherwise.
	 */
	public static boolean hasChange( ComparisonNode node )
	{
		StructureComparisonInfo info = node.getInfo();
		// A node without info counts as unchanged.
		return info != null && info.getDetail() != StructureComparisonDetail.IDENTICAL;
	}
	
	/**
	 * Does the given <code>node</code> have an actual change anywhere below this point?
	 * 
	 * @param node
	 * 		  The node to check.
	 * @return <code>true</code> if the node has a change, <code>false</code> otherwise.
	 */
	public static boolean hasChangeBelow( ComparisonNode node )
	{
		for( ComparisonNode n : node.getChildren() )
		{
			// Stops at the first changed descendant; worst case visits the whole sub tree.
			if( hasChange( n ) || hasChangeBelow( n ) )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Does the given model hold an entry for the given <code>node</code> that is also visible
	 * and collapsed at the moment?
	 *
	 * @param model
	 * 		  The model containing the set of visible nodes and their expansion state.
	 * @param node
	 * 		  The node to search and check.
	 * @return
	 * 		  <code>true</code> if the model holds an entry for <code>node</code> that
	 * 		  is visible and collapsed in that model.
	 */
	public static boolean isVisibleAndCollapsed( ComparisonModel model, ComparisonNode node )
	{
		// A node that is not in the model's rows is neither visible nor collapsed.
		if( model.getRowIndex( node ) == -1 )
			return false;
		
		// find set entries
		for( Map.Entry<TreePath, Boolean> pathState : model.getExpansionState().entrySet() )
		{
			// Only expanded paths matter: if the node lies on any expanded path it is treated as
			// expanded, otherwise collapsed.
			if( !pathState.getValue().booleanValue() )
				continue; // not interested in this
			
			// check the objects
			final Object[] steps = pathState.getKey().getPath();
			for( Object step : steps )
				if( step.equals( node ) )
					return false; // one of the steps is the same object, ignore
		}
		
		return true;
	}
	
	/**
	 * Helper method that expands or collapses a {@link ComparisonTreeTable} recursively.
	 *
	 * @param tree
	 *              the tree to expand or collapse.
	 * @param expand
	 *              true to expand, false to collapse.
	 */
	public static void expandOrCollapseCompleteTree( ComparisonTreeTable tree, boolean expand )
	{
		if( expand )
		{
			// make sure we expand row 0 for it to be there ;)
			tree.expandRow( 0, true );
		}
		// do it on the root and walk down
		ComparisonNode root = tree.getRowAt( 0 );
		// Children are expanded parent first and collapsed deepest first, so each row index is
		// valid while it is used.
		for( ComparisonNode child : root.getChildren() )
			ComparisonDiffTools.expandOrCollapseCompleteTree( tree, child, expand );
		if( !expand )
		{
			// collapse root row now that all child rows are collapsed
			tree.expandRow( 0, false );
		}
	}
	
	/**
	 * Helper method that expands or collapses a {@link ComparisonTreeTable} recursively.
	 *
	 * @param tree
	 *              the tree to expand or collapse.
	 * @param row
	 *              the row to expand or collapse.
	 * @param expand
	 *              true to expand, false to collapse.
	 */
	public static void expandOrCollapseCompleteTree( ComparisonTreeTable tree, ComparisonNode row, boolean expand )
	{
		// The index is read before children change so it still points at this row when collapsing
		// afterwards.
		final int rowIndex = tree.getRowIndex( row );
		if( expand )
		{
			tree.expandRow( rowIndex, true );
		}
		for( ComparisonNode child : row.getChildren() )
			ComparisonDiffTools.expandOrCollapseCompleteTree( tree, child, expand );
		if( !expand )
		{
			// collapse row now that all child rows are collapsed
			tree.expandRow( rowIndex, false );
		}
	}

	/**
	 * Expand the first row of the given table and make sure that at least one change
	 * is visible per sub tree.
	 *
	 * @param tree
	 * 		  The tree table to expand.
	 */
	public static void expandFirstRowAndUntilFirstChangeInChildrenIsVisible( ComparisonTreeTable tree )
	{
		tree.expandRow( 0, true );
		ComparisonNode root = tree.getRowAt( 0 );
		for( ComparisonNode child : root.getChildren() )
			ComparisonDiffTools.expandUntilFirstChangeIsVisible( tree, child );
	}

	/**
	 * Make sure the first change in the sub tree of the given row is visible, i.e. expand
	 * as necessary.
	 *
	 * @param tree
	 * 		  The tree to expand on.
	 * @param row
	 * 		  The row that is the parent of the sub tree in which the first change should
	 * 		  be made visible.
	 */
	public static void expandUntilFirstChangeIsVisible( ComparisonTreeTable tree, ComparisonNode row )
	{
		// skip sub tree when this row has a change
		if( hasChange( row ) )
			return;
		
		// skip sub tree when no child has any change
		if( !hasChangeBelow( row ) )
			return;
		
		// expand current row and check children
		final int rowIndex = tree.getRowIndex( row );
		// Expansion happens only where a change exists further down, keeping unchanged branches
		// collapsed.
		tree.expandRow( rowIndex, true );
		for( ComparisonNode child : row.getChildren() )
			ComparisonDiffTools.expandUntilFirstChangeIsVisible( tree, child );
	}
	
	/**
	 * Get the {@link IStructureComparisonView} that should be considered currently active
	 * by the given command context.
	 * 
	 * @param context
	 * 		  The command context to check.
	 * @return
	 * 		  The view or <code>null</code> if none could be found.
	 */
	public static IStructureComparisonView getComparisonView( CommandContext context )
	{
		// check target view first
		IView view = context.getTargetView( false );
		if( view instanceof IStructureComparisonView )
			return (IStructureComparisonView)view;
		
		// check handle
		EntityHandle handle = context.getEntityHandle();
		if( handle == null )
			return null;

		// is the handle seen by a structure comparison view?
		view = handle.getEntityView();
		if( view instanceof IStructureComparisonView )
			return (IStructureComparisonView)view;

		// handle not owned by a structure comparison view
		return null;
	}

}
