/*
 * Logs the client in against the primary adapter. Further adapters are registered only after that
 * login succeeds. It then installs a handler that later re-creates a session token with the same
 * credentials, client version, language and dialog. The hints and server log entries of the
 * primary login are returned through ILoginPlugin.assemble.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.ConnectionUrlParser;
import com.valrotra.client.webservice.IAuthenticationCallback;
import com.valrotra.client.webservice.IJsonClient;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.client.webservice.SessionTimedOutException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LoginDefaultPlugin implements ILoginPlugin {

	@Override
	public void configure(CfgNode commandNode, CommandKey commandKey) {
	}

	@Override
	public LoginResult login(IAuthenticationCallback callback,String clientVersion,String language, Dialog dialog) throws CommandException {
		List<ProceedHint> loginProceedHints=new ArrayList<ProceedHint>();	
		List<ServerLogEntry> serverLogEntries=new ArrayList<ServerLogEntry>();
		// The first URL entry is the primary adapter; an empty list makes get(0) throw
		// IndexOutOfBoundsException before any server call.
		List<ConnectionUrlParser.AdapterUrl> urls=Application.instance().getUrls();
		ConnectionUrlParser.AdapterUrl primaryAdapterUrl=Application.instance().getUrls().get(0);		
		Map<String,String> logindata = JsonWebserviceClient.getLoginData(dialog, primaryAdapterUrl.getName());
		LoginResult result = ServerApi.getClient().loginPrimaryAdapter(callback,
				primaryAdapterUrl.getName(), primaryAdapterUrl
						.getUrl(), logindata, language,clientVersion, null);
		loginProceedHints.addAll(Arrays.asList(result.getProceedHint()));
		serverLogEntries.addAll(Arrays.asList(result.getServerLogEntries()));
		// On a failed primary login, no secondary adapter is added and no restore handler is
		// installed, but the collected hints and log entries are still returned.
		if (!result.isLoginSuccesful())
			return ILoginPlugin.assemble(loginProceedHints,serverLogEntries,false);
		// Starts at index 1 because index 0 was already used as the primary adapter.
		for (int i = 1; i < urls.size(); i++) {
			String adapter = urls.get(i).getName();
			// Only names containing an upper-case letter are registered: "Archive" differs from
			// "archive" and is added, while "archive" is skipped.
			if (!adapter.equals(adapter.toLowerCase())) {
				ServerApi.getClient().addSecondaryAdapter(adapter,
						urls.get(i).getUrl(), null);
			}
		}
		// The lambda captures this login's arguments, so a later session restore reuses the same
		// version, language, dialog and credential callback.
		ServerApi.getClient().setRestoreSessionHandler((adapter,error,c,w)->{
			restoreSession(adapter,c,w,clientVersion, language, dialog, callback, error);
		});
		return ILoginPlugin.assemble(loginProceedHints,serverLogEntries,true);
	}
	
	private void restoreSession(String adapter,IJsonClient service,JsonWebserviceClient client,String version,String language,Dialog dialog,IAuthenticationCallback credentialsCallback,ErrorResult originalErrorResult) throws SessionTimedOutException {
		// Requests a new token with the callback's current username and credentials, the client's
		// session data and the dialog's login data for this adapter.
		LoginResult r=service.createToken(credentialsCallback.getCredentials().getUsername(), credentialsCallback.getCredentials().getCredentials(), version, language, client.getClientSessionData(),JsonWebserviceClient.getLoginData(dialog, adapter), null);
		// A refused token becomes a SessionTimedOutException carrying the adapter exception of the
		// error that triggered the restore.
		if(!r.isLoginSuccesful()) {
			throw new SessionTimedOutException(Translations.get("SESSION_TIMED_OUT"),originalErrorResult.getAdapterException());
		}
	}

}
