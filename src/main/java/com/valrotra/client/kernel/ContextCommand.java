/*
 * Placeholder command whose own executable is InvalidExecutable. On execution, getContextCommand
 * swaps it for the factory's command under the context key.
 */
package com.valrotra.client.kernel;

class ContextCommand extends Command
{

	public ContextCommand(CommandKey commandKey)
	{
		super(commandKey);
		getConfiguration().setExecutableClassname(InvalidExecutable.class.getName());
	}

	/**
	 * @see com.valrotra.client.kernel.Command#getContextCommand(com.valrotra.client.kernel.CommandKey, boolean)
	 */
	@Override
	protected Command getContextCommand(CommandKey contextKey, boolean execute)
	{
		// The placeholder itself is returned without execution or for its own key. Otherwise the
		// new command gets this configuration node and selection.
		if (execute && !contextKey.equals(getCommandKey()))
		{
			Command c = CommandFactory.getInstance().get(contextKey);
			if (c == null)
			{
				return new InvalidCommand(contextKey, "No command defined for " + contextKey);
			}
			c.loadConfiguration(getConfiguration().getCfgNode());
			c.getParameter().setSourceHandles(getParameter().getSelection());
			return c;
		}
		else
		{
			return this;
		}
	}

}
