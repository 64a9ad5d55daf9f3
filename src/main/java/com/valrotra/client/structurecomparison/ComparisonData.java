package com.valrotra.client.structurecomparison;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.tools.StringUtils;

import org.apache.log4j.Logger;

/**
 * Data holding class to store the results of a structure comparison (the tree making it).
 */
 class ComparisonData
{
	private static Logger log = Logger.getLogger( ComparisonData.class );
	
	private ComparisonNode leftRoot;
	private ComparisonNode rightRoot;
	private BrowserConfig config;
	
	/**
	 * Constructor.
	 * Parses the given relation tree, creates and constructs the left and right side
	 * trees.
	 *
	 * @param view
	 * 		  The {@link IView} to create the entity handles with.
	 * @param relation
	 * 		  The result relation of the structure comparison,
	 * 		  containing the entire result tree.
	 * @param config
	 * 		  The given browser config.
	 */
	public ComparisonData( IView view, Relation relation, BrowserConfig config )
	{
		this.config = config;
		
		// The root relation carries the comparison info for the two compared root entities; both
		// roots get index 0, so child indexes start at 1.
		final StructureComparisonInfo info = StructureComparisonResult.getInfo( relation.getRelation(), relation.getRightNode() );
		
		Relation left = info.getLeft();
		Relation right = info.getRight();
		
		// Both roots share one info object; the side flag decides which relation of that info the
		// node shows.
		leftRoot = new ComparisonNode( createHandle( view, left ), 0, info, true, config );
		rightRoot = new ComparisonNode( createHandle( view, right ), 0, info, false, config );
		
		// we now have the root nodes, populate the children
		constructNodes( relation, 0, leftRoot, rightRoot, config );
		
		if( log.isDebugEnabled() )
		{
			final StringUtils.Indent indent = new StringUtils.Indent();
			
			log.debug( "================================================" );
			log.debug( "left side" );
			log.debug( "================================================" );
			dump( indent, leftRoot );
			log.debug( "================================================" );
			log.debug( "right side" );
			log.debug( "================================================" );
			dump( indent, rightRoot );
		}
	}
	
	/**
	 * Dump the given nodes tree to the log with indentation.
	 *
	 * @param indent
	 * 		  The indentation level at which to log to.
	 * @param node
	 * 		  The root node to dump.
	 */
	private void dump( StringUtils.Indent indent, final ComparisonNode node )
	{
		// Uses a shared Indent so each recursion level logs one step deeper; enter and leave must
		// stay balanced.
		log.debug( indent.get() + node );
		indent.enter();
		for( ComparisonNode child : node.getChildren() )
			dump( indent, child );
		indent.leave();
	}
	
	/**
	 * Helps constructing entity handles for the model.
	 *
	 * @param view
	 * 		  The {@link IView} to create the handle with.
	 * @param relation
	 * 		  The relation which specifies the entity type to create.
	 * @return
	 * 		  The generated handle.
	 */
	private EntityHandle createHandle( final IView view, Relation relation )
	{
		// The relation is copied into a fresh Relation holding only the relation and right node,
		// and exactly one handle is created from it.
		final EntityHandle handle = EntityHandle.createHandle( new Relation[] { new Relation( relation.getRelation(), relation.getRightNode() ) } )[0];
		handle.setEntityView( view );
		return handle;
	}

	/**
	 * Construct nodes on the given parents out of the data in the relation tree (contains
	 * a sub tree with <code>result</code> as the parent).
	 *
	 * @param result
	 * 		  The current results sub tree as provided by the query.
	 * @param index
	 * 		  The current index into the result sub tree.
	 * @param leftParent
	 * 		  The current parent node of the left side.
	 * @param rightParent
	 * 		  The current parent node of the right side.
	 * @param config
	 * 		  The current browser configuration for display of children.
	 * @return the new index.
	 */
	private int constructNodes( Relation result, int index, ComparisonNode leftParent, ComparisonNode rightParent, BrowserConfig config )
	{
		for( Relation child : result.getChildren() )
		{
			// Indexes are assigned in pre-order across the whole result tree, so a parent always
			// has a smaller index than its descendants and both sides share one numbering.
			// Example: root 0, first child 1, its child 2, second child of root 3.
			index++;

			final StructureComparisonInfo info = StructureComparisonResult.getInfo( child.getRelation(), child.getRightNode() );
			final Relation left = info.getLeft();
			final Relation right = info.getRight();
			ComparisonNode leftChild = null;
			ComparisonNode rightChild = null;
			
			if( left != null )
			{
				// A child only exists on a side when the info has a relation for that side; an
				// added entry appears on one side only, yet still consumes an index so the other
				// side shows a gap there.
				leftChild = new ComparisonNode( 
					createHandle( leftParent.getEntityHandle().getEntityView(), left ),
					index,
					info,
					true,
					config
				);
				leftParent.addChild( leftChild );
			}
			
			if( right != null )
			{
				rightChild = new ComparisonNode( 
					createHandle( rightParent.getEntityHandle().getEntityView(), right ),
					index,
					info,
					false,
					config
				);
				rightParent.addChild( rightChild );
			}
			
			// process the child's children ;-)
			index = constructNodes( 
				child,
				index,
				leftChild,
				rightChild,
				config
			);
		}
		
		return index;
	}

	/**
	 * @return the leftRoot
	 */
	public ComparisonNode getLeftRoot()
	{
		return leftRoot;
	}

	/**
	 * @return the rightRoot
	 */
	public ComparisonNode getRightRoot()
	{
		return rightRoot;
	}

	/**
	 * @return the config
	 */
	public BrowserConfig getConfig()
	{
		return config;
	}

}
