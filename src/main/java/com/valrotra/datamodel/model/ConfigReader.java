/*
 * Reads a metamodel from a configuration tree and writes one back. Loading makes two passes over
 * the "class" children. The first creates a type element with its attributes for each class id.
 * The second links each type to the parent named by a parent attribute or by a parent child's ref,
 * and takes the single type without a parent as the root. An optional "defaultattribute" child
 * supplies values for attributes that class nodes leave out. Writing emits that default first,
 * then one class node per type, with its attributes sorted by name.
 */
package com.valrotra.datamodel.model;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.KeyFilter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReader {
   private static final Logger log = LoggerFactory.getLogger(ConfigReader.class);
   public static final String PARENT_ELEMENT = "parent";
   public static final String REF_ATTRIBUTE = "ref";
   private static final String DEFAULT_ATTRIBUTE_ELEMENT = "defaultattribute";
   private static final String PARENT_ATTRIBUTE = "parent";

   /**
    * A null input is rejected with IllegalStateException. Load failures reported as
    * AdapterException, such as no root or two roots, are wrapped in CfgRuntimeException.
    */
   public static MutableMetaModel loadModel(CfgNode configuration) {
      if (configuration == null) {
         throw new IllegalStateException("CfgNode == null");
      }
      try {
         AttributeElement defaultAttribute;
         if (configuration.hasChild(DEFAULT_ATTRIBUTE_ELEMENT)) {
            // The default is read without a default of its own, so any property it leaves out
            // keeps the value set by the DefaultAttributeElement constructor.
            defaultAttribute = AttributeElementConverter.readFromCfgNode(configuration.getChild(DEFAULT_ATTRIBUTE_ELEMENT), null);
         }
         else {
            defaultAttribute = null;
         }
         MutableTypeElement rootElement = loadConfig(configuration, defaultAttribute);
         return new DefaultMetaModel(rootElement);
      }
      catch (AdapterException e) {
         throw new CfgRuntimeException("Failed to read model file", e);
      }
   }

   /**
    * Second-pass visitor that shares the map filled by the first pass. It stores an
    * AdapterException in a field instead of throwing it, skips all later nodes once one is stored,
    * and leaves loadConfig to rethrow it.
    */
   private static class RootCollectingVisitor implements NodeVisitor {
      MutableTypeElement root = null;
      AdapterException exception = null;
      final Map<String, MutableTypeElement> classElements;

      public RootCollectingVisitor(Map<String, MutableTypeElement> classElements) {
         this.classElements = classElements;
      }

      @Override
      public void visit(CfgNode typeCfg) {
         if (this.exception != null) {
            return;
         }
         String elementName = typeCfg.getAttribute("id");
         MutableTypeElement typeElement = classElements.get(elementName);
         String parentName;
         // A parent attribute takes precedence over a parent child element when a class has both.
         if (typeCfg.hasAttribute(PARENT_ATTRIBUTE)) {
            parentName = typeCfg.getAttribute(PARENT_ATTRIBUTE);
         }
         else if (typeCfg.hasChild(PARENT_ELEMENT)) {
            CfgNode parentNode = typeCfg.getChild(PARENT_ELEMENT);
            parentName = parentNode.getAttribute(REF_ATTRIBUTE);
         }
         else {
            // A class with no parent is a root candidate; a second candidate records an error that
            // names both candidates.
            if (this.root != null) {
               this.exception = new AdapterException("Metamodel has more than one root typeCfg " + this.root + " " + typeElement);
               return;
            }
            this.root = typeElement;
            return;
         }
         if (this.exception != null) {
            return;
         }
         MutableTypeElement parent = this.classElements.get(parentName);
         if (parent == null) {
            // An unknown parent name is thrown at once as IllegalArgumentException instead of
            // being stored, so it leaves loadModel unwrapped.
            throw new IllegalArgumentException("Could not find parent " + parentName);
         }
         // Linking happens only after the first pass has created every type, so a class may name a
         // parent that is declared later in the file.
         parent.addSubElement(typeElement);
      }
   }

   private static MutableTypeElement loadConfig(CfgNode configuration, AttributeElement defaultAttribute) throws AdapterException {
      Map<String, MutableTypeElement> classElements = new HashMap<>();
      // First pass: icon defaults to null and display defaults to the id. A repeated id replaces
      // the earlier map entry, so both nodes resolve to the later element.
      configuration.visitChildren(new KeyFilter("class"), typeCfg -> {
         String name = typeCfg.getAttribute("id");
         String icon = typeCfg.getAttribute("icon", null);
         String display = typeCfg.getAttribute("display", name);
         MutableTypeElement typeElement = new DefaultTypeElement(name, display, icon);
         loadAttributes(typeCfg, typeElement, defaultAttribute);
         classElements.put(name, typeElement);
      });

      // The second pass must follow the first, because the visitor looks up both the type and its
      // parent in the map by id.
      RootCollectingVisitor visitor = new RootCollectingVisitor(classElements);
      configuration.visitChildren(new KeyFilter("class"), visitor);
      if (visitor.exception != null) {
         throw visitor.exception;
      }
      if (visitor.root == null) {
         throw new AdapterException("Metamodel has no root node.");
      }
      return visitor.root;
   }

   /**
    * Attributes are read against the shared default, so each attribute node needs only the
    * properties that differ from it.
    */
   static void loadAttributes(CfgNode classCfg, final MutableTypeElement typeElement, AttributeElement defaultAttribute) {
      classCfg.visitChildren(new KeyFilter("attribute"), attributeNode -> {
         MutableAttributeElement attribute = AttributeElementConverter.readFromCfgNode(attributeNode, defaultAttribute);
         typeElement.addAttribute(attribute);
      });
   }

   /**
    * Writes one class node. The icon is written only when it is non-null, display only when it
    * differs from the name, and parent only when there is a super type. Sorting by name gives a
    * stable attribute order. If sorting throws, for example on a null name, the error is logged
    * and the collection's own order is kept.
    */
   private static CfgNode generateTypeElement(TypeElement element, AttributeElement defaultAttribute) {
      CfgNode node = new ListNode("class", null);
      String name = element.getName();
      node.setAttribute("id", name);

      String icon = element.getIcon();
      if (icon != null) {
         node.setAttribute("icon", icon);
      }

      String display = element.getDisplay();
      if (!Objects.equals(name, display)) {
         node.setAttribute("display", display);
      }

      TypeElement superType = element.getSuperType();
      if (superType != null) {
         node.setAttribute(PARENT_ATTRIBUTE, superType.getName());
      }

      Collection<? extends AttributeElement> attributes = element.getAttributes();
      try {
         List<AttributeElement> sortedAttributes = new ArrayList<>(attributes);
         sortedAttributes.sort(Comparator.comparing(AttributeElement::getName));
         attributes = sortedAttributes;
      }
      catch (Throwable e) {
         log.error("Error sorting attribute types, continue with unsorted attributes", e);
      }

      for (AttributeElement attribute : attributes) {
         CfgNode attributeNode = AttributeElementConverter.writeToCfgNode(attribute, defaultAttribute);
         node.addChild(attributeNode);
      }

      return node;
   }

   public static CfgNode generateConfig(MetaModel model) {
      return generateConfig(model.getAllTypeElements());
   }

   public static CfgNode generateConfig(Collection<? extends TypeElement> allTypeElements) {
      CfgNode modelNode = new ListNode("model");
      // The default written out is a fresh DefaultAttributeElement, and every attribute is
      // compared against it. Its own node is written with no default, so all of its properties
      // appear, and loadModel reads that node back as the default for the same comparison.
      AttributeElement defaultAttribute = new DefaultAttributeElement("", "", "");
      CfgNode defaultAttributeNode = AttributeElementConverter.writeToCfgNode(defaultAttribute, DEFAULT_ATTRIBUTE_ELEMENT, null);
      modelNode.addChild(defaultAttributeNode);
      // Types are written in the collection's order; a parent need not come before its children,
      // because loading links them in a second pass.
      for (TypeElement typeElement : allTypeElements) {
         modelNode.addChild(generateTypeElement(typeElement, defaultAttribute));
      }
      return modelNode;
   }

}
