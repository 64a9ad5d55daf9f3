package com.valrotra.client.kernel.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This is the 'transfer object' by definition that gets transferred between
 * Source and Target nodes of a drag and drop operation.
 * 
 * 
 * 
 */
public final class FileEntityTransferable implements Transferable {

   /**
    * Kept as passed in; the list is handed out as is on every request.
    */
   private List<File> files;

   private DataFlavor[] flavors;

   public FileEntityTransferable(List<File> list) {
      this.files = list;
      flavors = new DataFlavor[] { DataFlavor.javaFileListFlavor };
   }

   public DataFlavor[] getTransferDataFlavors() {
      return flavors;
   }

   /**
    * Return type is narrowed to the file list, which the Transferable interface allows.
    */
   public List<File> getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
         IOException {

      if (flavor.equals(DataFlavor.javaFileListFlavor)) {
         return files;
      }

      throw new UnsupportedFlavorException(flavor);
   }

   public boolean isDataFlavorSupported(DataFlavor flavor) {
      // Only the file list flavor is offered, matching getTransferDataFlavors.
      return flavor.equals(DataFlavor.javaFileListFlavor);
   }
}// ...end of FileEntityTransferable class...
