/*
 * Tracks a command's "display" configuration. A command uses it when its configuration has a
 * "display" child. Loading usage stores that child and copies its name, icon, smallicon and
 * description attributes into fields. Documentation keeps the local node and exports it, or an
 * empty "display" node when none was loaded. Only the usage node goes into the usage memento; the
 * attribute fields are not part of it.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

public class DisplayElement extends AbstractElement
{
   private CfgNode node;
   private CfgNode usageNode;

   /**
    * These stay null until set. The setters map null to an empty string, and usage loading only
    * sets attributes that are present.
    */
   private String nameAttribute;
   private String iconAttribute;
   private String smallIconAttribute;
   private String descriptionAttribute;

   public DisplayElement(IElementContext containingContext)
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

   public boolean isUsed(Command command, String name)
   {
      return hasNode(command, "display");
   }

   protected void doLoadUsage(Command command, String name)
   {
      // isUsed has already confirmed the "display" child exists, so usageNode is expected to be
      // non-null here.
      usageNode = getNode(command, "display");

      // Each attribute is copied only when present, so an absent attribute keeps whatever value
      // the field already had.
      if(usageNode.hasAttribute("name"))
      {
         setNameAttribute(usageNode.getAttribute("name"));
      }
      if(usageNode.hasAttribute("icon"))
      {
         setIconAttribute(usageNode.getAttribute("icon"));
      }
      if(usageNode.hasAttribute("smallicon"))
      {
         setSmallIconAttribute(usageNode.getAttribute("smallicon"));
      }
      if(usageNode.hasAttribute("description"))
      {
         setDescriptionAttribute(usageNode.getAttribute("description"));
      }
   }

   public CfgNode createDocumentationNode()
   {
      if(node == null) return new ListNode("display");
      return node.copy(null);
   }

   public CfgNode createUsageNode()
   {
      if(usageNode == null) return null;
      return usageNode.copy(null);
   }

   public String getName()
   {
      return "display";
   }

   public CfgNode getUsageNode()
   {
      return usageNode;
   }

   /**
    * Only the usage node is saved and cleared; the attribute fields keep their values through
    * clearing and restoring.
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

   public void setNameAttribute(String name)
   {
      this.nameAttribute = name == null ? "" : name;
   }

   public void setIconAttribute(String iconPath)
   {
      this.iconAttribute = iconPath == null ? "" : iconPath;
   }

   public void setSmallIconAttribute(String smallIconPath)
   {
      this.smallIconAttribute = smallIconPath == null ? "" : smallIconPath;
   }

   public void setDescriptionAttribute(String description)
   {
      this.descriptionAttribute = description == null ? "" : description;
   }

   public String getDescriptionAttribute()
   {
      return descriptionAttribute;
   }

   public String getIconAttribute()
   {
      return iconAttribute;
   }

   public String getNameAttribute()
   {
      return nameAttribute;
   }

   public String getSmallIconAttribute()
   {
      return smallIconAttribute;
   }
}
