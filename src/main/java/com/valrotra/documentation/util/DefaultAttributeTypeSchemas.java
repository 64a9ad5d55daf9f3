/*
 * Maps an attribute element's type string to an OpenAPI schema. The public entry point sends
 * "list" elements to an array schema whose items come from the element's collection type. Every
 * other type string goes through one switch that picks a schema per known name, with an object
 * schema carrying an error description as fallback. Value-object and image schemas are built anew
 * on each call.
 */
package com.valrotra.documentation.util;

import com.valrotra.datamodel.model.AttributeElement;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

public class DefaultAttributeTypeSchemas {

   /**
    * Example: a "list" element with collection type "long" yields an array with number items,
    * while a "long" element yields a number schema directly.
    */
   public static Schema<?> buildSchemaForAttributeElement(AttributeElement attributeElement) {
      var type = attributeElement.getType();

      if ("list".equals(type)) {
         return buildListSchema(attributeElement);
      }
      return buildSchemaForType(type);
   }

   private static ArraySchema buildListSchema(AttributeElement attributeElement) {
      var listSchema = new ArraySchema();
      // The collection type goes straight to the switch, so a collection type of "list" matches no
      // case and gets the error object schema.
      listSchema.setItems(buildSchemaForType(attributeElement.getCollectionType()));
      return listSchema;
   }

   private static Schema<?> buildSchemaForType(String type) {
      // Matching is case-sensitive; only "string" also has a capitalized form, and any unlisted
      // name reaches the default with the type in its description. A null type makes the string
      // switch throw a NullPointerException.
      return switch (type) {
         case "string", "String", "textarea", "textfield", "password" -> new StringSchema();
         case "boolean" -> new BooleanSchema();
         // A tristate is a boolean that may also be null, hence the nullable flag.
         case "tristate" -> new BooleanSchema().nullable(true);
         case "long", "integer", "double", "short" -> new NumberSchema();
         case "date", "shortdate" -> new DateSchema();
         case "datetimefield" -> new DateTimeSchema();
         case "map" -> new MapSchema().description("Map");
         case "entityselection" -> new StringSchema();
         // Each element of these selection lists is described by the value-object schema with
         // display, value, comparable, image and properties entries.
         case "entityselectionlist", "horizontalentityselectionlist" -> new ArraySchema().items(buildValidValueObjectSchema());
         case "propertylist" -> new MapSchema().description("Map<String, Attribute>");
         case "stringlist" -> new ArraySchema().items(new StringSchema());
         //noinspection unchecked
         case "table" -> new ArraySchema().items(new ArraySchema().items(new StringSchema()));
         case "blob" -> new ByteArraySchema();
         case "tag" -> new ObjectSchema().description("Tag");
         case "checkboxselectionlist" -> new MapSchema().description("Checkbox-Selection-List");
         case "image" -> buildImageSchema();
         //"view" not considered. Looks like HORIZONTALENTITYSELECTIONLIST
         //"help" not considered. Not a data type
         default -> new ObjectSchema().description("ERROR: Unknown attributeType: " + type);
      };
   }

   /**
    * The value property is a bare object schema with no properties, so it leaves the value's shape
    * open.
    */
   private static ObjectSchema buildValidValueObjectSchema() {
      var schema = new ObjectSchema();
      schema.addProperty("display", new StringSchema());
      schema.addProperty("value", new ObjectSchema());
      schema.addProperty("comparable", new StringSchema()); //ATTR_NAME
      schema.addProperty("imageAttribute", buildImageSchema());
      schema.addProperty("properties", new MapSchema().description("Map<String, String>"));
      return schema;
   }

   /**
    * Shared by the "image" type and the value object's imageAttribute property; each caller gets
    * its own instance.
    */
   private static ObjectSchema buildImageSchema() {
      var schema = new ObjectSchema();
      schema.addProperty("imageData", new StringSchema());
      schema.addProperty("iconResource", new StringSchema());
      return schema;
   }
}
