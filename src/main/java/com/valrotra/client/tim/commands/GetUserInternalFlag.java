/*
 * Reads the current user from the server and stores whether that user is internal and whether it
 * is an admin as session parameters. It then re-evaluates which commands are enabled for the
 * current selection. The flags must be stored before that re-evaluation, because the enabling is
 * recomputed only once, at the end.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

import org.apache.log4j.Logger;

public class GetUserInternalFlag extends DefaultExecutable
{
	/**
	 * Verwendetes Logging-Element
	 */
	public static final Logger log = Logger.getLogger(GetUserInternalFlag.class);

	@Override
	public void performAction(Command cmd, CommandContext ctx)
			throws CommandException
	{
		if (log.isDebugEnabled())
		{
			log.debug("getting user internal flag");
		}

		// "GetCurrentUser.GetCurrentUser" is called against the BASE "Root" type and returns the
		// logged-in user as an entity.
		EntityResult result = ServerApi.getClient().call(EntityResult.class, "GetCurrentUser.GetCurrentUser", EntityType.getInstance("BASE", "Root"));
		boolean internal = result.getValue().getAttribute(AttributeKey.getInstance("Internal","BASE")).getBooleanValue();
		// Session parameters hold strings, so the boolean is stored as "true" or "false". The
		// admin flag below is stored the same way.
		ServerApi.getClient().getClientSessionData().setSessionParameter("isInternal",internal+"");

		boolean admin = result.getValue().getAttribute(AttributeKey.getInstance("AdminUser", "BASE")).getBooleanValue();
		ServerApi.getClient().getClientSessionData().setSessionParameter("isAdmin", admin + "");

		// Recomputes command enablement for the current selection so it reflects the flags just
		// stored.
		CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
		ctx.commandFinished();
	}

}
