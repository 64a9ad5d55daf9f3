/*
 * Prepares server "Update" dialogs for the rows of an editable tree table. prepareHandles selects
 * handles whose entity or relation has an ID but no dialog yet. It fetches those dialogs through
 * constructEntityDialogs and constructRelationDialogs, which skip handles the command parameters
 * or the optional plugin forbid, as well as handles whose fetch fails. It then attaches each
 * dialog to its handle, overlays type changes from the visible browser columns through
 * copyColumnTypes, and asks the view to repaint once. Subclasses may override the construct and
 * mayEdit hooks; createDialogInfo supplies tree-table dialog info using getListCommand.
 */
package com.valrotra.client.commands;

import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IEditTreetable;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract superclass for editing an EditTreetable kind of GUI-element.
 * 
 */
public abstract class AbstractEditTreetableCommand extends DefaultExecutable implements
                                                                           EditTreeTableDialogInfoProvider {

   /**
    * Optional plugin allowing to enable or
    * disable the editing of single entity / relations.
    */
   @CommandPlugin(required=false)
   public IEditTreetable plugin;

   private static Logger log = Logger.getLogger(AbstractEditTreetableCommand.class);

   /**
    * Batch prepare entities using the Update dialog values. To ensure, that all
    * handles w/ ID automatically have a EntityDialog assigned to them, this is
    * done here generically.
    * 
    */
   protected void prepareHandles(List<EntityHandle> entityHandles, IBrowser view, Command command,
      CommandContext context) throws CommandException {
      // The lists are separate, so a handle can appear in both when its entity and its relation
      // both qualify.
      List<EntityHandle> entityToUpdateHandles = new ArrayList<>();
      List<EntityHandle> relationToUpdateHandles = new ArrayList<>();
      for (EntityHandle entityHandle : entityHandles) {
         // Handles that already carry a dialog, or whose object has no ID yet, are left as they
         // are.
         if (entityHandle.getEntityDialog() == null && entityHandle.getEntity() != null
            && entityHandle.getEntity().getID() != null) {
            Dialog entityDialog = null;
            entityToUpdateHandles.add(entityHandle);
         }
         if (entityHandle.getRelationDialog() == null && entityHandle.getRelation() != null
            && entityHandle.getRelation().getID() != null) {
            relationToUpdateHandles.add(entityHandle);
         }
      }
      // The returned maps hold only handles that passed the edit checks and were fetched
      // successfully; every other handle keeps a null dialog.
      Map<EntityHandle, Dialog> entityDialogs = constructEntityDialogs(entityToUpdateHandles, command,
         context);
      Map<EntityHandle, Dialog> relationDialogs = constructRelationDialogs(relationToUpdateHandles,
         command, context);

      for (EntityHandle entityHandle : entityDialogs.keySet()) {
         entityHandle.setEntityDialog(entityDialogs.get(entityHandle));
         // Column types are copied only after the dialog is attached, and only onto dialogs that
         // were actually fetched.
         copyColumnTypes(view, entityDialogs.get(entityHandle), entityHandle, false);
      }
      for (EntityHandle relationHandle : relationDialogs.keySet()) {
         relationHandle.setRelationDialog(relationDialogs.get(relationHandle));
         copyColumnTypes(view, relationDialogs.get(relationHandle), relationHandle, true);
      }
      // A single repaint after all handles are updated, rather than one for each handle.
      view.initRepaint();
   }

   /**
    * Copies the changed information of the visible columns into the entity dialogs
    */
   protected static void copyColumnTypes(IBrowser view, Dialog entityDialog, EntityHandle handle,
      boolean relation) {
      if (entityDialog == null) {
         return;
      }
      // Only visible columns contribute type changes; hidden columns leave the dialog types
      // untouched.
      ColumnConfig[] configs = view.getBrowserConfigForHandle(handle).getVisibleColums();
      for (ColumnConfig config : configs) {
         AttributeKey key = config.getEditKey();
         // A column applies only to the matching side: relation-attribute keys go to relation
         // dialogs and all other keys to entity dialogs. A relation key is first unwrapped to the
         // key the relation dialog itself uses.
         if (relation == key.isRelationAttribute()) {
            if (relation) {
               key = key.getRelationAttribute();
            }
            AttributeType colType = config.getColumnAttributeType();
            AttributeType dialogType = entityDialog.getDialogType(key);
            // Attributes the dialog does not contain are skipped; otherwise the column's changes
            // are merged onto the dialog's type, and the result replaces that type.
            if (dialogType != null) {
               entityDialog.addAttributeType(key, colType.copyChangesToType(dialogType));
            }
         }
      }
   }

   /**
    * Fetches entity dialogs one handle at a time and returns them in a HashMap keyed by handle.
    */
   public Map<EntityHandle, Dialog> constructEntityDialogs(List<EntityHandle> handles, Command command,
      CommandContext context) throws CommandException {
      Map<EntityHandle, Dialog> dialogs = new HashMap<EntityHandle, Dialog>();
      for (EntityHandle handle : handles) {
         try {
            Command subCommand = command;
           
            // do not even try to construct a dialog, if editing is not
            // allowed for this handle.
            if (!mayEditEntity(handle, context)) {
               // Forbidden handles are skipped before any server call and are absent from the
               // result.
               continue;
            }
            dialogs.put(handle, constructEntityDialog(handle, subCommand, context));
         }
         catch (CommandException e) {
            if (log.isDebugEnabled()) {
               log.error("Error preparing handle", e);
            }
            log.info("Failed to access dialog for " + handle.getEntity());
         }
      }
      return dialogs;
   }

   /**
    * Relation counterpart of constructEntityDialogs, with the same skipping and logging; the log
    * message names the handle's entity, not its relation.
    */
   public Map<EntityHandle, Dialog> constructRelationDialogs(List<EntityHandle> handles,
      Command command, CommandContext context) throws CommandException {
      Map<EntityHandle, Dialog> dialogs = new HashMap<EntityHandle, Dialog>();
      for (EntityHandle handle : handles) {
         try {
            Command subCommand = command;
            
            if (!mayEditRelation(handle, context)) {
               continue;
            }
            dialogs.put(handle, constructRelationDialog(handle, subCommand, context));
         }
         catch (CommandException e) {
            if (log.isDebugEnabled()) {
               log.error("Error preparing handle", e);
            }
            log.info("Failed to access dialog for " + handle.getEntity());
         }
      }
      return dialogs;
   }

   /**
    * construct a entity dialog for the given handle.
    * 
    */
   public Dialog constructEntityDialog(EntityHandle handle, Command command, CommandContext context)
      throws CommandException {
      // Requests the "Update" dialog for the entity's ID and type, starting from an empty Dialog;
      // command and context are not used here but are passed to overrides.
      return ServerApi.getClient().getDialogValues("Update", handle.getEntity().getID(),
         handle.getEntity().getType(), new Dialog());
   }

   /**
    * construct a relation dialog for the given handle.
    * 
    */
   public Dialog constructRelationDialog(EntityHandle handle, Command command,
      CommandContext context) throws CommandException {
      // use the relation entity of the handle
      return ServerApi.getClient().getDialogValues("Update", handle.getRelation().getID(),
         handle.getRelation().getType(), new Dialog());
   }

   protected boolean mayEditEntity(EntityHandle handle, CommandContext context)
      throws CommandException {
      // Editing requires both the "editEntity" parameter (true by default) and the plugin, if one
      // is set. For example, editEntity=false returns false without consulting the plugin.
      return context.getCommandParameter().getBooleanParameter("editEntity", true)
         && (plugin == null || plugin.mayEditEntity(handle, context));
   }

   protected boolean mayEditRelation(EntityHandle handle, CommandContext context)
      throws CommandException {
      // Same rule as mayEditEntity, using the "editRelation" parameter.
      return context.getCommandParameter().getBooleanParameter("editRelation", true)
         && (plugin == null || plugin.mayEditRelation(handle, context));
   }

   /**
    * Returns "Update" whatever the selection; subclasses can override it to use a different list
    * command.
    */
   public String getListCommand(EntityHandle selectedHandle) {
      return "Update";
   }

   @Override
   public IDialogInfo createDialogInfo( Dialog currentDialog, EntityHandle entityHandle, EntityType type, final IValueField valueField, final AttributeKey editKey, final EntityHandle selectedHandle)
   {
      return 
         new IDialogInfo.DefaultDialogInfo(currentDialog, entityHandle, getListCommand(selectedHandle), type, valueField, editKey, selectedHandle);
   }

}
