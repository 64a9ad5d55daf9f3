/*
 * Holds a plain description text for documentation only. isUsed always returns false, so loadUsage
 * never calls doLoadUsage, and all usage hooks throw IllegalStateException. Documentation loads
 * the text from the node's value and exports it as a "description" node. The memento captures the
 * text so it can be restored.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

public class DescriptionElement extends AbstractElement
{
   /**
    * Never null, because the setter maps null to an empty string.
    */
   private String description = "";

   public DescriptionElement(IElementContext containingContext)
   {
      super(containingContext);
   }

   public boolean isUsed(Command command, String name)
   {
      return false;
   }

   public CfgNode createDocumentationNode()
   {
      ListNode node = new ListNode("description");
      node.setValue(getDescription());
      return node;
   }

   public CfgNode createUsageNode()
   {
      return null;
   }

   /**
    * Expects a non-null node; only the local node's value is used, and the referenced node is
    * ignored.
    */
   protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode referencedNode)
   {
      setDescription(node.getValue());
   }

   /**
    * Unreachable through loadUsage, since isUsed is always false.
    */
   protected void doLoadUsage(Command command, String name)
   {
      throw new IllegalStateException("DescriptionElement is not usable");
   }

   public String getName()
   {
      return "description";
   }

   public String getType()
   {
      return "element";
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description == null ? "" : description;
   }

   /**
    * clearUsage returns early while used is false, so this throws only if the used flag has been
    * forced on.
    */
   protected IUsageMemento doClear()
   {
      throw new IllegalStateException("DescriptionElement is not usable");
   }

   protected void doRestore(IUsageMemento usage)
   {
      throw new IllegalStateException("DescriptionElement is not usable");
   }

   protected IDocumentationMemento createDocumentation()
   {
      return new Documentation(description);
   }

   public void doRestore(IDocumentationMemento documentation)
   {
      setDescription(((Documentation)documentation).description);
   }

   private static class Documentation implements IDocumentationMemento
   {
      String description;

      public Documentation(String description)
      {
         this.description = description;
      }

      public boolean isDocumented()
      {
         return true;
      }
   }
}
