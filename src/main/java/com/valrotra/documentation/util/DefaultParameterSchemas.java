/*
 * Derives an OpenAPI schema from a reflected Java parameter type. buildSchemaForType dispatches on
 * the kind of Type: type variable, parameterized type or plain class, with anything else getting
 * an error object schema. Nested types are not resolved here but passed to the caller-supplied
 * componentSchemaBuilder, which lets the caller recurse back or apply its own mapping. Map key and
 * value types are only named in descriptions through getSimpleName, never turned into schemas.
 * Classes outside the fixed list get an object schema whose description starts with "ERROR:".
 */
package com.valrotra.documentation.util;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.IdentifierAttribute;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.TransferableFile;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;

/**
 * Default behavior for creating the schema of a parameter.
 */
public class DefaultParameterSchemas {

   /**
    * @param componentSchemaBuilder Builds the schemas of nested types such as type variable bounds, collection elements and array components.
    */
   public static Schema buildSchemaForType(Type type, Function<Type, Schema> componentSchemaBuilder) {
      // Wildcard and generic array types such as T[] match none of the three checks and fall
      // through to the error schema.
      if (type instanceof TypeVariable) {
         return buildSchemaForTypeVariable((TypeVariable) type, componentSchemaBuilder);
      }
      if (type instanceof ParameterizedType) {
         return buildSchemaForParameterizedType((ParameterizedType) type, componentSchemaBuilder);
      }
      if (type instanceof Class) {
         return buildSchemaForClass((Class<?>) type, componentSchemaBuilder);
      }
      return new ObjectSchema().description("ERROR: type of parameter type is unknown: " + type);
   }

   private static Schema buildSchemaForTypeVariable(TypeVariable type, Function<Type, Schema> componentSchemaBuilder) {
      // Only the first bound is used: for T extends Number & Comparable<T> the builder receives
      // Number, and an unbounded variable hands over Object.
      var boundedType = type.getBounds()[0];
      return componentSchemaBuilder.apply(boundedType);
   }

   private static Schema buildSchemaForParameterizedType(ParameterizedType type, Function<Type, Schema> componentSchemaBuilder) {
      // Type arguments are dropped unless the raw type is a Collection or a Map; for List<String>
      // the raw type List is a Collection, so an array schema results.
      var rawType = (Class<?>) type.getRawType();

      if (Collection.class.isAssignableFrom(rawType)) {
         return buildCollectionSchema(type, componentSchemaBuilder);
      }
      if (Map.class.isAssignableFrom(rawType)) {
         return buildMapSchema(type);
      }
      return buildSchemaForClass(rawType, componentSchemaBuilder);
   }

   private static Schema buildCollectionSchema(ParameterizedType type, Function<Type, Schema> componentSchemaBuilder) {
      var schema = new ArraySchema();
      // Only the first type argument is the element type, e.g. Set<Long> hands Long to the
      // builder.
      var componentType = type.getActualTypeArguments()[0];
      var componentTypeSchema = componentSchemaBuilder.apply(componentType);
      schema.setItems(componentTypeSchema);
      return schema;
   }

   private static Schema buildMapSchema(ParameterizedType type) {
      var keyType = type.getActualTypeArguments()[0];
      var valueType = type.getActualTypeArguments()[1];

      // The key is compared by identity with String.class, so a type-variable key goes down the
      // pair-list path. For Map<String, List<Integer>> the description reads "Map<String, List>",
      // because getSimpleName drops type arguments.
      if (keyType == String.class) {
         var schema = (Schema) new MapSchema();
         schema.setDescription("Map<String, " + getSimpleName(valueType) + ">");
         return schema;
      }

      // maps with non-string keys are described as a list of [key, value] pairs
      var elementSchema = new ArraySchema();
      // Example: Map<Long, Date> becomes an array of arrays described as "[Long, Date]", whose
      // items are bare object schemas.
      elementSchema.setDescription("[" + getSimpleName(keyType) + ", " + getSimpleName(valueType) + "]");
      elementSchema.setItems(new ObjectSchema());
      var schema = new ArraySchema();
      schema.setItems(elementSchema);
      return schema;
   }

   /**
    * Checks run in a fixed order and the first match wins. Boxed and other Number subclasses match
    * through isAssignableFrom, but primitive classes are no Number subclasses and are listed one
    * by one; char and Character match no check and get the error schema.
    */
   private static Schema buildSchemaForClass(Class<?> type, Function<Type, Schema> componentSchemaBuilder) {
      if (type == String.class) {
         return new StringSchema();
      }
      if (type == Boolean.class || type == boolean.class) {
         return new BooleanSchema();
      }
      if (Number.class.isAssignableFrom(type) || type == byte.class || type == short.class || type == int.class || type == double.class || type == long.class || type == float.class) {
         return new NumberSchema();
      }

      // java.util.Date and its subclasses such as java.sql.Date become date-time schemas, while
      // ShortDate becomes a plain date.
      if (Date.class.isAssignableFrom(type)) {
         return new DateTimeSchema();
      }
      if (ShortDate.class.isAssignableFrom(type)) {
         return new DateSchema();
      }

      // EntityType, ClientIDAttribute and AttributeKey are each described as plain strings.
      if (type == EntityType.class) {
         return new StringSchema();
      }
      if (type == ClientIDAttribute.class) {

         return new StringSchema();
      }
      if (type == AttributeKey.class) {
         return new StringSchema();
      }

      // Array classes hand their component type to the builder, e.g. String[][] passes String[],
      // so a builder that recurses here nests one array schema per dimension.
      if (type.isArray()) {
         return buildArraySchema(type, componentSchemaBuilder);
      }

      if (type == FileServerInfo.class) {
         return buildFileServerInfoSchema();
      }
      if (type == TransferableFile.class) {
         return buildTransferableFileSchema();
      }

      if (type == IdentifierAttribute.class) {
         return buildIdentifierAttributeSchema();
      }
      // Dialog gets an object schema with no properties and no error description.
      if (type == Dialog.class) {
         return new ObjectSchema();
      }

      var schema = new ObjectSchema();
      schema.setDescription("ERROR: Unknown object of type " + type.getName());
      return schema;
   }

   private static Schema buildArraySchema(Class<?> type, Function<Type, Schema> componentSchemaBuilder) {
      var componentTypeSchema = componentSchemaBuilder.apply(type.getComponentType());
      var schema = new ArraySchema();
      schema.items(componentTypeSchema);
      return schema;
   }

   private static Schema buildFileServerInfoSchema() {
      var schema = (Schema) new ObjectSchema();
      schema.addProperty("fileServerInternalUrl", new StringSchema());
      schema.addProperty("fileServerUrl", new StringSchema());
      return schema;
   }

   /**
    * Public as well; fileSize is the only numeric property, and fileServer nests a newly built
    * FileServerInfo schema.
    */
   public static Schema buildTransferableFileSchema() {
      var schema = (Schema) new ObjectSchema();
      schema.addProperty("ID", new StringSchema());
      schema.addProperty("fileName", new StringSchema());
      schema.addProperty("hostName", new StringSchema());
      schema.addProperty("checksum", new StringSchema());
      schema.addProperty("fullPath", new StringSchema());
      schema.addProperty("fileSecret", new StringSchema());
      schema.addProperty("fileSize", new NumberSchema());
      schema.addProperty("fileServer", buildFileServerInfoSchema());
      return schema;
   }

   private static Schema buildIdentifierAttributeSchema() {
      var schema = (Schema) new ObjectSchema();
      schema.addProperty("type", new StringSchema());
      schema.addProperty("value", new StringSchema());
      return schema;
   }

   /**
    * Produces the short display name used in map descriptions: List<String> gives "List", a T
    * extends Number gives "Number", and other types such as wildcards fall back to getTypeName().
    */
   public static String getSimpleName(Type type) {
      if (type instanceof TypeVariable) {
         return getSimpleName(((TypeVariable<?>) type).getBounds()[0]);
      }
      if (type instanceof ParameterizedType) {
         return getSimpleName(((ParameterizedType) type).getRawType());
      }
      if (type instanceof Class) {
         return ((Class<?>) type).getSimpleName();
      }
      return type.getTypeName();
   }
}
