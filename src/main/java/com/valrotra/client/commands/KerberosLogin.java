/*
 * Command that logs the client in with Kerberos. It hands a new KerberosAuthenticationCallback,
 * the role, the language and the dialog values passed in by the caller to the injected login
 * plugin. The plugin's LoginResult is reported through commandFinished, and any Throwable,
 * including failures inside the callback's constructor, through commandFailed.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Client login command using kerberos login facility<br>
 */
final public class KerberosLogin extends DefaultExecutable
{
    /**
     * the logger
     */
    private static Logger log = Logger.getLogger(KerberosLogin.class);
    

    /**
     * The command context
     */
    private CommandContext context;
    
    /**
     * Filled in through the CommandPlugin annotation; startLogin calls it for the actual login.
     */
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
            log.debug("starting kerberos authentication");
            Application.instance().getStatusContext().info(Translations.get("login.try"));
            // These two reads feed only the debug log; the values passed to the plugin are read
            // again from the command parameter, where role defaults to "*".
            String loginrole = context.getParameter("role", null);
            log.debug("loginrole=" + loginrole);            
            String loginLanguage = context.getParameter("language", "error_no_language");
            log.debug("loginLanguage=" + loginLanguage);
            
            Dialog dlg = (Dialog)context.getCommandParameter().getParameter("dialog");
            
            // A missing dialog is logged and replaced with an empty Dialog, so the plugin gets a
            // non-null dialog.
            if (dlg == null)
            {
                log.error("no dialog in command");
                dlg = new Dialog();
            }            
            
            // Constructing the callback already queries the server status and writes the
            // configuration files, so failures there also end in commandFailed.
            KerberosAuthenticationCallback kcla = new KerberosAuthenticationCallback();
            
            LoginResult result = adapterLoginPlugin.login(kcla, context.getCommandParameter().getParameter("role", "*"), context.getCommandParameter().getParameter("language", null), dlg);
   
            log.debug("login returned");
            context.commandFinished(result);
        }
        catch (Throwable e)
        {
            context.commandFailed(e); // provokes command error
        }
    }
}
