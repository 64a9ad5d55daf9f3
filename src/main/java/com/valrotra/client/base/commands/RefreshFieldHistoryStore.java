/*
 * Cross-checks the ID-valued entries of the field history store against the server and removes the
 * entries the server no longer returns. It collects entries whose value is a ClientIDAttribute,
 * sends all their IDs in one "CheckValidValues.check" call, and drops the entries whose ID is
 * missing from the reply. Store and server errors are logged, and the command finishes in every
 * case that reaches the end.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.FieldHistoryStore;
import com.valrotra.client.gui.dialog.FieldHistoryStoreEntry;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.result.ObjectResult;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;

/**
 * Cross check valid value fields from all history store, in case user delete a
 * valid value item, we need to as well remove it from history store.
 * 
 */
public class RefreshFieldHistoryStore extends DefaultExecutable
{
	private static Logger log = Logger.getLogger(RefreshFieldHistoryStore.class);
	
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		try
        {
			// The store calls in this block can throw BackingStoreException, which is caught and
			// logged by the outer handler.
			List<FieldHistoryStoreEntry> allValidValueEntries = FieldHistoryStore.getInstance().getValidValueItems();
			List<ClientIDAttribute> idsToCheck = new ArrayList<>();
			List<FieldHistoryStoreEntry> validValuesWithId = new ArrayList<>();
			for (FieldHistoryStoreEntry allValidValueEntry : allValidValueEntries)
			{
				// Only entries holding a ClientIDAttribute are checked; all other entries are left
				// untouched.
				if (allValidValueEntry.getObject().getValue() instanceof ClientIDAttribute)
				{
					ClientIDAttribute idToCheck = (ClientIDAttribute) allValidValueEntry.getObject().getValue();
					idsToCheck.add(idToCheck);
					// Entries are kept alongside the IDs so that each ID can be traced back to the
					// store entry it came from.
					validValuesWithId.add(allValidValueEntry);
				}
			}
			try
			{
				// The whole ID list is sent as the single argument; the object argument is null.
				ObjectResult results = ServerApi.getClient().callService(
						ObjectResult.class,
						"CheckValidValues.check",
						null,
						command.getCommandEntityType(),
						null,
						new Object[]
						{ idsToCheck });
				List<ClientIDAttribute> validIds = results.getValue().getListValue(ClientIDAttribute.class);
				for (FieldHistoryStoreEntry allValidValueEntry : validValuesWithId)
				{
					// Example: if IDs A, B and C are sent and only A and C come back, B's entry is
					// removed using its key, displayed value, context and language.
					if (!validIds.contains(allValidValueEntry.getObject().getValue()))
					{
						log.info(allValidValueEntry.getObject().getValue() + " is not valid any more: removing id from history.");
						FieldHistoryStore.getInstance().removeAttributeValue(allValidValueEntry.getKey(), allValidValueEntry.getObject().getDisplayedValue(), allValidValueEntry.getContext(), allValidValueEntry.getLanguageName());
					}
				}
			}
			catch (CommandException e)
			{
				// A failed check removes nothing; the error is logged and the command still
				// finishes.
				log.error(e.getMessage(), e);
			}
        }
        catch (BackingStoreException e)
        {
        	log.error(e.getMessage(), e);
        }
		context.commandFinished();
	}
}
