/*
 * Deletes selected entities on the server after a single confirmation covering the whole
 * selection. preProcess asks the user once and stores the answer in the shared execution status
 * under EXECUTION_DELETE. When the user confirms, it also clears the global selection.
 * performAction receives one entity handle at a time and reads that stored flag. It either deletes
 * the entity and finishes, or cancels.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.IExecutionStatus;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

public class Delete extends AbstractMultiObjectExecutable {

  /**
   * Key under which preProcess stores the user's answer for performAction to read.
   */
  public static final String EXECUTION_DELETE = ".execution.delete.";

  public Delete() {
    super();
  }

  @Override
  public void preProcess(
          Command command,
          CommandContext context,
          IExecutionStatus status)
          throws CommandException {
    boolean confirmation = getDeleteConfirmation(context);
    status.set(EXECUTION_DELETE, confirmation);
    if (confirmation) {
      SelectionContext.getInstance().unselectAll();
    }
  }

  @SuppressWarnings("unchecked")
  protected boolean getDeleteConfirmation(CommandContext context) {
    // An empty or missing selection yields false without showing any dialog.
    EntityHandle[] handles = context.getEntityHandles();
    if (handles == null || handles.length == 0) {
      return false;
    }
    CommandParameter params = context.getCommandParameter();
    // The command parameter "message" overrides the default key. The default key is the
    // single-object one for exactly one handle and the multi-object one otherwise.
    String messageKey = params.getParameter("message", handles.length == 1 ? "command.Delete.singleobject.confirm" : "command.Delete.multiobject.confirm");
    StringUtils.Formatter<EntityHandle> formatter;
    // An optional "formatter" parameter is cast unchecked to Formatter<EntityHandle> and passed to
    // the dialog. The entity list inside the message text is built with ENTITYHANDLE_FORMATTER.
    if (params.hasParameter("formatter")) {
      formatter = (StringUtils.Formatter<EntityHandle>) params.getParameter("formatter");
    }
    else {
      formatter = ENTITYHANDLE_FORMATTER;
    }
    String display = StringUtils.getReadableList(handles, " ", ENTITYHANDLE_FORMATTER);
    return OptionDialog.getConfirmation(
            Translations.get("command.Delete.delete"),
            Translations.get(messageKey,
                             display),
            false,
            false,
            handles,
            formatter);
  }

  @Override
  public void performAction(
          Command command,
          CommandContext context,
          EntityHandle entityHandle)
          throws CommandException {
    // A missing flag defaults to false, so the entity is not deleted and the command is canceled.
    if (getExecutionStatus().get(EXECUTION_DELETE, false)) {
      performDelete(command, context, entityHandle);
      context.commandFinished();
    }
    else {
      context.commandCanceled();
    }
  }

  protected void performDelete(
          Command command,
          CommandContext context,
          EntityHandle entityHandle)
          throws CommandException {
    // The type comes from the entity itself, and an empty Dialog is sent with the delete request.
    ServerApi.getClient().delete(
            entityHandle.getEntity().getType(),
            entityHandle.getEntity(),
            new Dialog());
  }
}
