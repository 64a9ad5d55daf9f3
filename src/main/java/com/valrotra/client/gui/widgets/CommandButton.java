/*
 * Builds a hover button from its configuration. With a command child, the button runs a registered
 * wrapper command whose executable clones the configured command, passes the clone through
 * customize and executes it. The wrapper's availability check also sets the button's enabled
 * state, so each availability query updates the button. Without a command child the button only
 * shows the icon, name and tooltip of the display child. A configured popup menu node installs the
 * hover menu helper, which calls buildPopupMenu.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * The CommandButton shows a button with a command action specified in its configuration.
 * Reenabling the button is automatically done upon command updates.
 */
public class CommandButton extends AbstractWidget implements HoverMenuHelper.IBuildPopup {
    private static Logger log = Logger.getLogger(CommandButton.class);
    
    /** The button for accessing the command action */
    private HoverButton button;
    
    /** Whether or not to use an icon of smaller size */
    @CommandPlugin(
        required=false,
        deprecatedMessage="Icon size is now determined by font size."
    )
    public Boolean useSmallIcon = true;
    
    HoverMenuHelper hoverMenuHelper = new HoverMenuHelper();
    
    /**
     * Creates the command button
     * 
     * @see ButtonWrapperExecutable
     */
    public void configure(IView view, CfgNode node) throws CfgException {
        super.configure(view, node);
        
        // The field is assigned only after createButton returns, so availability checks made
        // during construction see a null button.
        button = createButton (view, node);
        if (menuNode != null) {
            hoverMenuHelper.install(button, this, false, false);
        }
    }
    
    private HoverButton createButton(IView view, CfgNode node) throws CfgException {
        HoverButton button = WidgetTools.getButton(view, node, true);
        boolean darkTheme = ComponentFactory.isDarkTheme(button);
        
        // The attribute form is rejected rather than ignored, so configurations must use the
        // command child element.
        if (node.hasAttribute("command")) {
            throw new CfgException(node, "Command attribute is no longer supported, used <command command=...> " +
                    "child element instead.");
        } 

        if (node.hasChild("command")) {
            String perspectiveName = view.getPerspective().getPerspectiveName();
            Command command = CommandElementLoader.getCommand(node.getChild("command"), true, perspectiveName );
            
            // create a wrapper command which executes the configured command
            CommandConfiguration config = command.getConfiguration();
            // The wrapper copies the configured command's display text, description and icon path,
            // so the button looks like that command while clicks go through
            // ButtonWrapperExecutable.
            Command buttonCommand = CommandFactory.createCommand(config.getDisplay(), new ButtonWrapperExecutable(command));
            buttonCommand.getConfiguration().setSuppressStandardOutput(true);
            
            CommandConfiguration buttonConfig = buttonCommand.getConfiguration();
            buttonConfig.setDisplay(config.getDisplay());
            buttonConfig.setDescription(config.getDescription());
            buttonConfig.setIconPath(config.getIconPath());
            
            CommandFactory.getInstance().registerCommand(buttonCommand);

            // use the button command for configuring the button
            Command.CommandAction action = buttonCommand.getAction();
            // The icon size follows the button font and the dark-theme flag.
            action.updateDisplayAndIconSize(button.getFont(), darkTheme);
            button.setAction(action);
            // This call reaches ButtonWrapperExecutable.isAvailable while the button field is
            // still null, which is why that method checks for null before touching the button.
            button.setEnabled(buttonCommand.isAvailable());
            action.updateDisplay(buttonConfig, button.getFont(), darkTheme);
            button.setShowContentOnHover(true);
        } else {
            button.setShowContentOnHover(false);
            CfgNode displayNode = CfgTools.getChild(node, "display");
            if (displayNode != null) {
                // set icon and tooltip
                button.setIcon(WidgetTools.getIcon(view, displayNode, button.getFont(), darkTheme));
                String name = WidgetTools.getTranslated(view, displayNode, "name", null);
                button.setText(name);
                
                String desc = WidgetTools.getTranslated(view, displayNode, "description", null);
                ComponentFactory.setToolTip(desc, button);
            }
        }
        
        return button;
    }
    
    public ContextMenu buildPopupMenu() throws CfgException {
        return WidgetTools.createContextMenu(getView(), menuNode, this);
    }
    
    /**
     * Wrapper class for executing a customized copy of the command associated with the button.
     * Keeps the enabled state of the button in sync with the availability of the command.
     */
    public class ButtonWrapperExecutable extends DefaultExecutable {
        private Command command;
        
        /**
         * Creates a new ButtonWrapperExecutable for the <code>command</code> given
         * 
         * @param command The command to execute
         */
        private ButtonWrapperExecutable(Command command) {
            this.command = command;
        }
        
        public boolean isAvailable(Command command, CommandContext context) {
            // When the wrapper fails the default availability rules, the button is disabled
            // without checking the wrapped command.
            if( ! super.isAvailable(command, context) ) {
                if( button != null ) {
                    button.setEnabled(false);
                }
                return false;
            }
            
            // Availability is judged on a fresh customized clone, the same kind of copy that
            // performAction runs, so an override of customize affects both the check and the
            // execution.
            Command customized = getActualCommand();
            if(customized.isAvailable()) {
	    		if( button != null ) {
	    		    button.setEnabled(true);
	    		}
	    		return true;
            }
            
            // The parameter command, not the field, receives the clone's disabled reason, so the
            // reason given for the command being checked comes from the customized copy.
            command.getConfiguration().setDisabledReason(
        			customized.getConfiguration().getDisabledReason()
        		);
            if( button != null ) {
                button.setEnabled(false);
            }
            return false;
        }
        
        private Command getActualCommand() {
            // Each call makes a new clone; the inherited customize returns it unchanged unless a
            // subclass overrides it.
            return customize(command.cloneCommand(true));
        }
        
        public void performAction(Command command, CommandContext context) throws CommandException {
            Command actualCommand = getActualCommand();
            Future result = actualCommand.execute();
            // The Future of the clone's execution is handed to the context; this method does not
            // wait for it.
            context.commandFinished(result);
        }
        
        @Override
        public boolean isShowWaitCursor(CommandContext context, String commandName) {
            // The wrapper never asks for a wait cursor.
            return false;
        }
     }

    public void dismiss() {
        button.setAction(null);
        hoverMenuHelper.dismiss();
        super.dismiss();
    }

    @Override
    public JComponent getComponent() {
        return button;
    }
}
