/*
 * Converts attribute descriptions between three forms: AttributeElement objects, configuration
 * nodes and AttributeType objects. Each supported property is described once by a Property object
 * that holds its element getter and setter, its node attribute name and reader, and its
 * AttributeType setter. Every public method loops over the shared PROPERTIES array and then
 * recurses into the table columns. A default attribute lets reading fill in node attributes that
 * are absent and lets writing leave out values equal to the default. The name sits outside the
 * property list and is handled separately by each method.
 */
package com.valrotra.datamodel.model;

import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class AttributeElementConverter {
   /**
    * Keeps the five accessors of one property together, so that copying, reading, writing and
    * converting all use the same getter and the same node attribute name. T is the value type, for
    * example Integer for length or Boolean for hidden.
    */
   private static class Property<T> {
      private final Function<AttributeElement, T> elementGetter;
      private final BiConsumer<MutableAttributeElement, T> elementSetter;
      private final String nodeAttribute;
      private final BiFunction<CfgNode, String, T> nodeGetter;
      private final BiConsumer<AttributeType, T> typeSetter;

      private Property(Function<AttributeElement, T> elementGetter, BiConsumer<MutableAttributeElement, T> elementSetter,
            String nodeName, BiFunction<CfgNode, String, T> nodeGetter, BiConsumer<AttributeType, T> typeSetter) {
         this.elementGetter = elementGetter;
         this.elementSetter = elementSetter;
         this.nodeAttribute = nodeName;
         this.nodeGetter = nodeGetter;
         this.typeSetter = typeSetter;
      }

      private void setElementValueFromElement(AttributeElement source, MutableAttributeElement target) {
         T value = this.elementGetter.apply(source);
         this.elementSetter.accept(target, value);
      }

      /**
       * An explicit node attribute wins, then the default attribute's value. With neither, the
       * target keeps whatever value the DefaultAttributeElement constructor gave it.
       */
      private void setElementValueFromCfgNode(CfgNode source, MutableAttributeElement target, AttributeElement defaultAttribute) {
         if (source.hasAttribute(this.nodeAttribute)) {
            T value = this.nodeGetter.apply(source, this.nodeAttribute);
            this.elementSetter.accept(target, value);
         }
         else if (defaultAttribute != null) {
            T value = this.elementGetter.apply(defaultAttribute);
            this.elementSetter.accept(target, value);
         }
      }

      private void setNodeValueFromElement(AttributeElement source, CfgNode target, AttributeElement defaultAttribute) {
         T value = this.elementGetter.apply(source);
         // With a default, only values that differ from it are written. For example, length 20
         // against a default of 0 writes length="20", while length 0 writes nothing.
         // Objects.equals treats two nulls as equal, so a null value whose default is also null is
         // omitted.
         if (defaultAttribute == null || !Objects.equals(value, this.elementGetter.apply(defaultAttribute))) {
            target.setAttribute(this.nodeAttribute, String.valueOf(value));
         }
      }

      private void setTypeValueFromElement(AttributeElement source, AttributeType target) {
         T value = this.elementGetter.apply(source);
         this.typeSetter.accept(target, value);
      }
   }

   private static final Property<String> Type = new Property<>(AttributeElement::getType,
         MutableAttributeElement::setType,
         "type",
         CfgNode::getAttribute,
         AttributeType::setType);

   private static final Property<String> Label = new Property<>(AttributeElement::getLabel,
         MutableAttributeElement::setLabel, "label", CfgNode::getAttribute, AttributeType::setLabel);

   private static final Property<String> CollectionType = new Property<>(AttributeElement::getCollectionType,
         MutableAttributeElement::setCollectionType,  "collectionType", CfgNode::getAttribute,
         AttributeType::setCollectionType);

   /**
    * AttributeType gets no direct setter here; the value is stored as the "arrayLength" parameter
    * in decimal text, so 5 becomes "5".
    */
   private static final Property<Integer> CollectionLength = new Property<>(AttributeElement::getCollectionLength,
         MutableAttributeElement::setCollectionLength, "collectionLength", Getter::getIntAttribute,
         (attributeType, value) -> attributeType.setParameter("arrayLength", Integer.toString(value)));

   private static final Property<Integer> Length = new Property<>(AttributeElement::getLength,
         MutableAttributeElement::setLength,
         "length",
         Getter::getIntAttribute, AttributeType::setLength);

   private static final Property<Boolean> Key = new Property<>(AttributeElement::isKey,
         MutableAttributeElement::setKey, "key", Getter::getBooleanAttribute, AttributeType::setKey);

   private static final Property<Boolean> SelectionList = new Property<>(AttributeElement::isSelectionList,
         MutableAttributeElement::setSelectionList, "selectionList", Getter::getBooleanAttribute, AttributeType::setSelectionList);

   /**
    * The node attribute is spelled all lowercase as "multiselection", unlike "selectionList" and
    * "collectionType", and configuration files must use exactly these spellings.
    */
   private static final Property<Boolean> MultiSelection = new Property<>(AttributeElement::isMultiSelection,
         MutableAttributeElement::setMultiSelection, "multiselection", Getter::getBooleanAttribute, AttributeType::setMultiSelection);

   private static final Property<Boolean> Editable = new Property<>(AttributeElement::isEditable,
         MutableAttributeElement::setEditable, "editable", Getter::getBooleanAttribute, AttributeType::setEditable);

   private static final Property<Boolean> Enabled = new Property<>(AttributeElement::isEnabled,
         MutableAttributeElement::setEnabled, "enabled", Getter::getBooleanAttribute, AttributeType::setEnabled);

   private static final Property<Boolean> Required = new Property<>(AttributeElement::isRequired,
         MutableAttributeElement::setRequired, "required", Getter::getBooleanAttribute, AttributeType::setRequired);

   private static final Property<Boolean> Hidden = new Property<>(AttributeElement::isHidden,
         MutableAttributeElement::setHidden, "hidden", Getter::getBooleanAttribute, AttributeType::setHidden);

   /**
    * Every conversion method iterates over this array, so a property must be listed here to be
    * copied, read, written and converted. The array order is the order in which setters run and in
    * which attributes are set on a written node.
    */
   private static final Property<?>[] PROPERTIES = new Property[] {
         Type,
         Label,
         Length,
         CollectionType,
         CollectionLength,
         SelectionList,
         Editable,
         Enabled,
         Required,
         Key,
         Hidden,
         MultiSelection
   };

   /**
    * Returns a deep copy of the attribute with the same name.
    *
    * @param original
    *           the original attribute to copy
    * @return a deep copy of the original.
    */
   public static MutableAttributeElement copyElement(AttributeElement original) {
      return copyElement(original, original.getName());
   }

   /**
    * Returns a deep copy of the attribute with a new name.
    *
    * @param original
    *           the original attribute to copy
    * @param newName
    *           the new name for the copy; table columns keep their names
    * @return a deep copy of the original.
    */
   public static MutableAttributeElement copyElement(AttributeElement original, String newName) {
      // Only the name is given to the constructor; each listed property is then overwritten from
      // the original.
      MutableAttributeElement copy = new DefaultAttributeElement(newName);
      for (Property<?> property : PROPERTIES) {
         property.setElementValueFromElement(original, copy);
      }

      for (AttributeElement originalColumn : original.getTableColumns()) {
         // Recursion copies columns of columns at any depth, and each copy uses the one-argument
         // form, so only the top-level element takes the new name.
         MutableAttributeElement columnCopy = copyElement(originalColumn);
         copy.addTableColumn(columnCopy);
      }
      return copy;
   }

   /**
    * The element takes the node's name attribute, and each property comes from the node or,
    * failing that, from the default. The node's "column" children are read recursively with the
    * same default, so columns fall back to the top-level default as well.
    */
   public static MutableAttributeElement readFromCfgNode(CfgNode node, AttributeElement defaultAttribute) {
      MutableAttributeElement element = new DefaultAttributeElement(node.getAttribute("name"));
      for (Property<?> property : PROPERTIES) {
         property.setElementValueFromCfgNode(node, element, defaultAttribute);
      }

      for (CfgNode columnNode : node.getChildren("column")) {
         MutableAttributeElement columnElement = readFromCfgNode(columnNode, defaultAttribute);
         element.addTableColumn(columnElement);
      }

      return element;
   }

   public static CfgNode writeToCfgNode(AttributeElement element, AttributeElement defaultAttribute) {
      return writeToCfgNode(element, "attribute", defaultAttribute);
   }

   /**
    * The tag is a parameter, so the same routine writes top-level attributes as "attribute",
    * columns as "column" and, in ConfigReader, the default itself as "defaultattribute". The name
    * is written on every call, whatever the default holds.
    */
   public static CfgNode writeToCfgNode(AttributeElement element, String nodeTagName, AttributeElement defaultAttribute) {
      CfgNode node = new ListNode(nodeTagName);
      node.setAttribute("name", element.getName());
      for (Property<?> property : PROPERTIES) {
         property.setNodeValueFromElement(element, node, defaultAttribute);
      }

      for (AttributeElement tableColumn : element.getTableColumns()) {
         // Columns are compared against the same default as their parent, matching how
         // readFromCfgNode fills columns from that default.
         CfgNode columnNode = writeToCfgNode(tableColumn, "column", defaultAttribute);
         node.addChild(columnNode);
      }

      return node;
   }

   /**
    * Creates an AttributeType named after the element and applies each property's type setter.
    * Each column is converted recursively and added to the type's table configuration in the
    * element's column order.
    */
   public static AttributeType convertToAttributeType(AttributeElement element) {
      AttributeType attributeType = new AttributeType(element.getName());
      for (Property<?> property : PROPERTIES) {
         property.setTypeValueFromElement(element, attributeType);
      }
      for (AttributeElement tableColumn : element.getTableColumns()) {
         AttributeType columnType = convertToAttributeType(tableColumn);
         attributeType.getTableAttributeConfig().addColumn(columnType);
      }
      return attributeType;
   }
}
