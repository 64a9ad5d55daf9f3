package com.valrotra.client.simpletree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This handler notifies its listeners when the given {@link JIDETable} 
 * has changed.
 */
class ModelChangeDelayHandler extends Thread{

	// logging
		private static Logger log = Logger.getLogger(ModelChangeDelayHandler.class);		
	
	/** set on every model event; listeners are notified once no change happened for 1 second */
	volatile boolean valueChanged;

	/** whether the Thread will stop on next exit from state*/ 
	private boolean stop = false;
	
	/** the jideTable that will be managed */
	private JIDETable jideTable; 
	
	/** the last saved state of the manages {@link JIDETable} */
	private JIDETableContent[] lastContent;

	/** the listeners that will be notified of model changes */
	private List<IContentChangeListener> listeners = 
		Collections.synchronizedList(new LinkedList<IContentChangeListener>());
	
	ModelChangeDelayHandler( JIDETable jideTable ){
		this.jideTable = jideTable;
		lastContent = JIDETable.NO_CONTENT;
	}


	/**
	 * The table reference is cleared but the loop keeps running; setStop must also be called, or
	 * the next change would dereference the null table.
	 */
	public void dismiss() {
		jideTable = null;
		listeners.clear();
	}

	/**
	 * endless loop to observe model changes
	 */
	public void run() {
		// Listeners are notified only after changes have stopped: the thread polls every 100 ms
		// for a first change, then sleeps in 1 second steps until a full second passes with no new
		// change.
		while( !stop ){

			// wait for a model change
			valueChanged = false;
			while(!valueChanged && !stop){
				try {
					Thread.sleep( 100 );
				} catch (InterruptedException e1) {
				}
			}
			if( stop ) break;
			
			// wait for 1 second to get sure that no more changes will occur
			// during this second
			do{
				// Cleared before each sleep, so any call to handleModelEvent during the second
				// causes another second of waiting.
				valueChanged = false;
				try {
					Thread.sleep( 1000 );
				} catch (InterruptedException e1) {
				}
			} while( valueChanged && ! stop );
			if( stop ) return;

			// get current content and if it has changed,
			// notify all listeners about the change
			JIDETableContent[] currentContent = jideTable.getBrowserContent();			
			// Listeners are notified only when the content differs from the last content that was
			// reported, so a change that was later undone fires nothing.
			if( JIDETableContent.hasChanged( lastContent, currentContent ) ){
				fireChangeEvent(currentContent);		
			}
		}
	}
	

	private void fireChangeEvent(JIDETableContent[] currentContent) {
		final JIDETableContent[] oldContent = lastContent;
		final JIDETableContent[] newContent = currentContent;
		// Stored before the listeners start, so the next comparison is made against the content
		// just reported.
		lastContent = currentContent;
		
		// Each listener gets its own thread, so a slow or failing listener does not hold up this
		// loop or the other listeners; an exception is only logged.
		for( final IContentChangeListener listener : new ArrayList<IContentChangeListener>( listeners ) ){
			(new Thread(){
				public void run(){
					try{
						listener.contentChanged(oldContent, newContent);
					} catch( Exception e ){
						log.error( "Error notifying IContentChangeListener " + listener, e);
					}
				}
			}).start();
		}
	}


	public void handleModelEvent() {
		valueChanged = true;
	}


	public void setStop() {
		this.stop = true;		
	}


	public void addContentChangeListener(IContentChangeListener listener) {
		// A listener that is already registered is not added again, so it is notified only once
		// per change.
		if( !listeners.contains( listener ) ){
			listeners.add(listener);
		}
	}


	public void removeContentChangeListener(IContentChangeListener listener) {
		listeners.remove(listener);		
	}
	
}
