/*
 * Imports issues from an Excel file after the user confirms. A confirmation dialog and then an
 * open dialog for .xls or .xlsx files come first. Declining either one cancels the command. The
 * chosen file is uploaded to "ImportIssueList.importExcelFile", the returned entities are shown in
 * the target browser, and a non-blank "message" hint from the server is attached as an error
 * result message. Any exception on the way fails the command.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.core.commands.genericformexport.GenericWizzard;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.tools.translator.Translations;

import java.io.FileInputStream;
import java.util.Collections;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

public class ImportIssueList extends DefaultExecutable
{
    private static Logger log = Logger.getLogger(ImportIssueList.class);

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        try
        {

            // Confirmation comes before the file chooser, so a refusal cancels without touching
            // the file system.
            boolean ok = GenericWizzard.getConfirmation(Translations.get("command.ImportIssueList.display"),
                                                        Translations.get("command.ImportIssueList.confirm"),
                                                        false,
                                                        false);

            if (!ok) {
                context.commandCanceled();
                return;
            }

            // The key "Issue XLS file" is what the chooser uses to remember its last directory.
            JFileChooser chooser = new RememberDirectoryFileChooser(context, "Issue XLS file", Translations.get("command.ImportIssueList.display"));
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            ExampleFileFilter filter = new ExampleFileFilter();
            filter.addExtension("xls");
            filter.addExtension("xlsx");
            chooser.setFileFilter(filter);

            // Only 0 (JFileChooser.APPROVE_OPTION) continues. Closing the dialog counts as a
            // cancel.
            if (0 != chooser.showOpenDialog(Application.instance().getFrame()))
            {
                context.commandCanceled();
                return;
            }

            // The file is streamed to the server with an empty parameter map. A missing or
            // unreadable file throws here and ends in commandFailed.
            EntityListResult r = ServerApi.getClient().upload(EntityListResult.class,
                                                              command.getCommandEntityType(),
                                                              null,
                                                              "ImportIssueList.importExcelFile",
                                                              Collections.emptyMap(),
                                                              new FileInputStream(chooser.getSelectedFile()));

            // The server may attach a "message" proceed hint. Only text that is not blank after
            // trimming becomes an error result message, and the imported entities are still shown.
            ProceedHint message = r.getProceedHint("message");
            if (message != null) {
                String messageText = message.getParameter().getStringValue();
                if (!messageText.trim().isEmpty())
                {
                    context.setResultMessage(ServerLogEntry.Status.ERROR, "Failed to load all substances", messageText);
                }
            }

            // The returned entities are wrapped in handles and shown in the target browser before
            // the dialog closes with the full result.
            context.getTargetBrowser(true).show(EntityHandle.createHandle(r.getValue()), command.getCommandEntityType(), context);
            context.closeDialogAndFinish(r);
        }
        catch (Exception e)
        {
            context.commandFailed(e);
        }
    }
}
