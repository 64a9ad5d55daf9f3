/*
 * Callback for push messages and for changes of connection state.
 */
package com.valrotra.client.sse;

public interface IEventListener {

	public void onMessage(MessageEvent message);

	public void connectionStatusChanged(ConnectionState status);

}
