/*
 * Fills a placeholder view with a relation browser for one configured relation tab. isAvailable
 * repeats the same config lookup. For each relation of the tab, noninteractive ones are loaded
 * through the plugin, filtered first by the tab's filter and then by the plugin, and shown
 * directly. The others are handed to a QueryRelated command aimed at the browser. Only the first
 * directly shown batch may clear the browser, and the remaining clear flag is passed on to the
 * tab's additional commands.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.configuration.TabConfig;
import com.valrotra.client.gui.views.IPlaceholderView;
import com.valrotra.client.gui.views.IRelationBrowser;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.configuration.CfgException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class GetRelated extends DefaultExecutable
{
   private static Logger log = Logger.getLogger (GetRelated.class);

   @CommandPlugin
   public IRelationFilterPlugin plugin;


   public boolean isAvailable(Command command, CommandContext context)
   {

      if(!super.isAvailable(command, context))
         return false;

      // A target that is not a placeholder view makes the command unavailable, so performAction
      // can cast it.
      if(!(context.getTargetView(false) instanceof IPlaceholderView))
         return false;

      String tabname = CommandTools.getRelation(context);

      String relationview = CommandTools.getRelationView(context);

      RelationBrowserConfig config = context.getRelationBrowserConfig(relationview);
      if(!config.hasRelationTabCfg(tabname)) return false;

      RelationBrowserConfig.RelationTabConfig relationTabConfig = config.getRelationTabCfg(tabname);
      String[] adapter = relationTabConfig.getSystems();

      // If any system of the tab is supported by the entity, the command is available. Otherwise
      // it falls back to the commands configured for the tab.
      for (String s : adapter) {
         if(context.getEntity().isSupportedSystem(s))
            return true;
      }

      Command[] commands = config.getCommandsForTab(tabname, context.getPerspectiveName(), context.getCommandParameter().getSelection());
      for (Command cmd : commands)
         if(cmd.isAvailable())
            return true;

      // Neither a supported system nor an available tab command was found, so the command is
      // unavailable.
      return false;
   }


   public void performAction(Command command, CommandContext context) throws CommandException 
   { 
      // Absent this parameter, the browser's view description is named "not set".
      String indexedTabName = context.getCommandParameter().getParameter("indexedtabname", "not set");

      // optional indizierung des relationstabs

      String tabName = CommandTools.getRelation(context);
      String relationView = CommandTools.getRelationView(context);

      if(log.isDebugEnabled()) 
         log.debug("Expand table "+tabName);

      RelationBrowserConfig config = context.getRelationBrowserConfig(relationView);
      IPlaceholderView target = (IPlaceholderView)context.getTargetView(false);

      // With no target view the command is canceled and nothing else runs.
      if (target == null)
      {
         log.warn(("GetRelated Target view " + context.getCommandConfiguration().getTargetDescription() + " not found"));
         context.commandCanceled();
         return;
      }

      target.setView(null);

      RelationBrowserConfig.RelationTabConfig relationTabConfig = config.getRelationTabCfg(tabName);
      TabConfig tabConfig = config.getTabConfig(tabName);

      // Wraps configuration errors from the view factory into a CommandException.
      IRelationBrowser relationBrowser = createRelationBrowser(target, tabConfig, indexedTabName);

      boolean disableOnRelatedClick = context.getCommandParameter().getBooleanParameter("disableOnRelatedClick", false);

      relationBrowser.setOnRelatedClickEnabled(!disableOnRelatedClick);
      relationBrowser.setRelationBrowserConfig(config, relationTabConfig.getBrowserName(), relationView, config.getRelationTabCfg(tabName));

      relationBrowser.setRelationSourceHandle(context.getEntityHandle());

      // The refresh command is a clone of this command, so refreshing reruns the whole tab setup.
      relationBrowser.setRefreshCommand(command.cloneCommand(false));

      target.setView(relationBrowser);

      context.getTargetView(true);
      String[] relations = relationTabConfig.getRelations();
      String[] types = relationTabConfig.getTypes();

      // Stays true until the first noninteractive batch is shown. For example, with relations A
      // (noninteractive), B (interactive) and C (noninteractive), A is shown with clear true, C
      // with false, and B never changes the flag.
      boolean clear = true;

      // relations, types, roles, systems and nonInteractive are read with the same index, so all
      // of them need at least as many entries as relations.
      for(int i=0; i<relations.length; i++)
      {
         String relationName = relations[i];
         String type = types[i];
         String role = relationTabConfig.getRoles()[i];
         String system = relationTabConfig.getSystems()[i];
         boolean noninteractive = relationTabConfig.getNonInteractive()[i];

         // An empty or null system falls back to the system of the entity's own type.
         if (system == null || system.isEmpty()) {
            system = context.getEntity().getType().getSystem();
         }

         if(context.getEntity().isSupportedSystem(system)) {
            if(log.isDebugEnabled())
               log.debug("get related items role:" + role + " relation name:" + relationName);
            // Noninteractive relations are fetched here with an empty Dialog and no browser.
            // Interactive ones go through QueryRelated.
            if(noninteractive) {
               EntityType entityType = EntityType.getInstance(system, type);
               EntityHandle handle = context.getCommandParameter().getDestinationHandle();
               Dialog dialog = new Dialog();
               RelationListResult result = plugin.getRelations(command, context, entityType, handle, role, relationName, dialog, null, tabConfig, tabConfig.getBrowserConfig().buildExpandAttributes()); 
               Relation[] filtered = filterRelations(result, relationTabConfig.getFilter(i));
               // The plugin filters after the tab's configured filter, so it only sees relations
               // that passed that filter.
               filtered = plugin.filterRelations(command, context, context.getEntity(), filtered, role, relationName);
               displayRelations(context, relationBrowser, filtered, config.getTabConfig(tabName),  clear);
               clear = false;
            } else {
               executeQueryRelated(context, relationBrowser, system, role, relationName, type);
            }
         }
      }

      // Receives false if any noninteractive batch was shown, so additional commands then append
      // rather than clear.
      executeAdditionalCommands(context, relationBrowser, relationTabConfig, clear);

      context.commandFinished();
   }


   private void displayRelations(CommandContext context, IRelationBrowser relationBrowser, Relation[] filtered, TabConfig configForTab, boolean clear)
   {
      context.showResultCount(filtered.length, true);
      // The browser is cleared only if the caller's flag and the context's clear setting are both
      // true.
      relationBrowser.showRelations(filtered, configForTab.getBrowserConfig().getEntityType(), configForTab, clear && context.isClearBrowser());
   }


   /**
    * Queries the server directly, using the browser config's expand attributes, the destination
    * handle's entity and a new empty Dialog.
    */
   private RelationListResult getRelations(CommandContext context, TabConfig tabConfig, String system, String type, String role, String relation) throws CommandException
   {
      RelationListResult result = ServerApi.getClient().getRelations(tabConfig.getBrowserConfig().buildExpandAttributes(), EntityType.getInstance(system, type), context.getCommandParameter().getDestinationHandle().getEntity(), role, relation, new Dialog());
      return result;
   }


   /**
    * Keeps relations whose right node and relation satisfy the expression, in their original
    * order. For example, if three relations come back and only the second matches, a one-element
    * array holding it is returned. An empty result gives an empty array.
    */
   public static Relation[] filterRelations(RelationListResult result, AttributeExpression filter)
   {
      List<Relation> filteredRelations = new ArrayList<Relation>();
      Relation [] relations = result.getValue();
      for(Relation relation : relations)
      {
         if(filter.evaluate( CommandTools.getAttributeProvider(relation.getRightNode(), relation.getRelation())))
         {
            filteredRelations.add(relation);
         }
      }
      return filteredRelations.toArray(new Relation[0]);
   }


   private void executeQueryRelated(CommandContext context, IRelationBrowser relationBrowser, String adapter, String role, String relation, String type)
   {
      // The command is looked up by name together with the adapter, type and perspective of this
      // relation.
      Command queryRelated = CommandFactory.getInstance().get("QueryRelated", adapter, type, context.getPerspectiveName());

      CommandParameter params = queryRelated.getParameter(context.getEntityHandle());
      // The configuration is filled from this command's configuration before the relation-specific
      // parameters are set.
      queryRelated.getConfiguration().fillParameter(context.getCommandConfiguration());

      params.setParameter("relation", relation);
      params.setParameter("role",  role);
      params.setParameter("noninteractive", "false");

      queryRelated.getConfiguration().setTargetDescription(relationBrowser.getDescription());

      // Failures are logged and swallowed, so one failing relation does not stop the loop over the
      // remaining relations.
      try {
         queryRelated.execute().getValue();
      } catch (CommandException e) {
         log.error (e.getMessage(), e);
      }
   }


   private void executeAdditionalCommands(CommandContext context, IRelationBrowser relationBrowser, RelationBrowserConfig.RelationTabConfig tabConfig, boolean clear)
   {
      Command [] additionalCommands = tabConfig.getAdditionalCommands(context.getCommandParameter().getSelection(), context.getPerspectiveName());

      for(Command cmd : additionalCommands) {

         // Each configured command is cloned, so the parameters set below do not alter the
         // configured instance.
         Command additionalCommand = cmd.cloneCommand(false);
         additionalCommand.getConfiguration().setTargetDescription(context.getTargetView(false).getDescription());
         CommandParameter params = additionalCommand.getParameter(context.getEntityHandle());
         // Passed as the text "true" or "false".
         params.setParameter("clear", Boolean.toString(clear));

         // This overrides the target description set just above, so each additional command
         // targets the relation browser.
         additionalCommand.getConfiguration().setTargetDescription(relationBrowser.getDescription());

         // Unavailable commands are skipped without notice.
         if(additionalCommand.isAvailable())
            additionalCommand.execute();
      }
   }


   private IRelationBrowser createRelationBrowser(IPlaceholderView target, TabConfig tabConfig, String tabName) throws CommandException
   {
      try {
         return (IRelationBrowser)Application.instance().getViewFactory().get(target.getPerspective(), target, tabConfig.getTabElement(), new ViewDescription("relations", tabName));
      } catch (CfgException e) {
         throw new CommandException(e);
      }
   }
}
