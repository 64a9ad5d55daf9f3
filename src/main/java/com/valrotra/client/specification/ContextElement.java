/*
 * Represents a command's "context" configuration. A command uses it when its configuration has a
 * "context" child, and that child is kept as the usage node and exported. Documentation keeps the
 * local node as it was given and exports it, or an empty "context" node when none was loaded. The
 * documentation memento carries no data.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

public class ContextElement extends AbstractElement
{
   private CfgNode node;
   private CfgNode usageNode;

   public ContextElement(IElementContext containingContext)
   {
      super(containingContext);
   }

   /**
    * The referenced node is ignored; only the local node is kept.
    */
   protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode referencedNode)
   {
      this.node = node;
   }

   public CfgNode createDocumentationNode()
   {
      // With no documentation node, an empty "context" node is returned.
      if(node == null) return new ListNode("context");
      return node.copy(null);
   }

   public CfgNode createUsageNode()
   {
      if(usageNode == null) return null;
      return usageNode.copy(null);
   }

   protected void doLoadUsage(Command command, String name)
   {
      usageNode = getNode(command, "context");
   }

   public boolean isUsed(Command command, String name)
   {
      return hasNode(command, "context");
   }

   public String getName()
   {
      return "context";
   }

   public CfgNode getUsageNode()
   {
      return usageNode;
   }

   /**
    * The saved memento keeps the usage node so setUsage can put it back after clearing.
    */
   protected IUsageMemento doClear()
   {
      Memento memento = new Memento(usageNode);
      usageNode = null;
      return memento;
   }

   protected void doRestore(IUsageMemento usage)
   {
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
    * Nothing to restore, because the documentation memento carries no state.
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
