/*
 * Bundles an Executable with its CommandContext and CommandParameter. One object can then serve
 * both CommandContextPluginResolver, which needs the command context, and
 * CommandParameterValueProvider, which needs the parameters. The Executable is the injection
 * target, and all three references are fixed at construction.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.Executable;

public class CommandPluginInjectionContext implements CommandContextPluginResolver.Context, CommandParameterValueProvider.Context {
    private final Executable executable;
    private final CommandContext context;
    private final CommandParameter parameter;

    public CommandPluginInjectionContext(Executable executable, CommandContext context, CommandParameter parameter) {
        this.executable = executable;
        this.context = context;
        this.parameter = parameter;
    }

    @Override
    public Object getTarget() {
        return executable;
    }

	@Override
	public CommandContext getCommandContext() {
		return context;
	}

	@Override
	public CommandParameter getCommandParameter() {
		return parameter;
	}
    
}
