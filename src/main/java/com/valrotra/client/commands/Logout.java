/*
 * Ends the user session and returns to the login screen. It stops background services, aborts
 * running commands, logs out from the server and clears the view and edit directories and the
 * status context. Each step from aborting commands to clearing the edit directory is wrapped, so
 * its failure is only logged and the following steps still run.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

public final class Logout extends DefaultExecutable{
	private static Logger log = Logger.getLogger(Logout.class);
	private static boolean logoutRunning = false;
	
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		try{
			// A logout already in progress makes this call finish at once without repeating the
			// cleanup.
			if (logoutRunning){
				context.commandFinished();
				return;
			}
			logoutRunning = true;
			Application.instance().getBackgroundServiceHelper().stop();
			try {
				CommandFactory.abortAllCommands();
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
			try
			{
				ServerApi.getClient().logout();
				if (log.isDebugEnabled()) log.debug("Logged out.");
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			try
			{
				Application.instance().clearViewDirectory();
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			try
			{
				Application.instance().clearEditDirectory();
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			Application.instance().getStatusContext().clearStatusContext();
			Application.instance().getFrame().showLogin(true);
			context.commandFinished();
		}
		finally {
			logoutRunning = false;
		}
	}
}
