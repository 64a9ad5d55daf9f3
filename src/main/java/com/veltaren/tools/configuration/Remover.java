/*
 * Applies a removal directive: the target child matching the source node is either deleted
 * outright or, when the merger stores merge info, moved into a "removed" merge entry on the target
 * beside a copy of the directive and its former position.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.FileNotModifyableException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.MapNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Remover implements NodeMerger {
	private static final Logger log = LoggerFactory.getLogger(Remover.class);

	@Override
	public void merge(Merger merger, CfgNode sourceParent, CfgNode sourceChild, CfgNode target) throws CfgException {
		// Removal inside a non-modifiable file node is refused with an exception naming the source
		// node and the target's origin.
		if(_CfgTools.isNonModifyableFileNode(target)) {
			throw new FileNotModifyableException(sourceChild, Getter.getOrigin(target));
		}
		CfgNode match = Matcher.getMatch(sourceChild, target);

		if(match == null) {
			if(log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
				log.info("No match found to remove {} ::: {}", _CfgTools.getPath(sourceChild, false), sourceChild);
			}
			return;
		}
		if(log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
			log.debug("Removing {} from {}", match, _CfgTools.getPath(target, false));
		}
		// Without merge info the match is just detached from its parent and nothing records the
		// removal.
		if(!merger.isStoreMergeInfo()) {
			match.getParent(false).removeChild(match);
			return;
		}
		
		CfgNode removedEntry = _CfgTools.createMergeEntry(target, "removed", Getter.getOrigin(sourceChild), _CfgTools.getRootOrigin((sourceChild)));
		CfgNode remover = _CfgTools.createChild(removedEntry, "remover");
		CfgTools.add(sourceChild.copy(remover), remover);
		// The resolved origin is written onto the match itself before the match is moved under the
		// merge entry.
		match.setOrigin(Getter.getOrigin(match));
		CfgNode originalInfo = _CfgTools.createChild(removedEntry, "original");
		// MapNode children have no order, so their position is recorded as -1
		int position = (match.getParent(false) instanceof MapNode) ? -1 : match.getParent(false).indexOfChild(match);
		originalInfo.setAttribute("position", Integer.toString(position));
		// The position was read before this move, while the match still sat in its original
		// parent.
		_CfgTools.moveNodes(originalInfo, new CfgNode[] { (match) });
		
	}

}
