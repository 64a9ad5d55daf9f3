/*
 * Plugin contract that builds a PDF file name for a handle's entity, with the command context
 * available.
 */
package com.valrotra.client.tim.commands.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.IPlugin;

public interface IPrintPDF extends IPlugin
{
    public String getFileName(EntityHandle handle, CommandContext context);
}
