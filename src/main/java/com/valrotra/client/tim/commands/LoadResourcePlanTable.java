/*
 * Opens the resource plan query dialog and, on OK, loads the query result into a browser with one
 * numeric column per week. performAction only shows the dialog. okButtonPressed calls the server
 * query, moves the dialog's start date back to its ISO Monday, and rebuilds the dynamic week
 * columns on the chosen browser configuration. It then shows the result, starts table editing
 * through StartEditTreetableResourceTable, saves the user's inputs and refreshes the calculation
 * browser. The two annotated fields name the client parameters under which the start date and week
 * count are kept for the session.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.base.util.BrowserConfigTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.EntityListResult;

import java.time.LocalDate;
import java.time.temporal.WeekFields;

public class LoadResourcePlanTable extends DefaultExecutable{
   
   /**
    * Name of the client parameter that stores the dialog's start date; it is set from the command
    * plugin configuration as a raw value.
    */
   @CommandPlugin(rawValue=true,required=true)
   String startDateParameterName;

   /**
    * Name of the client parameter that stores the dialog's week count; it is also a required raw
    * plugin value.
    */
   @CommandPlugin(rawValue=true,required=true) 
   String weeksParameterName;


   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      // The dialog uses the same service name that okButtonPressed queries, so its fields become
      // the query arguments.
      showDialogWithoutEntity(command, context, "ResourcePlanService.query");
   }

   

   
   
   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {      
      // The whole dialog is sent to the query before any column work, so the StartDate and Weeks
      // read below are the values the server used.
      EntityListResult result = ServerApi.getClient().callTypeService(EntityListResult.class, "ResourcePlanService.query", command.getCommandEntityType(), context.getDialogValues());

      ShortDate d = context.getDialogValues().getAttribute("StartDate", "BASE").getShortDateValue();
      // Weeks must hold an Integer; a null value would throw when it is unboxed for the loop
      // bound.
      Integer weeks = (Integer)context.getDialogValues().getAttribute("Weeks", "BASE").getValue();

      
      // LocalDate.of only accepts months 1 to 12, so getMonth must already be in that range.
      LocalDate startDate = LocalDate.of(d.getYear(), d.getMonth(), d.getDay());
      // ISO weeks start on Monday, so a Wednesday start date moves back two days to that week's
      // Monday.
      WeekFields weekFields = WeekFields.ISO;
      
      // move to the first day of the ISO week
      startDate = startDate.with(weekFields.dayOfWeek(), 1);
      

      // An empty browserview keeps the target browser's root configuration; any other value loads
      // that named view's configuration for ResourcePlanEntry.
      String browserview = context.getParameter("browserview", "");

      IBrowser browser = context.getTargetBrowser(false);
      
      BrowserConfig config = null;
      
      if (browserview.equals("")) {
         config = browser.getRootBrowserConfig();
      } else {
         // retrieve config of the requested view
         config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(EntityType.getInstance("BASE", "ResourcePlanEntry"), browserview);
      }

      
      // remove dynamic columns
      BrowserConfigTools.removeDynamicColumns(config);
      
      // Adds one column per week, starting at the aligned Monday; for example, Weeks = 3 gives
      // columns for that Monday and the two Mondays after it, and Weeks = 0 leaves no dynamic
      // columns.
      for (int i = 0; i < weeks; i++) {
         LocalDate current = startDate.plusWeeks(i);
         int week = current.get(weekFields.weekOfWeekBasedYear());

         // The column name is the ISO date string, which contains hyphens, and
         // MoveResourcePlanEntry recognises week columns by that hyphen. The label joins the ISO
         // week number with the Monday's calendar year, so a week 1 that begins in late December
         // shows the earlier year.
         AttributeType type = new AttributeType(current.toString(), "double", week+"/"+current.getYear(), "*", false, false);
         type.setHistoryAllowed(false);
         
         // add dynamic columns
         BrowserConfigTools.addDynamicColumn(config, type, command.getCommandEntityType().getSystem());
      }
      
      // The result is shown with the rebuilt configuration, and the code waits for Swing to finish
      // updating before the edit command is aimed at this same browser.
      browser.show(EntityHandle.createHandle(result.getValue()), config, true);
      SwingThreadRunner.waitForSwingUpdate();
      
      
            
      // Targets the browser just filled by passing its description, and hands over the aligned
      // Monday rather than the raw dialog date.
      Command c = CommandFactory.getInstance().get("StartEditTreetableResourceTable", command.getCommandEntityType().getSystem(), "", ""); 
      c.getConfiguration().setTargetDescription(browser.getDescription());

      c.getParameter().setParameter("startDate", startDate);
      c.execute().getValue();
      
      // save user settings
      if (startDateParameterName instanceof String) {
         // Saves the raw dialog date and week count, not the aligned Monday; each instanceof check
         // is false only when the field is null.
         Application.instance().getClientSessionData().setClientParameter(startDateParameterName.toString(), d);
      }
      if (weeksParameterName instanceof String) {
         Application.instance().getClientSessionData().setClientParameter(weeksParameterName.toString(), weeks);
      }        
      
      // Refreshes the calculation browser of the current perspective, again using the unaligned
      // start date.
      Command c2 = CommandFactory.getInstance().get("RefreshCalculationBrowser", "BASE", "ResourcePlanEntry", Application.instance().getCurrentPerspectiveName()); 
      c2.getParameter().setParameter("startDate", d);
      c2.getParameter().setParameter("weeks", weeks);
      c2.execute().getValue();
      
          
      context.closeDialogAndFinish(null);

   }
}
