/*
 * Forwards the table's tree expansion and collapse events to the manager, both before the change
 * ("will") and after it. Each handler returns early once the table is dismissed, and otherwise
 * passes the row wrapper at the end of the event path plus the shared selection listener. After an
 * expansion, the expanded row's entity handle is also recorded in a list supplied by the caller.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;

import java.util.List;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;

import org.apache.log4j.Logger;

/**
 * Listener class for tree node expansions and collapses of a {@link JIDETable}.
 */
public class JIDETableTreeExpansionListener implements TreeExpansionListener, TreeWillExpandListener{

	// logging
	private static Logger log = Logger.getLogger(JIDETableTreeExpansionListener.class);		
	
	/** the expanded rows */
	private List<EntityHandle> expandedRows;
	private JIDETableManager manager;
	private JIDETableSelectionListener jtsl;
	
	public JIDETableTreeExpansionListener(JIDETableManager manager,
			List<EntityHandle> expandedRows, JIDETableSelectionListener jtsl){		
		this.manager = manager; 
		// Stores the caller's list itself, so handles added here are visible to the caller.
		this.expandedRows = expandedRows;
		this.jtsl=jtsl;

	}

	public void treeCollapsed(final TreeExpansionEvent event) {
		if (manager.getJIDETable().dismissed) return;
		// The boolean selects the direction: true for collapse, false for expand, in both manager
		// methods.
		manager.treeExpandedOrCollapsed(true, (RowWrapper) event.getPath().getLastPathComponent(), jtsl);
	}

	public void treeExpanded(final TreeExpansionEvent event) {
		if (manager.getJIDETable().dismissed) return;
		final RowWrapper rw = (RowWrapper) event.getPath().getLastPathComponent();
		manager.treeExpandedOrCollapsed(false, rw,  jtsl);
		// The list update is queued to run later, after the manager call above has returned.
		SwingThreadRunner.invokeLater( new Runnable(){
			public void run(){
				// The contains check keeps each handle at most once when a row is expanded
				// repeatedly.
				if(!expandedRows.contains(rw.getTreeNode().getEntityHandle())){
					expandedRows.add(rw.getTreeNode().getEntityHandle());
				}
			}
		});
	}

	public void treeWillCollapse(TreeExpansionEvent event) {
		if (manager.getJIDETable().dismissed) return;
		manager.treeWillExpandOrCollapse(true, (RowWrapper) event.getPath().getLastPathComponent(), jtsl);
	}

	public void treeWillExpand(TreeExpansionEvent event) {
		if (manager.getJIDETable().dismissed) return;
		manager.treeWillExpandOrCollapse(false, (RowWrapper) event.getPath().getLastPathComponent(), jtsl);
	}
		

}
