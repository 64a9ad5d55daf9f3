/*
 * Records the route from a configuration root down to a node as a list of components, each holding
 * the key, value and attributes of one node on the way. It later walks that route again in a given
 * tree to find the corresponding node. The constructor fills two lists from the same climb up the
 * parents: one with the nodes as they are, and one where reference nodes are swapped for their
 * referencing node. get and getLazy descend from the given root, matching one component per level
 * strictly or loosely, and yield null as soon as a level has no match. Equality, hash code and
 * text form use only the first list.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.RootNode;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public class Path {
   /**
    * Snapshot of one node's key, value and attributes, compared against candidate children during
    * resolution.
    */
   private static class Component {
      final String key;
      final String value;
      /**
       * Attribute values must be non-null, because Hashtable throws NullPointerException on a null
       * key or value.
       */
      final Map<String, String> attributes = new Hashtable<String, String>();

      Component(CfgNode node) {
         this.key = node.getKey();
         this.value = node.getValue();
         Collection attributeNames = node.getAttributeNames();
         Iterator iterator = attributeNames.iterator();

         while(iterator.hasNext()) {
            String name = (String)iterator.next();
            this.attributes.put(name, node.getAttribute(name));
         }

      }

      /**
       * Scans every direct child of node and returns the one that matches, or null when none does.
       * A second match raises CfgException instead of picking either one. For example, two
       * children keyed item, both without value, both match a component with key item, no value
       * and no recorded attributes in strict mode.
       */
      CfgNode resolveAt(CfgNode node, boolean lazy) throws CfgException {
         CfgNode found = null;
         Collection<CfgNode> children = node.getChildren();
         Iterator<CfgNode> iterator = children.iterator();

         while(iterator.hasNext()) {
            CfgNode child = (CfgNode)iterator.next();
            if (this.matches(child, lazy)) {
               if (found != null) {
                  throw new CfgException(node, "unable to resolve uniquely");
               }

               found = child;
            }
         }

         return found;
      }

      /**
       * Keys must be equal first. Lazy mode accepts a node whose attributes are a subset of the
       * recorded ones, and strict mode accepts one that has at least the recorded ones. For
       * example, recorded {id=1, type=a} against a node with only {id=1} passes lazily but fails
       * strictly.
       */
      boolean matches(CfgNode node, boolean lazy) {
         if (!this.key.equals(node.getKey())) {
            return false;
         } else {
            String name;
            if (lazy) {
               // every attribute of the node must be known with the same value
               Collection attributeNames = node.getAttributeNames();
               Iterator nameIterator = attributeNames.iterator();

               while(nameIterator.hasNext()) {
                  name = (String)nameIterator.next();
                  if (!this.attributes.containsKey(name)) {
                     return false;
                  }

                  if (!this.attributes.get(name).equals(node.getAttribute(name))) {
                     return false;
                  }
               }
            } else {
               // every recorded attribute must be present on the node with the same value
               Iterator entryIterator = this.attributes.entrySet().iterator();

               while(entryIterator.hasNext()) {
                  Map.Entry<String, String> entry = (Map.Entry)entryIterator.next();
                  name = (String)entry.getKey();
                  if (!node.hasAttribute(name)) {
                     return false;
                  }

                  if (!((String)entry.getValue()).equals(node.getAttribute(name))) {
                     return false;
                  }
               }
            }

            // A recorded null value matches only a node whose value is also null; otherwise the
            // values must be equal.
            if (this.value == null && node.getValue() != null) {
               return false;
            } else {
               return this.value == null || this.value.equals(node.getValue());
            }
         }
      }

      /**
       * Renders the key, then =value when a value is present, then the attribute entries in
       * brackets when there are any; key item with value x and no attributes gives item=x.
       */
      public String toString() {
         return this.key + (this.value != null ? "=" + this.value : "") + (!this.attributes.isEmpty() ? "[" + StringUtils.getReadableList(new Vector(this.attributes.entrySet()), ", ") + "]" : "");
      }

      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof Component)) {
            return false;
         } else {
            Component component = (Component)o;
            if (!this.attributes.equals(component.attributes)) {
               return false;
            } else if (!this.key.equals(component.key)) {
               return false;
            } else {
               return Objects.equals(this.value, component.value);
            }
         }
      }

      /**
       * Combines key, value and attributes, the same fields equals compares, so equal components
       * hash alike; a null value contributes 0.
       */
      public int hashCode() {
         int result = this.key.hashCode();
         result = 29 * result + (this.value != null ? this.value.hashCode() : 0);
         result = 29 * result + this.attributes.hashCode();
         return result;
      }
   }

   /**
    * Holds components from the topmost node below the root down to the recorded node. The root
    * itself has no entry, so a path built from a root is empty, and get returns the root it is
    * given.
    */
   private final Vector<Component> components = new Vector();
   /**
    * Built by the same walk as components, except that each reference node is recorded as the node
    * _CfgTools.getReferencingNode returns for it. Read only when get or getLazy is called with
    * unresolved set to true.
    */
   private final Vector<Component> componentsUnresolved = new Vector();

   /**
    * A null node leaves both lists empty. Each loop climbs parents until it reaches a node without
    * a parent, inserting at index 0 so the list runs from the top down; building from b in
    * root/a/b gives [a, b].
    */
   public Path(CfgNode node) {
      if (node != null) {
         CfgNode current = node;

         while(current.getParent(false) != null) {
            this.components.add(0, new Component(current));
            current = current.getParent(false);
         }

         for(current = node; current.getParent(false) != null; current = current.getParent(false)) {
            this.componentsUnresolved.add(0, new Component(CfgTools.isReference(current) ? _CfgTools.getReferencingNode(current) : current));
         }

      }
   }

   public CfgNode get(RootNode root) {
      return this.get(root, false);
   }

   public CfgNode get(RootNode root, boolean unresolved) {
      try {
         CfgNode current = root;

         // Resolves one component per level with strict matching. The loop stops when the
         // components run out or a level returns null, so a missing step yields null rather than
         // an exception.
         for(Iterator iterator = (unresolved ? this.componentsUnresolved : this.components).iterator(); iterator.hasNext() && current != null; current = ((Component)iterator.next()).resolveAt(current, false)) {
         }

         return current;
      } catch (CfgException e) {
         // Only an ambiguous level, with more than one matching child, reaches here; it is
         // rethrown unchecked and names this path.
         throw new CfgRuntimeException(root, "unable to resolve " + this, e);
      }
   }

   public CfgNode getLazy(RootNode root) {
      return this.getLazy(root, false);
   }

   public CfgNode getLazy(RootNode root, boolean unresolved) {
      try {
         CfgNode current = root;

         // Same descent as get, but each level uses lazy matching.
         for(Iterator iterator = (unresolved ? this.componentsUnresolved : this.components).iterator(); iterator.hasNext() && current != null; current = ((Component)iterator.next()).resolveAt(current, true)) {
         }

         return current;
      } catch (CfgException e) {
         throw new CfgRuntimeException(root, "unable to resolve " + this, e);
      }
   }

   public String toString() {
      // Components a and b print as /a/b; an empty path prints as an empty string rather than a
      // lone slash.
      return this.components.isEmpty() ? "" : "/" + StringUtils.getReadableList(this.components, "/");
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o instanceof Path) {
         Path path = (Path)o;
         // Paths compare only their resolved components; componentsUnresolved plays no part in
         // equality or the hash code.
         return this.components.equals(path.components);
      } else {
         return false;
      }
   }

   public int hashCode() {
      return this.components.hashCode();
   }
}
