/*
 * Plugin contract that judges an array of selected entity handles in a command context, returning
 * a boolean or throwing CommandException.
 */
package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.webservice.CommandException;

public interface IQueryAndSelectEntityValidator extends IPlugin {
    
    public boolean validate(EntityHandle[] selectedHandles, CommandContext context) throws CommandException;

}
