/*
 * Sends an "EAService.query" type-service call for the entity type named by the "system" and
 * "type" command parameters. The query dialog is preset from the current selection, and the raw
 * result is returned for subclasses to handle.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.Result;

/**
 * Command that uses a query to be created and returns a query result.
 * Subclasses may treat the result, but this is optional.
 * 
 */
public abstract class AbstractQueryingExecutable extends DefaultExecutable {

   protected Result query(Command command, CommandContext context) throws CommandException {
      Dialog dialog = new Dialog();
      
      EntityHandle handle = context.getEntityHandle();
      // With no handle in the context, both the selected entity and the selected relation are
      // passed to the presets as null.
      Entity selectedEntity = (handle == null) ? null : handle.getEntity();
      Entity selectedRelationEntity = (handle == null) ? null : handle.getRelation();
      EntityType wantedType =
         EntityType.getInstance((String) context.getCommandParameter().getParameter("system"),
            (String) context.getCommandParameter().getParameter("type"));
      // The presets fill the empty dialog in place; it must be complete before it is sent.
      FormConfiguration.setDialogPresets(wantedType, selectedEntity, selectedRelationEntity,
         null, null, dialog, context.getCommandParameter(), context);
      // The result is requested as an EntityListResult but returned under the general Result type.
      Result result = ServerApi.getClient().callTypeService(EntityListResult.class, "EAService.query",
         wantedType, new Object[] { dialog });
      return result;
   }
}
