/*
 * Undoes copy-mode reference merges made by ReferenceResolver, using the original nodes stored in
 * each node's runtime information. perform walks the tree depth-first, restoring a node before
 * visiting its children. It iterates a copy of each child list because restoring replaces or
 * detaches children. restore uses the runtime children to choose one of three ways: swap in the
 * stored original for template references, refill the node from the original for plain references,
 * or collapse a spliced group back into its single reference node.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

class ReferenceRestorer {
   private Configuration configuration;

   public ReferenceRestorer() {
   }

   public ReferenceRestorer(Configuration configuration) {
      this.configuration = configuration;
   }

   public void perform(CfgNode node) throws CfgException {
      if (CfgTools.hasRestoreInfo(node)) {
         this.restore(node);
      }

      Collection<CfgNode> children = new Vector(node.getChildren());
      Iterator iterator = children.iterator();

      while(iterator.hasNext()) {
         CfgNode child = (CfgNode)iterator.next();
         this.perform(child);
      }

   }

   private void restore(CfgNode node) throws CfgException {
      CfgNode runtime = _CfgTools.getRuntimeNode(node);
      boolean templateKey;
      // _reference_ is checked first, so a group reference is handled only when the node has no
      // _reference_ entry. The template attribute must be present and true to take the
      // key-restoring path.
      if (runtime.hasChild("_reference_")) {
         CfgNode reference = runtime.getChild("_reference_");
         templateKey = reference.hasAttribute("template") && Getter.getBooleanAttribute(reference, "template", false);
         if (templateKey) {
            this.restoreReferenceWithOriginalKey(node, reference);
         } else {
            this.restoreReference(node, reference);
         }
      } else if (runtime.hasChild("_group_reference_")) {
         this.restoreGroupReference(node, runtime.getChild("_group_reference_"));
      }

   }

   /**
    * The node took the template's key, so it is not refilled in place; a copy of the stored
    * original replaces it, and the node is left without a parent.
    */
   public void restoreReferenceWithOriginalKey(CfgNode node, CfgNode reference) {
      CfgNode original = reference.getChildAt(0).copy((CfgNode)null);
      CfgNode parent = node.getParent();
      parent.replace(node, new CfgNode[]{original});
      node.setParent(parent);
      node.setParent((CfgNode)null);
   }

   /**
    * Clears every child and attribute of the node, including those merged in from the repository,
    * then moves the stored original's children, attributes and meta back onto the node.
    */
   public void restoreReference(CfgNode node, CfgNode reference) throws CfgException {
      CfgNode original = reference.getChildAt(0);
      Collection<CfgNode> children = new Vector(node.getChildren());

      CfgNode child;
      for(Iterator iterator = children.iterator(); iterator.hasNext(); node.removeChild(child)) {
         child = (CfgNode)iterator.next();
      }

      String attributeName;
      for(Iterator attributeIterator = (new Vector(node.getAttributeNames())).iterator(); attributeIterator.hasNext(); node.removeAttribute(attributeName)) {
         attributeName = (String)attributeIterator.next();
      }

      CfgTools.moveChildren(original, node);
      CfgTools.copyAttributes(original, node);
      _CfgTools.moveMeta(original, node);
   }

   /**
    * Called on the parent that holds the group, since ReferenceResolver stores _group_reference_
    * there; group members are recognised through the stored reference's rid.
    */
   public void restoreGroupReference(CfgNode node, CfgNode reference) throws CfgException {
      CfgNode original = reference.getChildAt(0);
      String rid = original.getAttribute("rid");
      CfgNode firstGroupNode = null;
      Collection<CfgNode> children = new Vector(node.getChildren());
      Iterator iterator = children.iterator();

      // keep the first node of the group as placeholder for the original, drop the rest
      while(iterator.hasNext()) {
         CfgNode child = (CfgNode)iterator.next();
         if (_CfgTools.isPartOfGroup(rid, child)) {
            if (firstGroupNode == null) {
               firstGroupNode = child;
            } else {
               _CfgTools.detachFromParent(child);
            }
         }
      }

      // When no member is found there is nothing to collapse, and this is reported as a
      // CfgException.
      if (firstGroupNode == null) {
         throw new CfgException(node, "Group reference encountered in meta information without any replaced node");
      } else {
         // The original is detached from the stored entry before it replaces the first member, so
         // it takes the group's position in node.
         _CfgTools.detachFromParent(original);
         CfgNode runtime = reference.getParent();
         _CfgTools.detachFromParent(reference);
         node.replace(firstGroupNode, new CfgNode[]{original});
         // An emptied runtime node is removed, and then an emptied meta node, so a restored node
         // keeps no empty metadata containers.
         if (runtime.getChildCount() == 0) {
            CfgNode meta = runtime.getParent();
            _CfgTools.detachFromParent(runtime);
            if (meta.getChildCount() == 0) {
               meta.getParent().setMeta(null);
               meta.setParent((CfgNode)null);
            }
         }

      }
   }
}
