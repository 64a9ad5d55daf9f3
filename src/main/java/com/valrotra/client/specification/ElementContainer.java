package com.valrotra.client.specification;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.RepositoryNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the elements documented for a command or a documentation group. Standard elements are
 * keyed by their name, named parameters by "parameter." and their name; children of the
 * documentation that are no known element are kept as unknown elements.
 */
public abstract class ElementContainer implements IElementContext
{
   /**
    * The prefix keeps named parameters apart from standard elements, so a parameter called
    * "display" does not replace the display element.
    */
   private static final String PARAMETER_KEY_PREFIX = "parameter.";

   protected final Map<String, AbstractElement> elements = new HashMap<String, AbstractElement>();

   protected final List<UnknownElement> unknownElements = new ArrayList<UnknownElement>();

   /**
    * Loads one element for each child of the documentation node. An element registered before, for
    * example from an inherited group, is overridden by the one loaded here.
    */
   public void load(RepositoryNode repository, CfgNode cfgNode)
   {
      for(CfgNode child : cfgNode.getChildren())
      {
         AbstractElement element = createElement(child.getKey());
         if(element == null)
         {
            UnknownElement unknownElement = new UnknownElement(this);
            unknownElement.loadDocumentation(child, repository);
            // Unknown children go into a list, so several with the same key are all kept.
            unknownElements.add(unknownElement);
         }
         else
         {
            element.loadDocumentation(child, repository);
            // Registered only after loading the documentation, since the key is built from the
            // element's name.
            register(element);
         }
      }
   }

   private AbstractElement createElement(String key)
   {
      switch(key)
      {
         case "display":
            return new DisplayElement(this);
         case "dialog":
            return new DialogElement(this);
         case "target":
            return new TargetElement(this);
         case "form":
            return new FormElement(this);
         case "context":
            return new ContextElement(this);
         case "description":
            return new DescriptionElement(this);
         case "parameter":
            return new ParameterElement(this);
         default:
            return null;
      }
   }

   /**
    * Takes over the elements of an inherited group; elements registered later override them.
    */
   protected void add(ElementContainer group)
   {
      for(AbstractElement element : group.elements.values())
      {
         register(element);
      }
   }

   protected void register(AbstractElement element)
   {
      String key = getKey(element);
      AbstractElement present = elements.get(key);
      // Registering the same instance again does not mark it as overriding itself.
      if((present != null) && (present != element))
      {
         // Only the latest element stays in the map; it keeps a link to the one it replaces.
         element.setOverridden(present);
      }
      elements.put(key, element);
   }

   protected String getKey(AbstractElement element)
   {
      return element.isRenameable() ? PARAMETER_KEY_PREFIX + element.getName() : element.getName();
   }

   protected boolean contains(AbstractElement element)
   {
      return elements.containsKey(getKey(element));
   }

   protected AbstractElement get(String key)
   {
      return elements.get(key);
   }

   /**
    * The standard element of the given name ("display", "dialog", ...), or null.
    */
   protected AbstractElement getStandardParameter(String name)
   {
      // Looked up without the prefix, so named parameters are never returned here.
      return elements.get(name);
   }

   protected boolean hasNameableParameter(String name)
   {
      return elements.containsKey(PARAMETER_KEY_PREFIX + name);
   }

   protected ParameterElement getNameableParameter(String name)
   {
      // Null when no parameter of that name is registered.
      return (ParameterElement) elements.get(PARAMETER_KEY_PREFIX + name);
   }

   /**
    * Registers an undocumented parameter of the given name.
    */
   protected ParameterElement addNameableParameter(String name)
   {
      ParameterElement parameter = new ParameterElement(this, name);
      register(parameter);
      return parameter;
   }

   /**
    * Writes the element's documentation into the node when this container documents or uses it;
    * elements inherited from a group and not used are left to the group.
    */
   protected void addIfNecessary(AbstractElement element, CfgNode specificationNode)
   {
      // Elements of another context, such as an inherited group, are written only when used here.
      if((element.getContext() != this) && !element.isUsed()) return;
      CfgNode node = element.createDocumentationNode();
      // An element may produce no documentation node; nothing is added then.
      if(node != null)
      {
         specificationNode.addChild(node);
      }
   }
}
