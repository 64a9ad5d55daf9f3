package com.valrotra.client.commands;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class GetWorklist extends DefaultExecutable 
{
   private static Logger log = Logger.getLogger(GetWorklist.class);

   // 
   // Task
   // ====
   // 
   // If the underlying command is started without a dialog, the it's performAction() method
   // is invoked. This should be the case, if the command has no parameters and therefore needs
   // no user dialog for additional input data. 
   //
   // If the command has any parameters, then it should be executed with an associated dialog.
   // Then this method is not used, but the okButtonPressed implementation below.
   // 
   //
   public void performAction(Command command, CommandContext context) throws CommandException 
   { 
      okButtonPressed(command, context);
   }


   //
   // Task
   // ====
   // 
   // If you have a command with parameters and show it via a user dialog box, then
   // you usually don't use the performAction(). Instead you override the 
   // okButtonPressed(command, context) method.
   //
   // This method is invoked after the user has filled out all fields and pressed the
   // ok button of the dialog window.
   //
   // The implementation here uses it to issue a getWorklist request to the IRIS server.
   // The result is then shown using a browser view.
   //
   // 
   public void okButtonPressed(Command command, CommandContext context) throws CommandException 
   { 
      // Both the browser configuration and the worklist request use the command's entity type, so
      // the expanded attributes match what the browser displays.
      BrowserConfig config = context.getBrowserConfig(command.getCommandEntityType());

      Dialog dialog = getDialog(command, context);

      RelationListResult result = ServerApi.getClient().getWorklist(config.buildExpandAttributes(), command.getCommandEntityType(), dialog);

      // The optional "filter" parameter is applied to the result before it is shown and before it
      // is returned.
      result = filterResult(context, result);

      IBrowser browser = getBrowser(context);

      if (browser != null)
      {
         showResult(command, context, browser, result, dialog);

         showRedoCommandIfConfigured(command, context, browser, dialog);
      }
      else 
      {
         if(log.isDebugEnabled())
            log.debug("GetWorklist.performAction ==> browser not found");
      }

      // Wenn das Command keine Parameter hat, dann wird kein Dialog geoeffnet. Um hier aber doch
      // den Browser angezeigt zu bekommen, muss commandFinished() statt closeDialogAndFinish()
      // aufgerufen werden.
      //
      if (command.getConfiguration().getFormDescription() == null)
      {
         // The raw result is passed on even when no browser was found.
         context.commandFinished(result.getValue());
      }
      else
      {
         context.closeDialogAndFinish(result.getValue());
      }
   }


   protected void showResult(Command command, CommandContext context, IBrowser browser, RelationListResult result, Dialog dialog) 
   {
      showResultAndResultCount (command, context, browser, result);
   }


   private RelationListResult filterResult(CommandContext context, RelationListResult result) 
   {
      CfgNode filter = (CfgNode) context.getCommandParameter().getParameter("filter");
      if(filter != null)
      {
         AttributeExpression expression = AttributeExpression.getExpressionFromNode(filter);
         result = new RelationListResult( GetRelated.filterRelations(result, expression));
      }

      return result;
   }

   
   //
   // Task
   // ====
   // The default implementation returns an empty dialog.
   // Override this method to supply parameters for the worklist request.
   //
   protected Dialog getDialog(Command command, CommandContext context)
   {
      return new Dialog();
   }


   private void showRedoCommandIfConfigured(Command command, CommandContext context, IBrowser browser, Dialog dialog)
   {
      // Without "showRedoButton" no redo command is installed in the browser.
      boolean showRedo = context.getCommandParameter().getBooleanParameter("showRedoButton", false);

      if (showRedo)
      {
         Command redoCommand = getRedoCommand(command, context, dialog);
         browser.setRedoCommand(redoCommand);
      }
   }


   protected Command getRedoCommand(Command command, CommandContext context, Dialog dialog)
   {
      String refreshDate = getRefreshDate(command, context);

      // The redo button runs a copy of this command whose label carries the time of this refresh.
      Command redoCommand = command.cloneCommand(false);
      redoCommand.getConfiguration().setDescription   (Translations.get("command.GetWorklist.description.redo", refreshDate));
      redoCommand.getConfiguration().setDisplay       (Translations.get("command.GetWorklist.display.redo",     refreshDate));
      redoCommand.getParameter().setBooleanParameter("displayIconAndTextInIconbar", true);

      return redoCommand;
   }


   protected String getRefreshDate (Command command, CommandContext context) 
   {
      Date date = new Date(System.currentTimeMillis());

      // Wenn kein Datumsformat definiert ist, verwenden wir das IRIS Standard Datums-Format
      //
      String datePattern = context.getParameter("datePattern", null);

      if (datePattern == null)
      {
         // The text of datePattern is looked up in Translations, so it is a translation key; when
         // it is absent the standard converter formats the date.
         return AttributeValueConverter.convertValueToString(date);
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat( Translations.get(datePattern));

      String refreshDate = dateFormat.format(date);

      return refreshDate;
   }


   //
   // Task
   // ==== 
   // This method can be overridden, if some additional initializing before showing the result
   // is required. By default it just delegates to the corresponding method of IBrowserView.
   //
   protected void showResultAndResultCount(Command command, CommandContext context, IBrowser browser, RelationListResult result) 
   {
      EntityHandle[] handleArray = EntityHandle.createHandle(result.getValue());
      browser.show(handleArray, command.getCommandEntityType(), context);

      context.showResultCount(handleArray.length, true);
   }


   private IBrowser getBrowser(CommandContext context) 
   {
      // The same flag decides whether the target view and the default browser fallback are shown.
      boolean showBrowser = context.getCommandParameter().getBooleanParameter("showBrowser", true);
      IBrowser browser = (IBrowser)context.getTargetView(showBrowser);

      if (browser != null)
      {
         return browser;
      }

      // This fallback is used only when the command has no target view.
      return (IBrowser)context.getView(new ViewDescription("browser", "default"), showBrowser);
   }
}
