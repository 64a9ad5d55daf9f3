/*
 * Login command for the single sign-on login view that picks KerberosLogin or
 * UsernamePasswordLogin depending on whether the dialog values select the active OS user. It locks
 * the view, fills the chosen command's parameters, executes it and passes the LoginResult to
 * handleLoginResult, which shows warnings and starts the application on success; a finally block
 * unlocks the view. After a successful login it can compare the server's reported version with
 * this package's implementation version. enableLoginButton and handleLoginResult are static and
 * shared with SSOAutoLogin.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.script.KerberosModuleScript;
import com.valrotra.client.gui.views.ILoginView;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.translator.Translations;

import java.awt.Cursor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Client login facility. This login is used in a SingleSignOn scenario
 */
final public class SSOLogin extends DefaultExecutable
{
    /**
     * Logger for this implementing class
     */
    private static Logger log = Logger.getLogger(SSOLogin.class);
    
    /**
     * Context of the current execution, set by performAction before startLogin reads it.
     */
    private CommandContext context = null;
    
    
    // ----------------------------------------------------------------------------------------------------------------
    //
    // Executable interface
    //
    
    @Override
    public boolean isAvailable(Command command, CommandContext context) {
        return true;
    }

    @Override
    public boolean isShowWaitCursor(CommandContext context,
        String commandName) {
        return true;
    }
    
    
    // ----------------------------------------------------------------------------------------------------------------
    //
    // Executing
    //
    
    /**
     * Implementation of the abstract class Executable
     */
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        this.context = context;
        
        startLogin();
    }
    
    private void startLogin()
    {
        log.debug("SSOLogin invoked ...");

        Command login2perform = null;

        ILoginView theLoginView = Application.instance().getFrame().getLoginView();

        // disable login button
        enableLoginButton(theLoginView, false);

        // "Use Active OS User" is selected in the login dialog
        boolean useKerberosFromClientside = KerberosModuleScript.useActiveOsUser(theLoginView.getDialogValues());
        
        // decide which login should be performed with which parameters
        if (useKerberosFromClientside)
        {
            // use real Kerberos
            login2perform = CommandFactory.getInstance().get("KerberosLogin");
            CommandParameter params = login2perform.getParameter();
            
            String role = null;
            // Role comes from the view's Role field and is null when the field is absent or empty;
            // language comes from this command's own parameters.
            if ((theLoginView.getValueField(AttributeKey.getInstance("Role", "CORE")) != null) && 
                (theLoginView.getValueField(AttributeKey.getInstance("Role", "CORE")).getValue() != null))
            {
                role = theLoginView.getValueField(AttributeKey.getInstance("Role", "CORE")).getValueAsVVO().getValue().toString();
            }
            
            params.setParameter("role", role);
            params.setParameter("language", context.getCommandParameter().getParameter("language", null));
            params.setParameter("dialog", theLoginView.getDialogValues());
        }
        else
        {
            // Use Login via UsernamePassword
            login2perform = CommandFactory.getInstance().get("UsernamePasswordLogin");
            CommandParameter params = login2perform.getParameter();
            
            // Each value is copied from this command's parameters, with placeholders such as
            // defaultLogin used when a key is not set.
            params.setParameter("login", context.getCommandParameter().getParameter("login", "defaultLogin"));
            params.setParameter("passwd",     context.getCommandParameter().getParameter("passwd", "defaultPasswd"));
            params.setParameter("role",       context.getCommandParameter().getParameter("role", "defaultRole"));
            params.setParameter("language",   context.getCommandParameter().getParameter("language", null));
            params.setParameter("dialog",     theLoginView.getDialogValues());
        }

        if (null != login2perform) 
        {
            try
            {
                // The cast expects the executed command to finish with a LoginResult; any other
                // type throws ClassCastException, which the Throwable catch turns into a failure.
                LoginResult result = (LoginResult)login2perform.execute().getValue();
                boolean success = handleLoginResult(theLoginView, context, result);
                
                if (success)
                {
                    // The check runs only when the server status has a version entry, the
                    // versioncheck setting is true (default false) and the package manifest
                    // provides an implementation version.
                    if (ServerApi.getClient().getServerStatus().containsKey("version") && 
                        Application.instance().getBooleanSetting("versioncheck", false) && 
                        this.getClass().getPackage().getImplementationVersion() != null)
                    {
                        String clientVersion = this.getClass().getPackage().getImplementationVersion();
                        String serverVersion = (String) ServerApi.getClient().getServerStatus().get("version");
                        String message = "Server version is " + serverVersion + " local client version is " + clientVersion + " - please consider a client update."; //$NON-NLS-1$ ;
                        
                        // Any string difference, for example 2.1 against 2.1.1, shows the
                        // information dialog; equal versions are only logged.
                        if (!Objects.equals(serverVersion,clientVersion))
                        {
                            JOptionPane.showMessageDialog(theLoginView.getContent(), message, "Version Information", JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
                        }
                        else
                        {
                            log.info("Server version is " + serverVersion + " client version " + clientVersion); //$NON-NLS-1$
                        }
                    }
                    
                    context.commandFinished(Boolean.TRUE);
                }
                else
                {
                    context.commandCanceled();
                }
            }
            catch (AbortException e)
            {
                // AbortException cancels this command, while FailedException and any other
                // Throwable fail it, each after the shared login error handling.
                Login.handleExceptionDuringLogin(theLoginView, context, e);
                context.commandCanceled();
            }
            catch (FailedException e)
            {
                Login.handleExceptionDuringLogin(theLoginView, context, e);
                context.commandFailed(e);
            }
            catch (Throwable e)
            {
                Login.handleExceptionDuringLogin(theLoginView, context, e);
                context.commandFailed(e); // provokes command error
            }
            finally
            {
                // enable login button
                enableLoginButton(theLoginView, true);
            }
        }
    }
    
    /**
     * Enable or disable the login view fields and show the matching cursor
     * @param view
     * @param state
     */
    protected static void enableLoginButton(ILoginView view, boolean state)
    {
        // A null view is accepted for logins started without a login view; then only a debug line
        // is written.
        if (null != view)
        {
            view.setFieldsEnabled(state);
            if (!state)
            {
                // Disabling shows the wait cursor on the view's content and enabling restores the
                // default cursor, so each disable must be paired with an enable, as the finally
                // blocks do.
                view.getContent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            else
            {
                view.getContent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
        else
        {
            log.debug("Performing login command without login view ...");
        }
    }
    
    
    /**
     * Handles login result
     * @param loginView the login view
     * @param cmdContext The command context
     * @param loginResult The login result
     * @return true on sucess
     */
    protected static boolean handleLoginResult(ILoginView loginView, CommandContext cmdContext, LoginResult loginResult) throws CfgException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, CommandException, InterruptedException
    {
        // The result's log text at WARNING status is shown in a non-modal error dialog, so the
        // code goes on without waiting for the user; an empty string shows nothing.
        String messages = loginResult.getErrorLogString(ServerLogEntry.Status.WARNING);
        
        if (!messages.isEmpty())
        {
            JOptionPane optionPane = new JOptionPane(messages,JOptionPane.ERROR_MESSAGE);
            JDialog dialog= optionPane.createDialog(Application.instance().getFrame(),Translations.get("Login")); //$NON-NLS-1$
            dialog.setModal(false);
            dialog.setVisible(true);
        }

        // On success the application is started with the proceed hint, the context's language
        // (error_no_language when missing) and role, and the view is then told that the login
        // happened.
        if (loginResult.isLoginSuccesful())
        {
            loginResult.getProceedHint();
            cmdContext.getParameter("language", "error_no_language"); //$NON-NLS-1$
            String rolle = cmdContext.getParameter("role", null);
            Application.instance().getStartupParameter("perspective", ""); //$NON-NLS-1$ //$NON-NLS-2$

            Application.instance().start(loginResult.getProceedHint(), cmdContext.getParameter("language", "error_no_language"), rolle); //$NON-NLS-1$
            loginView.loginPerformed();

            return true;
        }

        // On failure the translated login.failed text is set as an ERROR result message and false
        // is returned, which both callers turn into commandCanceled.
        cmdContext.setResultMessage(ServerLogEntry.Status.ERROR, Translations.get("login.failed"), null); //$NON-NLS-1$
        
        return false;
    }
}
