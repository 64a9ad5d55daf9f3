package com.valrotra.client.commands;

import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IAuthenticationCallback;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.ProceedHint;

import java.util.List;

/**
 * Plugin that carries out the login and turns the server's answer into a LoginResult.
 */
public interface ILoginPlugin extends IPlugin
{
   /**
    * Performs Login process and returns the result which will be handled for further login process.
    * @param username
    * @param password
    * @return LoginResult for handling futher login process
    */
   public LoginResult login(IAuthenticationCallback callback,String username, String password, Dialog loginInfo) throws CommandException;

   /**
    * Assemble a LoginResult from any IRIS list parameters.
    */
	public static LoginResult assemble(List<ProceedHint> processHints, List<ServerLogEntry> serverLogEntries, boolean success)
	{
      // The success flag is taken as given and is not derived from the hints or log entries.
      LoginResult result = new LoginResult(success);
      // Neither list may be null; empty lists give empty arrays.
      result.setProceedHint(processHints.toArray(new ProceedHint [0]));
      result.setServerLogEntries(serverLogEntries.toArray(new ServerLogEntry [0]));
      return result;
	}

}
