/*
 * Keeps named pools of logged-in webservice clients in a synchronized map and lends clients from
 * them. Pools are created by the addClientPool overloads, each given this repository, and are
 * dropped by releaseClientPool or destroy. A borrowed client is returned through releaseClient,
 * which offers it to every pool and logs it out if none takes it back. The call…OnPool methods
 * wrap borrow, service call and release into one step. The request-identifier generator held here
 * is read by each token whenever it stamps a client session.
 */
package com.valrotra.client.webservice.pool;

import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class represents a container for 1 or more Pools of WebService clients. Each Pool has its own Name within the repository. This Name can be used to
 * retrieve clients from a specific pool.
 * </p>
 */
public class WebserviceClientPoolRepository
{
	public static final Logger log = LoggerFactory.getLogger(WebserviceClientPoolRepository.class);

	/**
	 * Maps pool name to pool. The map is a Collections.synchronizedMap, so single calls are
	 * atomic, but any iteration over it must hold the map's own lock, as releaseClient and destroy
	 * do.
	 */
	private final Map<String, WebserviceClientPool> clientPools;

	/**
	 * <p>
	 * Constructs a Webservice Client Pool Repository.
	 * </p>
	 */
	public WebserviceClientPoolRepository()
	{
		clientPools = Collections.synchronizedMap(new HashMap<>());
	}
	
	/**
	 * The default generator yields a null identifier, and setGenerator(null) restores it, so
	 * getGenerator never returns null.
	 */
	private IGenerateRequestIdentifier generator = () -> null;

	public void setGenerator(IGenerateRequestIdentifier generator)
	{
		if(generator == null)
			this.generator=() -> null;
		else
			this.generator = generator;
	}
	
	public IGenerateRequestIdentifier getGenerator()
	{
		return generator;
	}
	
	/**
	 * <p>
	 * Releases a client from service. If no pool of this repository accepts the client, it is logged out.
	 * </p>
	 * 
	 * @param client Client to release from service, can be null.
	 */
	public void releaseClient(JsonWebserviceClient client)
	{
		if(client == null)
			return;
		String s;
		// The lock covers both the search and the logout, so no pool can be added or removed while
		// the client is offered around. The first pool whose releaseClient returns true ends the
		// method.
		synchronized (clientPools)
		{
			Iterator<String> i = clientPools.keySet().iterator();
			WebserviceClientPool cp;
			while(i.hasNext())
			{
				s = i.next();
				cp = clientPools.get(s);
				if (cp.releaseClient(client))
					return;
			}
			// No pool accepted the client, so it is logged out instead of being kept. A failed
			// logout is only logged.
			log.info("Client Pool Repository: could not release client (unmanaged client or client pool destroyed), logging out client.");
			try
			{
				client.logout();
			}
			catch(CommandException e)
			{
				log.info("Error during logout: {}", e.getMessage());
			}
		}
	}

	/**
	 * <p>
	 * Obtain a client from a specific pool, identified by its Pool name. The name must be unique for the provided repository.
	 * </p>
	 * <p>
	 * If the specified pool was shut down, destroyed or never set up, an UnknownPoolException is thrown.
	 * </p>
	 * 
	 * @param poolName Name of the pool to obtain a connection from
	 * @return JsonWebServiceClient
	 * @throws UnknownPoolException Thrown if the pool was shut down or destroyed or has not been set up
	 * @throws PoolTimeoutException Thrown if the server did not provide a valid connection within the maximum time specified by the Pool.
	 */
	public JsonWebserviceClient getClient(String poolName) throws UnknownPoolException, PoolTimeoutException
	{
		if (clientPools == null)
			return null;
		WebserviceClientPool cp = clientPools.get(poolName);
		// A pool that is still mapped but already destroyed is treated like a missing name.
		if (cp == null || cp.destroyed)
			throw new UnknownPoolException(poolName);
		return cp.getClient();
	}

    public JsonWebserviceClient getClient(String poolName, IConnectionVerifier verifier) throws  PoolTimeoutException
    {
        if (clientPools == null)
            return null;
        // Unlike the single-argument overload, an unknown name yields null rather than an
        // UnknownPoolException. The verifier is passed on to the pool, which decides whether a
        // client counts as usable.
        if (clientPools.get(poolName) == null)
            return null;
        WebserviceClientPool cp = clientPools.get(poolName);
        return cp.getClient(verifier);
    }

    public void addClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language, Dialog dialog, int maxCapacity, long connectionBorrowTimeout, long connectionTestInterval, long waitTimeoutInMillis, long maxIdleTime, long connectRetryInterval, int maxRetries, int connectionReusageLimit, int httpConnectTimeout, int httpReadTimeout) throws DuplicatePoolnameException
	{
		// Once the repository is destroyed, every add overload silently does nothing. A name still
		// mapped to a destroyed pool is not a duplicate and gets replaced.
		if (this.destroyed)
			return;
		if (this.clientPools.get(poolName) != null && !this.clientPools.get(poolName).destroyed)
			throw new DuplicatePoolnameException(poolName);
		// The repository passes itself to the pool so that the pool's clients can reach the shared
		// request-identifier generator.
		this.clientPools.put(poolName, new WebserviceClientPool(poolName, serverURL, tempDir, user, password, role, language, dialog, maxCapacity, connectionBorrowTimeout, connectionTestInterval, waitTimeoutInMillis, maxIdleTime, connectRetryInterval, maxRetries, connectionReusageLimit, httpConnectTimeout, httpReadTimeout, this));
	}
	
	/**
	 * True only for a mapped pool whose destroyed flag is still false.
	 */
	public boolean containsInitializedPool(String poolName)
	{
		WebserviceClientPool p = this.clientPools.get(poolName);
		if (p == null)
			return false;
		return !p.destroyed;
	}

    public void addClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language, Dialog dialog) throws DuplicatePoolnameException
    {
        if (this.destroyed)
            return;
        if (this.clientPools.get(poolName) != null && !this.clientPools.get(poolName).destroyed)
            throw new DuplicatePoolnameException(poolName);
        // Same duplicate and destroyed rules as the full overload; the pool's own constructor
        // supplies the tuning values.
        this.clientPools.put(poolName, new WebserviceClientPool(poolName, serverURL, tempDir, user, password, role, language, dialog, this));
    }

	public void addClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language, Attribute[] dialogAttrs) throws DuplicatePoolnameException
	{
		if (this.destroyed)
			return;
		if (this.clientPools.get(poolName) != null && !this.clientPools.get(poolName).destroyed)
			throw new DuplicatePoolnameException(poolName);
		// Takes the dialog as raw attributes instead of a Dialog object; the duplicate and
		// destroyed rules are the same.
		this.clientPools.put(poolName, new WebserviceClientPool(poolName, serverURL, tempDir, user, password, role, language, dialogAttrs, this));
	}

	public void addClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language) throws DuplicatePoolnameException
	{
		if (this.destroyed)
			return;
		if (this.clientPools.get(poolName) != null && !this.clientPools.get(poolName).destroyed)
			throw new DuplicatePoolnameException(poolName);
		this.clientPools.put(poolName, new WebserviceClientPool(poolName, serverURL, tempDir, user, password, role, language, this));
	}

	/**
	 * Destroys the pool before unmapping it. A null name, an unknown name or a destroyed
	 * repository makes this a no-op.
	 */
	public void releaseClientPool(String pool)
	{
		if (pool == null || this.destroyed)
			return;
		WebserviceClientPool cp = this.clientPools.get(pool);
		if (cp != null)
		{
			cp.destroy();
			this.clientPools.remove(pool);
		}
	}

	/**
	 * Set once by destroy and never cleared. Add and releaseClientPool calls check it before doing
	 * anything.
	 */
	private boolean destroyed = false;

	public void destroy()
	{
		// Repeated calls return at once, so the pools are destroyed only once.
		if (this.destroyed)
			return;
		this.destroyed = true;
		if (this.clientPools == null)
			return;

		// prevent concurrent modification exceptions by locking the clientPool here:
		synchronized (this.clientPools)
		{
			for (String s : this.clientPools.keySet())
			{
				WebserviceClientPool cp = this.clientPools.get(s);
				if (cp != null)
					cp.destroy();
			}
			// Clearing the map afterwards makes later getClient calls throw UnknownPoolException
			// for every name.
			this.clientPools.clear();
		}
	}
	
	/**
	 * Borrows a client from the named pool, calls a type service on it and always gives the client
	 * back. paramTypes only appears in the log text and is not passed to the service.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends Result> T callTypeServiceOnPool(Class<T> resultClass, String poolName, String methodName, EntityType entityType, Object[] params, Class[] paramTypes) throws WebserviceClientPoolingException, CommandException
	{
		JsonWebserviceClient client = null;
		StringBuilder theMessage = new StringBuilder();
		theMessage.append("<###> callTypeServiceOnPool: ");
		theMessage.append("targetPool=").append(poolName).append(";");
		theMessage.append("TypeService(methodName=").append(methodName);
		theMessage.append(",EntityType=").append(entityType.toString());
		theMessage.append(",params=").append(Arrays.deepToString(params));
		theMessage.append(",types=").append(Arrays.deepToString(paramTypes)).append(");");
		// The log line records the pool, the method, the entity type and the parameters before any
		// client is borrowed.
		log.info("{} REQUEST RECEIVED!", theMessage);
		try
		{
			client = this.getClient(poolName);
			T r = client.callTypeService(resultClass, methodName, entityType, params);
			theMessage.append(" RESULT: success!");
			return r;
		}
		catch (WebserviceClientPoolingException | CommandException e)
		{
			// The stack trace is written into the message through a UTF-8 PrintStream, and the
			// same exception is rethrown unchanged.
			theMessage.append(" RESULT: failure\r\n");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream pout = new PrintStream(bout, true, StandardCharsets.UTF_8);
			e.printStackTrace(pout);
			pout.close();
			theMessage.append(bout.toString(StandardCharsets.UTF_8));
			throw e;
		}
		finally
		{
			// If getClient threw, client is still null here, and releaseClient returns at once on
			// null.
			this.releaseClient(client);
		}
	}
	
	/**
	 * Works like callTypeServiceOnPool, but it calls an object service on the given entity. The
	 * log line still labels the call TypeService.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends Result> T callObjectServiceOnPool(Class<T> resultClass, String poolName, String methodName, EntityType entityType, Entity entity, Object[] params, Class[] paramTypes) throws WebserviceClientPoolingException, CommandException
	{
		JsonWebserviceClient client = null;
		StringBuilder theMessage = new StringBuilder();
		theMessage.append("(~~~) callObjectServiceOnPool: ");
		theMessage.append("targetPool=").append(poolName).append(";");
		theMessage.append("TypeService(methodName=").append(methodName);
		theMessage.append(",EntityType=").append(entityType.toString());
		theMessage.append(",params=").append(Arrays.deepToString(params));
		theMessage.append(",types=").append(Arrays.deepToString(paramTypes)).append(");");
		log.info("{} REQUEST RECEIVED!", theMessage);
		try
		{
			client = this.getClient(poolName);
			T r = client.callObjectService(resultClass, methodName, entityType, entity, params);
			theMessage.append(" RESULT: success!");
			return r;
		}
		catch (WebserviceClientPoolingException | CommandException e)
		{
			theMessage.append(" RESULT: failure\r\n");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream pout = new PrintStream(bout, true, StandardCharsets.UTF_8);
			e.printStackTrace(pout);
			pout.close();
			theMessage.append(bout.toString(StandardCharsets.UTF_8));
			throw e;
		}
		finally
		{
			this.releaseClient(client);
		}
	}
	
	public WebserviceClientPool.Statistics getPoolStatistics(String poolName) throws UnknownPoolException
	{
		if (clientPools == null)
			return null;
		WebserviceClientPool cp = clientPools.get(poolName);
		// Follows the same unknown-pool rule as getClient, so a destroyed pool's statistics are
		// not available.
		if (cp == null || cp.destroyed)
			throw new UnknownPoolException(poolName);
		return cp.getStatistics();
	}
}
