/*
 * Handles events from the command list. A selection is only logged. An execution finds or creates
 * the history element that matches the selected entity, saves the whole history, and then hands
 * that command to the registered callback handler. Elements are matched by the entity's "Name" and
 * "Class" attributes in the "CORE" namespace. The given list is changed in place and is the object
 * that gets persisted, so the caller sees the raised count or the new first entry. At most one
 * callback handler is held at a time.
 */
package com.valrotra.client.cmdchooser.logic;

import com.valrotra.client.cmdchooser.ICmdChooserCallbackHandler;
import com.valrotra.client.cmdchooser.logic.interfaces.ICommandListEventListener;
import com.valrotra.client.cmdchooser.structures.CmdChooserHistoryElement;
import com.valrotra.client.cmdchooser.tools.CmdChooserHistoryPersistence;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The {@link com.valrotra.client.cmdchooser.logic.interfaces.ICommandListEventListener}.
 */
public class CmdChooserCommandTableEventListener implements ICommandListEventListener
{

	/** Logger */
	private static Logger log = Logger.getLogger( CmdChooserCommandTableEventListener.class );

	/** The registered callback handler (if any) */
	private ICmdChooserCallbackHandler callbackHandler = null;



	/**
	 * Only logs the selection.
	 */
	@Override
	public void onSelection( final Entity selectedEntity )
	{
		log.debug( "[ICommandListEventListener#onSelection]- Entry/Exit. selectedEntity-<" + selectedEntity + ">" );
	}



	/**
	 * Increases the number of executions (or creates the history element),
	 * persists the history and invokes the {@link ICmdChooserCallbackHandler}
	 * (if any) to perform the command.
	 */
	@Override
	public void onExecution( final List<CmdChooserHistoryElement> list, final Entity selectedEntity )
	{
		log.debug( "[ICommandListEventListener#onExecution]- Entry. list-<" + list + ">; selectedEntity-<" + selectedEntity + ">" );

		boolean foundFlag = false;
		Command currentCommand = null;

		log.debug( "[ICommandListEventListener#onExecution]- Iterating list to find selected entity." );
		// The linear search stops at the first element whose name and class both match. For
		// example, an entity with Name "open" and Class "doc" matches an element holding those two
		// strings even if its icon or description differ.
		for ( CmdChooserHistoryElement cmdChooserHistoryElement : list )
		{
			final String curName = cmdChooserHistoryElement.getName();
			final String curClazz = cmdChooserHistoryElement.getClazz();
			if ( curName.equals( selectedEntity.getAttribute( "Name", "CORE" ).getStringValue() )
					&& curClazz.equals( selectedEntity.getAttribute( "Class", "CORE" ).getStringValue() ) )
			{
				log.debug( "[ICommandListEventListener#onExecution]- Selected entity found. Incrementing 'AccessCount'." );
				// This changes the element already held in the list, so the new count is saved
				// below without adding the element again.
				cmdChooserHistoryElement.incrementAccessCount();
				// The command executed later comes from the stored history element, not from the
				// selected entity.
				currentCommand = cmdChooserHistoryElement.getCommand();
				foundFlag = true;
				break;
			}
		}

		// A command run for the first time enters the history with an access count of 1, built
		// from the entity's CORE attributes.
		if ( !foundFlag )
		{
			log.debug( "[ICommandListEventListener#onExecution]- Selected entity not found - creating a new one..." );
			final CmdChooserHistoryElement currentElement = new CmdChooserHistoryElement(
				selectedEntity.getAttribute( "Name", "CORE" ).getStringValue(),
				selectedEntity.getAttribute( "Class", "CORE" ).getStringValue(),
				selectedEntity.getAttribute( "Icon", "CORE" ).getStringValue(),
				selectedEntity.getAttribute( "DisplayName", "CORE" ).getStringValue(),
				selectedEntity.getAttribute( "Description", "CORE" ).getStringValue(),
				(Command) selectedEntity.getAttribute( "Command", "CORE" ).getValue(),
				1 );
			// Inserting at index 0 puts the newest command first, for example turning [a, b] into
			// [new, a, b] before the list is saved.
			list.add( 0, currentElement );

			log.debug( "[ICommandListEventListener#onExecution]- Retrieving the associated command..." );
			currentCommand = (Command) selectedEntity.getAttribute( "Command", "CORE" ).getValue();
		}

		log.debug( "[ICommandListEventListener#onExecution]- Persisting history..." );
		// A persistence failure is logged and swallowed, so the command still runs even when the
		// history could not be saved.
		try
		{
			CmdChooserHistoryPersistence.persistCommandHistory( list );
		}
		catch ( CommandException ex )
		{
			log.error( "[ICommandListEventListener#onExecution]- HEAVYERROR: Persisting history failed. "
					+ "Exception-<" + ex.getLocalizedMessage() + ">" );
			ex.printStackTrace();
		}


		log.debug( "[ICommandListEventListener#onExecution]- Calling CallbackHandler." );
		// Nothing is executed when no handler is registered or the element holds no command, but
		// the history has already been updated and saved by this point.
		if ( callbackHandler != null && currentCommand != null )
		{
			callbackHandler.executeCommand( currentCommand );
		}

		log.debug( "[ICommandListEventListener#onExecution]- Exit." );
	}



	/**
	 * Unregisters the given callback handler
	 * if it is the registered one.
	 */
	public void unregisterCallbackHandler( final ICmdChooserCallbackHandler callbackHandler )
	{
		// The check compares references, so only the exact instance that is registered clears the
		// field; any other argument leaves the current handler in place.
		if ( this.callbackHandler == callbackHandler )
		{
			this.callbackHandler = null;
		}
	}

	
	
	/**
	 * Registers the callback handler.
	 */
	public void registerCallbackHandler( final ICmdChooserCallbackHandler callbackHandler )
	{
		// This replaces any earlier handler, and passing null turns off command execution for
		// later events.
		this.callbackHandler = callbackHandler;
	}
}
