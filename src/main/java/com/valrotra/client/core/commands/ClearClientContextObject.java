/*
 * Command that clears the object stored under the current context's client context info. It is
 * offered only while ClientContextManager reports that info as set. The availability check and the
 * action each look the info up again from the context rather than keeping it.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

/**
 * Clear the object referenced by the client context info 
 * determined from the command context.
 * 
 */
public class ClearClientContextObject extends AbstractClientContextCommand
{
	//------------------------------------------------------------
    // static fields
    //------------------------------------------------------------
    
    private static Logger log = Logger.getLogger( ClearClientContextObject.class );

    
    //------------------------------------------------------------
    // public non-final methods
    //------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public boolean isAvailable( Command command, CommandContext context )
    {
        if( !super.isAvailable( command, context ) ) return false;
        // Beyond the parent's non-null check, the command stays disabled while nothing is stored
        // under the info, so clearing an empty slot is never offered.
        return ClientContextManager.isSet( ClientContextInfo.get( context ) );
    }

    /** {@inheritDoc} */
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        ClientContextInfo info = ClientContextInfo.get( context );
        ClientContextManager.clearObject( info );
        // Finished is signalled without a result value.
        context.commandFinished();
    }
}
