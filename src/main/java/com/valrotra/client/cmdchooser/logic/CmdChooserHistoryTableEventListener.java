/*
 * Handles events from the history list. A selection is only logged. An execution finds the history
 * element that matches the entity's CORE "Name" and "Class", raises its access count, saves the
 * whole list, and passes the element's command to the registered callback handler. An entity that
 * is not in the history is not added; it is only logged as an error, and nothing is saved or
 * executed.
 */
package com.valrotra.client.cmdchooser.logic;

import com.valrotra.client.cmdchooser.ICmdChooserCallbackHandler;
import com.valrotra.client.cmdchooser.logic.interfaces.IHistoryListEventListener;
import com.valrotra.client.cmdchooser.structures.CmdChooserHistoryElement;
import com.valrotra.client.cmdchooser.tools.CmdChooserHistoryPersistence;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The {@link IHistoryListEventListener}.
 */
public class CmdChooserHistoryTableEventListener implements IHistoryListEventListener
{

	/** Logger */
	private static Logger log = Logger.getLogger( CmdChooserHistoryTableEventListener.class );

	/** The {@link ICmdChooserCallbackHandler} if any */
	private ICmdChooserCallbackHandler callbackHandler = null;



	/**
	 * Only logs the selection.
	 * 
	 * (@see {@link CmdChooserHistoryTableEventListener#onExecution(java.util.List, com.valrotra.datamodel.Entity)})
	 */
	@Override
	public void onSelection( final List<CmdChooserHistoryElement> list, final Entity selectedEntity )
	{
		log.debug( "[IHistoryListEventListener#onSelection]- Entry/Exit. list-<" + list + ">; selectedEntity-<" + selectedEntity + ">" );
	}



	/**
	 * Increases the number of executions, persists the history and
	 * invokes the {@link ICmdChooserCallbackHandler} (if any) to
	 * perform the command.
	 */
	@Override
	public void onExecution( final List<CmdChooserHistoryElement> list, final Entity selectedEntity )
	{
		log.debug( "[IHistoryListEventListener#onExecution]- Entry. list-<" + list + ">; selectedEntity-<" + selectedEntity + ">" );

		Command currentCommand = null;

		log.debug( "[IHistoryListEventListener#onExecution]- Iterating list to find selected entity." );
		// The loop returns from inside on the first match, so at most one element is counted per
		// call.
		for ( int i = 0; i < list.size(); i++ )
		{
			final String curName = list.get( i ).getName();
			final String curClazz = list.get( i ).getClazz();
			if ( curName.equals( selectedEntity.getAttribute( "Name", "CORE" ).getStringValue() )
					&& curClazz.equals( selectedEntity.getAttribute( "Class", "CORE" ).getStringValue() ) )
			{
				log.debug( "[IHistoryListEventListener#onExecution]- Selected entity found. Incrementing 'AccessCount'." );
				// The stored element is counted up in place, for example from 4 to 5, before the
				// list is written out.
				list.get(i).incrementAccessCount();
				currentCommand = list.get(i).getCommand();

				log.debug( "[IHistoryListEventListener#onExecution]- Persisting history..." );
				// A save failure is logged but does not stop the command from being executed.
				try
				{
					CmdChooserHistoryPersistence.persistCommandHistory( list );
				}
				catch ( CommandException ex )
				{
					log.error( "[IHistoryListEventListener#onExecution]- Persisting history failed. "
							+ "Exception-<" + ex.getLocalizedMessage() + ">" );
					ex.printStackTrace();
				}

				log.debug( "[IHistoryListEventListener#onExecution]- Calling CallbackHandler." );
				// A handler that is null, or an element without a command, skips execution even
				// though the count was already raised and saved.
				if ( callbackHandler != null && currentCommand != null )
				{
					callbackHandler.executeCommand( currentCommand );
				}

				log.debug( "[IHistoryListEventListener#onExecution]- Exit." );
				return;
			}
		}

		// This is reached only when no element matched, and the list is left unchanged.
		log.error( "[IHistoryListEventListener#onExecution]- Exit. HEAVYEXCEPTION: Selected Entity not found!" );
	}



	/**
	 * Unregisters the given callback handler
	 * if it is the registered one.
	 */
	public void unregisterCallbackHandler( final ICmdChooserCallbackHandler callbackHandler )
	{
		// The check compares references, so only the handler instance that was registered is
		// removed.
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
		// This replaces any earlier handler, and null turns off execution.
		this.callbackHandler = callbackHandler;
	}
}
