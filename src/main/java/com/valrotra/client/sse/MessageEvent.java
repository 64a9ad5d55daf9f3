package com.valrotra.client.sse;

/**
 * One event of the server push stream: its data, its event name (null for plain messages) and
 * the id of the last event received.
 */
public class MessageEvent {

	private final String data;
	/**
	 * Null for plain messages; toString then prints it as "null".
	 */
	private final String event;
	/**
	 * There is no getter for this field; only toString reads it.
	 */
	private final String lastEventId;

	public MessageEvent(String data, String event, String lastEventId) {
		this.data = data;
		this.event = event;
		this.lastEventId = lastEventId;
	}

	public String getData() {
		return data;
	}

	public String getEvent() {
		return event;
	}

	@Override
	public String toString() {
		return "MessageEvent(" + event + ", " + data + ", " + lastEventId + ")";
	}
}
