package com.valrotra.client.kernel.dnd;

import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.datamodel.EntityType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the 'transfer object' by definition that gets
 * transferred between Source and Target nodes of a drag and drop operation.
 * 
 * <p>
 * This transferable offers:
 * <ul>
 * <li> references to the entities selected by the user
 * <li> a flavor naming the system and type of the lead selected entity
 * </ul>
 * 
 * 
 * 
 */
public final class EntityTransferable implements Transferable {
   public final static DataFlavor ENTITY_SELECTION_FLAVOR;
   static {
      // The flavor carries the class directly, so it is only meaningful inside the same JVM.
      ENTITY_SELECTION_FLAVOR =
            new DataFlavor(
                  EntitySelectionTransferable.class,
                  EntitySelectionTransferable.class.getName());
   };

   private final static List<DataFlavor> ENTITY_SELECTION_FLAVOR_LIST = new ArrayList<DataFlavor>();
   static {
      ENTITY_SELECTION_FLAVOR_LIST.add(ENTITY_SELECTION_FLAVOR);
   };

   private EntitySelectionTransferable selection;

   private DataFlavor[] flavors;

   public EntityTransferable(EntitySelection data) {
      this.selection = new EntitySelectionTransferable(data);
      // The second flavor names the lead entity's system and type as "system:type" so drop targets
      // can inspect them without fetching data; it needs a non-null lead selection.
      this.flavors =
            new DataFlavor[] {
                  ENTITY_SELECTION_FLAVOR,
                  new DataFlavor(
                        EntityType.class,
                        data.getSelection().getEntity().getType().getSystem()
                              + ":"
                              + data.getSelection().getEntity().getType()
                                    .getType()) };
   }

   public DataFlavor[] getTransferDataFlavors() {
      return flavors;
   }

   public Object getTransferData(DataFlavor flavor)
         throws UnsupportedFlavorException, IOException {
      // Only the entity selection flavor yields data; the descriptive type flavor and all others
      // throw.
      if (flavor.equals(ENTITY_SELECTION_FLAVOR)) {
         return selection;
      } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
         throw new UnsupportedFlavorException(flavor);
      }

      throw new UnsupportedFlavorException(flavor);
   }

   public boolean isDataFlavorSupported(DataFlavor flavor) {
      boolean returnValue = false;
      // Checks against both flavors, so the type flavor reports supported even though
      // getTransferData rejects it.
      for ( int i = 0, n = flavors.length; i < n; i++) {
         if (flavor.equals(flavors[i])) {
            returnValue = true;
            break;
         }
      }
      return returnValue;
   }
}//...end of EntityTransferable class...
