/*
 * Collects the persistent IDs of the entities and relations behind the command's source handles
 * and asks the server to fetch rules for them. Only IDs whose type belongs to the same system as
 * the command's entity type are sent, and one handle can contribute both an entity ID and a
 * relation ID. If no ID qualifies, no server call is made; the command finishes in both cases.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityListResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FetchRules extends DefaultExecutable {

    public FetchRules() {
        super();
    }

    public void performAction(Command command, CommandContext context) throws CommandException {

        EntityHandle[] handles = context.getCommandParameter().getSourceHandles();

        List<ClientIDAttribute> ids = new ArrayList<ClientIDAttribute>();
        // Example: one handle holds a persistent entity of the command's system and another holds
        // an entity from a different system, so ids ends up with one entry; a handle with neither
        // entity nor relation adds nothing.
        for (EntityHandle handle : handles) {
            if (handle.getEntity() != null) {
                if (handle.getEntity().getID() != null && handle.getEntity().getID().isPersistant()
                    && handle.getEntity().getID().getType().getSystem().equals(command.getCommandEntityType().getSystem())) {
                    ids.add(handle.getEntity().getID());
                }
            }
            if (handle.getRelation() != null) {
                if (handle.getRelation().getID() != null && handle.getRelation().getID().isPersistant()
                    && handle.getRelation().getID().getType().getSystem().equals(command.getCommandEntityType().getSystem())) {
                    ids.add(handle.getRelation().getID());
                }

            }
        }

        if (!ids.isEmpty()) {
            // The call targets the "Root" type of the command's system rather than the command's
            // own type, passing the ID list and an empty set as its two arguments.
            ServerApi.getClient().callTypeService(EntityListResult.class, "FetchRules.fetchRules",
                                                  EntityType.getInstance(command.getCommandEntityType().getSystem(), "Root"),
                                                  new Object[] { ids, Collections.emptySet() });
        }

        context.commandFinished();
    }
}
