/*
 * Opens a query form for an entity type and can let the user choose that type first. When the
 * 'choose' parameter is true, a ChooseTypeDialog is shown and its result replaces the command's
 * type. Cancelling the dialog ends the command through commandCanceled, and a failure ends it
 * through commandFailed. The command key is then rebuilt for the chosen type and the current
 * perspective. After that, FormConfiguration builds the dialog object, and a dynamic form with the
 * query button bar is shown.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.ChooseTypeDialog;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

public final class GenericQuery extends Query {
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        EntityType type = command.getCommandEntityType();

        // Without the 'choose' parameter, the command's own entity type is used unchanged.
        if (context.getCommandParameter().getBooleanParameter("choose", false)) {
            ChooseTypeDialog dialog = new ChooseTypeDialog(type, ServerApi.getClient());
            dialog.setVisible(true);

            try {
                type = dialog.getResult();
            } catch (AbortException ex) {
                context.commandCanceled();
                return;
            } catch (FailedException ex) {
                context.commandFailed(ex);
                return;
            }
        }
        CommandKey oldKey = command.getCommandKey();
        // Keeps the command name but swaps in the chosen system, type and current perspective.
        // This happens before FormConfiguration is constructed, so the configuration receives the
        // command with its new key.
        command.setCommandKey(CommandKey.getInstance(oldKey.getCommandName(), type
              .getSystem(), type.getType(), context.getPerspectiveName()));
        FormConfiguration config = new FormConfiguration(command, context, this);
        config.setDialogCommand("Query");
        config.setEntityCommand(false);
        config.setEntityType(type);

        Dialog dialog = config.constructDialogObject();

        FormComponent form = GenericInfo.generateDynamicForm(command, type, dialog, "Query", true);
        form.setButtonBar(GenericInfo.generateQueryButtonBar(command, dialog));

        config.setFormComponent(form);
        config.show();
    }
}
