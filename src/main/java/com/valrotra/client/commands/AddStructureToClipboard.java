/*
 * Stores the visible structure below the selected browser rows on the server and places the stored
 * result in a clipboard. performAction only opens the dialog; okButtonPressed does the work. For
 * each selected handle it collects the visible relation tree, then calls the
 * "StoreStructure.store" type service with the root browser's name and type, those relations and
 * the dialog values. It adds the returned entity to the server clipboard and the local clipboard
 * manager, reloads the clipboard when one was found, and closes the dialog.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityResult;

import java.util.ArrayList;
import java.util.List;

public final class AddStructureToClipboard extends DefaultExecutable {

   public static final String STORE_STRUCTURE = "StoreStructure.store";

   public AddStructureToClipboard() {}

   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      // The dialog opens without an entity; everything else waits for the OK button.
      showDialogWithoutEntity(command, context, null);
   }

   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {
      // The view of the context's handle is cast, so it must be an IBrowser.
      IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();

      String browserName = browser.getRootBrowserConfig().getName();
      EntityType browserType = browser.getRootBrowserConfig().getEntityType();
      List<Relation> relationNodes = new ArrayList<Relation>();

      EntityHandle[] handles = context.getEntityHandles();

      for (EntityHandle handle : handles) {
         EntityTreeNode treeNode =
            (EntityTreeNode) browser.getEntityModel().getTreeNodeByHandle(handle);
         // When the handle itself is not in the model, the tree node of the first handle showing
         // the same entity is used instead.
         if (treeNode == null) {
            treeNode =
               (EntityTreeNode) browser.getEntityModel().getTreeNodeByHandle(
                  browser.getHandlesForEntity(handle.getEntity())[0]);
         }
         Relation node = treeNode.getVisibleEntityNodes(browser);
         relationNodes.add(node);
      }

      Relation[] relations = relationNodes.toArray(new Relation[0]);

      EntityResult result =
         ServerApi.getClient().callTypeService(EntityResult.class, STORE_STRUCTURE, command.getCommandEntityType(),
            new Object[] { browserName, browserType, relations, context.getDialogValues() });

      IClipboard clipboard = CommandTools.getClipboard(context);
      // With no clipboard available from the context, the result goes to the clipboard named
      // "private".
      String clipboardName = clipboard == null ? "private" :
         clipboard.getClipboardName();

         ServerApi.getClient().addToClipboard(new Relation(null, result.getValue()),
            clipboardName);
         ClipboardManager.addToClipboards(new EntityHandle(result.getValue()), clipboardName);

         if (clipboard != null) {
            // A reload is run only when a clipboard was found, and its value is read before the
            // dialog is closed.
            CommandFactory.getInstance().get("ReloadClipboard").execute().getValue();
         }

         context.closeDialogAndFinish(null);
   }
}
