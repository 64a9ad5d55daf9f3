package com.valrotra.client.structurecomparison;

import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.jidesoft.diff.Difference;
import com.jidesoft.diff.TableDiffPane;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.grid.TreeTableRowMarginSupport;
import com.jidesoft.margin.RowMarginSupport;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * A diff pane specialized on structure comparison.
 */
class ComparisonDiffPane extends TableDiffPane
{
	private static Logger log = Logger.getLogger( ComparisonDiffPane.class );
	
	private StructureComparisonView view;
	private Difference[] lastDiff;
	
	public ComparisonDiffPane( final StructureComparisonView structureComparisonView, ComparisonModel left, ComparisonModel right, Color headerBackground, boolean borderAroundTables )
	{
		super( new Object[] { left, right } );
		lastDiff = null;
		view = structureComparisonView;
		setReadOnly( true ); // we can't edit stuff here ;)
		
        if( borderAroundTables )
        {
        	// line on the left and right sides only
        	_fromScrollPane.setBorder( createBorder( new PartialLineBorder( headerBackground, 1, 12 ) ) );
        	_toScrollPane.setBorder( createBorder( new PartialLineBorder( headerBackground, 1, 12 ) ) );
        }
        else
        {
        	_fromScrollPane.setBorder( createBorder( BorderFactory.createEmptyBorder( 0, 1, 0, 1 ) ) );
        	_toScrollPane.setBorder( createBorder( BorderFactory.createEmptyBorder( 0, 1, 0, 1 ) ) );
        }
	}
	
	private Border createBorder( final Border innerBorder )
	{
		final Border outerBorder = BorderFactory.createEmptyBorder( 1, 0, 1, 0 );
		return BorderFactory.createCompoundBorder( outerBorder, innerBorder );
	}
	
	/**
	 * Configure this diff panel based on the given {@link ComparisonData}.
	 *
	 * @param data
	 * 		  The {@link ComparisonData} to set.
	 */
	public void setComparisonData( final ComparisonData data )
	{
		final ComparisonTreeTable left = getLeftTreeTable();
		final ComparisonTreeTable right = getRightTreeTable();
		
		if( left == null || right == null )
			return;
		
		final ComparisonModel leftModel = new ComparisonModel( data.getLeftRoot(), data.getConfig() );
		final ComparisonModel rightModel = new ComparisonModel( data.getRightRoot(), data.getConfig() );
		
		left.setModel( leftModel );
		right.setModel( rightModel );
	}
	
	/**
	 * Retrieves the left tree table of the diff pane.
	 *
	 * @return The tree table on the left side.
	 *         May be <code>null</code> if this panel was not fully initialized yet.
	 */
	public ComparisonTreeTable getLeftTreeTable()
	{
		// The from and to components are created by the superclass through createComponent, so
		// they are only ComparisonTreeTables once that has run.
		return _fromComponent instanceof ComparisonTreeTable ? (ComparisonTreeTable)_fromComponent : null;
	}
	
	/**
	 * Retrieves the right tree table of the diff pane.
	 *
	 * @return The tree table on the right side.
	 *         May be <code>null</code> if this panel was not fully initialized yet.
	 */
	public ComparisonTreeTable getRightTreeTable()
	{
		return _toComponent instanceof ComparisonTreeTable ? (ComparisonTreeTable)_toComponent : null;
	}
	
	/**
	 * Side 0 is the left (from) side; the model arrives in the order passed to the constructor,
	 * left first.
	 */
	public JComponent createComponent( Object model, final int side )
	{
		// create component for model depending on what is passed by
		// TableDiffPane
		return new ComparisonTreeTable( (ComparisonModel)model, side == 0, this );
	}
	
	protected RowMarginSupport createRowMarginSupport( JComponent table, JScrollPane scrollPane )
	{
		TreeTableRowMarginSupport treeTableRowMarginSupport = new TreeTableRowMarginSupport( (TreeTable)table, scrollPane )
		{
			public int getBaselineAdjustment()
			{
				return 0;
			};
		};
		return treeTableRowMarginSupport;
	}
	
	@Override
	protected Object[] createArrayFromTableModel( TableModel model )
	{
		if( model instanceof TreeTableModel )
		{
			TreeTableModel treeTableModel = (TreeTableModel)model;
			// The tree model's rows list holds the flattened visible rows, so the diff works on
			// what is shown, not only top-level nodes.
			return treeTableModel.getRows().toArray(); // includes children in rows array ;)
		}
		else
		{
			return super.createArrayFromTableModel( model );
		}
	}
	
	private ComparisonNode get( Object[] a, int i )
	{
		return (ComparisonNode)a[i];
	}
	
	protected List<Difference> diff( Object[] from, Object[] to )
	{
		final List<Difference> diff = computeDifferences( from, to );
		// Kept so callers can read the regions after the superclass computed the diff.
		lastDiff = diff.toArray( new Difference[0] );
		return diff;
	}
	
	/**
	 * Computes a list of differences between the two trees given to this diff pane.
	 * This walks both row arrays from the start with one pointer each, comparing the
	 * node indexes until both arrays have been entirely walked.
	 * <p/>
	 * Skipped rows on the other side are marked in a difference to make the tree lengths even.
	 * <p/>
	 * Rows with identical index and an IDENTICAL detail are not counted as a difference.
	 *
	 * @param left
	 * 		  The rows of the left side of the tree.
	 * @param right
	 * 		  The rows of the right side of the tree.
	 * @return
	 * 		  The list of differences, in order.
	 */
	private List<Difference> computeDifferences( Object[] left, Object[] right )
	{
		List<Difference> diff = new LinkedList<Difference>();
		
		// start at pointers 0 each
		int leftPtr = 0;
		int rightPtr = 0;
		
		// Walks both flattened row arrays once; each pass adds exactly one Difference and advances
		// at least one pointer, so the loop always ends.
		while( leftPtr < left.length || rightPtr < right.length )
		{
			final boolean leftDone = leftPtr == left.length;
			final boolean rightDone = rightPtr == right.length;
			
			if( leftDone )
			{
				// only the right side has rows left
				diff.add( new Difference( left.length, -1, rightPtr, right.length - 1 ) );
				rightPtr = right.length;
			}
			else if( rightDone )
			{
				// only the left side has rows left
				diff.add( new Difference( leftPtr, left.length - 1, right.length, -1 ) );
				leftPtr = left.length;
			}
			else
			{
				// both sides are within their bounds
				final ComparisonNode ln = get( left, leftPtr );
				final ComparisonNode rn = get( right, rightPtr );
				
				if( ln.getIndex() == rn.getIndex() )
				{
					// potential match on both sides, check the detail
					final int l = leftPtr;
					final int r = rightPtr;
					
					// Only the left node's detail is checked; both nodes with the same index share
					// one info object from construction.
					if( ln.getInfo().getDetail() == StructureComparisonDetail.IDENTICAL )
					{
						// no change
						leftPtr++;
						rightPtr++;
						continue;
					}
					
					// check where it ends
					// note that we only grow the difference when both sides have entries at an index
					while( leftPtr < left.length && rightPtr < right.length )
					{
						final ComparisonNode ln2 = get( left, leftPtr );
						final ComparisonNode rn2 = get( right, rightPtr );
						if( ln2.getIndex() == rn2.getIndex() && ln2.getInfo().getDetail() != StructureComparisonDetail.IDENTICAL )
						{
							// index matches, change block continues
							leftPtr++;
							rightPtr++;
						}
						else
							break; // end loop
					}
					
					// add the change block
					diff.add( new Difference( l, leftPtr - 1, r, rightPtr - 1 ) );
				}
				else if( ln.getIndex() > rn.getIndex() )
				{
					// missing entries on left, region ends when right side reaches the left index
					final int r = rightPtr;
					rightPtr++;
					while( rightPtr < right.length )
					{
						final ComparisonNode rn2 = get( right, rightPtr );
						// Compares against the fixed left index ln until the right side catches up
						// or passes it.
						if( ln.getIndex() > rn2.getIndex() )
						{
							// region continues
							rightPtr++;
						}
						else
							break;
					}
					
					// add the change block
					diff.add( new Difference( leftPtr, -1, r, rightPtr - 1 ) );
				}
				else if( ln.getIndex() < rn.getIndex() )
				{
					// missing entries on right, region ends when left side reaches the right index
					final int l = leftPtr;
					leftPtr++;
					while( leftPtr < left.length )
					{
						final ComparisonNode ln2 = get( left, leftPtr );
						// Symmetric case: left rows are consumed until they reach the right node's
						// index.
						if( ln2.getIndex() < rn.getIndex() )
						{
							// region continues
							leftPtr++;
						}
						else
							break;
					}
					
					// add the change block
					diff.add( new Difference( l, leftPtr - 1, rightPtr, -1 ) );
				}
			}
		}
		
		return diff;
	}
	
	@Override
	protected void customizePanes( JComponent[] panes )
	{
		super.customizePanes( panes );
		final TreeTable fromTable = (TreeTable)_fromComponent;
		final TreeTable toTable = (TreeTable)_toComponent;
		// Column widths are taken from the left model only; both sides are built from the same
		// config.
		final ComparisonModel model = (ComparisonModel)fromTable.getModel();

		final int columnCount = model.getColumnCount();
		for( int columnIndex = 0; columnIndex < columnCount; columnIndex++ )
		{
			fromTable.getColumnModel().getColumn( columnIndex ).setPreferredWidth( model.getInitialColumnWidth( columnIndex ) );
		}
		
		// sync expansion of tables ;)
		fromTable.addTreeExpansionListener(
			new TreeExpansionListener()
			{
				@Override
				public void treeExpanded( TreeExpansionEvent event )
				{
					Object row = event.getPath().getLastPathComponent();
					// populate the other side with the associated row ;-)
					int fromRow = fromTable.getRowIndex( (Row)row );
					// Row indexes map across sides through the diff result, since missing rows
					// shift positions between the two tables.
					int toRow = getToMatchingRow( fromRow );
					// Expanding the other table can fire its own listener, which maps back to this
					// row; the target row is then already in that state.
					toTable.expandRow( toRow, true );
				}
				
				@Override
				public void treeCollapsed( TreeExpansionEvent event )
				{
					Object row = event.getPath().getLastPathComponent();
					// populate the other side with the associated row ;-)
					int fromRow = fromTable.getRowIndex( (Row)row );
					int toRow = getToMatchingRow( fromRow );
					toTable.expandRow( toRow, false );
				}
			}
		);
		
		toTable.addTreeExpansionListener(
			new TreeExpansionListener()
			{
				@Override
				public void treeExpanded( TreeExpansionEvent event )
				{
					Object row = event.getPath().getLastPathComponent();
					// populate the other side with the associated row ;-)
					int toRow = toTable.getRowIndex( (Row)row );
					int fromRow = getFromMatchingRow( toRow );
					fromTable.expandRow( fromRow, true );
				}
				
				@Override
				public void treeCollapsed( TreeExpansionEvent event )
				{
					Object row = event.getPath().getLastPathComponent();
					// populate the other side with the associated row ;-)
					int toRow = toTable.getRowIndex( (Row)row );
					int fromRow = getFromMatchingRow( toRow );
					fromTable.expandRow( fromRow, false );
				}
			}
		);
	}
	
	/**
	 * Get the matching row on the other side, using {@link #getToMatchingRow(int)} or
	 * {@link #getFromMatchingRow(int)} depending on the side of the given row.
	 * 
	 * @param row
	 * 		  The row index on the source side.
	 * @param sourceIsLeft
	 * 		  If <code>true</code>, the given row is on the left side (==from)
	 * 		  and the resulting row index will be a matching row on the right side (==to).
	 * 		  If <code>false</code>, the given row is on the right side (==to)
	 * 		  and the resulting row index will be a matching row on the left side (==from).
	 * @return
	 * 		  The corresponding row index on the other side.
	 */
	public int getMatchingRow( int row, boolean sourceIsLeft )
	{
		return sourceIsLeft ? getToMatchingRow( row ) : getFromMatchingRow( row );
	}
	
	/**
	 * Get the tree table for the given side.
	 * 
	 * @param getLeft
	 * 		  <code>true</code> for the left tree table, <code>false</code> for the right one.
	 * @return
	 * 		  The corresponding tree table.
	 */
	public ComparisonTreeTable getComparisonTreeTable( boolean getLeft )
	{
		return getLeft ? getLeftTreeTable() : getRightTreeTable();
	}
	
	protected JComponent createLegendBar()
	{
		return new JPanel(); // empty
	}
	
	protected JComponent createStatusBar()
	{
		return new JPanel(); // empty
	};
	
	@Override
	protected void customizeToolBar( JComponent toolBar )
	{
		super.customizeToolBar( toolBar );
		
		// Removes every button the superclass added; this pane offers no toolbar actions.
		for( Component c : toolBar.getComponents() )
			toolBar.remove( c );
	}
	
	/**
	 * Dismisses this diff pane and invalidates it for further use.
	 */
	public void dismiss()
	{
		// After this getView returns null, so callers must handle a null view.
		view = null;
	}
	
	/**
	 * @return the view
	 */
	public StructureComparisonView getView()
	{
		return view;
	}
	
	/**
	 * @return the diff result of the last call to {@link #diff(Object[], Object[])}
	 */
	public Difference[] getLastDiff()
	{
		return lastDiff;
	}

	public void configureMarginAreas( final Font marginFont )
	{
		_toMarginArea.setFont( marginFont );
		_fromMarginArea.setFont( marginFont );
	}

}
