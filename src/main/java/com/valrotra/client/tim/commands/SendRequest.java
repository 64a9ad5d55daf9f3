/*
 * Gets the recipient, subject and body for the context's entity from the GetRequestContent service
 * and passes them to the desktop mail client as a mailto URI.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.Result;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

public class SendRequest extends DefaultExecutable {

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        
        Result result = ServerApi.getClient().callObjectService(MapResult.class, "GetRequestContent", context.getEntity().getType(), context.getEntity());
        
        // If the result is not a MapResult, no mail is opened and the command just finishes.
        if (result instanceof MapResult) {
            Map<String, String> map = ((MapResult)result).getValue(String.class, String.class);
            String to = map.get("to");
            String subject = map.get("subject");
            // %0D%0A is a percent-encoded CR LF appended to the body.
            String body = map.get("body") + "%0D%0A";

            Desktop desktop = Desktop.getDesktop();
            String message = "mailto:" + to + "?subject=" + subject + "&body=" + body;

            // URI.create throws IllegalArgumentException when the values contain characters not
            // allowed in a URI, such as plain spaces. Only the IOException from Desktop.mail is
            // wrapped in a CommandException.
            URI uri = URI.create(message);
            try
            {
                desktop.mail(uri);
            }
            catch ( IOException e )
            {
                throw new CommandException(e);
            }
        }
        
        
        context.commandFinished();
    }

}
