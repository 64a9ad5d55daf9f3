/*
 * A toolbar button that wraps a configured command and shows counts pushed from the server.
 * configure builds the button from the "onaction" child and registers the widget with the
 * background push client. Counts arrive either from the FetchInfo type-service call or inside push
 * events. refreshNumberDisplay parses them on the Swing thread, appends them to the label and
 * switches to the new-data icon when any count grows. Clicking runs the wrapped command, resets
 * the icon if connected and fetches again. A dropped connection shows a lost-connection icon until
 * the connection recovers. dismiss unregisters the listener.
 */
package com.valrotra.client.base.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.sse.ConnectionState;
import com.valrotra.client.sse.IEventListener;
import com.valrotra.client.sse.MessageEvent;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.StringResult;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ServerPushInfoButton extends AbstractWidget implements IEventListener
{
   private static final Logger log = Logger.getLogger(ServerPushInfoButton.class);
   
   private HoverButton button;
   
   /**
    * The icon fields hold resource keys that ResourceLoader resolves for the button's font and
    * theme.
    */
   @CommandPlugin(required = false)
   public String newDataReceivedIcon =  "base.widgets.newDataReceivedIcon.icon";
   
   @CommandPlugin(required = false)
   public String noDataReceivedIcon = "base.widgets.noDataReceivedIcon.icon";
   
   @CommandPlugin(required=false)
   public String connectionLostIcon = "base.widgets.connectionLostIcon.icon";
   
   /**
    * Used as a regular expression and matched with String.matches against the whole event name.
    */
   @CommandPlugin
   public String pushEvent = "AssignmentChange";
   
   /**
    * System, type and service name of the type service that returns the count string.
    */
   @CommandPlugin
   String refreshServiceSystem = "BASE";
   
   @CommandPlugin
   String refreshServiceType = "State";
   
   @CommandPlugin
   String refreshService = "GetWorklistInfo";
   
   /**
    * The button label captured after setup. The current counts are appended to it.
    */
   String fixedText ="";
   
   Command.CommandAction action;
   
   private Icon fixedIcon;
   
   /**
    * The icon to restore after a connection loss: the fixed icon, or the new-data icon once counts
    * have grown.
    */
   private Icon lastIcon;
   
   /**
    * Stays null until the first successful parse, so the first count never triggers the new-data
    * icon.
    */
   private int[] lastValue = null;
   
   @Override
   public void configure(IView view, CfgNode node) throws CfgException
   {
      super.configure(view, node);
      this.button = createButton(view, node);
      
      // Without a background client no push events arrive, and counts refresh only at creation and
      // after clicks.
      if(Application.instance().getBackgroundServiceHelper().getClient() != null)
      {
         Application.instance().getBackgroundServiceHelper().getClient().addEventListener(this);
      }
   }
   
   private void updateButtonDisplay()
   {
      // Runs FetchInfo as a command with its standard output suppressed. The counts come back
      // through refreshNumberDisplay.
      Command c = CommandFactory.createCommand("FetchInfo", new FetchInfo());
      c.getConfiguration().setSuppressStandardOutput(true);
      c.execute();
   }

   private HoverButton createButton(IView view, CfgNode config) throws CfgException
   {
      HoverButton button = WidgetTools.getButton(view, config, true);
      
      if(config.hasAttribute("command"))
      {
         throw new CfgException(config, "Command attribute is not supported, used <command command=...> child element instead.");
      }
      
      if(config.hasChild("onaction"))
      {
         
         String perspectiveName = view.getPerspective().getPerspectiveName();
         // The configured command is loaded for this view's perspective and wrapped in a new
         // command. Availability checks and clicks then pass through ButtonWrapperExecutable.
         // Display, description and icon path are copied from the wrapped command.
         Command command = CommandElementLoader.getCommand(config.getChild("onaction"), true, perspectiveName);
         CommandConfiguration commandConfiguration = command.getConfiguration();
         
         Command buttonCommand = CommandFactory.createCommand(commandConfiguration.getDisplay(), new ButtonWrapperExecutable(command));
         buttonCommand.getConfiguration().setSuppressStandardOutput(true);
         
         CommandConfiguration buttonCommandConfiguration = buttonCommand.getConfiguration();
         buttonCommandConfiguration.setDisplay(commandConfiguration.getDisplay());
         buttonCommandConfiguration.setDescription(commandConfiguration.getDescription());
         buttonCommandConfiguration.setIconPath(commandConfiguration.getIconPath());
         
         // The action is sized and attached before updateDisplay applies the copied configuration,
         // and fixedText is read only after that, so it holds the configured label.
         boolean darkTheme = ComponentFactory.isDarkTheme(button);
         action = buttonCommand.getAction();
         action.updateDisplayAndIconSize(button.getFont(), darkTheme);
         button.setAction(action);
         button.setEnabled(true);
         action.updateDisplay(buttonCommandConfiguration, button.getFont(), darkTheme);
         
         fixedText = button.getText();
         fixedIcon = ResourceLoader.getInstance().loadImageIcon(noDataReceivedIcon, button.getFont(), darkTheme);
         button.setIcon(fixedIcon);
         lastIcon = fixedIcon;
         // Fetches the initial counts as soon as the button exists.
         updateButtonDisplay();
      }
      else
      {
         throw new CfgException(config, "Missing command sub element onaction");
      }
      
      return button;
   }
   
   /**
    * Holds at most one popup. The previous one is hidden before a new one is built.
    */
   JidePopup currentPopup = null;
   private void showMessage(String message)
   {
      if (message == null || message.trim().isEmpty())
      {
         return;
      }
      
      //cleanup if necessary
      if (currentPopup != null)
      {
         currentPopup.hidePopup();
      }
      
      // The message goes to the status context before the on-screen check, so it is recorded there
      // even when no popup can appear.
      Application.instance().getStatusContext().info(message, null, StatusHidePolicy.NONE);
      
      currentPopup = new JidePopup();
      JLabel label = new JLabel(message);
      currentPopup.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(label,BorderLayout.CENTER);
      panel.setPreferredSize(new Dimension(100,30));
      try
      {
         // the button must be showing on screen for the popup
         button.getLocationOnScreen();
      }
      catch (IllegalComponentStateException e)
      {
         // An IllegalComponentStateException means the button is not showing, so no popup is
         // shown.
         return;
      }
      currentPopup.getContentPane().setLayout(new BorderLayout());
      currentPopup.getContentPane().add(label,BorderLayout.CENTER);
      currentPopup.showPopup(button);
      
      
   }
   
   @Override
   public void onMessage(final MessageEvent event)
   {
      
      // FORCEREFRESH always triggers a fetch. If pushEvent also matches it, the branch below runs
      // as well.
      if(event.getEvent().equals("FORCEREFRESH"))
      {
         updateButtonDisplay();
      }
      
      if(event.getEvent().matches(pushEvent))
      {
         // Data in the form "message;counts", such as "New task;3/1", carries both parts. The
         // popup shows "New task" and "3/1" updates the counts without a server call.
         if (event.getData().contains(";"))
         {
            //showMessage
            final String[] split = event.getData().split(";");
            SwingThreadRunner.invokeLater(new Runnable(){
               @Override
               public void run()
               {
                  showMessage(split[0]);
               }});
            
            //change count
            refreshNumberDisplay(split[1]);
         }
         else
         {
            // Without a ";", the whole data is the message and the counts are fetched from the
            // server again.
            updateButtonDisplay();
            SwingThreadRunner.invokeLater(new Runnable(){
               @Override
               public void run()
               {
                  showMessage(event.getData());
               }});
         }
      }
   }
   @Override
   public void connectionStatusChanged(ConnectionState connected)
   {
      // CONNECTING and CLOSED show the lost icon. Every other state puts back lastIcon, which this
      // method never overwrites.
      if (connected.equals(ConnectionState.CONNECTING) || connected.equals(ConnectionState.CLOSED))
      {
         boolean darkTheme = ComponentFactory.isDarkTheme(button);
         button.setIcon(ResourceLoader.getInstance().loadImageIcon(connectionLostIcon, button.getFont(), darkTheme));
      }
      else
      {
         button.setIcon(lastIcon);
      }
   }

   public class FetchInfo extends DefaultExecutable
   {
      
      public FetchInfo()
      {
         super();
      }

      @Override
      public void performAction(Command command, final CommandContext commandContext) throws CommandException
      {
         // The service returns the count text, for example "3" or "3/1".
         StringResult r = ServerApi.getClient().callTypeService(StringResult.class,refreshService,EntityType.getInstance(refreshServiceSystem, refreshServiceType));
         refreshNumberDisplay(r.getValue());
         commandContext.commandFinished();
      }
      
   }
   
   private void refreshNumberDisplay(final String r)
   {
      // All parsing and state changes run on the Swing thread, queued after any earlier updates.
      SwingThreadRunner.invokeLater(new Runnable()
      {
         public void run()
         {
            int[] newValue = new int[1];
            try
            {
               // "3/1" parses to [3, 1] and "3" to [3]. If any part is not an integer, the error
               // is logged and nothing is updated, lastValue included.
               if (r.contains("/"))
               {
                  String[] split = r.split("/");
                  newValue = new int[split.length];
                  int i=0;
                  for (String s : split)
                  {
                     newValue[i] = Integer.parseInt(s);
                     i++;
                  }
               }
               else
               {
                  newValue[0] = Integer.parseInt(r);
               }
            }
            catch(NumberFormatException e)
            {
               log.error(e.getMessage(),e);
               return;
            }
            
            // The icon changes only when some position grows, or when the number of counts
            // differs. From [3, 1], the value [3, 2] changes it and [2, 1] does not.
            boolean changed = false;
            if (lastValue == null)
            {
               changed = false;
            }
            else if (lastValue.length == newValue.length)
            {
               for (int i = 0; i < newValue.length; i++)
               {
                  if (newValue[i] > lastValue[i])
                  {
                     changed = true;
                     break;
                  }
               }
            }
            else
            {
               //length has changed
               changed = true;
            }
            
            if (changed)
            {
               boolean darkTheme = ComponentFactory.isDarkTheme(button);
               // The new-data icon is also stored in lastIcon so that it survives a connection
               // loss. It stays until a click resets it, even if the counts later drop.
               lastIcon = ResourceLoader.getInstance().loadImageIcon(newDataReceivedIcon, button.getFont(), darkTheme);
               button.setIcon(ResourceLoader.getInstance().loadImageIcon(newDataReceivedIcon, button.getFont(), darkTheme));
            }
            
            if (action != null)
            {
               // The label becomes fixedText plus the raw text, for example "Tasks 3/1".
               action.putValue("Name", fixedText + " " + r);
            }
            // Stored on every successful parse, so the next comparison is against the latest
            // counts, not against those seen at the last click.
            lastValue = newValue;
         }
      });
   }

   /**
    * Stands in for the configured command. Each check and each run uses a fresh customized clone,
    * and the button's enabled state follows the result.
    */
   public class ButtonWrapperExecutable extends DefaultExecutable
   {
   
      private final Command command;
   
      private ButtonWrapperExecutable(Command command)
      {
         super();
         
         this.command = command;
      }
   
      @Override
      public boolean isAvailable(Command command, CommandContext context)
      {
         if(!super.isAvailable(command, context))
         {
            if(button != null)
               button.setEnabled(false);  
            return false;
         }
         
         Command customized = getActualCommand();
         if(customized.isAvailable())
         {
            if(button != null)
               button.setEnabled(true);
            return true;
         }
         else
         {
            // Here command is the parameter, the wrapper, so the clone's disabled reason is shown
            // on the wrapper.
            command.getConfiguration().setDisabledReason(customized.getConfiguration().getDisabledReason());
            if(button != null)
               button.setEnabled(false);
            return false;
         }
      }
   
      private Command getActualCommand()
      {
         // Clones the configured command, including its state because of the true flag, and passes
         // the clone through the inherited customize.
         return customize(command.cloneCommand(true));
      }
   
      @Override
      public void performAction(Command wrapper, CommandContext context) throws CommandException
      {
         // Clicking clears the new-data icon, but only while connected or when there is no
         // background service client; otherwise the lost-connection icon stays.
         if(Application.instance().getBackgroundServiceHelper().getClient() == null
            || Application.instance().getBackgroundServiceHelper().getClient().getCurrentState().equals(ConnectionState.OPEN))
         {
            button.setIcon(fixedIcon);
            lastIcon = fixedIcon;
         }
         // The clone's Future is handed to the context. Counts are then fetched again to reflect
         // what the command changed.
         Future result = getActualCommand().execute();
         context.commandFinished(result);
         updateButtonDisplay();
      }
   
      @Override
      public boolean isShowWaitCursor(CommandContext context, String command)
      {
         return false;
      }
   }

   @Override
   public void dismiss()
   {
      if(Application.instance().getBackgroundServiceHelper().getClient() != null)
      {
         Application.instance().getBackgroundServiceHelper().getClient().removeEventListener(this);
      }
      
      // The action is left in place when the button reports a click inside a popup.
      if(button.isClickedInPopup() == false)
      {
         button.setAction(null);
      }
      
      super.dismiss();
   }
   
   @Override
   public JComponent getComponent()
   {
      // Null until configure has run.
      return button;
   }

}
