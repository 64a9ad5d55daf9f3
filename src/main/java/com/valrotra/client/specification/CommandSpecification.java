/*
 * Builds the documentation and usage model for one command. load first adds documentation groups
 * found for each class in the hierarchy of the command's implementing class, then runs the
 * inherited container loading. After that it records usage for the standard display, dialog,
 * target, form and context elements and for every parameter the command has set. createNode writes
 * the registered elements sorted by key, followed by the unknown elements, under a "documentation"
 * node.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CommandSpecification extends ElementContainer
{
   private static Logger log = Logger.getLogger(CommandSpecification.class);

   private Command command;

   public CommandSpecification(Command command)
   {
      this.command = command;
   }

   public void load(RepositoryNode repository, CfgNode cfgNode)
   {
      // The usage checks below read the command configuration, so loading without one is rejected
      // up front.
      if(command.getConfiguration() == null)
      {
         throw new IllegalArgumentException
            ("no initialized command configuration available");
      }
      // A failure while loading groups is logged and swallowed, so the command's own documentation
      // still loads; the stack trace is logged only when debug is enabled.
      try
      {
         loadInheritedGroups(repository);
      }
      catch (Throwable e)
      {
         if(log.isDebugEnabled())
         {
            log.error("Error loading documentation group for: " + command, e);
         }
         else
         {
            log.error("Error loading documentation group for: " + command);
            log.error(e.getMessage());
         }
      }
      super.load(repository, cfgNode);
      // An already-registered standard parameter is reused; otherwise a fresh element is tried,
      // and it is registered only if the command uses it.
      DisplayElement displayElement = (DisplayElement) getStandardParameter("display");
      loadUsage(displayElement == null ? new DisplayElement(this) : displayElement, "display");
      DialogElement dialogElement = (DialogElement) getStandardParameter("dialog");
      loadUsage(dialogElement == null ? new DialogElement(this) : dialogElement, "dialog");
      TargetElement targetElement = (TargetElement) getStandardParameter("target");
      loadUsage(targetElement == null ? new TargetElement(this) : targetElement, "target");
      FormElement formElement = (FormElement) getStandardParameter("form");
      loadUsage(formElement == null ? new FormElement(this) : formElement, "form");
      ContextElement contextElement = (ContextElement) getStandardParameter("context");
      loadUsage(contextElement == null ? new ContextElement(this) : contextElement, "context");

      // Each parameter name reuses an existing nameable parameter or adds a new one, then records
      // the command's usage on it.
      Properties usedParameters = command.getParameter().getParameter();
      for(String name : usedParameters.stringPropertyNames())
      {
         (hasNameableParameter(name) ? getNameableParameter(name) : addNameableParameter(name)).loadUsage(command, name);
      }
   }

   /**
    * Usage is checked on the candidate first, so an unused fresh element is never registered. If
    * the container already holds an element with the same key, usage is loaded onto that stored
    * element instead.
    */
   private void loadUsage(AbstractElement newElement, String name)
   {
      if(!newElement.isUsed(command, name)) return;
      AbstractElement element = contains(newElement) ? get(getKey(newElement)) : newElement;
      element.loadUsage(command, name);
      register(element);
   }

   /**
    * A missing or blank "class" attribute means no groups. A class that cannot be loaded throws
    * ClassNotFoundException, which load catches.
    */
   private void loadInheritedGroups(RepositoryNode repository) throws ClassNotFoundException
   {
      String implementingClassName = command.getConfiguration().getCfgNode().getAttribute("class", "");
      if(implementingClassName.trim().equals(""))
      {
         return;
      }

      Class implementingClass = CommandFactory.getInstance().getResourceLoader().classForName(implementingClassName);
      ArrayList<Class> classLine = getClassLine(implementingClass);

      // Groups are added from the top of the hierarchy down. For C extends B extends A, groups for
      // A, then B, then C are added, each only if "documentation.group.<class name>" exists.
      for(Class clazz : classLine)
      {
         String ref = clazz.getName();
         if(repository.hasChild("documentation.group." + ref))
         {
            GroupSpecification group = new GroupSpecification(this, ref);
            group.load(repository, null);
            add(group);
         }
      }
   }

   /**
    * Object itself is excluded and interfaces are not walked; each superclass is inserted at the
    * front, so the list ends with the given class.
    */
   private ArrayList<Class> getClassLine(Class clazz)
   {
      ArrayList<Class> result = new ArrayList<Class>();
      Class currentClass = clazz;

      while((currentClass != null) && (currentClass != Object.class))
      {
         result.add(0, currentClass);
         currentClass = currentClass.getSuperclass();
      }
      return result;
   }

   public CfgNode createNode()
   {
      CfgNode specificationNode = new ListNode("documentation");
      // Sorting the keys gives a stable element order in the exported node.
      ArrayList<String> list = new ArrayList<String>(elements.keySet());
      Collections.sort(list);

      for(String name : list)
      {
         addIfNecessary(elements.get(name), specificationNode);
      }
      for(UnknownElement element : unknownElements)
      {
         addIfNecessary(element, specificationNode);
      }
      return specificationNode;
   }

   public boolean isGroup()
   {
      return false;
   }

   public String getName()
   {
      return getCommand().getCommandKey().toString();
   }

   public Command getCommand()
   {
      return command;
   }

   public String toString()
   {
      return "command(" + getName() + ")";
   }
}
