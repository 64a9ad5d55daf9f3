/*
 * Builds the per-row edit dialogs for a batch edit in a tree table with one server call for the
 * whole selection. Both overrides collect the IDs of the selected handles and send them to the
 * type service "EAService.getDialogValues|BatchUpdate" on the system's "Root" type. Each returned
 * dialog is then matched back to its handle by ID. One override works on the entities behind the
 * handles, the other on their relations.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.StartEditTreetable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.MapResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartBatchEditTreetable extends StartEditTreetable{

	@Override
	public Map<EntityHandle, Dialog> constructEntityDialogs(List<EntityHandle>
				selectedHandles, Command command, CommandContext context) throws CommandException
	{
		Map<EntityHandle, Dialog> list = new HashMap<EntityHandle, Dialog>();
		List<ClientIDAttribute> ids = new ArrayList<ClientIDAttribute>();
		// Lookup from ID back to handle; if two handles share an ID the later one wins here, while
		// the ID list keeps both.
		Map<ClientIDAttribute, EntityHandle> entityHandlers =  new HashMap<ClientIDAttribute, EntityHandle>();
		for(EntityHandle entity:selectedHandles)
		{
			ids.add(entity.getEntity().getID());		
			entityHandlers.put(entity.getEntity().getID(), entity);
		}
		
		MapResult result = ServerApi.getClient().callTypeService(MapResult.class, 
				"EAService.getDialogValues|BatchUpdate",
				 EntityType.getInstance(command.getCommandEntityType().getSystem(), "Root"),
				"BatchUpdate",
				ids,
				new Dialog());
		
		// Only IDs the server answers for get an entry, so a handle with no returned dialog is
		// absent from the result map.
		Map<ClientIDAttribute, Dialog> map = result.getValue(ClientIDAttribute.class, Dialog.class);
		for(ClientIDAttribute key : map.keySet())
		{
			Dialog dialog = map.get(key);
			EntityHandle en = entityHandlers.get(key);
			// Keys that match no selected handle, or whose handle has no entity, are skipped.
			if(en != null && en.getEntity() != null)
				list.put(en, dialog);
		}
		return list;
	}

	@Override
	public Map<EntityHandle, Dialog> constructRelationDialogs(List<EntityHandle>
				selectedHandles, Command command, CommandContext context) throws CommandException
	{
		Map<EntityHandle, Dialog> list = new HashMap<EntityHandle, Dialog>();
		List<ClientIDAttribute> ids = new ArrayList<ClientIDAttribute>();
		Map<ClientIDAttribute, EntityHandle> entityHandlers =  new HashMap<ClientIDAttribute, EntityHandle>();
		for(EntityHandle entity:selectedHandles)
		{
			ids.add(entity.getRelation().getID());
			entityHandlers.put(entity.getRelation().getID(), entity);
		}
		MapResult result = ServerApi.getClient().callTypeService(MapResult.class, 
				"EAService.getDialogValues|BatchUpdate",
				EntityType.getInstance(command.getCommandEntityType().getSystem(), "Root"),
				"BatchUpdate",
				ids,
				new Dialog());
		
		Map<ClientIDAttribute, Dialog> map = result.getValue(ClientIDAttribute.class, Dialog.class);
		for(ClientIDAttribute key : map.keySet())
		{
			Dialog dialog = map.get(key);
			EntityHandle en = entityHandlers.get(key);
			// Same matching as for entities, but a handle counts only if it still has a relation.
			if(en != null && en.getRelation() != null)
				list.put(en, dialog);
		}
		return list;
	}
}
