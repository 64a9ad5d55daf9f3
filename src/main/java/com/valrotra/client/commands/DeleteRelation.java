/*
 * Deletes selected relations by delegating to the "Delete" command for the relations' entity type.
 * Every selected handle must carry a relation. getRelationType then settles on one type, either an
 * exact match or a common supertype when enabled. getDeleteCommand configures the Delete command
 * with the selection. isAvailable mirrors that command's availability, and performAction executes
 * it and finishes with its result value.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.tools.translator.Translations;

public class DeleteRelation extends DefaultExecutable {

  /**
   * Boolean command parameter, default false. When true, differing relation types are merged into
   * a common supertype instead of making the command unavailable.
   */
  public static final String USE_COMMON_SUPER_TYPE_PARAMETER = "useCommonSuperType";
  /**
   * Boolean command parameter, default true. It controls whether the delegated Delete command gets
   * deleteRelation=true.
   */
  public static final String SET_DELETE_RELATION_PARAMETER_PARAMETER = "setDeleteRelationParameter";

  @Override
  public boolean isAvailable(Command command, CommandContext context) {
    if (!super.isAvailable(command, context)) {
      return false;
    }

    if (context.getEntity() == null) {
      context.getCommandConfiguration().setDisabledReason(Translations.get(
        "command.CommandConfiguration.disabled.selection.required"));
      return false;
    }
    // Either check can fail on its own. A context with an entity may still yield an empty handle
    // array.
    EntityHandle[] entityHandles = context.getEntityHandles();

    if (entityHandles.length == 0) {
      context.getCommandConfiguration().setDisabledReason(Translations.get(
        "command.CommandConfiguration.disabled.selection.required"));
      return false;
    }

    // A single handle without a relation disables the command for the whole selection.
    for (EntityHandle entityHandle : entityHandles) {
        if (entityHandle.getRelation() == null) {
          context.getCommandConfiguration().setDisabledReason(Translations.get(
            "command.DeleteRelation.disabled.reason"));
          return false;
        }

    }

    EntityType type = getRelationType(context);
    if (type == null) {
      context.getCommandConfiguration().setDisabledReason(Translations.get(
        "command.CommandConfiguration.disabled.wrong.type"));
      return false;
    }
    Command deleteCommand = getDeleteCommand(context, type);
    // The delegated command's disabled reason is copied, so the user sees why Delete itself
    // refused.
    boolean deleteIsAvailable = deleteCommand.isAvailable();
    if(!deleteIsAvailable){
    command.getConfiguration().setDisabledReason(deleteCommand.getConfiguration().getDisabledReason());
    }
    return deleteIsAvailable;
  }

  /**
   * @return null if no common entity type can be found.
   */
  private EntityType getRelationType(CommandContext context) {
    EntityType type = null;
    // The metamodel is fetched once, from the first handle's system, and every later type is
    // compared against it.
    boolean useCommonSuperType = context.getCommandParameter().
      getBooleanParameter(USE_COMMON_SUPER_TYPE_PARAMETER, false);
    MetaModel metaModel = null;

    for (EntityHandle entityHandle : context.getEntityHandles()) {
        EntityType newType = entityHandle.getRelation().getType();
        if (type == null) {
          type = newType;
          metaModel = ServerApi.getClient().getMetaModel(
            type.getSystem());
        }
        else {
          // In exact mode, one differing type makes the result null, and the loop returns null
          // immediately. For example, types A, A, B return null at the third handle.
          if (!useCommonSuperType) {
            if (!type.equals(newType)) {
              type = null;
            }
          }
          else {
            // In supertype mode, the current type is kept if it equals the new type or passes the
            // first isSubType check. Per the branch comment, the new type replaces it when it is
            // the supertype. Otherwise the type becomes a common parent in the new type's system.
            if (type.equals(newType)) {
            //nothing to do
            }
            else if (metaModel.isSubType(type.getType(), newType.getType())) {
              //nothing to do
            }
            else if (metaModel.isSubType(newType.getType(), type.getType())) {
              //new type is a super type
              type = newType;
            }
            else {
              String commonParentType = getCommonParentType(metaModel, type,
                newType);
              type = EntityType.getInstance(newType.getSystem(),
                commonParentType);
            }
          }
        }
        if (type == null) {
          return null;
        }
    }
    return type;
  }

  private String getCommonParentType(MetaModel metaModel, EntityType type,
    EntityType newType) {
    // Walks the new type's parent names in the order the metamodel returns them. The first parent
    // passing isSubType against the current type wins, and null is returned if none does.
    for (String newTypeParent : metaModel.getAllParentNames(newType.getType())) {
      if (metaModel.isSubType(newTypeParent, type.getType())) {
        return newTypeParent;
      }
    }
    return null;
  }

  private Command getDeleteCommand(CommandContext context, EntityType type) {
    // The whole selection becomes the Delete command's source handles, so its single confirmation
    // covers all selected relations.
    Command command = CommandFactory.getInstance().get("Delete", type, "");
    CommandParameter parameter = command.getParameter();
    parameter.setSourceHandles(new EntitySelection(
      context.getEntityHandles()));
    if (context.getCommandParameter().getBooleanParameter(
      SET_DELETE_RELATION_PARAMETER_PARAMETER, true)) {
      parameter.setParameter("deleteRelation", "true");
    }
    return command;
  }

  @Override
  public void performAction(Command command, CommandContext context)
    throws CommandException {
    // The type is recomputed at execution time instead of reusing the result from isAvailable.
    EntityType type = getRelationType(context);
    Command deleteCommand = getDeleteCommand(context, type);
    Object result = deleteCommand.execute().getValue();
    context.commandFinished(result);
  }


    /**
     * This command never shows a wait cursor.
     */
    @Override
    public boolean isShowWaitCursor(CommandContext context, String commandName)
    {
      return false;
    }
}
