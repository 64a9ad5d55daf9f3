/*
 * Runs a configured get command and appends each entity it returns to the horizontal selection
 * list passed as the "list" parameter. performAction loads the command named by the "command"
 * entry of getCommand and converts its result with convertResult. It then turns each entity into a
 * ValidValueObject through convertEntity; both conversion methods are protected and can be
 * overridden.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;

public class GetAndAddToHorizontalEntitySelectionList extends DefaultExecutable {

	/**
	 * CfgNode for getting the command
	 */
	@CommandPlugin
	protected CfgNode getCommand;
	
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		@SuppressWarnings("unchecked")
		HorizontalListWithInput list = (HorizontalListWithInput) command.getParameter().getParameter("list");

		// On every execution the command is loaded in the context's perspective with an empty
		// argument array.
		Command getCmd = CommandElementLoader.getCommand(this.getCommand.get("command"), false, context.getPerspectiveName(), new String[0]);
		Object result = getCmd.execute().getValue();
		// A result that is neither a handle nor a handle array yields no entities, so the list is
		// left unchanged.
		Entity[] entities = convertResult(result);
		for(Entity entity : entities) {
			list.getModel().addElement(convertEntity(entity));
		}
		
		context.commandFinished();
	}

	@Override
	public boolean isShowWaitCursor(CommandContext context, String commandName) {
		// the default for the get is that we don't show wait cursor
		return false;
	}

	/**
	 * An array keeps its order and length, a single handle gives a one-element array, and null or
	 * any other type gives an empty array.
	 */
	protected Entity[] convertResult(Object getCommandResult) {
		if (getCommandResult instanceof EntityHandle[]) {
			EntityHandle[] resultHandles = (EntityHandle[]) getCommandResult;
			Entity[] entities = new Entity[resultHandles.length];
			for (int i = 0; i < resultHandles.length; i++) {
				entities[i] = resultHandles[i].getEntity();
			}
			return entities;
		} else if (getCommandResult instanceof EntityHandle) {
			return new Entity[] { ((EntityHandle) getCommandResult).getEntity() };
		} else {
			return new Entity[0];
		}
	}

	protected ValidValueObject convertEntity(Entity entity) {
		// Built from the entity's display text, ID and icon, with the third constructor argument
		// left null.
		return new ValidValueObject(entity.getDisplay(), entity.getID(), null, entity.getIcon());
	}

}
