/*
 * Swaps the target child that matches a source node for the source node, and appends through
 * Appender instead when no match is found and the target allows it. With merge info enabled, the
 * displaced node is kept under a "replaced" merge entry created on the new node.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.RepositoryNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Replacer implements NodeMerger {
	private static final Logger log = LoggerFactory.getLogger(Replacer.class);
	private final boolean runtimeMerge;

	public Replacer() {
		this(false);
	}

	public Replacer(boolean runtimeMerge) {
		this.runtimeMerge = runtimeMerge;
	}

	@Override
	public void merge(Merger merger, CfgNode sourceParent, CfgNode sourceChild, CfgNode target) throws CfgException {

		// runtimeMerge is passed to the matcher; when nothing matches and target is a file node,
		// the file's first non-dynamic child stands in as the match.
		CfgNode match = Matcher.getMatch(sourceChild, target, runtimeMerge);
		if(match == null && CfgTools.isFileNode(target)) {
			match = _CfgTools.getFirstNonDynamicChild(target);
			if(match != null && log.isDebugEnabled()) {
				log.debug(
						"unable to find precise match for file root node: {} from {}, replacing available file root node instead",
						sourceChild, Getter.getOrigin(sourceChild));
			}
		}
		// Still unmatched: for a plain node target outside runtime merging, the three nodes are
		// dumped and a CfgException is thrown; file, directory and repository targets, or runtime
		// merges, get the source appended instead.
		if(match == null) {
			if(!CfgTools.isFileNode(target) && !CfgTools.isDirectoryNode(target) && !(target instanceof RepositoryNode)
					&& !runtimeMerge) {
				if(log.isDebugEnabled()) {
					log.debug("#######################################");
				}
				if(log.isDebugEnabled()) {
					log.debug("#######################################");
				}
				sourceParent.dump();
				sourceChild.dump();
				target.dump();
				if(log.isDebugEnabled()) {
					log.debug("#######################################");
				}
				if(log.isDebugEnabled()) {
					log.debug("#######################################");
				}

				throw new CfgException(sourceChild, "no match found for replacer");
			}
			if(log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
				log.debug("No match found to replace {} ::: {} ==> Appending instead", _CfgTools.getPath(sourceChild, false),
						sourceChild);
			}
			new Appender().merge(merger, sourceParent, sourceChild, target);
			return;
		}

		// The "append" attribute of the "_replace_" meta child, default false, picks the mode:
		// true removes the old node and adds the new one with addChild, false puts the new node in
		// the old one's place.
		boolean append = sourceChild.getMeta() != null && sourceChild.getMeta().hasChild("_replace_")
				&& Getter.getBooleanAttribute(sourceChild.getMeta().getChild("_replace_"), "append", false);

		if(log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
			log.debug("Replacing {}{} in {} with {}", append ? "with position change " : "at current position ", match,
					_CfgTools.getPath(target, false), sourceChild);
		}
		if(!merger.isStoreMergeInfo()) {
			executeReplace(append, target, match, sourceChild);
			return;
		}

		// The old node's origin is pinned first, and the old node joins the "replaced" entry only
		// after executeReplace has taken it out of target.
		match.setOrigin(Getter.getOrigin(match));
		CfgNode replacedEntry = _CfgTools.createMergeEntry(sourceChild, "replaced", Getter.getOrigin(sourceChild), _CfgTools.getRootOrigin((sourceChild)));

		executeReplace(append, target, match, sourceChild);
		CfgTools.add(match, replacedEntry);
	}

	private static void executeReplace(boolean append, CfgNode target, CfgNode match, CfgNode sourceChild) {
		if(append) {
			target.removeChild(match);
			target.addChild(sourceChild);
		} else {
			target.replace(match, new CfgNode[] { sourceChild });
		}
	}

}
