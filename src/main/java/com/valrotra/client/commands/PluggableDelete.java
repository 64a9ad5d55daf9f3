/*
 * Deletes entities, or the relation held by each handle when the "deleteRelation" parameter is
 * true, by handing every step to an IDelete plugin chosen by entity type. Availability, the
 * confirmation list text, the delete itself and post-processing all find their plugin through
 * getPlugin, keyed by the type of the entity or the relation. Before deleting, the global
 * selection is cleared. Afterwards, the successful handles are grouped by plugin, so each plugin
 * gets one postProcess call with all of its handles.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.IExecutionStatus;
import com.valrotra.client.commands.multiobject.MultiObjectResult;
import com.valrotra.client.commands.multiobject.SingleObjectResult;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IDelete;
import com.valrotra.client.plugins.TypePlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Command for deleting entities, uses the plugin infrastructure
 */
public final class PluggableDelete extends AbstractMultiObjectExecutable {

   private static Logger log = Logger.getLogger(PluggableDelete.class);

   @CommandPlugin
   public TypePlugin<IDelete> plugin;

   /**
    * Command parameter name; when true, every step works on the handle's relation instead of its
    * entity, and the parameter defaults to false.
    */
   public static final String DELETE_RELATION_PARAMETER = "deleteRelation";

   @Override
   public boolean isAvailable(Command command, CommandContext context, EntityHandle entityHandle) {
      boolean deleteRelation = is(context, DELETE_RELATION_PARAMETER, false);

      try {
         // The null check comes before getPlugin because getPlugin dereferences the handle, so a
         // null handle gives false without a lookup.
         return
            super.isAvailable(command, context, entityHandle) &&
            entityHandle != null &&
            getPlugin(entityHandle, deleteRelation, context).canDelete(command, entityHandle, deleteRelation);
      }
      catch (CommandException e) {
         // A failed plugin lookup is logged and reported as "not available" rather than thrown to
         // the caller.
         log.error(e.getMessage(), e);
         return false;
      }
   }

   @Override
   public void preProcess(Command command, CommandContext context, IExecutionStatus destinationObjects) throws CommandException {
      // Clears the whole selection, not just the handles being deleted, before any delete runs.
      SelectionContext.getInstance().unselectAll();
   }

   @Override
   protected boolean mustConfirm(final CommandContext context) {
      // Confirmation is on unless the "mustConfirm" parameter is set to false.
      return is(context, "mustConfirm", true);
   }

   private EntityHandle[] getHandleArray(List<EntityHandle> handleList) {
      return handleList.toArray(new EntityHandle[0]);
   }

   @Override
   protected String getMessage(final CommandContext context, boolean selectionAvailable) {
      boolean deleteRelation = is(context, DELETE_RELATION_PARAMETER, false);
      // A "dialogMessage" parameter overrides the built-in text and its value is used as a
      // translation key; otherwise one of four keys is chosen, e.g. deleteRelation true and
      // selectionAvailable false gives "command.Delete.relation.confirmDelete".
      if (!context.getCommandParameter().hasParameter("dialogMessage")) {
         if (deleteRelation) { return Translations.get(selectionAvailable ? "command.Delete.relation.selectDelete" : "command.Delete.relation.confirmDelete"); }
         return Translations.get(selectionAvailable ? "command.Delete.selectDelete" : "command.Delete.confirmDelete");
      } else {
         return Translations.get(context.getParameter("dialogMessage", null));
      }
   }

   @Override
   protected StringUtils.Formatter<EntityHandle> getFormatter(final Command command, final CommandContext context) {
      final boolean deleteRelation = is(context, DELETE_RELATION_PARAMETER, false);
      // Each handle is formatted by its own plugin using the command's own context; a lookup
      // failure puts the exception message in the list instead of aborting the dialog.
      return handle -> {
         try {
            return getPlugin(handle, deleteRelation, command.getCommandContext()).format(command, handle, deleteRelation);
         }
         catch (CommandException e) {
            log.error(e.getMessage(), e);
            return e.getMessage();
         }
      };
   }

   @Override
   public void performAction(Command command, CommandContext context, EntityHandle handle) throws CommandException {
      // commandFinished is reached only when the plugin delete returns normally; a
      // CommandException propagates and skips it.
      performDelete(command, handle);
      context.commandFinished();
   }
   
   private void performDelete(Command command, EntityHandle handle) throws CommandException {
      boolean deleteRelation = is(command.getCommandContext(), DELETE_RELATION_PARAMETER, false);
      getPlugin(handle, deleteRelation, command.getCommandContext()).performDelete(command, handle, deleteRelation);
   }

   private IDelete getPlugin(EntityHandle handle, boolean deleteRelation, CommandContext ctx) throws CommandException {
      // The relation may be null, for example when deleteRelation is true and the handle has none;
      // the lookup then uses the type obtained with empty system and type names.
      Entity entity = deleteRelation ? handle.getRelation() : handle.getEntity();
      return plugin.get(entity == null ? EntityType.getInstance("","") : entity.getType());
   }

   @Override
   public void postProcess(Command command, CommandContext context, MultiObjectResult successfulHandles) throws CommandException {
      // The base post-processing runs first, before any plugin sees the results.
      super.postProcess(command, context, successfulHandles);

      boolean deleteRelation = is(context, DELETE_RELATION_PARAMETER, false);
      // Groups handles by the plugin instance that handles them, so a single postProcess call per
      // plugin receives the whole batch.
      HashMap<IDelete, List<EntityHandle>> pluginsAndResults = new HashMap<IDelete, List<EntityHandle>>();
      // Only successful results are collected, so handles whose delete failed are never passed to
      // a plugin's postProcess.
      for(SingleObjectResult result : successfulHandles.getSuccessfulResults()) {
			EntityHandle handle = result.getObject();
		
         IDelete plugin = getPlugin(handle, deleteRelation, context);
         getResultsList(pluginsAndResults, plugin).add(handle);
      }

      // Plugins are visited in HashMap order, which is unspecified; within one plugin, handles
      // keep the order of the successful results.
      for(Iterator<IDelete> plugins = pluginsAndResults.keySet().iterator(); plugins.hasNext(); ) {
         IDelete plugin = plugins.next();
         List<EntityHandle> handles = getResultsList(pluginsAndResults, plugin);
         plugin.postProcess(command, deleteRelation, getHandleArray(handles));
      }
   }

   /**
    * Get-or-create: the first handle for a plugin creates and stores its list, and later calls
    * return the same list.
    */
   private List<EntityHandle> getResultsList(HashMap<IDelete, List<EntityHandle>> data, IDelete plugin) {
      List<EntityHandle> result = data.get(plugin);
      if (result == null) {
         result = new ArrayList<EntityHandle>();
         data.put(plugin, result);
      }
      return result;
   }
}
