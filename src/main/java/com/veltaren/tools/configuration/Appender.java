/*
 * Moves a source child under the target node as it is. It refuses a target that is a
 * non-modifiable file node and logs the step when debug is on. When the Merger stores merge info,
 * it records an "appended" entry before detaching the child from its source parent and adding it
 * to the target.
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

public class Appender implements NodeMerger {

    private static final Logger log = LoggerFactory.getLogger(Appender.class);

    public void merge(Merger manager, CfgNode sourceParent, CfgNode sourceChild, CfgNode target)
            throws CfgException {
        if (_CfgTools.isNonModifyableFileNode(target)) {
            // Throws before anything changes, so the source tree stays intact when the target
            // cannot be modified.
            throw new FileNotModifyableException(sourceChild, Getter.getOrigin(target));
        }

        if (log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
            log.debug("Appending {} to {} ::: {}",
                    sourceChild,
                    _CfgTools.getPath(target, false),
                    target);
        }

        if (manager.isStoreMergeInfo()) {
            // The merge entry and both origins are read while the child still sits in the source
            // tree, because the detach comes after this.
            _CfgTools.createMergeEntry(sourceChild, "appended",
                    Getter.getOrigin(sourceChild),
                    _CfgTools.getRootOrigin(sourceChild));
        }

        // detach from the source tree before adding to the target
        sourceParent.removeChild(sourceChild);

        CfgTools.add(sourceChild, target);
    }

}
