package com.valrotra.client.simpletree;

import com.valrotra.client.tools.SwingThreadRunner;

import javax.swing.event.ListSelectionEvent;

import org.apache.log4j.Logger;

/**
 * Collects a burst of selection events: every new event only replaces the current value, and the
 * listener gets the last value once no event came for 250 ms.
 */
class JIDETableQuickValueChangeDelayHandler extends Thread {

	private static Logger log = Logger.getLogger(JIDETableQuickValueChangeDelayHandler.class);

	/**
	 * Receives the last event of a burst on the Swing thread.
	 */
	interface ChangeListener {
		void valueChanged(ListSelectionEvent e);
	}

	private final ChangeListener listener;
	private volatile ListSelectionEvent currentValue;
	private volatile boolean valueChanged;

	JIDETableQuickValueChangeDelayHandler(ListSelectionEvent initialValue, ChangeListener listener) {
		this.currentValue = initialValue;
		this.listener = listener;
		// A waiting handler does not keep the JVM running.
		setDaemon(true);
	}

	/**
	 * Replaces the value and starts the waiting time again.
	 */
	void setCurrentValue(ListSelectionEvent e) {
		currentValue = e;
		valueChanged = true;
	}

	@Override
	public void run() {
		do {
			// Cleared before each sleep; an event during the sleep sets it again, so the value
			// goes out only after a full 250 ms without events.
			valueChanged = false;
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// An interrupt ends only the current sleep; the loop still depends on the flag.
				log.error(e.getMessage(), e);
			}
		} while (valueChanged);
		// Read once; the thread runs a single time and ends after handing over this value.
		final ListSelectionEvent value = currentValue;
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				listener.valueChanged(value);
			}
		});
	}
}
