/*
 * Shows an update form for the entity selected in the command context. FormConfiguration is bound
 * to the selected handle and to the command's entity type. Its dialog object feeds a generated
 * form with the default button bar, and the configuration then displays that form.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

public final class GenericUpdate extends Update {
    public static final String SHOW_TAB_LABEL_PARAMETER = "showTabLabel";

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        FormConfiguration config = new FormConfiguration(command, context, this);
        config.setDialogCommand("Update");
        config.setSelectedEntityHandle(context.getEntityHandle());
        config.setEntityCommand(true);
        config.setEntityType(command.getCommandEntityType());

        Dialog dialog = config.constructDialogObject();

        // Tab labels are shown by default; setting the showTabLabel command parameter to false
        // hides them.
        boolean showTabLabel = context.getCommandParameter().getBooleanParameter(SHOW_TAB_LABEL_PARAMETER, true);
        FormComponent form = GenericInfo.generateDynamicForm(command, command.getCommandEntityType(), dialog, "Update", showTabLabel);
        form.setButtonBar(GenericInfo.generateDefaultButtonBar(command, dialog));

        config.setFormComponent(form);
        config.show();

    }
}
