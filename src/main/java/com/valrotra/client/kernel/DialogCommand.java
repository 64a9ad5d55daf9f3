package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.util.Objects;

import org.apache.log4j.Logger;

class DialogCommand  extends Command
{
	public DialogCommand(CommandKey key)
	{
		super(key);
	}
	private static Logger log = Logger.getLogger(DialogCommand.class);
	/**
	 * @see com.valrotra.client.kernel.Command#getContextCommand(com.valrotra.client.kernel.CommandKey, boolean)
	 */
	@Override
	protected Command getContextCommand(CommandKey commandKey, boolean execute)
	{
		// Global, adapter-level and untyped keys need no dialog lookup, so the dialog command is
		// kept.
		if (commandKey.isGlobalCommand() || commandKey.isAdapterCommand(getCommandKey().getSystem()) || commandKey.getTypeName().isEmpty())
		{
			return this;
		}
		if (commandKey.getType().equals(EntityType.NULL_TYPE))
		{
			return this;
		}
		
		if (!getCommandKey().equals(commandKey) && execute)
		{
			// Whatever the factory returns is used directly with no null check, unlike
			// ContextCommand.
			Command c = CommandFactory.getInstance().get(commandKey);
			
			c.getConfiguration().loadConfiguration(getConfiguration().getCfgNode());
			c.getConfiguration().fillParameter(getConfiguration());
			c.getParameter().setDestinationHandle(getConfiguration().getParameter().getDestinationHandle());
			c.getParameter().setSourceHandles(getConfiguration().getParameter().getSelection());
			c.getConfiguration().setSuppressStandardOutput(getConfiguration().isSuppressStandardOutput());
			
			
			// The call recurses on the resolved command, which may itself be a dialog command.
			return c.getContextCommand(commandKey, execute);
		}
		else
		{
			String dialogPath = getDialogPath();
			CfgNode commandCfg = CommandTools.getDialogCommandConfig(dialogPath, commandKey.getPerspective(), commandKey.getType());
			
			
			if (commandCfg == null)
			{
			    // If there is no dialog for the perspective and type, the common_default node
			    // under the dialog path is used.
			    String path = dialogPath + "/common_default";
			    commandCfg = CfgTools.getNodeForPath(Application.getConfiguration(), path);
			}
			
			return getCommandFromDialog(commandCfg, commandKey, execute);
		}
	}

	/**
	 * @param commandCfg Dialog command configuration, may be null
	 * @param commandKey Key of the sub type command
	 */
	private Command getCommandFromDialog(CfgNode commandCfg, CommandKey commandKey, boolean execute)
	{
		try
		{
			Command command;
			if (commandCfg != null)
			{
				if (commandCfg.canResolve("dialog/command"))
				{

					command = getSubTypeCommand(commandKey, commandCfg.get("dialog/command"), execute);
				}
				else
				{
					command = getSubTypeCommand(commandKey, null, execute);
				}
				if (execute)
				{
					command.setDialogPath(commandCfg.getPath());
				}
			}
			else
			{ // No suitable command found
				command = getSubTypeCommand(commandKey, null, execute);
				Executable e = new InvalidExecutable("No dialog defined for " + commandKey);
				// The command keeps its sub-type key but is given an executable that reports the
				// missing dialog.
				command.setExecutable(e);
			}
			return command;
		}
		catch (Exception e)
		{
		    log.error(e.getMessage(), e);
			// Any failure while building the command is logged and returns null, so callers
			// receive null rather than an exception.
			return null;
		}
	}

	/**
	 * @param key Key of the sub type command
	 * @param node Dialog command node, may be null
	 * @return Command with a copy of this configuration
	 */
	private Command getSubTypeCommand(CommandKey key, CfgNode node, boolean execute)	{
		// Without execution a dialog command is created again, so further sub types can be resolved
		Command command = execute ? new Command(key) : new DialogCommand(key);
		
		CommandConfiguration newConfig = null;
		try
		{
			// If cloning fails, newConfig stays null and the next line throws a
			// NullPointerException.
			newConfig = (CommandConfiguration) getConfiguration().clone();
		}
		catch (CloneNotSupportedException e)
		{
		    log.error(e.getMessage(), e);
		}
		newConfig.setCommandKey(key);


		if(node != null) {
			overrideSuitableParameters(newConfig, node);
			
			overrideSuitableDisplayAttributes(newConfig, node);
		}
		
		command.setConfiguration(newConfig);
		
		
		// The action is updated only after the configuration is set, so it reflects the merged
		// parameters and display.
		command.updateAction();
		return command;
	}

    /**
     * Merges the display settings of the dialog into the display of the usage.
     * @param newConfig
     * @param node
     */
    private void overrideSuitableDisplayAttributes(CommandConfiguration newConfig, CfgNode node)
    {
        if (!node.hasChild("display"))
            return;
        CfgNode usageNode = newConfig.getUsageNode();
        
        if (!usageNode.hasChild("display"))
        {
            newConfig.overrideDisplay(node);
        }
        else
        {
            CfgNode dialogDisplay = node.getChild("display");
            CfgNode usageDisplay = usageNode.getChild("display");
            // The usage display is copied before the dialog attributes are written over it, so the
            // usage node itself is never changed.
            CfgNode mergedDisplay = usageDisplay.copy(null, true);
            CfgTools.copyAttributes(dialogDisplay, mergedDisplay);
            newConfig.overrideDisplay(mergedDisplay);
        }
    }

    /**
     * Parameter of dialog are only set if the parameter was not set before or if
     * it is the default value.
     * @param newConfig
     * @param node
     */
    private void overrideSuitableParameters(CommandConfiguration newConfig, CfgNode node)
    {
        CommandParameter configParameters = getCommandParameterFromNode(specification.getCommand().getConfiguration().getCfgNode(), specification.getCommand());
        
        CommandParameter dialogParameters = getCommandParameterFromNode(node, specification.getCommand());
        CommandParameter usageParameters = getCommandParameterFromNode(newConfig.getUsageNode(), specification.getCommand());
        
        CommandParameter currentParameters = getConfiguration().getParameter();
        
        for (String parameterName : dialogParameters.getParameterNames())
        {
            // A dialog value is applied when the parameter is unset, or when it is defined by the
            // command configuration, not fixed by the usage, and either equals the configured
            // default or came from an earlier dialog.
            boolean isDialogValueSet = currentParameters.isSetFromDialog(parameterName);
            if (!currentParameters.hasParameter(parameterName))
            { // Set value, if no value is set yet
                newConfig.getParameter().setParameter(parameterName, dialogParameters.getParameter(parameterName), true);
                continue;
            }
            else if (usageParameters.hasParameter(parameterName))
            { // If parameter hard-coded in usage skip
                continue;
            }
            else if (!configParameters.hasParameter(parameterName))
            { // Parameter not part of the command configuration
                continue;
            }
            else if(Objects.equals(configParameters.getParameter(parameterName), currentParameters.getParameter(parameterName)) 
            		|| currentParameters.isSetFromDialog(parameterName)) {
               // Parameter set was default
            }
            else
            {
                // Leave alone if parameter was modified by the user
                continue;
            }
            newConfig.getParameter().setParameter(parameterName, dialogParameters.getParameter(parameterName), true);
        }
    }

    private CommandParameter getCommandParameterFromNode(CfgNode source, Command c)
    {
        CommandConfiguration commandConfiguration = new CommandConfiguration(c.getCommandKey(), true);
        commandConfiguration.loadConfiguration(source);
        return commandConfiguration.getParameter();
    }

}
