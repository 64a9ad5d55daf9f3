/*
 * Exports the selected entities to an Excel file chosen by the user. A save dialog picks the
 * target, and the file name gets an .xlsx suffix when needed. The IDs of the selected entities are
 * collected and sent to the server's "ExportIssues" download, which writes the response into that
 * file. The command context is then told whether the command was canceled, failed or finished.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;

public class ExportIssueList extends DefaultExecutable
{
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {


        JFileChooser chooser = new RememberDirectoryFileChooser(context, "ExportIssueList", Translations.get("command.ExportIssueList.display"));

        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("xlsx");
        chooser.setFileFilter(filter);

        // showSaveDialog returns 0 (JFileChooser.APPROVE_OPTION) only when the user confirms, so
        // closing or cancelling the dialog ends the command as canceled.
        if (0 != chooser.showSaveDialog(Application.instance().getFrame()))
        {
            context.commandCanceled();
            return;
        }

        File f = chooser.getSelectedFile();

        // An existing file is overwritten under its own name. A new name without the suffix is
        // extended, so typing "report" saves to the canonical path plus ".xlsx".
        if (!f.exists() && !f.getName().endsWith("xlsx"))
        {
            try
            {
                f = new File(chooser.getSelectedFile().getCanonicalPath() + ".xlsx");
            }
            catch (IOException e)
            {
                context.commandFailed(e);
                return;
            }
        }

        List<ClientIDAttribute> issues = new ArrayList<ClientIDAttribute>();
        for (EntityHandle entityHandle : context.getEntityHandles())
        {
            issues.add(entityHandle.getEntity().getID());
        }

        // Each selected entity contributes its short representation, joined with ";", so three
        // selected entities give one string with two separators, in selection order.
        String ids = issues.stream().map(ClientIDAttribute::getShortRepresentation).collect(Collectors.joining(";"));
        try
        {
            // Any exception from the download goes to commandFailed. On success the written file
            // is handed to commandFinished as the result.
            ServerApi.getClient().downloadToFile(command.getCommandEntityType(), f, null, "ExportIssues", Collections.singletonMap("ids", ids));
            context.commandFinished(f);
        }
        catch (Exception e)
        {
            context.commandFailed(e);
        }

    }
}
