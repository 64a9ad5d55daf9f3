/*
 * Replaces a placeholder view's content with a tabbed browser and then runs ShowRelationArea
 * against that browser. ShowRelationArea receives the sub-tab configuration of the chosen relation
 * and selected parameters forwarded from this command. The placeholder is either the target view
 * or, failing that, its direct parent.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.gui.views.IPlaceholderView;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgException;

public final class GetRelatedInTab extends DefaultExecutable
{
   public void performAction(Command command, CommandContext context) throws CommandException 
   {
      // Only one parent level is checked. If neither the view nor its parent is a placeholder, the
      // else branch throws.
      IView destination = context.getTargetView(true);
      // Holen des anzuzeigenden Relationsnamen.
      String tabName = CommandTools.getRelation(context);
      // Ermitteln des eigentlichen Zieles fuer den Folgecommand
      if (!(destination instanceof IPlaceholderView)) destination = destination.getParent();

      if (destination instanceof IPlaceholderView) 
      {
         IPlaceholderView dest = (IPlaceholderView)destination;
         dest.setView(null);

         ITabbedView browser;
         try 
         {
            // The new view is named after the placeholder plus the relation. For example,
            // placeholder "main" and relation "orders" give "main/orders".
            browser = (ITabbedView)Application.instance().getViewFactory().get(dest.getPerspective(), dest, 
                                                                               dest.getCfgNode(), 
                                                                               new ViewDescription("tabbed", dest.getDescription().getName() + "/"+ tabName));
         } 
         catch (CfgException e) 
         {
            throw new CommandException (e);
         }

         // Defaults to "default". The same name selects both the browser's relation view and the
         // configuration below.
         String relationViewName = context.getParameter("relationview", "default");

         browser.setRelationViewName(relationViewName);
         // The defaults are "south" for tab placement and true for embedded tabs.
         browser.setTabPlacement(context.getParameter("tabplacement", "south"));        
         browser.setEmbeddedTabs(Boolean.valueOf(context.getParameter("embedded", "true")));

         dest.setView(browser);

         // Hole die Konfiguration der Relationstabs fuer diese relation.
         RelationBrowserConfig config = CommandTools.getRelationBrowserConfig(context, relationViewName);
         RelationBrowserConfig subConfig = config.getSubTabConfig(tabName);

         // Erstelle ein ShowRelationArea-Command der das Einbetten des rechten Panels
         // uebernimmt.
         Command showRelationArea = CommandFactory.getInstance().get("ShowRelationArea");
         CommandParameter targetParameter = showRelationArea.getParameter(context.getEntityHandle());
         CommandParameter sourceParameter = context.getCommandParameter();
         // Stelle die Konfiguration als Source fuer den Command zur Verfuegung.
         targetParameter.setParameter("relationBrowserConfig", subConfig);
         // disableOnRelatedClick and enableTabs are always forwarded, with their defaults when
         // absent.
         boolean disableOnRelatedClick = sourceParameter.getBooleanParameter("disableOnRelatedClick", false);
         targetParameter.setBooleanParameter("disableOnRelatedClick", disableOnRelatedClick);
         String enableTabs = sourceParameter.getParameter("enableTabs", "true");
         targetParameter.setParameter("enableTabs", enableTabs);
         String activateTab = sourceParameter.getParameter("activateTab", null);
         // activateTab is forwarded only when the caller set it.
         if (activateTab != null)
         {
            targetParameter.setParameter("activateTab", activateTab);
         }
         showRelationArea.getConfiguration().setTargetDescription(browser.getDescription());
         // The embedded setting is applied again after ShowRelationArea has run.
         showRelationArea.execute().getValue();

         browser.setEmbeddedTabs(Boolean.valueOf(context.getParameter("embedded", "true")));

         context.commandFinished();
      }
      else
      {
         throw new CommandException("Destination view or its parent is not an PlaceholderView!");
      }
   }
}
