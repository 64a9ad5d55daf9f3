/*
 * Holds one pooled webservice client together with the login data needed to recreate it.
 * getValidClient first tries the current client: it hands the client out if the verifier accepts
 * it and its reuse count is below the limit. Otherwise the token drops the client and loops,
 * logging in a fresh client and verifying it, with retryInterval pauses in between. The loop stops
 * on success, when the retry count or the time budget runs out, or on interruption. The cause of
 * the last failure is kept for getLastError.
 */
package com.valrotra.client.webservice.pool;

import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.ConnectionUrlParser;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.LoginResult;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Holds a WebService Client and ensures it is working as expected. This class is intended for use by the iris.client.webservice.pool.WebserviceClientPool.
 * </p>
 */
public class WebserviceClientToken
{
	private static final Logger log = LoggerFactory.getLogger(WebserviceClientToken.class);

	JsonWebserviceClient client;
	long timeStamp;
	private final long retryInterval;
	private Throwable lastError = null;
	final String url;
	final String user, pass, lang, role;
	final Dialog d;
	final File tmp;
	final int maxretries;
	/**
	 * Counts failed login attempts within a single getValidClient call; it is reset to zero at the
	 * start of each call.
	 */
	int retries;
	final int connectionreusagelimit;
	/**
	 * Counts how many times the current client has been handed out. A negative limit means there
	 * is no reuse limit.
	 */
	int connectionreusagecounter = 0;
	final int httpReadTimeout;
	private final WebserviceClientPoolRepository repository;
	final int httpConnectTimeout;
	
	protected WebserviceClientToken(String url, File temp, String user, String pass, String role, String lang, Dialog d, long retryInterval, int maxretries,
			int maxusages, int httpConnectTimeout, int httpReadTimeout, WebserviceClientPoolRepository repository)
	{
		this.tmp = temp;
		this.url = url;
		this.user = user;
		this.role = role;
		this.pass = pass;
		this.lang = lang;
		this.d = d;
		this.retryInterval = retryInterval;
		this.maxretries = maxretries;
		this.connectionreusagelimit = maxusages;
		this.httpConnectTimeout = httpConnectTimeout;
		this.httpReadTimeout = httpReadTimeout;
		this.repository=repository;
	}

	public void refreshTimeStamp()
	{
		this.timeStamp = System.currentTimeMillis();
	}

	
	protected JsonWebserviceClient getValidClient(long timeleft, IConnectionVerifier verifier) throws CommandException
	{
		this.lastError = null;
		this.retries = 0;
		long elapsed = System.currentTimeMillis();
		if( client != null )
		{
			// Each handout stamps a fresh request identifier into the session before the verifier
			// uses the client.
			client.getClientSessionData().setSessionParameter("${requestIdentifier}", repository.getGenerator().generateId());			
		}
		if (client != null && verifier.verifyConnection(client))
		{
			// With a limit of 3, the counter passes 0, 1 and 2 and the client is returned each
			// time. On the fourth call the counter is 3, so the code falls through and logs in a
			// new client.
			if (this.connectionreusagelimit < 0 || (this.connectionreusagecounter) < this.connectionreusagelimit)
			{
				this.connectionreusagecounter++;
				return this.client;
			}
		}
		else
		{
			try
			{
				if (this.client != null)
					this.client.logout();
			}
			catch (Throwable e)
			{
				log.info("Error during logout:{}", e.getMessage());
			}
			// A client that is null or fails verification is logged out and discarded. Logout
			// errors are only logged, so a broken connection cannot stop the relogin.
			this.client = null;
		}
		elapsed = System.currentTimeMillis() - elapsed;
		// Resetting the counter here lets the new client be handed out connectionreusagelimit more
		// times.
		this.connectionreusagecounter = 0;
		return this.getValidClient(elapsed, timeleft, verifier);
	}

	/**
	 * timeStamp starts as the milliseconds already spent and grows by each attempt's duration plus
	 * each sleep. maxTime is the caller's budget.
	 */
	private JsonWebserviceClient getValidClient(long timeStamp, long maxTime, IConnectionVerifier verifier) throws CommandException
	{
		long elapsed;
		while (!Thread.currentThread().isInterrupted())
		{
			elapsed = System.currentTimeMillis();
			this.createLoggedInClient();
			if (this.client != null && verifier.verifyConnection(this.client))
				return this.client;
			else
			{
				try
				{
					if (this.client != null)
						this.client.logout();
				}
				catch (Throwable e)
				{
					log.info("Error during logout:{}", e.getMessage());
				}
				this.client = null;
			}
			elapsed = System.currentTimeMillis() - elapsed;
			timeStamp += elapsed;
			this.retries++;
			// A maxretries of zero or less puts no cap on attempts. With 3, the method returns
			// null right after the third failed login.
			if (this.maxretries > 0 && this.retries >= this.maxretries)
			{
				log.info("Connection attempt failed: Maximum number of login retries reached.");
				return null;
			}
			// With a budget of 10000, a retryInterval of 3000 and attempts of 500 ms each, elapsed
			// time goes 500, then 3500 after sleeping, 4000, then 7000, then 7500. At that point
			// 7500 + 3000 exceeds 10000, so the method gives up instead of sleeping again.
			if (timeStamp + this.retryInterval > maxTime)
			{
				log.info("Connection attempt failed: Maximum waiting time for valid connection reached.");
				return null;
			}
			try
			{
				Thread.sleep(this.retryInterval);
			}
			catch (InterruptedException e)
			{
				// Restoring the interrupt flag also makes the while condition false for any caller
				// that loops on this token.
				Thread.currentThread().interrupt();
				log.warn("ClientToken Thread was interrupted while waiting for next login attempt!", e);
				this.lastError = e;
				return null;
			}
			timeStamp += this.retryInterval;
		}
		return null;
	}

	private void createLoggedInClient()
	{
		// Any previous client is logged out first, so the token never holds two sessions.
		if (this.client != null)
		{
			try
			{
				this.client.logout();
			}
			catch (Throwable e)
			{
				log.info("Error during logout: {}", e.getMessage());
			}
		}
		// Only the first adapter URL that ConnectionUrlParser derives from the configured url is
		// used.
		this.client = new JsonWebserviceClient(ConnectionUrlParser.getAdapterUrls(this.url).get(0));
		this.client.setDefaultHttpConnectTimeout(this.httpConnectTimeout);
		this.client.setDefaultHttpReadTimeout(this.httpReadTimeout);
		this.client.getClientSessionData().setSessionParameter("${requestIdentifier}", repository.getGenerator().generateId());
		try
		{
			LoginResult result = this.client.login(this.user, this.pass, this.role, this.lang, this.d);
			// A refused login leaves client null and stores the server's warning-level log entries
			// as lastError. The loop in getValidClient then treats the attempt as failed.
			if (!result.isLoginSuccesful())
			{
				try
				{
					client.logout();
				}
				catch(Exception e1)
				{
					log.info("Error during Logout: {}", e1.getMessage());
				}				
				log.warn("Client {} could not log in for user {} role {} and dialog {}", client.getURLs(), this.user, this.role, this.d.prettyPrint());
				this.lastError = new WebserviceClientPoolingException(result.getErrorLogString(ServerLogEntry.Status.WARNING));
				this.client = null;
			}
		}
		catch (CommandException e)
		{
			log.warn("Login Error: {}", e.getMessage());
			this.lastError = e;
			try
			{
				if( client != null )
					client.logout();
			}
			catch(Exception e1)
			{
				log.info("Error during Logout: {}", e1.getMessage());
			}
			this.client = null;
		}
		catch (Exception e)
		{
			log.warn("Connection Error: {}", e.getMessage());
			this.lastError = e;
			try
			{
				if( client != null )
					client.logout();
			}
			catch(Exception e1)
			{
				log.info("Error during Logout: {}", e1.getMessage());
			}
			this.client = null;
		}
		catch (Throwable e)
		{
			log.warn("unknown Error: {}", e.getMessage());
			this.lastError = e;
			try
			{
				if( client != null )
					client.logout();
			}
			catch(Exception e1)
			{
				log.info("Error during Logout: {}", e1.getMessage());
			}
			this.client = null;
		}
	}

	public Throwable getLastError()
	{
		return this.lastError;
	}
}
