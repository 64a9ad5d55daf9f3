/*
 * Runs the Kerberos login automatically when the login view's dialog values select the active OS
 * user. It then locks the view, clears and disables the password and username fields, shows the OS
 * user name, copies role, language and dialog values into the KerberosLogin command's parameters
 * and executes it. SSOLogin.handleLoginResult evaluates the result, after which this command
 * finishes with true, is canceled or fails, and the view is unlocked in every case. Without the
 * active-OS-user choice it just finishes with false.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.script.KerberosModuleScript;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.views.ILoginView;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.result.LoginResult;

import org.apache.log4j.Logger;

/**
 * Client autologin facility. This login is used in a SingleSignOn scenario
 */
final public class SSOAutoLogin extends DefaultExecutable {
    /**
     * Logger for this implementing class
     */
    private static Logger log = Logger.getLogger(SSOAutoLogin.class);
    /**
     * Set by performAction and used by startLogin to report the outcome.
     */
    CommandContext context = null;
    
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
    public void performAction(Command command, CommandContext context) throws CommandException {
        this.context = context;
        
        startLogin();
    }
    
    private void startLogin()
    {
        log.debug("SSOAutoLogin invoked ...");

        ILoginView theLoginView = Application.instance().getFrame().getLoginView();
        // The choice is read from the view's current dialog values, not from this command's
        // parameters.
        boolean useKerberosFromClientside = KerberosModuleScript.useActiveOsUser(theLoginView.getDialogValues());

        // if we not use real Kerberos SingleSignOn scenario the autologin is not needed and we finish command
        if(useKerberosFromClientside)
        {
            // do login here
            SSOLogin.enableLoginButton(theLoginView, false);

            Command krbLogin = CommandFactory.getInstance().get("KerberosLogin");
            CommandParameter params = krbLogin.getParameter();

            IValueField pwdField = theLoginView.getValueField(AttributeKey.getInstance("Password", "CORE"));
            IValueField userName = theLoginView.getValueField(AttributeKey.getInstance("Username", "CORE"));

            // Clearing the field leaves no typed password in the view while the Kerberos login
            // runs.
            pwdField.clear();

            KerberosModuleScript script = new KerberosModuleScript();
            script.enableField(pwdField, false); // disable pwd field
            script.enableField(userName, false); // disable login field

            // The username shown is the JVM's user.name property; the name actually sent is the
            // Kerberos principal determined later by the callback.
            Attribute attribute = new Attribute(AttributeKey.getInstance("Username", "CORE"), System.getProperty("user.name"));

            if (userName != null)
            {
                userName.setValue(attribute);
            }

            String role = null;
            // Role stays null when the field is missing or empty; otherwise the string form of its
            // value object is used.
            if ((theLoginView.getValueField(AttributeKey.getInstance("Role", "CORE")) != null) && (theLoginView.getValueField(AttributeKey.getInstance("Role", "CORE")).getValue() != null))
            {
                role = theLoginView.getValueField(AttributeKey.getInstance("Role", "CORE")).getValueAsVVO().getValue().toString();
            }
            params.setParameter("role", role);
            // Language comes from the view's Language field here, whereas SSOLogin takes it from
            // its own command parameters.
            params.setParameter("language", theLoginView.getValueField(AttributeKey.getInstance("Language", "CORE")).getValueAsVVO().getValue());

            params.setParameter("dialog", theLoginView.getDialogValues());
            
            try
            {
                // execute runs KerberosLogin, and the cast expects the value it finished with to
                // be a LoginResult.
                LoginResult result = (LoginResult)krbLogin.execute().getValue();
                // The KerberosLogin command's context is passed, so role and language for starting
                // the application are read from that command's parameters.
                boolean success = SSOLogin.handleLoginResult(theLoginView, krbLogin.getCommandContext(), result); // handle result and start IRIS main client

                if (success)
                {
                    context.commandFinished(true);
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
                SSOLogin.enableLoginButton(theLoginView, true);
                // user name and password field should only be enabled if "Use Active OS User" checkbox is unchecked 
                IValueField useActiveOsUserField = theLoginView.getValueField(AttributeKey.getInstance("UseActiveOsUser", "SSO"));
                // The fields are re-enabled when the UseActiveOsUser field is absent or holds
                // Boolean false; true or a non-Boolean value leaves them disabled.
                if(useActiveOsUserField == null || ((useActiveOsUserField.getValue() instanceof Boolean) && !(Boolean)useActiveOsUserField.getValue()))
                {
                    script.enableField(pwdField, true);
                    script.enableField(userName, true);
                }
            }
        }
        else
        {
            // finish command
            context.commandFinished(false);
        }
    }
}
