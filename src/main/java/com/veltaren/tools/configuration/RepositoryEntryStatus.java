/*
 * Works out, for one repository entry keyed by rid, which layer last touched it, whether that was
 * an append or a replace in the top layer, and where it came from. The constructor finds the entry
 * in the root repository. initOrigin sets the layer and flags from the entry's merge entries, and
 * initWithNode then uses that layer to find the matching repository node and read its path and
 * file key.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.RepositoryNode;

import java.util.ArrayList;

class RepositoryEntryStatus {
	private final String rid;
	private String lastAccessingLayer;
	private String filename;
	private String path;
	private boolean appendedInTopLayer = false;
	private boolean replacedInTopLayer = false;
	private final boolean removedInTopLayer = false;

	public RepositoryEntryStatus(Configuration configuration, String rid) {
		this.rid = rid;
		RepositoryNode repository = configuration.getRoot().getRepository();
		// A rid absent from the root repository is rejected with IllegalStateException, so every
		// constructed instance has a node to read.
		CfgNode nodeWithRid = repository.hasChild(rid) ? repository.getChild(rid) : null;
		if(nodeWithRid != null) {
			initWithNode(configuration, nodeWithRid);
		} else {
			throw new IllegalStateException("Not yet implemented");
		}
	}

	private void initWithNode(Configuration configuration, CfgNode nodeWithRid) {
		initOrigin(configuration, nodeWithRid);

		// file / paths
		CfgNode[] allRepositories = _CfgTools.getAllRepositories(configuration.getRoot());
		// Only a repository whose source attribute equals the last accessing layer counts, and the
		// first one found wins; its third ancestor gives the path. With no such repository, path
		// and filename stay null.
		for(CfgNode nodeWithRepository : allRepositories) {
			if(nodeWithRepository.hasChild(rid)
					&& nodeWithRepository.getAttribute("source").equals(lastAccessingLayer)) {
				path = nodeWithRepository.getParent().getParent().getParent().getPath();
				filename = nodeWithRepository.getAttribute("filekey");
				break;
			}
		}
	}

	private void initOrigin(Configuration configuration, CfgNode nodeWithRid) {
		// iterate the merge entries from the last one backwards to find
		// the last accessing layer and whether it is the top layer.

		CfgNode[] mergeEntries = CfgTools.getMergeEntries(nodeWithRid, false);
		// With no merge entries, the root's origin is the last accessing layer, and the entry
		// counts as appended in the top layer only when the configuration has a single layer.
		if(mergeEntries.length == 0) {
			// no merges
			lastAccessingLayer = configuration.getOrigin(configuration.getRoot());
			appendedInTopLayer = configuration.isSingleLayer(); // trivial
			replacedInTopLayer = false;
			return;
		}
		// there have been merges, determine status of the last accessing layer
		// and the top (= last) layer.
		String topLayerOrigin = configuration.getTopLayerOrigin();
		for(int i = mergeEntries.length - 1; i >= 0; i--) {
			CfgNode mergeEntry = mergeEntries[i];
			// Only the newest entry sets the status, because each earlier iteration finds
			// lastAccessingLayer already set. Example: entries [appended from A, replaced from
			// top] give lastAccessingLayer top and replacedInTopLayer true.
			if(lastAccessingLayer == null) {
				lastAccessingLayer = _CfgTools.getMergeEntryOrigin(mergeEntry);
				if(mergeEntry.getKey().equals("appended")) {
					appendedInTopLayer = lastAccessingLayer.equals(topLayerOrigin);
					replacedInTopLayer = false;
				} else if(mergeEntry.getKey().equals("replaced")) {
					appendedInTopLayer = false;
					replacedInTopLayer = lastAccessingLayer.equals(topLayerOrigin);
				} else {
					mergeEntry.dump();
					throw new IllegalStateException("Wrong merge entry in repository entry: " + mergeEntry.getKey());
				}
			} // status about last accessing layer set
		} // for each merge entry, from the last merge backwards
	}

	private String getStateText() {
		ArrayList<String> text = new ArrayList<>();
		if(appendedInTopLayer) {
			text.add("appended in top layer");
		}
		if(replacedInTopLayer) {
			text.add("replaced in top layer");
		}
		// initOrigin never sets both flags, so the list always holds exactly one phrase.
		if(!appendedInTopLayer && !replacedInTopLayer) {
			text.add("from lower layer");
		}
		return StringUtils.getReadableList(text, ", ");
	}

	@Override
	public String toString() {
		return "[rid=" + rid + ", " + getStateText() + ", path=" + path + ", file=" + filename + "]";
	}

	public String getRid() {
		return rid;
	}

	public String getFilename() {
		return filename;
	}

	public String getPath() {
		return path;
	}

	public boolean isAppendedInTopLayer() {
		return appendedInTopLayer;
	}

	public boolean isReplacedInTopLayer() {
		return replacedInTopLayer;
	}

	public boolean isRemovedInTopLayer() {
		return removedInTopLayer;
	}

}
