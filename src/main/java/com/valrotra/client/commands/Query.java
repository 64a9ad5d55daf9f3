/*
 * Shows a query dialog, sends its values to a server type service, and displays the returned
 * entities in a browser. The dialog and service names come from parameters that default to "Query"
 * and "EAService.query". After showing the results it may add a max-items hint and a "redo"
 * command that reopens the dialog with the same values. It also saves the current dialog as a
 * saved query and offers a popup menu of the saved queries that match this command, entity type
 * and dialog path. The nested LoadCommand parses a saved query's Data back into the open form.
 * Subclasses can change the dialog, service, result display, max-items parsing and the query call
 * itself.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Performs a query from a dialog and shows the results in a browser
 */
public class Query extends DefaultExecutable {
   
   private static Logger log = Logger.getLogger(Query.class);

   /**
    * Set on a redo command so that redoing a redo does not prefix the label and description a
    * second time.
    */
   protected static final String ALREADY_CLONED_PARAMETER = "alreadyCloned";

   protected String getDialogValuesCommand(CommandContext context) {
      return context.getParameter("dialogValuesCommand", "Query");
   }
   
   protected String getServerCommand(CommandContext context) {
      return context.getParameter("serverCommand", "EAService.query");
   }

   @Override
   public boolean isShowWaitCursor(CommandContext context, String callReason) {
      // The wait cursor is suppressed when the reason is "saveButtonPressed"; for any other reason
      // the base class decides.
      return !callReason.equals("saveButtonPressed") && super.isShowWaitCursor(context, callReason);
   }
   
   @Override
   public void performAction(Command command, final CommandContext context) throws CommandException {
      // The dialog is shown first; redo values, if any, are then written over it.
      showDialogWithoutEntity(command, context, getDialogValuesCommand(context));
      setValuesFromRedoDialog(command, context);
   }      
                  
   protected void setValuesFromRedoDialog(Command command, final CommandContext context) {
      // "redoDialog" is placed on the redo clone in okButtonPressed; the overwrite is queued on
      // the Swing thread instead of running immediately.
      if (context.getCommandParameter().hasParameter("redoDialog")) {
         SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
               Dialog dialog =  (Dialog) context.getCommandParameter().getParameter("redoDialog");
               context.getFormView(false).overwriteDialog(dialog);
            }
         });
      }
   }
   
   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException{
      Dialog dialog = context.getDialogValues();
      BrowserConfig cfg = context.getBrowserConfig(command.getCommandEntityType());
            
      // Empties the target browser before querying, and only when the context asks both to clear
      // and to show results.
      if(context.isClearBrowser() && context.isShowResult()) ((IBrowser)context.getTargetView(true)).show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context); 
      
      // Stays -1 when no maximum was entered; the query call itself does not receive this value.
      int maxItemsEntered = getMaxItems(command, context, dialog);
      EntityListResult res = performQuery(command, context, dialog, maxItemsEntered, cfg.buildExpandAttributes());
      
      Entity[] result = res.getValue();
      // Cancellation is checked after the server returns, so results are dropped; the dialog
      // closes only if close-on-OK is configured.
      if(context.isCanceled()) { // we close Dialog on cancel if this was set in configuration
         if(context.isCloseDialogOnOk()) context.closeDialogAndFinish(result);
         return;
      }
      
      showResult(command, context, result, dialog);
      int foundItemsCount = result.length;
      context.showResultCount(foundItemsCount, context.isCloseDialogOnOk());
      
      IBrowser browser = context.getTargetBrowser(false);
      // A hint appears when the count equals the entered maximum or the server flags more items,
      // e.g. maxItems 50 and 50 results shows "query.found.max" with 50. With -1 only the server
      // flag can trigger it.
      boolean disableMaxHint = context.getCommandParameter().getBooleanParameter("noMaxHint", false);
      if(!disableMaxHint && (maxItemsEntered == foundItemsCount || res.hasHint("MORE_ITEMS_FOUND_HINT"))) {
         Hint hint = new Hint(Translations.get("query.found.max", ""+foundItemsCount));
         browser.showHint(hint, true, false);
      }
      
      if(context.isCloseDialogOnOk()) context.closeDialogAndFinish(result);
      
      if(context.getCommandParameter().getBooleanParameter("showRedoButton", false)) {
         // The redo clone carries the current dialog values so it can reopen the dialog filled in.
         Command redoCommand = command.cloneCommand(false);
         // Only the first clone gets the "command.query.redo" label and description; the flag is
         // then set on the clone, so clones made from it keep their text unchanged.
         if(!context.getCommandParameter().getBooleanParameter(ALREADY_CLONED_PARAMETER, false)) {
            redoCommand.getConfiguration().setDescription(Translations.get("command.query.redo", command.getConfiguration().getDescription()));
            redoCommand.getConfiguration().setDisplay(Translations.get("command.query.redo", command.getConfiguration().getDisplay()));
            String iconPath = Application.instance().getSetting("browser-redo-icon", "");
            // The icon, and the display refresh that follows, are applied only when the
            // "browser-redo-icon" setting is not blank.
            if (!iconPath.trim().isEmpty()) {
               redoCommand.getConfiguration().setIconPath(iconPath);
               redoCommand.getAction().updateDisplay(redoCommand.getConfiguration(), null);
            }
            redoCommand.getParameter().setBooleanParameter(ALREADY_CLONED_PARAMETER, true);
         }
         redoCommand.getCommandContext().getCommandParameter().setParameter("redoDialog", dialog);
         // Stores the dialog for setValuesFromRedoDialog and sets "noninteractive" to "false" on
         // the clone's parameters.
         redoCommand.getCommandContext().getCommandParameter().setParameter("noninteractive", "false");
         
         browser.setRedoCommand(redoCommand);
      }
   }

   /**
    * This can be overwritten to define what happens with the results of the query.
    */
   protected EntityHandle[] showResult(Command command, CommandContext context, Entity[] result, Dialog dialog) {
      // By default the results go to a browser through showInBrowser.
      return showInBrowser(result, context, command);
   }

   protected int getMaxItems(Command command, CommandContext context, Dialog dialog) throws CommandException {
      // Returns -1 when the attribute is missing, null or blank; a value that is not a number is
      // logged as a warning and also gives -1.
      int maxItemsEntered = -1;
      if(dialog.hasAttribute("Dialog.maxItems")) {
         try {
            if(dialog.getAttribute("Dialog.maxItems") != null && !dialog.getAttribute("Dialog.maxItems").getStringValue().trim().isEmpty()) {
               maxItemsEntered = Integer.parseInt(dialog.getAttribute("Dialog.maxItems").getStringValue());
            }
         }
         catch(NumberFormatException e) {
            log.warn("Invalid value for Dialog.maxItems!", e);
         }
      }
      return maxItemsEntered;
   }
   
   /**
    * Query for the entities. 
    */
   protected EntityListResult performQuery(Command command, CommandContext context, Dialog dialog, int maxItems, ExpandAttributes expand) throws CommandException {
      // The expand attributes come from the browser config, and the dialog is the only argument
      // sent to the service.
      return (EntityListResult)ServerApi.getClient().callTypeService(EntityListResult.class, expand, getServerCommand(context), command.getCommandEntityType(), new Object[] {dialog});
   }
   
   @SuppressWarnings("rawtypes")
   public void saveButtonPressed(Command command, final CommandContext context) throws CommandException {
      // The form is captured before its view is closed, so it can be put back after saving.
      final DialogForm currentForm = context.getDialogForm();
      Command queryCommand = createSaveCommand(command, context, currentForm);
      context.getFormView(false).close(true);
      try {
         // Runs the SaveQuery command and waits for its value; abort and failure are logged at
         // debug level only, and the form is restored in either case.
         queryCommand.execute().getValue();
      }
      catch(AbortException e) {
         if(log.isDebugEnabled()) log.debug(e);
      }
      catch (FailedException e) {
         log.debug(e);
      }
      
      // Reopens the form view on the Swing thread and puts back the captured form; a failure is
      // reported through commandFailed.
      SwingThreadRunner.invokeLater(new Runnable() {
         @Override
         public void run() {
            try {
               context.getFormView(true).setDialogForm(currentForm);
            }
            catch (CommandException e) {
               context.commandFailed(e);
            }
         }
         
      });
   }

   private Command createSaveCommand(Command command, CommandContext context, DialogForm currentForm) {
      // Builds a SaveQuery command for CORE ConfigItem in this command's perspective and copies
      // the current command configuration into it.
      Command queryCommand = CommandFactory.getInstance().get("SaveQuery", "CORE", "ConfigItem", command.getCommandKey().getPerspective()); 
      CommandParameter param = queryCommand.getParameter();
      queryCommand.getConfiguration().fillParameter(context.getCommandConfiguration());
      // These parameters record the dialog values and what the query belongs to: entity system and
      // type, dialog path and command name.
      param.setParameter("query", currentForm.getDialogValues());
      param.setParameter("system", command.getCommandEntityType().getSystem());
      param.setParameter("type", command.getCommandEntityType().getType());
      param.setParameter("dialog", command.getDialogPath());
      param.setParameter("command", command.getCommandKey().getCommandName());
      return queryCommand;
   }

   /**
    * Called when load Button is pressed.
    */
   public void loadButtonPressed(Command command, final CommandContext context) throws CommandException, CfgException {
      IForm target = context.getFormView(false);

      CfgNode cfg = target.getCfgNode();
      // The menu order is: save, create query link, separator, one entry per matching saved query,
      // separator, then restore default form.
      final ContextMenu menu = new ContextMenu(target, null, command.getCommandKey().getPerspective(), null, null, null, true);
      Entity[] queryObjects = getSavedQueries(command, context);
      menu.addCommand(cfg, createExecuteSave(command, context));
      menu.addCommand(cfg, createCreateQueryLink(command, context));
      menu.addSmartSeparator(cfg, "", null);
      for (Entity queryObject : queryObjects) {
         Command cmd = createExecuteSavedQuery(context, command, queryObject);
         menu.addCommand(cfg, cmd);
      }
      menu.addSmartSeparator(cfg, "", null);
      Command cmd = CommandFactory.getInstance().get("RestoreDefaultForm");
      CommandParameter param = cmd.getParameter();
      param.setParameter("dialogForm", context.getDialogForm());
      menu.addCommand(cfg, cmd);
      // The menu is shown on the Swing thread at offset (1, 1) from the command source.
      SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				menu.show(context.getCommandSource(), 1, 1);
			}});
   }
   
   private Entity[] getSavedQueries(Command command, CommandContext context) throws CommandException, CfgException {
      List<Entity> entities = new ArrayList<Entity>();
      // Fetches every "SavedQuery" entry of the current configuration profile, then keeps those
      // whose parsed Data matches this command name, system, type and dialog path. Data that fails
      // to parse throws CfgException and ends the whole lookup.
      Entity[] allSavedQueries = ServerApi.getClient().getCurrentConfigurationProfile("SavedQuery");
      for (Entity en : allSavedQueries) {
         CfgNode data = CfgTools.fromString(en.getStringAttribute("Data"));
         if (data.getAttribute("command").equals(command.getCommandKey().getCommandName())
         && data.getAttribute("system").equals(command.getCommandEntityType().getSystem())
         && data.getAttribute("type").equals(command.getCommandEntityType().getType())
         && data.getAttribute("path").equals(context.getCommandConfiguration().getDialogPath())) {
            entities.add(en);
         }
      }
      return entities.toArray(new Entity[0]);
   }
   
   private Command createExecuteSavedQuery(CommandContext context, Command command, Entity saved) {
      // A "PopupCommand" entry whose label and description come from "command.query.load" with the
      // saved query's display text; selecting it runs a LoadCommand bound to the current form.
      Command cmd = new Command(CommandKey.getInstance("PopupCommand", "", "", "") , Translations.get("command.query.load", saved.getDisplay()), new LoadCommand(saved, context, command, context.getFormView(false)));
      cmd.getConfiguration().setIconPath(saved.getIcon().getIconResource());
      cmd.getConfiguration().setDescription(Translations.get("command.query.load", saved.getDisplay()));
      cmd.getAction().updateDisplay(cmd.getConfiguration(), null);
      return cmd;
   }
   
   /**
    * Fills the form captured when the menu was built from the saved entity's Data, then finishes
    * or fails the context it is executed with.
    */
   public static class LoadCommand extends DefaultExecutable {
      Entity entity;
      CommandContext context;
      Command command;
      IForm form;
      
      public LoadCommand(Entity entity, CommandContext context, Command command, IForm form) {
         super();
         this.entity = entity;
         this.context = context;
         this.command = command;
         this.form = form;
      }

      @Override
      public void performAction(Command command, final CommandContext context) throws CommandException {
         SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
               // Data is parsed into a fresh Dialog, which then overwrites the form values; on a
               // parse error the command fails and the form is left as it was.
               Dialog d = new Dialog();
               CfgNode node;
               try {
                  node = CfgTools.fromString(entity.getStringAttribute("Data"));
               }
               catch (CfgException e) {
                  log.error("Error during parse process", e);
                  context.commandFailed(e);
                  return;
               }
               d.load(node);
               form.overwriteDialog(d);
               if(log.isDebugEnabled()) log.debug("Form filled.");
               context.commandFinished();
            }

         });
      }
      
   }
   
   private Command createExecuteSave(Command command, CommandContext context) {
      // An ExecuteCommand whose parameters name this command, its context and the method
      // "saveButtonPressed".
      Command executeSave = CommandFactory.getInstance().get("ExecuteCommand");
      executeSave.getParameter().setParameter("command", command);
      executeSave.getParameter().setParameter("context", context);
      executeSave.getParameter().setParameter("method", "saveButtonPressed");
      executeSave.getConfiguration().setDisplay(Translations.get("command.query.save"));
      executeSave.getConfiguration().setDescription(Translations.get("command.query.save.description"));
      executeSave.getConfiguration().setIconPath("command.query.save.icon");
      return executeSave;
   }

   private Command createCreateQueryLink(Command command, CommandContext context) {
      // A CreateQueryLink command given this command, its context, the current dialog values and
      // the entity type; unlike the save entry, it gets no icon.
      Command executeSave = CommandFactory.getInstance().get("CreateQueryLink");
      executeSave.getParameter().setParameter("command", command);
      executeSave.getParameter().setParameter("context", context);
      executeSave.getParameter().setParameter("dialog", context.getDialogValues());
      executeSave.getParameter().setParameter("type", command.getCommandEntityType());
      executeSave.getConfiguration().setDisplay(Translations.get("command.CreateQueryLink.display"));
      executeSave.getConfiguration().setDescription(Translations.get("command.CreateQueryLink.description"));
      return executeSave;
   }

}
