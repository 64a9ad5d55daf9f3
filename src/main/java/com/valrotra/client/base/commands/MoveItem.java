/*
 * Moves each selected item under a destination handle. For each handle, the move service is called
 * on the handle's relation if it has one, otherwise on its entity, with the destination ID and the
 * handle's role. Matching rows are then removed from the source browser, and the returned
 * relations are appended under the destination. Waits for Swing between steps so each tree change
 * is applied before the next one. The command finishes once, after all handles.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.RelationListResult;

public class MoveItem extends DefaultExecutable
{
	/**
	 * Optional plugin setting naming the server object service that performs the move.
	 */
	@CommandPlugin(required = false) public String serviceName = "MoveItem.move";
	
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		for (EntityHandle handle : context.getEntityHandles())
		{
			// Every handle moves to the same destination entity; it is re-read on each iteration.
			Entity right = context.getCommandParameter().getDestinationHandle().getEntity();
			String role=handle.getRelationRole();
			RelationListResult result;
			if (handle.getRelation()==null)
			{
				result = ServerApi.getClient().callObjectService(RelationListResult.class, serviceName, handle.getEntity().getType(), handle.getEntity(), 
						new Object[]{right.getID(),role});
			}
			else
			{
				result = ServerApi.getClient().callObjectService(RelationListResult.class, serviceName, handle.getRelation().getType(), handle.getRelation(), 
						new Object[]{right.getID(),role});
			}
			// The source view is cast to IBrowser, so a non-browser view raises
			// ClassCastException.
			IBrowser browser = (IBrowser) handle.getEntityView();
			EntityHandle[] handles = browser.getHandlesForEntity(handle.getEntity());
			for (EntityHandle entityHandle : handles)
			{
				// Only rows whose tree node matches both the entity and this handle's relation are
				// removed, so the same entity under other relations stays in place.
				if (browser.getEntityModel().getTreeNodeByHandle(entityHandle).matches(handle.getEntity(), handle.getRelation(), null))
				{
					CommandTools.removeIfInBrowser(entityHandle);
				}
			}
			SwingThreadRunner.waitForSwingUpdate();
			IBrowser destBrowser = (IBrowser) context.getCommandParameter().getDestinationHandle().getEntityView();
			// The relations returned by the server are appended under the destination handle using
			// the context's table name.
			destBrowser.append(context.getCommandParameter().getDestinationHandle(), result.getValue(), null, context.getTableName(), true);
			SwingThreadRunner.waitForSwingUpdate();
		}
		context.commandFinished();
	}
}
