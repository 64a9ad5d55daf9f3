package com.valrotra.client.kernel.dnd;

import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Transfers multiselected Entities from one Treeview/ListView to another. 
 * The handles themselves stay in a static registry; only their keys are carried.
 * 
 * 
 *
 */
public final class EntitySelectionTransferable implements Serializable {

   private static Logger log = Logger.getLogger(EntitySelectionTransferable.class);

   
   private ViewDescription sourceView;
   
   private static long counter=0;
   /**
    * Weak keys let handles drop out once nothing else holds them; a key can then no longer be
    * resolved.
    */
   private final static Map<EntityHandle,Long> HANDLES = new WeakHashMap<>();
   
   /**
    * Keys into HANDLES, in the order of the multi-selection.
    */
   private Long[] selection;
   /**
    * Stays 0 if the lead handle is not found in the multi-selection.
    */
   private int selectedIndex;


   EntitySelectionTransferable( EntitySelection selection ) {

      final EntityHandle selectedHandle = selection.getSelection();      
      sourceView = selectedHandle.getEntityView().getDescription();      
      this.selection = new Long [ selection.getMultiSelection().length ];
      for (int i = 0; i < selection.getMultiSelection().length; i++) {
         EntityHandle entityHandle = selection.getMultiSelection()[i];         
         Long key = store(entityHandle);
         this.selection[i] = key;
         if ( entityHandle == selectedHandle ) { selectedIndex = i; }
      }
      
  }

   
  
  
  /**
   * A handle already registered keeps its key, so repeated drags of the same entity reuse one key.
   */
  private synchronized Long store ( EntityHandle handle ) {
     // can add value to the map only if not already in the map
     Long key = HANDLES.get(handle);
     if(key != null) {
        return key;
     }
     // Keys only grow and are never reused, even after their handle is collected.
     key = counter++;
     HANDLES.put(handle, key);
     return key;
  }
  
  /**
   * Linear scan over the map, since it is keyed by handle rather than by key.
   */
  private synchronized EntityHandle get ( Long key ) {
     for ( Map.Entry<EntityHandle, Long> entry : HANDLES.entrySet() ) {
        if( key.equals(entry.getValue()) ) {
           return entry.getKey();
        }
     }     
     return null;
  }
  
  
  
  /* Resolves the stored keys back to the registered entity handles; keys whose handles
   * are no longer registered are skipped.
   */
  public EntitySelection getSelection ( IPerspective perspective ) {

     final List<EntityHandle> handles = new ArrayList<>(selection.length);
     EntityHandle leadSelection = null;
     
     for ( int i = 0; i < selection.length; i++ ) {
        final Long key = selection [i];
        
        EntityHandle handle = get(key);
        if ( handle != null ) {
           handles.add( handle );
        } else {
           log.warn("missing " + key);
        }
        // Set even when the handle is missing, so a lost lead becomes null and is replaced below.
        if ( i == selectedIndex) {  leadSelection = handle; } 
     }

     if ( leadSelection == null && ( false == handles.isEmpty() )) {
        //...if we lost a lead selection somewhere along the way for whatever reason 
        log.warn("adjusting lead selection");
        leadSelection = ( handles.get(0) );
     }

     if ( handles.isEmpty() ) {
        log.warn("resulting selection is empty" );
     }

     EntityHandle[] selectedHandles = handles.toArray(new EntityHandle[0]); 
     // With no resolvable handles an empty selection is returned, never null.
     return ( leadSelection != null )
                 ? new EntitySelection(selectedHandles, leadSelection)
                 : new EntitySelection();
  }

  
  
  public ViewDescription getSourceView () { return this.sourceView; }
   
}//...end of EntitySelectionTransferable class...
