package com.valrotra.client.specification;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.RepositoryNode;

/**
 * Documentation shared by all commands implemented by one class; a command specification inherits
 * the groups of its implementing class and of its superclasses.
 */
public class GroupSpecification extends ElementContainer
{
   private final CommandSpecification command;
   private final String ref;

   public GroupSpecification(CommandSpecification command, String ref)
   {
      this.command = command;
      this.ref = ref;
   }

   /**
    * Without a node the group is read from the repository entry "documentation.group.<ref>".
    */
   @Override
   public void load(RepositoryNode repository, CfgNode cfgNode)
   {
      // For example ref "x" reads the entry "documentation.group.x"; a given node is used as it is
      // and ref is ignored.
      super.load(repository, cfgNode == null ? repository.getChild("documentation.group." + ref) : cfgNode);
   }

   public boolean isGroup()
   {
      return true;
   }

   public String getName()
   {
      return ref;
   }

   public String toString()
   {
      // Names the group and its command, as in "group(x) of " followed by the command.
      return "group(" + getName() + ") of " + command;
   }
}
