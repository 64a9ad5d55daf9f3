/*
 * Keeps the "form" element as raw configuration nodes: the documentation node given on load, and
 * the usage node taken from a command's "form" child. Both are handed out as copies made by
 * copy(null). Clearing the usage moves the current node into a memento and sets the field to null;
 * restoring puts that node back.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

/**
 * The "form" element. Its documentation and usage nodes are kept as given and copied on output.
 */
public class FormElement extends AbstractElement
{
   private CfgNode node;
   private CfgNode usageNode;

   public FormElement(IElementContext containingContext)
   {
      super(containingContext);
   }

   protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode referencedNode)
   {
      // Only the node itself is kept; repository and referencedNode are not read.
      this.node = node;
   }

   public CfgNode createDocumentationNode()
   {
      // With no documentation loaded, an empty "form" node stands in.
      if(node == null) return new ListNode("form");
      return node.copy(null);
   }

   public CfgNode createUsageNode()
   {
      // Null means the command configuration has no form child.
      if(usageNode == null) return null;
      return usageNode.copy(null);
   }

   protected void doLoadUsage(Command command, String name)
   {
      usageNode = getNode(command, "form");
   }

   public boolean isUsed(Command command, String name)
   {
      return hasNode(command, "form");
   }

   public String getName()
   {
      return "form";
   }

   protected IUsageMemento doClear()
   {
      // The memento holds the node even when it is null, so restoring it returns the element to
      // that same state.
      Memento memento = new Memento(usageNode);
      usageNode = null;
      return memento;
   }

   protected void doRestore(IUsageMemento usage)
   {
      // The cast needs a memento made by doClear of this class.
      this.usageNode = ((Memento)usage).usageNode;
   }

   @Override
   public String getType()
   {
      return "element";
   }

   private static class Memento implements IUsageMemento
   {
      CfgNode usageNode;

      public Memento(CfgNode usageNode)
      {
         this.usageNode = usageNode;
      }

      public boolean isUsed()
      {
         return true;
      }
   }

   protected IDocumentationMemento createDocumentation()
   {
      return new Documentation();
   }

   /**
    * Nothing to restore, as the documentation memento carries no state.
    */
   public void doRestore(IDocumentationMemento documentation)
   {
   }

   private static class Documentation implements IDocumentationMemento
   {
      public boolean isDocumented()
      {
         return true;
      }
   }
}
