package com.valrotra.client.kernel.dnd;

import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntitySelection;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

/**
 * Abstract Adapter class from TransferHandler to allow re-use of convenience functions across all the Model Views. 
 * It is thus the base class of all specific DND handling classes concerned with the different Views.
 * 
 *
 */

public abstract class EntityTransferHandler extends TransferHandler implements DropTargetListener {

   private static Logger log = Logger.getLogger(EntityTransferHandler.class);   
   
   private IView view;     
   /**
    * Updated on every dragOver; importData refuses the drop while it is still null.
    */
   protected Point lastDNDPoint;
   

   protected EntityTransferHandler ( IView view) {
      super(); //...the TransferHandler
      this.view = view;
   }

   /**
    * Action to be taken by anyone with a selection of Model Nodes if they intend to move those nodes. 
    */
   protected abstract EntitySelection exportSelection( JComponent c );
   
   
   
   /**
    * Action to be taken by the target node of a move/copy operation - i.e. assumed to be target parent.
    */
   protected abstract void importSelection( JComponent c, EntitySelectionTransferable nodes, Point dndPoint ); 
   
    
   /**
    * Turn the dragged treeviewnodes into a resuable object for as long as the drag operation continues.
    */
   @Override
   protected Transferable createTransferable ( JComponent c ) {

      final EntitySelection selection = exportSelection(c);
      // Returning null when there is no lead selection means no drag is started.
      return ( selection.getSelection() == null ) ? null : new EntityTransferable(selection);
   }

   
   @Override
   public int getSourceActions(JComponent c) {
      return DnDConstants.ACTION_COPY_OR_MOVE;
   }

   

   /**
    * Called when the export has finished; lets the source clean up, removing the nodes on a move.
    */
   @Override
   protected void exportDone(JComponent c, Transferable data, int action) {
      // Only a move asks the source to remove its nodes; copies and cancelled drags just clean up.
      cleanup(c, action == DnDConstants.ACTION_MOVE);
   }

   
   protected abstract void cleanup( JComponent c, boolean remove );
   
   
   
   /**
    * Entity selections, file lists and strings can be imported; anything else returns false.
    */
   @Override
   public boolean canImport( JComponent c, DataFlavor[] flavors) {

      // Accepts as soon as any offered flavor matches one of the three.
      for ( DataFlavor flavor : flavors ) {
         if (EntityTransferable.ENTITY_SELECTION_FLAVOR.equals(flavor)) {
            return true;
         }
         if (DataFlavor.javaFileListFlavor.equals(flavor)) {
            return true;
         }
         if (DataFlavor.stringFlavor.equals(flavor)) {
             return true;
       }

      }
      return false;
   }

   
   
   @Override
   public boolean importData( JComponent c, Transferable t) {

      if ( lastDNDPoint == null ) { log.warn("No DND in progress: lastDNDPoint == null"); return false; }
            
      try {
         if (!canImport( c, t.getTransferDataFlavors())) {
            return false;
         }
         
         // Order matters: file lists win over entity selections, which win over plain strings when
         // a transferable offers several.
         if ( t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ) {
            // The cast is unchecked; javaFileListFlavor is expected to carry a list of files.
            List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            importFiles(c,files);
            return true;
         }
         
         if ( t.isDataFlavorSupported( EntityTransferable.ENTITY_SELECTION_FLAVOR )) {
            EntitySelectionTransferable entities  =
               (EntitySelectionTransferable) t.getTransferData( EntityTransferable.ENTITY_SELECTION_FLAVOR );
            importSelection( c, entities, lastDNDPoint );
            return true;
         }
         
         if ( t.isDataFlavorSupported( DataFlavor.stringFlavor ) ) {
            String s = (String)t.getTransferData( DataFlavor.stringFlavor );
            importString(c,s,lastDNDPoint);
            return true;
         }
         
      } catch (Exception e) {
         log.error(e.getMessage(), e );
         return false;
      }

      
      // Reached only if canImport passed on a flavor the transferable then reports as unsupported.
      return false;
   }
   

   public void importString ( JComponent c, String droppedText, Point dndPoint ) {      
      // Checks the field directly while importFiles goes through getView; both just end in a log
      // entry when there is no view.
      if ( view == null ) {
         log.info("No view at current location.");
         return;
      }      
      getView().executeOnStringDrop( c, droppedText, dndPoint);
   }

   
   public void importFiles ( JComponent c, List<File> files) {
      if ( this.getView() == null ) {
         log.info("No view at current location.");
         return;
      }            
      // Uses the last drag point recorded by dragOver, as the method takes no point.
      getView().executeOnFileDrop( c, files, lastDNDPoint);      
   }
   
   @Override
   public void dragEnter( DropTargetDragEvent dtde ) { }

   @Override
   public void dropActionChanged( DropTargetDragEvent dtde ) { }

   @Override
   public void drop( DropTargetDropEvent dtde ) {      }

   @Override
   public void dragExit( DropTargetEvent dte ) { }

   @Override
   public void dragOver( DropTargetDragEvent dtde ) {
      // Called while drag is still in progress      
      lastDNDPoint = dtde.getLocation(); 
      
      if ( getView() == null ) { //..no view to drop into. 
         dtde.rejectDrag();
      } else {
         // View specific dnd.
         final EntitySelection node = getSelectionTransferable(dtde,getView());
         // The drag is refused only if the view has no entity, file or string drop commands at
         // all; node is null for non-entity drags.
         if (  getView().getOnDropCommands(node).length == 0 
               && getView().getOnFileDropCommands().length == 0
               && getView().getOnStringDropFileDropCommands().length == 0) {
                  
            dtde.rejectDrag();            
         } 
      }
      
      // Ghost drawing needs a Swing component, so other drop targets still get the accept or
      // reject decision but no image.
      if  ( false == ( dtde.getDropTargetContext().getComponent() instanceof JComponent ) ) { return;}      
      DNDIconProvider.drawGhostImage ( (JComponent)dtde.getDropTargetContext().getComponent(), dtde.getLocation());
   }


      
   
   public IView getView() { return this.view; }


   public EntitySelection getSelectionTransferable ( DropTargetDragEvent dtde, IView droppedView ) {
            
      final Transferable t = dtde.getTransferable();
      // File and string drags give null here without touching their data.
      if ( !t.isDataFlavorSupported( EntityTransferable.ENTITY_SELECTION_FLAVOR ) ) { 
         return null;
      }
         
      try {         
         final EntitySelectionTransferable selection =                              
            (EntitySelectionTransferable) t.getTransferData( EntityTransferable.ENTITY_SELECTION_FLAVOR );         
         if ( selection == null) { return null; } 
         if ( droppedView == null ) return null;
         
         final IPerspective dropTarget = droppedView.getPerspective();
         // Resolves keys through the shared registry; handles collected since the drag began are
         // left out.
         return selection.getSelection(dropTarget);
         
      } 
      catch ( Exception e ) {
         log.error("Error accessing entity selection from transferable", e );
      }
      
      return null;
   }
   
}//...end of EntityTransferHandler abstract class...
