/*
 * Keeps a fixed number of client tokens for one server login so that bulk requests can reuse
 * logged-in JsonWebserviceClient instances. getClient polls a free token from a priority queue,
 * asks it for a verified client within the remaining wait time, and records the client-to-token
 * pairing in tokenMap; releaseClient looks that pairing up and puts the token back in the queue. A
 * background thread calls cleanup every connectionTestInterval to log out idle clients and to
 * replace tokens borrowed too long. destroy stops that thread, marks the pool destroyed and logs
 * out clients of free tokens, after which releaseClient refuses every client. Statistics tracks
 * wait times and token usage.
 */
package com.valrotra.client.webservice.pool;

import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.ExternalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Pool of JsonWebserviceClient for bulk-requests to be capable of using the same token for multiple requests.
 *
 */
public class WebserviceClientPool {

	/**
	 * A class for statistics about the pool
	 * 
	 */
	public class Statistics {
		/**
		 * Records the time a request waited for a token.
		 * 
		 * @param requestTime
		 *            - the waiting time in milliseconds.
		 */
		public void setRequestTime(long requestTime) {
			if (maxRequestTime < requestTime)
				maxRequestTime = requestTime;
			totalRequestTime += requestTime;
			// The running average is recomputed in integer arithmetic from the previous average
			// and count, e.g. average 100 over 2 requests plus a 400 ms wait gives (100*2+400)/3 =
			// 200, so fractions are truncated at each step.
			avgRequestTime = (avgRequestTime * requestCounter + requestTime) / (requestCounter + 1);
			requestCounter++;
		}
		
		/**
		 * Increases the failed requests counter
		 */
		public void incFailedRequests(){
			failedRequests++;
		}
		
		
		/**
		 * Receives the number of free tokens and derives the in-use count from the pool's
		 * maxCapacity, e.g. capacity 100 with 75 free gives 25 used.
		 */
		public void setUsedTokens( long freeTokens) {
			long usedTokens = maxCapacity - freeTokens;
			if ( maxUsedTokens < usedTokens )
				maxUsedTokens = usedTokens;
			curUsedTokens = usedTokens;
			// Integer percentage, truncated, e.g. capacity 3 with 1 used gives 33; maxCapacity is
			// at least 1 after construction, so the division has a non-zero divisor.
			poolUsage = ( usedTokens * 100) / maxCapacity ;
		}

		
		
		public long getMaxRequestTime()  {
			return maxRequestTime;
		}

		public long getAvgRequestTime()  {
			return avgRequestTime;
		}

		public long getTotalRequestTime()  {
			return totalRequestTime;
		}
		
		public long getRequestCount()  {
			return requestCounter;
		}
		
		
		public long getFailedRequestCount()  {
			return failedRequests;
		}

		public long getMaxUsedTokens()  {
			return maxUsedTokens;
		}

		public long getCurUsedTokens()  {
			return curUsedTokens;
		}

		public long getPoolUsage()  {
			return poolUsage;
		}

		/**
		 * Counters written only by the setters above and read by the getters and toString.
		 */
		private long avgRequestTime = 0;
		private long maxRequestTime = 0;
		private long totalRequestTime = 0;
		private long requestCounter = 0;
		private long failedRequests = 0;
		private long curUsedTokens = 0;
		private long maxUsedTokens = 0;
		private long poolUsage = 0;
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString(){
			return "Statistics{ avgRequestTime=" + avgRequestTime +", maxRequestTime=" + maxRequestTime 
			+ ", totalRequestTime=" +  totalRequestTime +", requestCounter=" +  requestCounter
			+ ", failedRequests=" +  failedRequests +", curUsedTokens=" +  curUsedTokens
			+ ", maxUsedTokens=" +  maxUsedTokens +", poolUsage=" +  poolUsage+ "}";
		}

	}

	/**
	 * One Statistics instance per pool; as an inner class it reads this pool's maxCapacity.
	 */
	private final Statistics poolStatistics = new Statistics(); 
	
	public Statistics getStatistics() {

		return poolStatistics;
	}

	
	/**
	 * Slf4j-Logger for class {@link #WebserviceClientPool WebserviceClientPool}.
	 */
	private static final Logger log = LoggerFactory.getLogger(WebserviceClientPool.class);

	/**
	 * Set by destroy and checked by the cleanup thread, cleanup and releaseClient to stop further
	 * work once the pool is destroyed.
	 */
	boolean destroyed = false;
	private final String serverUrl;
	private final String user;
	private final String password;
	private final String role;
	private final String language;
	private final String poolName;
	private final Dialog loginAttributes;
	private final File tempDir;
	/**
	 * Not final because the constructor replaces values below 1 with 100.
	 */
	private int maxCapacity;
	private final int maxRetries;
	private final int connectionReusageLimit;
	private final int httpConnectTimeout;
	private final int httpReadTimeout;
	private final WebserviceClientPoolRepository repository;
	private final long connectionTestInterval;
	private final long connectionBorrowTimeout;
	private final long maxIdleTime;
	private final long retryInterval;
	private final long waitTimeoutInMillis;

	/**
	 * Free tokens only; the comparator puts tokens that already hold a client ahead of empty ones.
	 * The 11 is only the initial array size, since the queue grows without bound.
	 */
	private final PriorityBlockingQueue<WebserviceClientToken> tokens = new PriorityBlockingQueue<>(11, new ClientTokenComparator());
	/**
	 * Maps each checked-out client to its token; filled by getClient, emptied by releaseClient, by
	 * cleanup when the borrow time is exceeded, and by destroy.
	 */
	private final Map<JsonWebserviceClient, WebserviceClientToken> tokenMap = Collections.synchronizedMap(new HashMap<>());

	protected WebserviceClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language,
		WebserviceClientPoolRepository repository) {
		// Uses an empty Dialog for login attributes; the next constructor builds one from the
		// given attributes instead.
		this(poolName, serverURL, tempDir, user, password, role, language, new Dialog(), repository);
	}

	protected WebserviceClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language,
		Attribute[] additionalAttributes, WebserviceClientPoolRepository repository) {
		this(poolName, serverURL, tempDir, user, password, role, language, new Dialog(additionalAttributes), repository);
	}

	protected WebserviceClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language,
		Dialog dialog, WebserviceClientPoolRepository repository) {
		// Defaults by position: capacity 0 (becomes 100), borrow timeout 7200000 ms, test interval
		// 3600000 ms, wait timeout 60000 ms, max idle 3600000 ms, retry interval 5000 ms, 3
		// retries, reuse limit -1, connect timeout 10000 ms, read timeout 1800000 ms.
		this(poolName, serverURL, tempDir, user, password, role, language, dialog, 0, 7200000, 3600000, 60000, 3600000, 5000, 3, -1, 10000, 1800000,
			repository);
	}

	protected WebserviceClientPool(String poolName, String serverURL, File tempDir, String user, String password, String role, String language,
		Dialog dialog, int maxCapacity, long connectionBorrowTimeout, long connectionTestInterval, long waitTimeoutInMillis, long maxIdleTime,
		long connectRetryInterval, int maxRetries, int connectionReusageLimit, int httpConnectTimeout, int httpReadTimeout,
		WebserviceClientPoolRepository repository) {

		this.poolName = poolName;
		this.serverUrl = serverURL;
		this.tempDir = tempDir;
		this.user = user;
		this.role = role;
		this.password = password;
		this.language = language;
		this.loginAttributes = dialog;
		this.maxCapacity = maxCapacity;
		this.connectionBorrowTimeout = connectionBorrowTimeout;
		this.connectionTestInterval = connectionTestInterval;
		this.maxIdleTime = maxIdleTime;
		this.waitTimeoutInMillis = waitTimeoutInMillis;
		this.maxRetries = maxRetries;
		this.connectionReusageLimit = connectionReusageLimit;
		this.httpConnectTimeout = httpConnectTimeout;
		this.httpReadTimeout = httpReadTimeout;
		this.repository = repository;
		log.debug("Pool Created with name: {}", poolName);

		this.retryInterval = connectRetryInterval;

		// Zero or negative capacity falls back to 100, which also keeps the usage percentage
		// division from dividing by zero.
		if (this.maxCapacity < 1) {
			this.maxCapacity = 100;
		}

		// The queue is filled to full capacity up front; each token gets the same login and
		// timeout settings.
		for (int i = 0; i < this.maxCapacity; i++) {
			tokens.offer(new WebserviceClientToken(serverURL, tempDir, user, password, role, language, dialog, retryInterval, maxRetries,
				this.connectionReusageLimit, httpConnectTimeout, httpReadTimeout, repository));
		}

		// Started last so the thread sees every field assigned above, since Thread.start makes
		// earlier writes visible to it.
		initCleanupThread();
	}

	/**
	 * Checks out an initialized client possibly from the pool. <br>
	 * The client will be checked out for use until it will be released to the pool again.
	 * 
	 * @return the JsonWebserviceClient
	 * @throws PoolTimeoutException
	 *             - if an error occurs during creation or initialization.
	 */
	protected JsonWebserviceClient getClient() throws PoolTimeoutException {
		// Default verifier: any Throwable from checkConnection counts as a lost connection and
		// yields false rather than propagating.
		return this.getClient(client -> {
			try {
				client.checkConnection();
				return true;
			} catch (Throwable e) {
				if (client != null) {
					log.info("Connection to {} lost.", client.getURLs());
				}
				log.info(e.getMessage(), e);
				return false;
			}
		});
	}

	/**
	 * Checks out an initialized client possibly from the pool. <br>
	 * Connection verification will be performed using the passed {@link IConnectionVerifier}.<br>
	 * The client will be checked out for use until it will be released to the pool again.
	 * 
	 * @return the JsonWebserviceClient
	 * @throws PoolTimeoutException
	 *             - if an error occurs during creation or initialization.
	 */
	protected JsonWebserviceClient getClient(IConnectionVerifier verifier) throws PoolTimeoutException {
		try {

			WebserviceClientToken tok = null;

			long time = System.currentTimeMillis();
			// Blocks up to waitTimeoutInMillis for a free token and yields null on timeout.
			tok = tokens.poll(waitTimeoutInMillis, TimeUnit.MILLISECONDS);
			time = System.currentTimeMillis() - time;

			if (tok == null) {
				this.poolStatistics.incFailedRequests();
				log.info("{}: timeout while waiting for token after {} milliseconds (returning null).", poolName, time);
				throw new PoolTimeoutException(
					poolName + ": timeout while waiting for token after " + time + " milliseconds (returning null).");
			} else {
				poolStatistics.setRequestTime(time);
				// After the poll, the queue size equals the number of free tokens, which
				// Statistics turns into a used count.
				poolStatistics.setUsedTokens(tokens.size());
			}

			if (time > 10000)
				log.info("{}: Token reserved after  {} milliseconds. Getting valid JsonWebserviceClient for Token ...", poolName, time);

			JsonWebserviceClient client;
			try {
				// The client must be ready within what is left of the wait budget, e.g. 60000 ms
				// timeout minus 15000 ms spent waiting leaves 45000 ms.
				client = tok.getValidClient(waitTimeoutInMillis - time, verifier);
			} catch (Throwable t) {
				// The token goes back without its client so a failed attempt does not shrink the
				// pool; the comparator then ranks it behind tokens that hold a client.
				tok.client = null;
				tokens.offer(tok);
				throw new PoolTimeoutException(t.getMessage(), t);
			}

			if (client == null) {

				log.info("{}: Token reserved but valid Client could not be created (returning null).", poolName);

				// The token is returned before throwing, so the pool keeps its capacity.
				tokens.offer(tok);

				Throwable err = tok.getLastError();

				if (err == null) {
					throw new PoolTimeoutException(poolName + ": Token reserved but valid Client could not be created.");
				} else {
					throw new PoolTimeoutException(err.getMessage(), err);
				}

			}

			log.debug("{}: Received valid client from token, returning client.", poolName);

			// Restarts the token clock so cleanup measures borrow time from this checkout.
			tok.refreshTimeStamp();
			// Without this mapping releaseClient could not find the token and would return false.
			tokenMap.put(client, tok);

			return client;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it.
			Thread.currentThread().interrupt();
			log.warn("Wait for ClientToken has been interrupted!{}", e.getMessage());
			throw new PoolTimeoutException(e.getMessage(), e);
		}
	}

	private Thread cleanupThread = null;

	private void initCleanupThread() {
		// Guards against starting a second thread for the same pool.
		if (cleanupThread != null) {
			return;
		}

		final WebserviceClientPool toClean = this;
		Runnable r = () -> {
			if (ExternalLog.isLifecycleEnabled()) {
				ExternalLog.LIFECYCLE.debug("cleanup-pool thread started for {}", poolName);
			}

			while (!Thread.interrupted()) {
				try {
					// Interrupts from destroy usually land here as InterruptedException, ending
					// the thread through the catch below.
					Thread.sleep(toClean.connectionTestInterval);
					// destroy sets this flag after interrupting, so a thread that missed the
					// interrupt still stops after its next sleep.
					if (!toClean.destroyed)
						toClean.cleanup();
					else
						return;
				} catch (InterruptedException e) {
					if (ExternalLog.isLifecycleEnabled()) {
						ExternalLog.LIFECYCLE.debug("cleanup-pool thread stopped for {}", poolName);
					}

					log.info("CleanupThread for pool {} stopped.", poolName);
					return;
				}
			}

			if (ExternalLog.isLifecycleEnabled()) {
				ExternalLog.LIFECYCLE.debug("cleanup-pool thread stopped for {}", poolName);
			}
		};

		cleanupThread = new Thread(r, poolName + "_cleanup_thread");
		cleanupThread.start();
	}

	/**
	 * Shares the pool's monitor with destroy, so a cleanup run and destroy never overlap.
	 */
	protected synchronized void cleanup() {
		long bench = System.currentTimeMillis();
		if (destroyed)
			return;

		int idleExceeded = 0;
		int loggedOut = 0;
		int unusedMappings = 0;
		int borrowExceeded = 0;
		int idleTokens = 0;
		int inUseTokens = 0;

		// Iterating a Collections.synchronizedMap view requires holding the map's lock; this also
		// keeps the checked-out mappings stable during the pass.
		synchronized (tokenMap) {
			Collection<WebserviceClientToken> toks = new ArrayList<>();
			List<JsonWebserviceClient> deletable = new ArrayList<>();
			log.debug("{} ----- cleanup client pool  -----", poolName);

			/*
			 * ---- Log out clients of tokens idle longer than the maximum idle time!
			 */
			this.tokens.drainTo(toks);
			idleTokens = toks.size();

			for (WebserviceClientToken tok : toks) {
				long time = System.currentTimeMillis() - tok.timeStamp;

				// With the default 3600000 ms, a free token untouched for over an hour has its
				// client logged out.
				if (time > maxIdleTime) {
					idleExceeded++;
					if (tok.client != null) {
						try {
							loggedOut++;
							tok.client.logout();
						} catch (Throwable e) {
							// Do not throw Exceptionon logouts!
						}
						// The token stays in the pool but no longer holds the logged-out client.
						tok.client = null;
					}
				}

				// Every drained token is re-offered whether or not it was idle too long, so the
				// free count is unchanged.
				this.tokens.offer(tok);
			}

			inUseTokens = tokenMap.keySet().size();
			for (JsonWebserviceClient next : tokenMap.keySet()) {
				WebserviceClientToken tok = tokenMap.get(next);
				// Counts keys whose mapped token is null; such entries are left in the map.
				if (tok == null) {
					unusedMappings++;
					continue;
				}
				long time = System.currentTimeMillis() - tok.timeStamp;
				// With the default 7200000 ms, a client checked out for over two hours is written
				// off.
				if (time > connectionBorrowTimeout) {

					borrowExceeded++;

					// Removal is deferred until after the loop because the key set cannot be
					// modified while it is iterated. The old token is abandoned and a fresh one is
					// offered so capacity stays constant; releasing that client later finds no
					// mapping and returns false.
					deletable.add(next);

					/*
					 * ---- Create new Token as replacement!
					 */
					this.tokens.offer(new WebserviceClientToken(serverUrl, tempDir, user, password, role, language, loginAttributes, retryInterval,
						maxRetries, connectionReusageLimit, httpConnectTimeout, httpReadTimeout, repository));
				}
			}

			/*
			 * ---- Release marked clients!
			 */
			for (JsonWebserviceClient client : deletable) {
				log.debug("{} releasing client token (maximal borrow time exceeded)!", poolName);
				// Drops the pairing only; the client itself is not logged out here.
				tokenMap.remove(client);
			}
		}

		// Elapsed time of this pass, reported in the last log line.
		bench = System.currentTimeMillis() - bench;

		log.debug("{} cleanup: [{}] idle tokens, [{}] exceeded maximum idle time, [{}] with valid client (logged out)!", poolName, idleTokens,
			idleExceeded, loggedOut);
		log.debug(
			"{} cleanup: [{}] tokens in use, [{}] invalid token Mappings (never used), [{}] tokens exceeded maximum borrow time (replaced by new token)!",
			poolName, inUseTokens, unusedMappings, borrowExceeded);
		log.debug("{} ----- cleanup client pool done in {} milliseconds -----", poolName, bench);
	}

	protected boolean releaseClient(JsonWebserviceClient client) {
		// A null client, a destroyed pool or a client without a mapping (already released or
		// written off by cleanup) is refused with false.
		if (client == null)
			return false;

		if (destroyed)
			return false;

		WebserviceClientToken tok = tokenMap.get(client);
		if (null == tok)
			return false;

		// Restarts the token clock so the idle-time check in cleanup counts from this release.
		tok.refreshTimeStamp();

		// The mapping is removed before the token is offered, so releasing the same client twice
		// returns false the second time.
		this.tokenMap.remove(client);

		boolean released = tokens.offer(tok);
		if (released) {
			log.debug("{}: Received Client for Token owned by this Pool. Client released. Free tokens: {}", poolName, tokens.size());
		} else {
			log.info("{}: Received Client for Token owned by this Pool. Client could not be released. Free tokens: {}", poolName, tokens.size());
		}

		// Recomputes the used count from the free tokens after the return.
		this.poolStatistics.setUsedTokens(tokens.size());
		return released;
	}

	/**
	 * Shares the monitor with cleanup; a second call returns immediately because destroyed is
	 * already set.
	 */
	protected synchronized void destroy() {
		if (destroyed)
			return;

		// Assumes the constructor has started the thread, which it always does.
		cleanupThread.interrupt();

		log.info("Releasing available Clients for Client Pool {}! <<<<<", poolName);
		if (ExternalLog.isLifecycleEnabled()) {
			ExternalLog.LIFECYCLE.info("Releasing available Clients for Client Pool {}! <<<<<", poolName);
		}

		destroyed = true;

		Collection<WebserviceClientToken> toks = new ArrayList<>();
		// Only free tokens are logged out; clients still checked out keep running, and their
		// mappings are simply cleared at the end.
		tokens.drainTo(toks);

		int total = toks.size();
		int loggedOut = 0;
		int withoutClient = 0;
		int failedLogouts = 0;

		for (WebserviceClientToken tok : toks) {
			try {
				if (tok.client != null) {
					// Each logout runs on its own thread so destroy does not wait for server
					// replies; loggedOut therefore counts logouts started, not logouts completed.
					new Thread(() -> {
						try {
							tok.client.logout();
						} catch (CommandException e1) {
							log.error(e1.getMessage(), e1);
						}
					}).start();
					loggedOut++;
				} else
					withoutClient++;
			} catch (Throwable e) {
				// Counts only failures raised while checking the token or starting the thread,
				// since logout errors are caught inside the thread.
				failedLogouts++;
				// Do not throw Exceptionon logouts!
			}
		}

		if (ExternalLog.isLifecycleEnabled()) {
			ExternalLog.LIFECYCLE.info(
				"{} Clients released! [{}] Tokens without client, [{}] logged out successfull, [{}] failed logouts, [{}] Client Tokens total.<<<<<",
				poolName, withoutClient, loggedOut, failedLogouts, total);
		}

		log.info(
			"{} Clients released! [{}] Tokens without client, [{}] logged out successfull, [{}] failed logouts, [{}] Client Tokens total.<<<<<",
			poolName, withoutClient, loggedOut, failedLogouts, total);

		// After this, clients still checked out can no longer be released to the pool.
		this.tokenMap.clear();
	}

	/**
	 * Orders tokens holding a client before empty ones, so a poll prefers a token whose client can
	 * be reused.
	 */
	static class ClientTokenComparator implements Comparator<WebserviceClientToken> {

		@Override
		public int compare(WebserviceClientToken o1, WebserviceClientToken o2) {
			boolean o1null = o1.client == null;
			boolean o2null = o2.client == null;
			if (!o1null && o2null)
				return -1;
			if (o1null && !o2null)
				return 1;
			// Tokens that both have or both lack a client compare equal, so their order in the
			// queue is unspecified.
			return 0;
		}

	}
}
