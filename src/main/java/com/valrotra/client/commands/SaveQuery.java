/*
 * Stores dialog contents as named client configuration items on the server and reads them back.
 * The command shows a "Create" dialog, and on OK it serialises the query dialog with its command,
 * system, type and dialog names into a SavedQuery item. Two static helpers store and look up
 * DialogPreset items that are matched by command name and path.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

/**
 * Stores a query dialog as a saved query in the client configuration.
 *
 */
public final class SaveQuery extends DefaultExecutable {
    @Override
    public void performAction(Command command, CommandContext context)
            throws CommandException {
        // The dialog result comes back through okButtonPressed, not through this method.
        showDialogWithoutEntity(command, context, "Create");
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context)
            throws CommandException {
        // Filled by the caller of the command; "command" falls back to "Query" when it is not
        // given.
        Dialog form = (Dialog) context.getCommandParameter().getParameter("query");
        String type = (String) context.getCommandParameter().getParameter("type");
        String system = (String) context.getCommandParameter().getParameter("system");
        String dialog = (String) context.getCommandParameter().getParameter("dialog");
        String commandName = context.getCommandParameter()
                                    .getParameter("command", "Query");
        Dialog saveDialog = context.getDialogValues();

        ConfigItemObject item = new ConfigItemObject();

        // The query dialog together with its identifying names becomes the item's text data in
        // configuration format.
        item.setData(CfgTools.toString(form.createNode(commandName, system, type, dialog)));
        item.setName(saveDialog.getStringAttribute("Name", "CORE"));
        item.setDescription(saveDialog.getStringAttribute("Description", "CORE"));
        item.setOriginalHash("");
        item.setConfigType("SavedQuery");

        String description = saveDialog.getStringAttribute("Description", "CORE");

        // A blank or missing description is replaced by a translated default built from type,
        // system and dialog.
        if ((description == null) || description.trim().isEmpty()) {
            description = Translations.get("text.configitem.savedquery.description",
                    type, system, dialog);
        }

        item.setDescription(description);

        // The stored entity returned by the server becomes the command result.
        Entity result = ServerApi.getClient().storeClientConfig(item);

        context.commandFinished(result);
    }

    /**
     * Looks through the current DialogPreset profile and loads the first item whose command and
     * path attributes both match. If nothing matches, it returns an empty Dialog.
     */
    public static Dialog getDialog(String command, String path)
            throws CommandException, CfgException {
        Entity[] results = ServerApi.getClient()
                                       .getCurrentConfigurationProfile("DialogPreset");

        for (Entity entity : results) {
            CfgNode node = CfgTools.fromString(entity.getStringAttribute("Data"));

            if (node.getAttribute("command").equals(command) &&
                    node.getAttribute("path").equals(path)) {
                Dialog preset = new Dialog();

                preset.load(node);

                return preset;
            }
        }

        return new Dialog();
    }

    /**
     * Stores a dialog as a DialogPreset named by its path. The literal "null" takes the place of
     * system and type, and the command name and path are the values that getDialog matches on.
     */
    public static void saveDialog(String commandName, String path,
        Dialog value) throws CommandException {
        ConfigItemObject item = new ConfigItemObject();

        item.setData(CfgTools.toString(value.createNode(commandName, "null", "null", path)));
        item.setName(path);
        item.setDescription("Saved Dialog");
        item.setOriginalHash("");
        item.setConfigType("DialogPreset");
        item.setDescription(Translations.get(
                "text.configitem.dialogpreset.description", path, commandName));

        ServerApi.getClient().storeClientConfig(item);
    }
}
