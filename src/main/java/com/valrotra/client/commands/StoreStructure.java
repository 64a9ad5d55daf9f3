/*
 * Opens the command's dialog without an entity and, when OK is pressed, sends the visible
 * structure below each selected entity of a browser to the "StoreStructure.store" type service,
 * together with the root browser's name and entity type and the dialog values.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityResult;

import java.util.ArrayList;
import java.util.List;

public final class StoreStructure extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		showDialogWithoutEntity( command, context, null );
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException
	{
		// The browser comes from the context's single entity handle, and every handle from
		// getEntityHandles is looked up in that browser's entity model.
		IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();		
		String browserName = browser.getRootBrowserConfig().getName();
		EntityType browserType = browser.getRootBrowserConfig().getEntityType();
		List<Relation> relationNodes = new ArrayList<Relation>();
		EntityHandle[] handles = context.getEntityHandles();
		for (EntityHandle handle : handles) {
			Relation node = browser.getEntityModel()
					.getTreeNodeByHandle(handle)
					.getVisibleEntityNodes(browser);
			relationNodes.add(node);
		}
		// Holds one Relation per selected handle, in the order of the handles.
		Relation[] relations = relationNodes.toArray(new Relation[]{});
		ServerApi.getClient().callTypeService(EntityResult.class,
				"StoreStructure.store",
				command.getCommandEntityType(),
				browserName,
				browserType,
				relations,
				context.getDialogValues());
		// The dialog is closed and the command finished only after the server call returns.
		context.closeDialogAndFinish(null);
	}
}
