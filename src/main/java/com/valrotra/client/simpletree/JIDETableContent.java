package com.valrotra.client.simpletree;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.EntityHandle;

import java.util.Arrays;

/**
 * One row of a {@link JIDETable} with the rows below it, as exported by the browser.
 */
public class JIDETableContent implements IBrowser.Content {

	private final EntityHandle handle;
	private final JIDETableContent[] children;

	public JIDETableContent(EntityHandle handle, JIDETableContent[] children) {
		this.handle = handle;
		this.children = children;
	}

	@Override
	public EntityHandle getHandle() {
		return handle;
	}

	@Override
	public JIDETableContent[] getChildren() {
		return children;
	}

	/**
	 * Two contents are the same when they hold the same handles, in the same order and with the
	 * same children; handles are compared by identity.
	 */
	public static boolean hasChanged(JIDETableContent[] oldContent, JIDETableContent[] newContent) {
		// Arrays.equals treats two null arrays as equal, while null against an empty array counts
		// as a change; rows are compared with equals below, so the whole tree is compared.
		return !Arrays.equals(oldContent, newContent);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof JIDETableContent)) {
			return false;
		}
		JIDETableContent other = (JIDETableContent) o;
		// Handles by identity, children by equals, so the comparison goes down the whole subtree.
		return handle == other.handle && Arrays.equals(children, other.children);
	}

	@Override
	public int hashCode() {
		// Uses the identity hash of the handle to stay consistent with the identity comparison in
		// equals.
		return 31 * System.identityHashCode(handle) + Arrays.hashCode(children);
	}
}
