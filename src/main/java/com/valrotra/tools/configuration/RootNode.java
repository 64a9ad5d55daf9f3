/*
 * Map node at the top of a configuration tree that also owns a separate repository node, which the
 * constructor creates empty with an empty origin. The two-argument copy copies the repository into
 * the new root as well.
 */
package com.valrotra.tools.configuration;

public class RootNode extends MapNode {
	private static final long serialVersionUID = -8401505193941633648L;
	private RepositoryNode repository;
	
	
	public RootNode(String key) {
		super(key);
		repository = new RepositoryNode("repository", this);
		repository.setOrigin("");
	}

	public RepositoryNode getRepository() {
		return repository;
	}

	
	public void setRepository(RepositoryNode repository) {
		this.repository = repository;
	}

	
	@Override
	protected CfgNode newInstance(CfgNode parent, boolean removeReferences) {
		// Both factories build a fresh root with its own new repository, which copy may then
		// replace.
		return new RootNode(key);
	}


	@Override
	protected CfgNode newInstance(String key, boolean removeReferences) {
		return new RootNode(key);
	}


	@Override
	public RootNode copy(CfgNode parent) {
		// The cast holds because both newInstance overrides return a RootNode.
		return (RootNode) super.copy(parent);
	}


	@Override
	public RootNode copy(CfgNode parent, boolean removeReferences) {
		RootNode root = (RootNode) super.copy(parent, removeReferences);
		if (this.repository != null) {
			// The repository is always copied with removeReferences false, whatever the argument,
			// and it replaces the empty repository created by the new root's constructor.
			root.setRepository((RepositoryNode)
				this.repository.copy(root, false));
		}
		return root;
	}
}
