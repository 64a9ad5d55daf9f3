/*
 * Merges a source child into its counterpart under the target. It rejects a target that is a
 * non-modifiable file node, then asks Matcher for the single matching child and recurses into that
 * match through the Merger. When no child matches, it falls back to Appender, which moves the
 * source child under the target.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.FileNotModifyableException;
import com.valrotra.tools.configuration.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Follower implements NodeMerger {

    private static final Logger log = LoggerFactory.getLogger(Follower.class);

    public void merge(Merger merger, CfgNode sourceParent, CfgNode sourceChild, CfgNode target)
            throws CfgException {

        if (_CfgTools.isNonModifyableFileNode(target)) {
            throw new FileNotModifyableException(sourceChild, Getter.getOrigin(target));
        }

        CfgNode match = Matcher.getMatch(sourceChild, target);

        if (match == null) {
            if (log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
                log.debug("No match found to follow {} ::: {} ==> Appending instead",
                        _CfgTools.getPath(sourceChild, false),
                        sourceChild);
            }
            Appender appender = new Appender();
            appender.merge(merger, sourceParent, sourceChild, target);
        } else {
            if (log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()
                    && !CfgTools.isFileNode(match) && !CfgTools.isDirectoryNode(match)) {
                log.debug("Following {} to {}", match, _CfgTools.getPath(match, false));
            }

            // No initial merger is passed, so the Merger picks its list or map default from the
            // type of the match.
            merger.merge(sourceChild, match);
        }
    }
}
