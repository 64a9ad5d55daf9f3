/*
 * Tracks a command's "dialog" configuration together with the command's dialog path. Documentation
 * keeps the local node for export. The description text is read from the referenced node when a
 * ref resolves, and otherwise from the local node. A command uses the element when its
 * configuration has a "dialog" child. Loading usage stores that child and the dialog path, and the
 * usage memento carries both.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

public class DialogElement extends AbstractElement
{
   private CfgNode node;
   private CfgNode usageNode;

   private String description = "";
   private String dialogPath;

   public DialogElement(IElementContext containingContext)
   {
      super(containingContext);
   }

   public boolean isUsed(Command command, String name)
   {
      return hasNode(command, "dialog");
   }

   /**
    * The referenced node wins for the description, but the stored node is still the local one, so
    * export reflects the local node.
    */
   protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode referencedNode)
   {
      this.node = node;
      init(referencedNode == null ? node : referencedNode);
   }

   protected void doLoadUsage(Command command, String name)
   {
      usageNode = getNode(command, "dialog");
      dialogPath = command.getDialogPath();
   }

   /**
    * Without a "description" child, the current description is left unchanged.
    */
   private void init(CfgNode node)
   {
      if(node == null) return;

      if(node.hasChild("description"))
      {
         setDescription(node.getChild("description").getValue());
      }
   }

   /**
    * With no local node, a node is built from the description: "Opens editor" gives a "dialog"
    * node with a "description" child, while an empty description gives a bare "dialog" node.
    */
   public CfgNode createDocumentationNode()
   {
      if(node == null)
      {
         ListNode node = new ListNode("dialog");
         addValueNode(node, "description", getDescription());
         return node;
      }
      return node.copy(null);
   }

   public CfgNode createUsageNode()
   {
      if(usageNode == null) return null;
      return usageNode.copy(null);
   }

   public String getName()
   {
      return "dialog";
   }

   public String getType()
   {
      return "element";
   }

   private void setDescription(String description)
   {
      this.description = description == null ? "" : description;
   }

   public String getDescription()
   {
      return description;
   }

   public String getDialogPath()
   {
      return dialogPath;
   }

   protected IUsageMemento doClear()
   {
      // Both dialogPath and usageNode are saved and cleared.
      Memento memento = new Memento(dialogPath);
      memento.usageNode = usageNode;
      dialogPath = null;
      usageNode = null;
      return memento;

   }

   /**
    * The memento must be this class's Memento; the cast fails for any other type.
    */
   protected void doRestore(IUsageMemento usage)
   {
      this.dialogPath = ((Memento)usage).dialogPath;
      this.usageNode = ((Memento)usage).usageNode;
   }

   private static class Memento implements IUsageMemento
   {
      String dialogPath;
      CfgNode usageNode;

      public Memento(String dialogPath)
      {
         this.dialogPath = dialogPath;
      }

      public boolean isUsed()
      {
         return true;
      }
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
