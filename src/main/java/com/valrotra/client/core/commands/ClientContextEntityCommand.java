package com.valrotra.client.core.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * AbstractClientContextCommand employing the command whose name is defined by the specified string
 * parameter using the entity stored in corresponding client context info instance as argument.
 * 
 */
public class ClientContextEntityCommand extends AbstractClientContextCommand
{
	//------------------------------------------------------------
    // static fields
    //------------------------------------------------------------

    private static Logger log = Logger.getLogger( ClientContextEntityCommand.class );
    
    //------------------------------------------------------------
    // public non-final methods
    //------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
	public boolean isAvailable( Command command, CommandContext context )
	{
        // Each failure path copies a reason into the command's configuration, so the UI can show
        // why the command is disabled.
        if( !super.isAvailable( command, context ) ) return false;
		try
		{
	        if( getClientContextEntity( context ) == null )
	        {
	            String infoText = Translations.get( "text.command.ClientContextEntityCommand.EntityNotSet.message" );
	            command.getConfiguration().setDisabledReason( infoText );
	            return false;
	        }
	        Command entityCommand = getClientContextEntityCommand( command, context );
	        if ( entityCommand == null )
	        {
	            String infoText = Translations.get( "text.command.ClientContextEntityCommand.UnableCommInst.message" );
	            command.getConfiguration().setDisabledReason( infoText );
                return false;
	        }
	        // Availability follows the wrapped command, including its disabled reason.
	        if ( entityCommand.isAvailable() )
	        {
	            return true;
	        }
	        command.getConfiguration().setDisabledReason( entityCommand.getConfiguration().getDisabledReason() );
			return false;
		}
		catch (CommandException e)
		{
            // A failure while resolving the entity only disables the command and is logged; it is
            // not passed on.
            log.error( e.getMessage(), e );
			return false;
		}
	}

	//------------------------------------------------------------
    // private non-final methods
    //------------------------------------------------------------

	private Entity getClientContextEntity( CommandContext context ) throws CommandException
    {
        ClientContextInfo info = ClientContextInfo.get( context );
        return ClientContextManager.getEntity( info );
    }
    
    /** {@inheritDoc} */
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        // getClientContextEntityCommand returns null on failure, which makes execute() throw a
        // NullPointerException here if availability was not checked first.
        Command entityCommand = getClientContextEntityCommand( command, context );
        context.commandFinished( entityCommand.execute().getValue() );
    }

    /**
     * Loads the command named by the "command" parameter for the entity 
     *  stored in the client context.
     * 
     * @param command <code>Command</code> running the command.
     * @param context Context of the running command.
     * @return <code>Command</code> instance using the client context entity 
     *          as Type <code>EntityHandle</code>, or null if it could not be created
     */
    protected Command getClientContextEntityCommand( Command command, CommandContext context )
    {
        // With dynamic resolution on (the default), the command is loaded for the entity's own
        // type; when it is off, null is passed as the type.
        boolean dynamicTypeResolution = context.getCommandParameter().getBooleanParameter( "dynamicTypeResolution", true );
        try
        {
            Entity entity = getClientContextEntity( context );
            // Replacement creation
            Command entityCommand  = CommandTools.loadCommandFromParameter( context, "command",
                ( dynamicTypeResolution ? entity.getType(): null ) );
           
            // Supplies the entity as an EntityHandle to the loaded command.
            entityCommand.getParameter( EntityHandle.createHandle( entity ) );
            return entityCommand;
        }
        catch ( CommandException e )
        {
            log.error( "Error creating 'Config Modification Preference' command", e );
            return null;
        }
    }

}
