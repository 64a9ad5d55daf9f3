/*
 * Opens the "Report" dialog for the context entity and, on OK, asks the server to build a report
 * for that entity from the dialog values. The returned bytes are written to a temporary
 * "report.pdf" and opened with View.launchApplication. An IOException while writing fails the
 * command; otherwise the dialog closes and the command finishes.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.View;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.ObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenerateItemReport extends DefaultExecutable {

    public GenerateItemReport() {
        super();
    }

    public void performAction(Command command, CommandContext context) throws CommandException {
        showDialogWithEntity(command, context, "Report");
    }

    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        // Unlike the type-level report, this passes the context entity and its type through
        // callObjectService, so the server works on that single object.
        ObjectResult r =
                (ObjectResult) ServerApi.getClient().callObjectService(ObjectResult.class, "Report.generateItemReport",
                                                                       context.getEntity().getType(), context.getEntity(),
                                                                       new Object[] { context.getDialogValues() });
        try {
            File f = Application.instance().createTempViewFile("report.pdf");
            FileOutputStream out = new FileOutputStream(f);
            out.write(r.getValue().getByteArrayValue());
            // The stream is closed before launching so the viewer opens a file that holds every
            // written byte.
            out.close();
            View.launchApplication(f);
        } catch (IOException ioe) {
            context.commandFailed(ioe);
            return;
        }
        context.closeDialogAndFinish(null);
    }
}
