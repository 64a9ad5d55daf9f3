/*
 * Holds the current entity selection (a primary handle plus a multi-selection) and swaps in a new
 * EntitySelection whenever either part changes. After each change it enables commands in the
 * application's command factory and in CommandFactory's instance when updateCommands is on, then
 * notifies all registered listeners. A shared static instance with command updates on is returned
 * by getInstance. Selection changes lock on this object, while listener registration locks on the
 * listener map.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Current selection.
 *
 */
public final class SelectionContext {

	private static Logger log = Logger.getLogger( SelectionContext.class );
	private EntitySelection selection= new EntitySelection();
	/**
	 * Weak keys: a listener that nothing else references can be garbage collected and then stops
	 * receiving events; the values are always null.
	 */
	private Map<ISelectionListener,Object> selectionListener = new WeakHashMap<>();
	private static SelectionContext instance = new SelectionContext( true );
	private boolean updateCommands = true;
  
  public SelectionContext( boolean updateCommandFactoryCommands )
  {
    updateCommands = updateCommandFactoryCommands;
  }

	public synchronized void setSelectedEntity( EntitySelection selection ) {
		setSelectedEntity(selection.getSelection(), selection.getMultiSelection());
	}
  
  public void removeFromSelection( EntityHandle[] handles )
  {
    if ( handles == null ) return;
    // A copy, so removals here do not alter the current selection's list.
    Vector<EntityHandle> lastMultiSelection = new Vector<>( selection.getMultiSelectionList() );
    EntityHandle lastSelection = selection.getSelection();
    for (EntityHandle sourceHandle : handles) {
      if (lastMultiSelection.contains(sourceHandle))
        lastMultiSelection.remove(sourceHandle);
      if (sourceHandle.equals(lastSelection))
        lastSelection = null;
    }

    // If the primary handle was removed, the first remaining handle becomes primary: multi [A,B,C]
    // with primary B, removing B gives [A,C] with primary A.
    if (lastSelection == null && lastMultiSelection.isEmpty() == false)
      lastSelection = lastMultiSelection.elementAt(0);
    setSelectedEntity(lastSelection, lastMultiSelection.toArray(new EntityHandle[lastMultiSelection.size()]));
  }

	private synchronized void setSelectedEntity( EntityHandle selectedEntity, EntityHandle[] multiSelection ) {
    

		// The multi-selection is compared element by element and in order, while the primary
		// handle is compared by reference.
		final boolean multiSelectionChanged = Arrays.equals( selection.getMultiSelection(), multiSelection ) == false;
		final boolean selectionChanged = selection.getSelection() != selectedEntity;

		// Handles in the new multi-selection that were not in the old one.
		ArrayList<EntityHandle> newElements = new ArrayList<>(Arrays.asList(multiSelection));
		newElements.removeAll( selection.getMultiSelectionList());

		if ( multiSelectionChanged || selectionChanged ) {
		  // Replaced instead of changed, so a reference obtained earlier from getSelection still
		  // points to the previous object.
		  selection = new EntitySelection( multiSelection, selectedEntity );

			if( log.isDebugEnabled() )
				log.debug( "SelectionContext: select Entity " + selection );

			if ( updateCommands) {
        Application.instance().getCommandFactory().enableCommands( selection );
        CommandFactory.getInstance().enableCommands( selection );
      }

			// Listeners run while this object's lock is held, so another thread changing the
			// selection waits until all callbacks finish.
			fireSelectionChanged( selection, newElements, selectionChanged, multiSelectionChanged );
		}
	}

	public synchronized void unselectAll() {
		setSelectedEntity( null, new EntityHandle[0] );
	}

	public EntityHandle getSelectedEntity() {
		return selection.getSelection();
	}

	public void addSelectionChangedListener( ISelectionListener listener ) {
		synchronized( selectionListener ){
			selectionListener.put( listener, null );
		}
	}
  
  public EntitySelection getSelection()
  {
    return selection;
  }

	public void removeSelectionChangedListener( ISelectionListener listener ) {
		synchronized( selectionListener ){
			selectionListener.remove( listener );
		}
	}
  
  public static SelectionContext getInstance()
  {
    return instance;
  }
	/**
	 * enable commands in the command factory
	 */
	public void enableCommands() {
	  if ( updateCommands)
      CommandFactory.getInstance().enableCommands( getSelection() );
	}

	private void fireSelectionChanged( EntitySelection selection, List<EntityHandle> newSelectedItems,
			boolean selectionChanged, boolean multiSelectionChanged ) {

		Set<ISelectionListener> s;
		// A copy of the listener set is taken under the map lock, so listeners can add or remove
		// listeners from inside their callback.
		synchronized( selectionListener ) {
			// clone the listener, since selectionChanged may create a new listener
			s = new HashSet<>( selectionListener.keySet());
		}
		Iterator<ISelectionListener> i = s.iterator();

		while ( i.hasNext()) {
			ISelectionListener listener = i.next();
			// call back the listener
			if( selectionChanged || multiSelectionChanged ) {
				listener.selectionChanged(  selection );
      }
		}
	}

  /**
   * Returns true if no entityhandle is selected
   */
	public boolean isEmpty() {
		// Only the multi-selection counts, so a primary handle with an empty multi-selection still
		// reports empty.
		return selection.getMultiSelection().length == 0;
	}

  /**
   * Debug function to show a compact identification of the handles list passed.
   *
   * @param handles - a list of handles
   */
	public static String toString (EntityHandle[] handles, final boolean includeView){
	  // Each handle is written as "type (display)", plus "@" and the view description or "<null>"
	  // when includeView is set, joined with " ::: ".
	  return StringUtils.getReadableList(handles, " ::: ", handle -> {
        EntityHandle eh = (EntityHandle)handle;
        IView view = eh.getEntityView();
        return eh.getEntity().getType().getType() + " (" + eh.getEntity().getDisplay() + ")" + (includeView ? "@" + (view == null ? "<null>" : view.getDescription()) : "");
	  });
	}

}
