/*
 * Models one element of a command specification and tracks two separate states: whether
 * documentation has been loaded for it and whether a command uses it. loadDocumentation reads an
 * optional "ref" attribute from the given node and resolves it in the repository. It then passes
 * both the local node and the referenced node to the subclass hook. loadUsage first asks the
 * subclass whether the command uses the element, and only then loads usage. Both states can be
 * captured in memento objects and restored later, with subclasses supplying and accepting their
 * own state through the abstract hooks.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

import java.util.ArrayList;

public abstract class AbstractElement implements IElement
{
   /**
    * Only read and written through the package accessors below; no logic in this class depends on
    * it.
    */
   private AbstractElement overridden;
   protected boolean used = false;
   protected boolean documented = false;

   /**
    * After loadDocumentation, reference is true exactly when ref is non-null.
    */
   private boolean reference = false;
   private String ref = null;

   private IElementContext containingContext;

   protected AbstractElement(IElementContext containingContext)
   {
      this.containingContext = containingContext;
   }

   public IElementContext getContext()
   {
      return containingContext;
   }

   public boolean isReference()
   {
      return reference;
   }

   public boolean isDocumented()
   {
      return documented;
   }

   public boolean isUsed()
   {
      return used;
   }

   public boolean isRenameable()
   {
      return false;
   }

   /**
    * Decides from the command's configuration whether this element applies. loadUsage checks it
    * first, so doLoadUsage only runs for used elements.
    */
   protected abstract boolean isUsed(Command command, String name);

   /**
    * Returns false when there is no repository, so getReferencedNode throws instead of
    * dereferencing null.
    */
   private boolean isRefAvailable(RepositoryNode repository, String ref)
   {
      return (repository != null) && repository.hasChild(getRid(ref));
   }

   /**
    * Non-reference elements yield null. Otherwise the node is looked up under prefix plus ref:
    * with the default prefix, name "dialog" and ref "std", the path is "documentation.dialog.std".
    * A missing node raises CfgRuntimeException.
    */
   protected CfgNode getReferencedNode(RepositoryNode repository)
   {
      if(!reference) return null;
      if(!isRefAvailable(repository, ref))
      {
         throw new CfgRuntimeException
         (repository, "No documentation element found for " + getRid(ref));
      }
      return repository.getChild(getRid(ref));
   }

   private String getRid(String ref)
   {
      return getReferencePrefix() + "." + ref;
   }

   private String getDescription()
   {
      // Renameable elements are labelled "parameter <name>". This class returns false from
      // isRenameable, so only subclasses that override it get the prefix.
      return isRenameable() ? "parameter " + getName() : getName();
   }

   AbstractElement getOverridden()
   {
      return overridden;
   }

   void setOverridden(AbstractElement overridden)
   {
      this.overridden = overridden;
   }

   /**
    * While unused, returns an UnusedMemento without calling doClear. Otherwise the subclass
    * snapshots and drops its usage state before the flag is reset.
    */
   IUsageMemento clearUsage()
   {
      if(!used) return new UnusedMemento();
      IUsageMemento iUsageMemento = doClear();
      used = false;
      return iUsageMemento;
   }

   /**
    * An unused memento clears the current usage. A used memento goes to doRestore, which
    * subclasses cast to their own memento type, so it must come from the same element class.
    */
   void setUsage(IUsageMemento usage)
   {
      if(!usage.isUsed())
      {
         clearUsage();
         return;
      }
      doRestore(usage);
      this.used = true;
   }

   IDocumentationMemento getDocumentation()
   {
      if(!documented) return new UndocumentedMemento();
      return createDocumentation();
   }

   /**
    * An undocumented memento is simply ignored here; unlike setUsage, it does not reset the
    * documented flag.
    */
   void setDocumentation(IDocumentationMemento documentation)
   {
      if(!documentation.isDocumented()) return;
      doRestore(documentation);
      this.documented = true;
   }

   void setDocumented(boolean documented)
   {
      this.documented = documented;
   }

   void setUsed(boolean used)
   {
      this.used = used;
   }

   /**
    * A null node resets the reference state, but the subclass hook still runs with a null node and
    * documented still becomes true. If ref cannot be resolved, the exception is thrown before
    * documented is set.
    */
   final void loadDocumentation(CfgNode node, RepositoryNode repository)
   {
      if(node == null)
      {
         this.ref = null;
         this.reference = false;
      }
      else
      {
         ref = node.getAttribute("ref", null);
         this.reference = ref != null;
      }

      doLoadDocumentation(repository, node, getReferencedNode(repository));
      documented = true;
   }

   final void loadUsage(Command command, String name)
   {
      if(!isUsed(command, name)) return;
      doLoadUsage(command, name);
      used = true;
   }

   public String toString()
   {
      return getString();
   }

   /**
    * Flags are collected in the order documented, used, reference, and joined inside brackets,
    * followed by "@" and the context.
    */
   protected String getString()
   {
      ArrayList<String> data = new ArrayList<String>();

      if(isDocumented())
      {
         data.add("documented");
      }
      if(isUsed())
      {
         data.add("used");
      }
      if(isReference())
      {
         data.add("reference");
      }
      return getDescription()  + "[" + StringUtils.getReadableList(data, ", ") + "]@" + getContext();
   }

   /**
    * Subclasses can override this to change where referenced documentation is looked up.
    */
   protected String getReferencePrefix()
   {
      return "documentation." + getName();
   }

   protected String getRef()
   {
      return ref;
   }

   /**
    * Both methods look only at direct children of the command's configuration node.
    */
   protected boolean hasNode(Command command, String key)
   {
      return command.getConfiguration().getCfgNode().hasChild(key);
   }

   protected CfgNode getNode(Command command, String key)
   {
      return command.getConfiguration().getCfgNode().getChild(key);
   }

   /**
    * Null or whitespace-only values add no child, so empty fields are left out of the exported
    * node.
    */
   protected void addValueNode(CfgNode parent, String key, String value)
   {
      if((value == null) || value.trim().equals("")) return;
      CfgNode name = new ListNode(key);
      name.setValue(value);
      parent.addChild(name);
   }

   protected abstract IDocumentationMemento createDocumentation();

   protected abstract void doRestore(IDocumentationMemento documentation);

   protected abstract IUsageMemento doClear();

   protected abstract void doRestore(IUsageMemento usage);

   protected abstract void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode referencedNode);

   protected abstract void doLoadUsage(Command command, String name);
}
