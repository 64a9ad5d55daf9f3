package com.valrotra.client.kernel;

import com.valrotra.client.gui.views.IViewState;
import com.valrotra.client.gui.views.ViewDescription;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * stores the history of browser entries
 */
public class History {

	private static History instance = new History();

	/**
	 * The maximum history length
	 */
	static int MAX_HISTORY = 20;

	/**
	 * Map which stores the history of each view
	 */
	Map<ViewDescription, BrowserHistory> histories = new ConcurrentHashMap<ViewDescription, BrowserHistory>();

	/**
	 * get the history of the particular view
	 * 
	 * @param description
	 *            the views description
	 * 
	 * @return the history of the view
	 */
	public synchronized BrowserHistory getHistory(ViewDescription description) {
		if (containsHistory(description))
			return histories.get(description);
		else {
			BrowserHistory history = new BrowserHistory();
			histories.put(description, history);
			return history;
		}
	}

	/**
	 * check if we have a history of the particular views description
	 * 
	 * @param description
	 *            the views description
	 * @return
	 */
	public synchronized boolean containsHistory(ViewDescription description) {
		return histories.containsKey(description);
	}

	/**
	 * get the public singleton instance
	 * 
	 * @return the singleton instance
	 */
	public static History getInstance() {
		return instance;
	}

	public void reset() {
		histories.clear();
	}

	public void setBrowserHistorySize(String setting) {
		// Throws NumberFormatException for non-numeric settings; a value of zero or less turns off
		// adding history.
		MAX_HISTORY = Integer.parseInt(setting);
	}

	public void removeHistory(ViewDescription description) {
		histories.remove(description);

	}

	/**
	 * the browser history contains the previous and the next history
	 * information for a undo stack. When a previous viewstate is requested, the
	 * current state is added to the next history. When the next viewstate is
	 * requested the current state is added to the previous state
	 */
	public static class BrowserHistory {
		LinkedList<IViewState> previous = new LinkedList<IViewState>();
		LinkedList<IViewState> next = new LinkedList<IViewState>();

		/**
		 * add the state to the previous viewstate. the next history is reset
		 * afterwards
		 */
		public void addHistory(IViewState history) {

			if (MAX_HISTORY <= 0)
				return;
			// A state already in the back list is not added again, so it cannot appear twice
			// there.
			if (previous.contains(history))
				return;

			// if the history exceeds the maximum, delete the first
			// entry. this is a simple and effective buffer
			if (previous.size() >= MAX_HISTORY) {
				previous.removeFirst();
			}
			previous.add(history);
			// A new entry clears the forward list, as in a browser.
			reset(false);
			CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
		}

		/**
		 * reset the history. the next viewstates are always deleted
		 * 
		 * @param clearPreviousHistory
		 *            is set then the previous history content will be deleted
		 *            too
		 */
		public void reset(boolean clearPreviousHistory) {

			next.clear();
			if (clearPreviousHistory) {
				previous.clear();
			}
		}

		/**
		 * get the prevous state of the view
		 * 
		 * @param current
		 *            current state will be copied into the next history
		 * @return the previous state or if we dont have any states null
		 */
		public synchronized IViewState getPreviousState(IViewState current) {
			if (hasPreviousState()) {
				IViewState result = previous.getLast();
				// The current state is pushed onto the forward list so getNextState can return to
				// it.
				next.add(current);
				previous.removeLast();
				CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
				return result;
			}
			return null;
		}

		/**
		 * get the next state from history.
		 * 
		 * @param current
		 *            current state will be coped to the previous history
		 * 
		 * @return the next viewstate from the next history or null if we dont
		 *         have any states
		 */
		public synchronized IViewState getNextState(IViewState current) {

			if (hasNextState()) {
				IViewState result = next.getLast();
				next.removeLast();
				previous.add(current);
				CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
				return result;
			}
			return null;
		}

		public boolean hasNextState() {
			return !next.isEmpty();

		}

		public boolean hasPreviousState() {
			return !previous.isEmpty();

		}
	}

}
