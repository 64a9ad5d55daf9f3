/*
 * Command that logs in with a username and password taken from its command parameters. It wraps
 * them in a stored-password callback and passes that, together with role, language and the login
 * dialog, to the injected login plugin. The plugin's LoginResult is reported with commandFinished
 * and any Throwable with commandFailed.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IAuthenticationCallback;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Client login command which requires username/password for login<br>
 */
final public class UsernamePasswordLogin extends DefaultExecutable
{
    /**
     * the logger
     */
    private static Logger log = Logger.getLogger(UsernamePasswordLogin.class);


    /**
     * The command context
     */
    private CommandContext context;

    @CommandPlugin(required = false)
    private ILoginPlugin adapterLoginPlugin;
    @Override
    public boolean isAvailable(Command command, CommandContext context) {
        return true;
    }

    /**
     * @return true
     */
    @Override
    public boolean isShowWaitCursor(CommandContext context,
        String commandName) {
        return true;
    }

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {

        this.context = context;

        startLogin();
    }

    private void startLogin()
    {
        try
        {
            log.debug("starting username/password authentication ...");
            Application.instance().getStatusContext().info(Translations.get("login.try"));

            Dialog loginDialog = (Dialog) context.getCommandParameter().getParameter("dialog");

            // Missing login or passwd parameters become empty strings, which are passed on to the
            // plugin unchanged.
            IAuthenticationCallback callback = new JsonWebserviceClient.StoredPassword(context.getCommandParameter().getParameter("login", ""),
            																						context.getCommandParameter().getParameter("passwd", ""));
            
            // Role defaults to "*" and language to null; unlike KerberosLogin, a null dialog is
            // passed on as it is.
            LoginResult result = adapterLoginPlugin.login(callback, context.getCommandParameter().getParameter("role", "*"), context.getCommandParameter().getParameter("language", null), loginDialog);

            log.debug("login returned");
            context.commandFinished(result);
        }
        catch (Throwable e)
        {
            // Catching Throwable reports even runtime errors as a command failure instead of
            // letting them escape performAction.
            context.commandFailed(e); // provokes command error
        }
    }
}
