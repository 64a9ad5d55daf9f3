/*
 * Map node that keys its children by their rid attribute rather than their own key, and records
 * whether references into it have been resolved. Its copies are always new repository nodes that
 * start unresolved.
 */
package com.valrotra.tools.configuration;

public class RepositoryNode extends MapNode {
	private static final long serialVersionUID = 4115981600256830792L;
	private boolean referencesResolved = false;
	
	public RepositoryNode(String key, CfgNode parent) {
		super(key, parent);
	}


	public RepositoryNode(String key) {
		this(key, null);
	}


	@Override
	protected String getChildKey(CfgNode node) {
		// A child without rid cannot be given a key, so it throws.
		String key = node.getAttribute("rid");
		if (key == null) {
			throw new CfgRuntimeException(node, "Missing id attribute in " +
					"repository node");
		}
		return key;
	}
	
	
	public boolean isSet(String key) {
		// Looks up a child by the given key and tests whether that child's own key is "set"; the
		// child must exist.
		return getChild(key).getKey().equals("set");
	}


	@Override
	protected CfgNode newInstance(CfgNode parent, boolean removeReferences) {
		// Keeps this node's key and ignores removeReferences; the other factory creates a node
		// without a parent.
		return new RepositoryNode(this.key, parent);
	}


	@Override
	protected CfgNode newInstance(String key, boolean removeReferences) {
		return new RepositoryNode(key);
	}


	public boolean isReferencesResolved() {
		return referencesResolved;
	}


	public void setReferencesResolved(boolean referencesResolved) {
		this.referencesResolved = referencesResolved;
	}
	
}
