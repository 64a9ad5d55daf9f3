/*
 * Filters and throttles list-selection events from a JIDETable before passing them to its manager.
 * valueChanged drops events during expand or collapse, during index changes, while adjusting or
 * while events are disabled. Rapid drag or keyboard changes are batched through a delay handler.
 * executeSelectionChanged ignores selections replayed by JIDE internals, runs the manager's click
 * and selection-context updates, and then calls handleCellSelectionChange.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.dnd.DNDIconProvider;
import com.valrotra.client.tools.SwingThreadRunner;
import com.jidesoft.grid.TreeTable;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class JIDETableSelectionListener implements ListSelectionListener {

	private static Logger log = Logger.getLogger(JIDETableSelectionListener.class);

	private JIDETableManager manager;
	private SelectionContext selectionContext;
	private JIDETableQuickValueChangeDelayHandler quickSelectionChange = null;
	private JIDETableQuickValueChangeDelayHandler quickCellSelectionChange = null;
	/**
	 * Volatile because both event methods read it without taking the lock that the setter holds.
	 */
	volatile boolean selectionEventsEnabled = true;
	
	public JIDETableSelectionListener(JIDETableManager manager, TreeTable tree, SelectionContext selectionContext) {
		this.manager = manager;		
		this.selectionContext = selectionContext;
	}	
	
	public void executeSelectionChanged(ListSelectionEvent ev) {

		// if tree expanding or collapsing - bail
		if (manager.isTreeExpandingOrCollapsing()) 	{ return; }

		// determine if this event was caused by the underlying tree table internals
		boolean loadSelection = false;
		boolean tableChanged = false;
		boolean toggleRow = false;
		// The caller is identified by JIDE class and method names on the current stack trace; if
		// those methods are renamed, the checks stop matching.
		for (StackTraceElement element : new Exception().getStackTrace()) {
			if(element.getMethodName().equals("loadSelection") && element.getClassName().equals("com.jidesoft.grid.TableUtils")) {
				loadSelection = true;
			}
			else if(element.getMethodName().equals("tableChanged") && element.getClassName().equals("com.jidesoft.grid.SortableTableModel")) {
				tableChanged = true;
			}
			else if(element.getMethodName().equals("toggleRow") && element.getClassName().equals("com.jidesoft.grid.TreeTable")) {
				toggleRow = true;
			}
		}

		// For example, a selection restored by TableUtils.loadSelection is skipped. One caused by
		// a SortableTableModel change is skipped too, unless TreeTable.toggleRow is also on the
		// stack.
		boolean skip = loadSelection || (!toggleRow && tableChanged);
		
		if(skip) {
			if (log.isDebugEnabled()) { log.warn("invoked by loadSelection or SortableTable"); }
			return;
		}
		// if toggling row in table - handle later on the Swing thread
		if(toggleRow) {
			// Row toggles run later through SwingThreadRunner, and they skip the cell-selection
			// step that the direct path takes.
			Runnable task = new Runnable() {
				public void run() {					
					manager.executeOnClickForCurrentLeadSelection();
                    manager.getOrUpdateSelectionContext(false, true);
				}
			};
			SwingThreadRunner.invokeDelayed(task);
		}
		else {
			// if row changing selection
			manager.executeOnClickForCurrentLeadSelection();
	        manager.getOrUpdateSelectionContext(false, true);
	        
	        // trigger post selection changed via delay
	        handleCellSelectionChange(ev);
		}		
	}	
	
	/*
	 * event for post selection change
	 */
	protected void handleCellSelectionChange(final ListSelectionEvent e) {

		// The transfer handler sets this flag on drag enter and clears it when the drag ends.
		if (DNDIconProvider.isInDND()) {
            return;
        }

        // bail if tree expanding or collapsing
        if (manager.isTreeExpandingOrCollapsing()) { return; }
        if (manager.isIndexChanging()) { return; }

        if (e.getValueIsAdjusting() || !selectionEventsEnabled) {
            return;
        }

        // While the previous handler is alive, newer events only replace its current value.
        // Otherwise the manager is notified at once, and a new handler with no initial value
        // notifies it again when it fires.
        if (quickCellSelectionChange != null && quickCellSelectionChange.isAlive()) {
            quickCellSelectionChange.setCurrentValue(e);
        }
        else {
            manager.handleCellSelectionChange();
            quickCellSelectionChange = new JIDETableQuickValueChangeDelayHandler(null, new JIDETableQuickValueChangeDelayHandler.ChangeListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                   
                	manager.handleCellSelectionChange();                   
                }
            });
            quickCellSelectionChange.start();
        }
	}
	
	/*
	 * event for pre selection change
	 * 
	 */
	public void valueChanged(ListSelectionEvent e) { 

		// if tree expanding or collapsing - bail
		if (manager.isTreeExpandingOrCollapsing()) 	{ return; }
		
		if (manager.isIndexChanging()) { return; }
		
        if (e.getValueIsAdjusting() || !selectionEventsEnabled)
            return;

        // Only drag or keyboard selection starts a handler; any other change goes straight to
        // executeSelectionChanged.
        if (quickSelectionChange != null && quickSelectionChange.isAlive()) {
            quickSelectionChange.setCurrentValue(e);
        }
        else if (manager.isDragging() || manager.isKeyboardSelection()) {
            quickSelectionChange = new JIDETableQuickValueChangeDelayHandler(e, new JIDETableQuickValueChangeDelayHandler.ChangeListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    executeSelectionChanged(e);
                }
            });
            quickSelectionChange.start();
        }
        else {
        	executeSelectionChanged(e);
        }
	}
	
	/**
	 * Returns true only when the flag actually changes; for example, disabling twice returns true
	 * and then false.
	 */
	public synchronized boolean setSelectionEventsEnabled(boolean enable) {
        if (selectionEventsEnabled != enable) {
        	selectionEventsEnabled = enable;
        	
            return true;
        }

        return false;
	}
}
