/*
 * Base class for commands that work on a client context info looked up from the command context.
 * isAvailable adds a check for that info to the inherited availability test. getInfo gives
 * subclasses the same lookup but throws instead of returning false when the info is absent.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

/**
 * Abstract baseclass for commands using ClientContextInfo instances.
 * 
 */
public abstract class AbstractClientContextCommand extends DefaultExecutable
{
    //------------------------------------------------------------
    // public non-final methods
    //------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public boolean isAvailable( Command command, CommandContext context )
    {
        // The inherited check runs first, so the context lookup only happens for commands the
        // parent class already allows.
        if( !super.isAvailable( command, context ) ) return false;
        ClientContextInfo info = ClientContextInfo.get( context );
        if( info == null )
        {
            // The reason is stored on the command configuration so the disabled state can be
            // explained. A null info is the only case this class adds that disables the command.
            context.getCommandConfiguration().setDisabledReason( 
                Translations.get( "command.AbstractClientContextCommand.missingInfo" ) );
            return false;
        }
        return true;
    }

    //------------------------------------------------------------
    // protected non-final methods
    //------------------------------------------------------------

    protected ClientContextInfo getInfo( CommandContext context ) throws CommandException
    {
        ClientContextInfo info = ClientContextInfo.get( context );
        // Unlike isAvailable, a missing info here ends the command with an exception rather than a
        // false result.
        if( info == null ) throw new CommandException( "Missing client context info" );
        return info;
    }
}
