/*
 * Command that clears several client context infos at once. The infos are resolved from a required
 * configuration node together with the current context. It is available while at least one of them
 * holds an object, and then clears every one of them.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Clear the objects referenced by the client context instances
 * referenced by the configuration strings given by the CfgNode child 
 * parameter.
 * 
 */
public class ClearClientContextObjects extends DefaultExecutable
{
    /**
     * Required plugin parameter whose content names the client context infos to resolve.
     */
    @CommandPlugin( required = true )
    private CfgNode clientContextInfos;
    
    /** {@inheritDoc} */
    @Override
    public boolean isAvailable( Command command, CommandContext context )
    {
        if( !super.isAvailable( command, context ) ) return false;
        // Returns true on the first info that is set. An empty collection of infos, or one with
        // nothing set, leaves the command disabled.
        for ( ClientContextInfo info : ClientContextInfo.getClientContextInfos( clientContextInfos, context ) )
        {
            if ( ClientContextManager.isSet( info ) )
                return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        // The infos are resolved again here, and each one is cleared whether or not it currently
        // holds an object.
        for ( ClientContextInfo info : ClientContextInfo.getClientContextInfos( clientContextInfos, context ) )
        {
            ClientContextManager.clearObject( info );
        }
        context.commandFinished();
    }
}
