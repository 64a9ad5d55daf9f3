/*
 * Finishes the command with the value of its "password" parameter, or with an empty string when
 * that parameter is absent. No other processing of the value happens here.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

/**
 * Returns the password passed as command parameter.
 */
public final class DecryptAutoLoginPassword extends DefaultExecutable {

    /** Log4j-Logger */
    private static Logger log = Logger.getLogger(DecryptAutoLoginPassword.class);

    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {
        final String password = context.getParameter("password", "");
        context.commandFinished(password);
    }
}
