package com.valrotra.client.sse;

import com.valrotra.client.kernel.ServerApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Server-Send-Events client.
 *
 */
@SuppressWarnings("nls")
public class ServerSendEventClient {
	
	private static Logger log = Logger.getLogger(ServerSendEventClient.class);
	
	 /**
	  * A shutdown replaces this list with a new empty one, so listeners must be added again after
	  * start.
	  */
	 List<IEventListener> listener = Collections
	            .synchronizedList(new ArrayList<IEventListener>());
	 
	
	
	UrlReaderTask reader;	
	
	/**
	 * The state starts as CONNECTING, so the first CONNECTING notice is not sent to listeners.
	 */
	volatile ConnectionState currentState = ConnectionState.CONNECTING;
	
	/**
	 * Sent as Last-Event-ID on each reconnect so the server can resume; "id" fields in the stream
	 * update it.
	 */
	String lastEventId = "0";
	
	
	/**
	 * Starts polling the URL
	 * 
	 * @param callback
	 * @param initialRetryInterval used when no retry reported during url reading		
	 */
	public void start(IPushCallback callback, int initialRetryInterval) {
		
		// The old reader is stopped before a new one starts, so only one thread reads the stream
		// at a time.
		if (reader != null) {
			reader.setShutdown(true);
			reader.interrupt();
			reader = null;
		}
		
		// Create a reader
		reader = new UrlReaderTask(initialRetryInterval, callback);
		reader.start();
	}
	
	public void shutdown() {
		if (reader != null) {
			reader.setShutdown(true);
			reader.interrupt();
			reader = null;
		}
	}
	
	/**
	 * A daemon thread that reconnects in a loop until shutdown, waiting retry ms between failed
	 * attempts.
	 */
	public class UrlReaderTask extends Thread {

		boolean shutdown;
		
		/**
		 * Set from the constructor and later from "retry" fields; a bad number keeps the old
		 * value.
		 */
		volatile int retry = 10000;
		private IPushCallback callback; 
		
		/**
		 * This also drops every listener of the outer client, so no events reach anyone after
		 * shutdown.
		 */
		public void setShutdown(boolean shutdown) {
			 log.info("Shutting down SSE client");
			this.shutdown = shutdown;
			// remove all subs, we do not want to talk with a shutdown reader anymore.
			listener = Collections
		            .synchronizedList(new ArrayList<IEventListener>());

		}

		public UrlReaderTask(int retry, IPushCallback callback) {
			super();
			this.retry = retry;
			this.callback = callback;
			setDaemon(true);
		}

		@Override
		public void run() {
			
			// The shutdown flag is not volatile, so the interrupt is what reliably ends the sleep.
			while (!shutdown) {
				
				// polls connection
				boolean successfulTermination = false;
				try {
					// Returns true only after a CLOSE event; then the loop reconnects at once,
					// without waiting.
					successfulTermination = pollConnection();
				}catch(Exception e) {
					
					log.error(e.getMessage(),e);
					
				}
				
				// when the read fails, we wait retry time and re-establish the connection
				try{
					if(!successfulTermination) {
						// notify of reconnect attempt
						handleConnectionStatus(ConnectionState.CONNECTING);						
						// An interrupt during this wait ends the loop for good.
						Thread.sleep(retry);
					}
				}catch(InterruptedException e) {
					log.info("Push client interrupted, closing connection.");
					Thread.currentThread().interrupt();
					shutdown= true;
				}
			}
		}
		
		/**
		 * Reads one connection until EOF, shutdown or a CLOSE event, parsing lines per the
		 * text/event-stream format.
		 */
		private boolean pollConnection() throws IOException  {
			
			String dataBuffer = "";
			String eventType = "";
			
			// With an expired token no request is sent, and the caller waits and tries again.
			if (ServerApi.getClient().isPrimaryTokenExpired()) {
				log.info("SSE disabled, token expired, retry in " + retry + " ms.");
				return false;
			}

			HttpURLConnection urlConnection = callback.getURLConnection(); 
			if(lastEventId != null && !lastEventId.trim().isEmpty())
				urlConnection.setRequestProperty("Last-Event-ID", lastEventId);

			// getInputStream throws on HTTP error codes, so OPEN is reported only for a successful
			// 200.
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),
					StandardCharsets.UTF_8));
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// note connection opened and that we are now reading events.
				handleConnectionStatus(ConnectionState.OPEN);				
			}
			try{
				

				// get values..
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					if (shutdown)
						break;
					
					// A blank line ends an event; data with its event type and id is dispatched
					// and then reset.
					if (inputLine.isEmpty()) {
						// we wrap up here, dispatch message if matching, etc.
						
						
						if (eventType != null && eventType.equals("CLOSE")) {
							 log.debug("Received message CLOSE");
							// we can end here..
							return true;
						} else {
							
								// Dispatch only if we have something. e.g. data							
								dispatchMessage(dataBuffer, eventType, lastEventId);
							
								//clear the buffers after dispatch
								dataBuffer = "";
								eventType = "";
							
						}

					}else {
						
						// Lines starting with ':' are comments, e.g. keep-alives.
						if(inputLine.startsWith(":"))
							// ignore comments
							continue;
						
						// parse... 
						String field = "";
						String value = "";
						
						
						// without a ':' the whole line is the field name and the value stays empty
						if(inputLine.contains(":")) {
							
							// get field
							field = inputLine.substring(0,inputLine.indexOf(":"));
							
							// get value, remove leading " ", there should be only one for this split to work.
							// if there is a value at all, we extract the value string, otherwise we keep the empty "".
							if(inputLine.length() > (inputLine.indexOf(":")+1)) {
								// Only one leading space is dropped: "data:  x" gives " x".
								value = inputLine.substring(inputLine.indexOf(":")+1);
								if(value.startsWith(" "))
									value = value.substring(1,value.length());
							}
														
						}else 
							field = inputLine;
						
						
						if(field.equals("event"))
							eventType = value;
						
						// Several data lines are joined with "\n"; the trailing "\n" is removed on
						// dispatch.
						if(field.equals("data"))
							dataBuffer = dataBuffer+value+"\n";
						
						// The id stays in effect for later events and reconnects until another
						// "id" field replaces it.
						if(field.equals("id"))
							lastEventId = value;
						
						if(field.equals("retry")) {
							try {
								int i = Integer.parseInt(value);
								if(retry != i)
									log.info("Updated push retry to "+i);
								retry = i;
							} catch(NumberFormatException e) {
								log.error(e.getMessage(),e);
							}
						}
						
						// Not supported: <field name>: <field value> (unrecognized field names must be ignored)
						
						
					}
					
				}
			}finally {
				if(in != null)
					in.close();
			}
			if(!shutdown) 
				log.warn("input closed without successful termination");
						
			// EOF without CLOSE counts as a failure, so the caller reconnects after retry ms.
			return false;
		}
		
	
		
		/**
		 * Events without data are dropped; a CLOSE event is handled in the read loop, not here.
		 */
		private void dispatchMessage(String dataBuffer, String eventType, String lastEventId) {
						
			
			// Just ignore and continue if we have no data to handle -- this is NOT an error.
			if(dataBuffer == null)
				return;
			if(dataBuffer.equals(""))
				return;
			// remove last "\n"
			if(dataBuffer.endsWith("\n"))
				dataBuffer = dataBuffer.substring(0,dataBuffer.length() - 1);
			
			
			// handle connection stream close event
			if(eventType != null && eventType.equals("CLOSE")) {
				log.info("Received message CLOSE");
				// we handle this in the parsing loop, nothing to do here. no further notification for CLOSED required
				return;
			}
			
			log.debug("Handle onMessage "+eventType+":"+dataBuffer);

			// A snapshot copy lets listeners add or remove themselves while a dispatch runs.
			List<IEventListener> listener  = new ArrayList<IEventListener>(ServerSendEventClient.this.listener);
			
			for (IEventListener handler : listener) {
				try {
					// Each listener gets its own MessageEvent, and a failing listener does not
					// stop the others.
					handler.onMessage(new MessageEvent(dataBuffer, eventType, lastEventId));
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			
		}

	}
	
	/**
	 * Listeners are notified only on a real change of state.
	 */
	private void handleConnectionStatus(ConnectionState state) {
		
		// once closed, the state no longer changes
		if(currentState == ConnectionState.CLOSED)
			return;
		
		if(currentState != state) {
			currentState = state;
			log.debug("Handle connection status "+currentState);
			List<IEventListener> listener  = new ArrayList<IEventListener>(ServerSendEventClient.this.listener);
			for(IEventListener handler: listener) 
				handler.connectionStatusChanged(currentState);
		}
		
	}

	
	
	public void addEventListener(IEventListener handler) {
		listener.add(handler);
	}

	public void removeEventListener(IEventListener handler) {
		listener.remove(handler);
	}

	
	

	/**
	 * Here one could query for the last event id handled.
	 * 
	 * @return
	 */
	public String getLastEventId() {
		return lastEventId;
	}

	public ConnectionState getCurrentState() {
		return currentState;
	}

	
	/**
	 * Shows whether a listener is registered, which is false again after a shutdown.
	 */
	public boolean isListener(IEventListener l) {
		return listener.contains(l);
	}

}
