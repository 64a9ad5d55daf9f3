package com.valrotra.client.sse;

/**
 * Only CONNECTING and OPEN are set by the client, and a CLOSED state is kept for good.
 */
public enum ConnectionState {
	
	// connection in progress
	CONNECTING,
	// connection open
	OPEN,
	// connection permanently closed
	CLOSED;

}
