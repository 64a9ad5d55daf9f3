/*
 * Merge step that detaches a node from its source parent and inserts it as the first child of a
 * list target.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.FileNotModifyableException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Prepender implements NodeMerger {
   private static final Logger log = LoggerFactory.getLogger(Prepender.class);

   public void merge(Merger merger, CfgNode sourceParent, CfgNode sourceChild, CfgNode target) throws CfgException {
      // Only list nodes are accepted as targets; anything else fails with a translated
      // CfgException attached to the source child.
      if (!(target instanceof ListNode)) {
         throw new CfgException(sourceChild, Translations.get("configuration.prepender.parent_not_list.exception"));
      } else {
         // This check runs before anything moves, so a rejected target leaves the source tree
         // unchanged.
         if (_CfgTools.isNonModifyableFileNode(target)) {
            throw new FileNotModifyableException(target);
         }

         // The child is removed from its source parent before CfgTools.add inserts it at position
         // 0, ahead of the target's existing children.
         sourceParent.removeChild(sourceChild);
         CfgTools.add(sourceChild, target, 0);
         // Debug output is skipped when merger output is suppressed through CfgProperties.
         if (log.isDebugEnabled() && !CfgProperties.isSuppressMergerOutput()) {
            log.debug("Prepending {} to {} ::: {}", new Object[]{sourceChild, _CfgTools.getPath(target, false), target});
         }

      }
   }
}
