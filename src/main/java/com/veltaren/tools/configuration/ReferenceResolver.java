/*
 * Replaces repository references in a configuration tree, meaning nodes carrying a rid attribute,
 * with the repository content they point to. When CfgProperties.isUseRepositoryReferences() is
 * off, the content is copied and merged into the tree; when it is on, referencing nodes are
 * swapped for MapReferenceNode or ListReferenceNode proxies. perform stores the root's repository
 * in a field read by every later step, then walks the tree depth-first. resolve decides for each
 * child: single references are handled at once, while group references are queued and spliced into
 * the parent after all its children have been visited. Originals are kept under runtime children
 * such as _reference_ and _group_reference_, which ReferenceRestorer reads to undo copy-mode
 * merges.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListReferenceNode;
import com.valrotra.tools.configuration.MapReferenceNode;
import com.valrotra.tools.configuration.MetaNode;
import com.valrotra.tools.configuration.ReferenceNode;
import com.valrotra.tools.configuration.RepositoryNode;
import com.valrotra.tools.configuration.RootNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceResolver {
   private static final Logger log = LoggerFactory.getLogger(ReferenceResolver.class);
   private final Configuration configuration;
   /**
    * Set by perform(CfgNode) from the root of the node passed in. Every resolution step reads it,
    * so it must be set before any of them runs.
    */
   private RepositoryNode repository;

   public ReferenceResolver() {
      this((Configuration)null);
   }

   public ReferenceResolver(Configuration configuration) {
      this.configuration = configuration;
   }

   /**
    * Does nothing when built without a configuration, as the no-argument constructor does.
    */
   public void perform() throws CfgException {
      if (this.configuration != null) {
         this.perform(this.configuration.getRoot());
      }

   }

   /**
    * In repository mode only a RootNode is accepted. A node without a parent has its children
    * resolved; any other node is resolved in place within its parent, so a group it refers to is
    * spliced into that parent. The repository is flagged as resolved only if no exception
    * interrupted the walk.
    */
   public void perform(CfgNode node) throws CfgException {
      if (CfgProperties.isUseRepositoryReferences() && !(node instanceof RootNode)) {
         throw new IllegalArgumentException("must be RootNode");
      } else {
         RootNode root = node.getRoot();
         this.repository = root.getRepository();
         if (CfgProperties.isUseRepositoryReferences()) {
            this.resolveReferencesInRepository();
         }

         if (node.getParent() == null) {
            this.resolveChildren(node);
         } else {
            CfgNode parent = node.getParent();
            Vector<ReferenceResolver.GroupReference> groupReferences = new Vector();
            this.resolve(parent, node, groupReferences);
            this.replaceAndResolveGroups(parent, groupReferences);
         }

         this.repository.setReferencesResolved(true);
      }
   }

   /**
    * Runs before the main tree in repository mode. The child list is copied because set members
    * are added to the repository while it is being iterated.
    */
   private void resolveReferencesInRepository() throws CfgException {
      Collection<CfgNode> children = new ArrayList(this.repository.getChildren());
      Iterator iterator = children.iterator();

      CfgNode child;
      while(iterator.hasNext()) {
         child = (CfgNode)iterator.next();
         if (child.getKey().equals("set")) {
            // members of a set without an own id get one derived from the set id and move to the repository top level
            String setRID = child.getAttribute("rid");
            Collection<CfgNode> setChildren = new ArrayList(child.getChildren());
            int pos = 0;
            Iterator setIterator = setChildren.iterator();

            while(setIterator.hasNext()) {
               CfgNode setChild = (CfgNode)setIterator.next();
               if (!setChild.hasAttribute("rid")) {
                  // Only members lacking a rid are counted. For a set with rid colors and members
                  // a, b (rid x) and c, member a gets colors.0 and member c gets colors.1.
                  String childRID = setRID + "." + pos++;
                  // The member itself moves to the repository top level, while a newInstance() of
                  // it carrying the same rid takes its place inside the set.
                  CfgNode copy = setChild.newInstance();
                  copy.setAttribute("rid", childRID);
                  setChild.setAttribute("rid", childRID);
                  child.replace(setChild, new CfgNode[]{copy});
                  this.repository.addChild(setChild);
               }
            }
         }
      }

      // A second pass over the live repository children, which now include the moved set members,
      // resolves references nested inside repository entries.
      iterator = this.repository.getChildren().iterator();

      while(iterator.hasNext()) {
         child = (CfgNode)iterator.next();
         this.resolveChildren(child);
      }

   }

   /**
    * The checks run in order. Non-references and ReferenceNode proxies are only descended into. A
    * rid the repository cannot satisfy is skipped when the node's rid.required attribute is false
    * (default true) and otherwise fails. Other references are resolved at once, except group
    * references, which are only queued in groupReferences.
    */
   private void resolve(final CfgNode parent, final CfgNode child, final Vector<ReferenceResolver.GroupReference> groupReferences) throws CfgException {
      if (!CfgTools.isUnresolvedReference(child)) {
         this.resolveChildren(child);
      } else if (child instanceof ReferenceNode) {
         this.resolveChildren(child);
      } else if (!CfgTools.isValidReference(this.repository, child)) {
         if (!Getter.getBooleanAttribute(child, "rid.required", true)) {
            return;
         }

         throw new CfgRuntimeException(child, "Repository reference can't be resolved: " + _CfgTools.getRepositoryRefId(child));
      } else if (!CfgTools.isGroupReference(this.repository, child)) {
         this.resolveReference(child);
      } else {
         this.resolveGroupReference(child, parent, groupReferences);
      }

   }

   /**
    * Gathers the children of the referenced group node: the repository nodes themselves in
    * repository mode, otherwise copies whose parent is parent. The reference node stays in place
    * until replaceAndResolveGroups works through the queue.
    */
   private void resolveGroupReference(final CfgNode child, final CfgNode parent, final Vector<ReferenceResolver.GroupReference> toReplace) {
      Vector<CfgNode> groupNodes = new Vector();
      CfgNode groupNode = _CfgTools.getReferencedNode(this.repository, child);
      groupNode.visitChildren((groupChild) -> {
         groupNodes.add(CfgProperties.isUseRepositoryReferences() ? groupChild : groupChild.copy(parent));
      });
      toReplace.add(new ReferenceResolver.GroupReference(child, groupNodes));
   }

   /**
    * Each queued reference is replaced by its group, as proxies or merged copies depending on the
    * mode. The group members are then resolved under parent, which may queue and splice further
    * nested groups.
    */
   private void replaceAndResolveGroups(final CfgNode parent, Vector<ReferenceResolver.GroupReference> groupReferences) throws CfgException {
      for(int i = 0; i < groupReferences.size(); ++i) {
         ReferenceResolver.GroupReference groupReference = (ReferenceResolver.GroupReference)groupReferences.elementAt(i);
         CfgNode[] group = groupReference.getGroup();
         if (CfgProperties.isUseRepositoryReferences()) {
            this.createReferenceForReferencedGroup(parent, groupReference.getReference(), group);
         } else {
            this.mergeReferencedGroup(parent, groupReference.getReference(), group);
         }

         this.resolveChildren(parent, groupReference.getGroup());
      }

   }

   /**
    * A template key on the referenced node selects handling in which the node takes that key. In
    * copy mode the merged content is resolved after merging, so references copied in from the
    * repository are resolved as well. In repository mode the node's own children are resolved
    * before they move under the proxy.
    */
   private void resolveReference(CfgNode child) throws CfgException {
      CfgNode referencedNode = _CfgTools.getReferencedNode(this.repository, child);
      if (CfgTools.isTemplateKey(referencedNode.getKey())) {
         if (CfgProperties.isUseRepositoryReferences()) {
            this.resolveChildren(child);
            this.createReferenceForNodeWithNewKey(child, referencedNode);
         } else {
            this.resolveChildren(this.mergeReferencedNodeWithNewKey(child, referencedNode));
         }
      } else if (CfgProperties.isUseRepositoryReferences()) {
         this.resolveChildren(child);
         this.createReferenceForReferencedNode(child, referencedNode);
      } else {
         this.mergeReferencedNode(child, referencedNode);
         this.resolveChildren(child);
      }

   }

   /**
    * Iterates a copy of the children because resolving replaces nodes in node's child list; queued
    * group references are replaced only after the whole loop has finished.
    */
   private void resolveChildren(final CfgNode node) throws CfgException {
      Vector<ReferenceResolver.GroupReference> groupReferences = new Vector();
      Collection<CfgNode> children = new Vector(node.getChildren());
      Iterator iterator = children.iterator();

      while(iterator.hasNext()) {
         CfgNode child = (CfgNode)iterator.next();
         this.resolve(node, child, groupReferences);
      }

      this.replaceAndResolveGroups(node, groupReferences);
   }

   /**
    * Variant for an explicit array of nodes, used for group members just spliced into node; groups
    * found among them are also replaced in node.
    */
   private void resolveChildren(final CfgNode node, CfgNode[] children) throws CfgException {
      Vector<ReferenceResolver.GroupReference> groupReferences = new Vector();

      for(int i = 0; i < children.length; ++i) {
         CfgNode child = children[i];
         this.resolve(node, child, groupReferences);
      }

      this.replaceAndResolveGroups(node, groupReferences);
   }

   /**
    * Pairs a group reference node with the nodes that replace it; getGroup builds a new array on
    * every call.
    */
   private static class GroupReference {
      private final CfgNode reference;
      private final Vector<CfgNode> group;

      public GroupReference(CfgNode reference, Vector<CfgNode> group) {
         this.reference = reference;
         this.group = group;
      }

      public CfgNode[] getGroup() {
         return (CfgNode[])this.group.toArray(new CfgNode[0]);
      }

      public CfgNode getReference() {
         return this.reference;
      }

      public String toString() {
         return "GroupReference[" + this.reference + " => " + StringUtils.getReadableList(this.group, " | ") + "]";
      }
   }

   /**
    * Copy mode: a copy of the reference is stored under parent's runtime _group_reference_, and
    * each group member gets its own copy under _group_content_, which lets it be recognised as
    * part of that group later. Only then does the group take the reference's place in parent.
    */
   private void mergeReferencedGroup(final CfgNode parent, CfgNode node, CfgNode[] group) throws CfgException {
      CfgNode original = node.copy((CfgNode)null);
      this.addToRuntimeChild(parent, "_group_reference_", original);

      for(int i = 0; i < group.length; ++i) {
         CfgNode n = group[i];
         CfgTools.add(original.copy((CfgNode)null), _CfgTools.getOrCreateRuntimeReferenceNode(n, "_group_content_"));
      }

      this.replace(parent, node, group);
   }

   /**
    * Repository mode works like mergeReferencedGroup, except that each member is first wrapped in
    * a proxy with parent as its parent and its own key, origin and copied meta. The proxies then
    * replace the reference.
    */
   private void createReferenceForReferencedGroup(final CfgNode parent, CfgNode node, CfgNode[] group) throws CfgException {
      CfgNode original = node.copy((CfgNode)null);
      CfgNode[] refGroup = new CfgNode[group.length];

      for(int i = 0; i < group.length; ++i) {
         CfgNode groupNode = group[i];
         // A member that is itself an unresolved plain reference is swapped for the repository
         // entry its rid names, so the proxy wraps that entry instead.
         if (CfgTools.isUnresolvedReference(groupNode) && !(groupNode instanceof ReferenceNode)) {
            groupNode = this.repository.getChild(groupNode.getAttribute("rid"));
         }

         MetaNode meta = groupNode.getMeta() == null ? null : (MetaNode)groupNode.getMeta().copy((CfgNode)null);
         // CfgTools.isMapNode selects a map proxy; every other node gets a list proxy.
         ReferenceNode refNode = CfgTools.isMapNode(groupNode) ? new MapReferenceNode(groupNode.getKey(), parent, groupNode, groupNode.getOrigin(), meta) : new ListReferenceNode(groupNode.getKey(), parent, groupNode, groupNode.getOrigin(), meta);
         refGroup[i] = refNode;
      }

      this.addToRuntimeChild(parent, "_group_reference_", original);

      for(int i = 0; i < refGroup.length; ++i) {
         CfgNode n = refGroup[i];
         CfgTools.add(original.copy((CfgNode)null), _CfgTools.getOrCreateRuntimeReferenceNode(n, "_group_content_"));
      }

      this.replace(parent, node, refGroup);
   }

   private void replace(final CfgNode parent, CfgNode node, CfgNode[] group) {
      parent.replace(node, group);
   }

   /**
    * The node takes the key of the template it refers to. Its pre-merge copy is stored under
    * _reference_ with template=true, so it can be restored with the key it had before. Returns the
    * node that took the child's place.
    */
   private CfgNode mergeReferencedNodeWithNewKey(final CfgNode child, CfgNode referencedNode) throws CfgException {
      CfgNode original = child.copy((CfgNode)null);
      CfgNode newChild = child.copyWithNewKey(referencedNode.getKey());
      if (referencedNode.getMeta() != null) {
         // The referenced node's meta is merged into the new node's meta, or copied in when the
         // new node has none.
         if (newChild.getMeta() != null) {
            (new Merger()).merge(referencedNode.getMeta().copy((CfgNode)null), newChild.getMeta());
         } else {
            newChild.setMeta((MetaNode)referencedNode.getMeta().copy(newChild));
         }
      }

      CfgNode metaReference = _CfgTools.getOrCreateRuntimeChild(newChild, "_reference_");
      metaReference.setAttribute("template", "true");
      CfgTools.add(original, metaReference);
      // The snapshot is taken before CfgTools.copy adds the repository content, so only the node's
      // own children are marked as not from the repository.
      Collection<CfgNode> childrenBeforeMerge = new Vector(newChild.getChildren());
      CfgTools.copy(referencedNode, newChild);
      // The rid attribute and merge info are dropped from the result before it replaces child in
      // the parent.
      newChild.removeAttribute("rid");
      _CfgTools.removeMergeInfo(newChild);
      this.replace(child, newChild);
      this.markAsNotFromRepository(childrenBeforeMerge);
      return newChild;
   }

   private void createReferenceForNodeWithNewKey(final CfgNode child, CfgNode referencedNode) {
      throw new IllegalStateException("Not yet implemented");
   }

   private void replace(final CfgNode child, CfgNode newChild) {
      CfgNode parent = child.getParent();
      parent.replace(child, new CfgNode[]{newChild});
      // Puts newChild at child's position in the parent; child ends with a null parent, detached
      // from the tree.
      child.setParent(parent);
      child.setParent((CfgNode)null);
   }

   /**
    * Copy-mode merge that keeps the node itself. The pre-merge copy is taken before integrateMeta
    * changes the meta, and the _reference_ runtime child is created only after the meta has been
    * integrated. The node's own children are removed and re-added after the repository content is
    * copied, so they are added after the copied children.
    */
   private void mergeReferencedNode(final CfgNode child, CfgNode referencedNode) throws CfgException {
      CfgNode original = child.copy((CfgNode)null);
      this.integrateMeta(referencedNode, child);
      this.addToRuntimeChild(child, "_reference_", original);
      Collection<CfgNode> childrenBeforeMerge = new Vector(child.getChildren());

      CfgNode node;
      for(Iterator iterator = childrenBeforeMerge.iterator(); iterator.hasNext(); child.removeChild(node)) {
         node = (CfgNode)iterator.next();
      }

      this.copyAttributesValueAndChildren(referencedNode, child);
      this.removeReferenceAttribute(child);
      Iterator addIterator = childrenBeforeMerge.iterator();

      while(addIterator.hasNext()) {
         node = (CfgNode)addIterator.next();
         child.addChild(node);
      }

      this.removeMergeInfo(child);
      this.markAsNotFromRepository(childrenBeforeMerge);
   }

   /**
    * Repository mode builds a proxy with the child's key, parent, origin and meta, and merges the
    * referenced meta into it. It moves the child's own children and every attribute except rid
    * onto the proxy, and only then swaps the proxy in for the child.
    */
   private void createReferenceForReferencedNode(final CfgNode child, CfgNode referencedNode) throws CfgException {
      ReferenceNode refNode = CfgTools.isMapNode(referencedNode) ? new MapReferenceNode(child.getKey(), child.getParent(), referencedNode, child.getOrigin(), child.getMeta()) : new ListReferenceNode(child.getKey(), child.getParent(), referencedNode, child.getOrigin(), child.getMeta());
      this.integrateMeta(referencedNode, refNode);
      Collection<CfgNode> childrenBeforeMerge = new ArrayList(child.getChildren());
      Iterator iterator = childrenBeforeMerge.iterator();

      while(iterator.hasNext()) {
         CfgNode node = (CfgNode)iterator.next();
         child.removeChild(node);
         refNode.addChild(node);
      }

      Collection<String> childAttributes = new ArrayList(child.getAttributeNames());
      iterator = childAttributes.iterator();

      while(iterator.hasNext()) {
         String attributeName = (String)iterator.next();
         String attributeValue = child.getAttribute(attributeName);
         if (!"rid".equals(attributeName)) {
            refNode.setAttribute(attributeName, attributeValue);
         }
      }

      this.markAsNotFromRepository(childrenBeforeMerge);
      this.replace(child, refNode);
   }

   /**
    * The referenced meta is copied with child as parent in both branches; an existing child meta
    * is combined with that copy through Merger(false).
    */
   private void integrateMeta(CfgNode referencedNode, final CfgNode child) throws CfgException {
      if (referencedNode.getMeta() != null) {
         MetaNode referencedMetaCopy = (MetaNode)referencedNode.getMeta().copy(child);
         if (child.getMeta() != null) {
            (new Merger(false)).merge(referencedMetaCopy, child.getMeta());
         } else {
            child.setMeta(referencedMetaCopy);
         }

      }
   }

   /**
    * Copies through CfgTools.copy, then sets the value explicitly from source.
    */
   private void copyAttributesValueAndChildren(CfgNode source, final CfgNode target) {
      CfgTools.copy(source, target);
      target.setValue(source.getValue());
   }

   private void addToRuntimeChild(CfgNode node, String key, CfgNode toAdd) throws CfgException {
      CfgTools.add(toAdd, this.getOrCreateRuntimeChild(node, key));
   }

   private void removeReferenceAttribute(CfgNode node) {
      node.removeAttribute("rid");
   }

   private void removeMergeInfo(CfgNode node) {
      if (CfgTools.hasMergeInfo(node)) {
         _CfgTools.removeMergeInfo(node);
      }
   }

   /**
    * The presence of a _not_from_repository_ runtime child is the marker; only children that
    * existed before the merge receive it.
    */
   private void markAsNotFromRepository(Collection<CfgNode> childrenBeforeMerge) throws CfgException {
      Iterator iterator = childrenBeforeMerge.iterator();

      while(iterator.hasNext()) {
         CfgNode childBeforeMerge = (CfgNode)iterator.next();
         this.getOrCreateRuntimeChild(childBeforeMerge, "_not_from_repository_");
      }

   }

   private CfgNode getOrCreateRuntimeChild(CfgNode node, String key) throws CfgException {
      return _CfgTools.getOrCreateRuntimeChild(node, key);
   }
}
