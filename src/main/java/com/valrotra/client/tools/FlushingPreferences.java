package com.valrotra.client.tools;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences that write every change through to the backing store at once, so settings survive
 * an abnormal end of the client. All calls go to the wrapped node; child nodes are wrapped as
 * well.
 */
public class FlushingPreferences extends AbstractPreferences {

	private static final Logger log = LoggerFactory.getLogger(FlushingPreferences.class);

	private final Preferences delegate;

	/**
	 * The wrapper takes the wrapped node's place below wrappers of its parents, so that it can be
	 * removed like the wrapped node.
	 */
	public FlushingPreferences(Preferences delegate) {
		// Wraps every ancestor up to the root, which has no parent, so the wrapper's absolute path
		// and removal follow the wrapped node's tree.
		this(delegate.parent() == null ? null : new FlushingPreferences(delegate.parent()), delegate.name(), delegate);
	}

	private FlushingPreferences(FlushingPreferences parent, String name, Preferences delegate) {
		super(parent, name);
		this.delegate = delegate;
	}

	/**
	 * A failed flush is only logged; the value stays in the preferences and is written later.
	 */
	private void flushDelegate() {
		try {
			delegate.flush();
		}
		catch (BackingStoreException e) {
			log.warn("Unable to flush preferences {}", delegate.absolutePath(), e);
		}
	}

	@Override
	protected void putSpi(String key, String value) {
		delegate.put(key, value);
		flushDelegate();
	}

	@Override
	protected String getSpi(String key) {
		// The null default makes an absent key come back as null, which AbstractPreferences turns
		// into the caller's default.
		return delegate.get(key, null);
	}

	@Override
	protected void removeSpi(String key) {
		delegate.remove(key);
		flushDelegate();
	}

	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		// Taken before the removal, since a removed node can no longer be asked for its parent.
		Preferences parent = delegate.parent();
		delegate.removeNode();
		// The removal is written through the parent; unlike a failed put, a failure here is
		// thrown, not logged.
		parent.flush();
	}

	@Override
	protected String[] keysSpi() throws BackingStoreException {
		return delegate.keys();
	}

	@Override
	protected String[] childrenNamesSpi() throws BackingStoreException {
		return delegate.childrenNames();
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		// node() creates the child in the wrapped tree if it does not exist yet, so the wrapper
		// and the wrapped node stay in step.
		return new FlushingPreferences(this, name, delegate.node(name));
	}

	@Override
	protected void syncSpi() throws BackingStoreException {
		delegate.sync();
	}

	@Override
	protected void flushSpi() throws BackingStoreException {
		delegate.flush();
	}
}
