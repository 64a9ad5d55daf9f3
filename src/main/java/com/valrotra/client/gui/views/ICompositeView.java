/*
 * View containing child views through a dockable view manager. Its layout can be saved to or
 * loaded from a file, stored on, loaded from or deleted on the server, or reset. Children can be
 * added, removed, activated and deactivated.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.webservice.CommandException;

import java.io.File;
import java.io.IOException;

public interface ICompositeView extends IView
{
   public final static String ALLOW_EMPTY = "allowEmpty";

   DockableViewManager getDockableViewManager();

   boolean loadLayout(File file) throws IOException;

   String getLayoutName();

   void activateChildren();
   void deactivateChildren();
   void add(IView child);
   void remove(IView child);
   boolean isPersistLayout();
   void saveLayout(File target) throws IOException;

   void deleteLayoutOnServer() throws CommandException;
   void resetLayout();
   boolean loadLayoutFromServer();
   void storeLayoutOnServer() throws IOException, CommandException;
   boolean loadLayout();
}
