/*
 * Converts attribute values between Java objects and Gson JSON trees, with one enum constant per
 * supported value class. Each constant pairs a class, compared with isAssignableFrom in matches
 * and matchesClass, with a getJsonElement writer and a convertToObject reader. Constants without a
 * body use the defaults at the bottom, which hand the value straight to the Gson context. Some
 * writers emit a bare primitive, some a wrapper object with "_t" holding a type name and "value"
 * holding the payload, and the LIST, SET and MAP writers serialize each element through
 * VerboseAttributeSerializer so that every element carries its own tag. On reading, item is the
 * enclosing wrapper object and jsonElement is the element being converted, and each constant
 * chooses which of the two it reads.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.restful.AttributeResultData;
import com.valrotra.datamodel.restful.IRMarshallable;
import com.valrotra.datamodel.restful.LoginResultData;
import com.valrotra.datamodel.restful.RAdapterException;
import com.valrotra.datamodel.restful.RAttribute;
import com.valrotra.datamodel.restful.RAttributeKey;
import com.valrotra.datamodel.restful.RAttributeType;
import com.valrotra.datamodel.restful.RAttributeWrapper;
import com.valrotra.datamodel.restful.RBlobAttribute;
import com.valrotra.datamodel.restful.RClientIDAttribute;
import com.valrotra.datamodel.restful.RConfigItemObject;
import com.valrotra.datamodel.restful.RDialog;
import com.valrotra.datamodel.restful.REntity;
import com.valrotra.datamodel.restful.REntityType;
import com.valrotra.datamodel.restful.RFileServerInfo;
import com.valrotra.datamodel.restful.RImageAttribute;
import com.valrotra.datamodel.restful.RRelation;
import com.valrotra.datamodel.restful.RShortDate;
import com.valrotra.datamodel.restful.RTableAttribute;
import com.valrotra.datamodel.restful.RTransferableFile;
import com.valrotra.datamodel.restful.RValidValueObject;
import com.valrotra.datamodel.result.AttributeResult;
import com.valrotra.datamodel.result.AttributeTypeListResult;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.IDListResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.RelationResult;
import com.valrotra.datamodel.result.StringArrayResult;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.datamodel.structurecomparison.StructureComparisonData;
import com.valrotra.tools.StringUtils;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw types are needed because matchingClass is a raw Class and the collection writers cast to raw
 * List, Set and Map.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public enum AttributeValueType implements IJsonConverter
{
	
	 STRING(String.class)
	{
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			// Any object is written as its toString text, so o must be non-null or this throws
			// NullPointerException.
			return new JsonPrimitive(o.toString());
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// Accepts either a bare JSON string or a wrapper whose "value" holds the string; a
			// primitive that is not a string, such as 5, falls through to item's "value".
			if (jsonElement.isJsonNull()) return null;
			if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString())
				return jsonElement.getAsString();
			// JsonObject.get returns null for an absent key, so an item without "value" fails here
			// with NullPointerException.
			return item.get( "value" ).getAsString();
		}
	},
	DATE(Date.class)
		{
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				JsonObject json = new JsonObject();
				Date d = (Date) o;
				// Writes {"_t":"DATE","value":...}, using the helper's text form of the date,
				// which toCalendar parses back on reading.
				json.addProperty("_t",name());
				json.add("value",new JsonPrimitive(AttributeSerializerHelper.fromCalendar(d)));
				return json;
			}

			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{
				if (jsonElement.isJsonNull()) return null;
				// The date is read from the wrapper passed as jsonElement, not from item, so
				// jsonElement must be a JSON object here.
				JsonElement value = jsonElement.getAsJsonObject().get("value");
				// An explicit JSON null in "value" is checked first because calling getAsString on
				// JsonNull throws.
				if(value instanceof JsonNull) {
					return null;
				}
				return AttributeSerializerHelper.toCalendar(value.getAsString());
			}
		},
		
		LOCALDATETIME(LocalDateTime.class) {
			public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
				JsonObject json = new JsonObject();
				// The tag is the literal "DATE" rather than name(), so these values carry the same
				// "_t" as java.util.Date values, while the payload is whatever Gson writes for a
				// LocalDateTime.
				json.addProperty( "_t", "DATE" );				
				json.add( "value", jsonSerializationContext.serialize( o ) );
				return json;
			}

			public Object convertToObject( JsonObject item, JsonDeserializationContext context,
					JsonElement jsonElement ) {
				if(jsonElement.isJsonNull()) return null;
				
				JsonElement value = jsonElement.getAsJsonObject().get("value");
				if(value instanceof JsonNull) {
					return null;
				}
				
				// The whole item, not only its "value", is handed to Gson as a LocalDateTime, so
				// whatever Gson uses for that type receives the wrapper object.
				return context.deserialize(item, LocalDateTime.class);
			}
		},
		
		INSTANT(Instant.class) {
			public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
				JsonObject json = new JsonObject();
				// Tagged "DATE" like LOCALDATETIME, with Gson's own serialization of the Instant
				// as the payload.
				json.addProperty( "_t", "DATE" );				
				json.add( "value", jsonSerializationContext.serialize( o ) );
				return json;
			}

			public Object convertToObject( JsonObject item, JsonDeserializationContext context,
					JsonElement jsonElement ) {
				if(jsonElement.isJsonNull()) return null;
				
				JsonElement value = jsonElement.getAsJsonObject().get("value");
				if(value instanceof JsonNull) {
					return null;
				}
				
				// As in LOCALDATETIME, the entire item object is passed to Gson for conversion to
				// Instant.
				return context.deserialize(item, Instant.class);
			}
		},
		
	INTEGER(Integer.class)
		{
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				// JsonPrimitive keeps the Number as it is, so it is written as a JSON number with
				// no wrapper.
				return new JsonPrimitive(((Number) o));
			}

			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{
				if (jsonElement.isJsonNull()) return null;
				// Only a numeric primitive takes this branch. A string primitive such as "42"
				// falls through to item's "value", and getAsInt narrows non-integral values, so
				// 3.7 becomes 3.
				if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber())
					return jsonElement.getAsInt();
				return item.get( "value" ).getAsInt();
			}
		},

	DOUBLE(Double.class)
	{
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			return new JsonPrimitive(((Number) o));
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			if (jsonElement.isJsonNull()) return null;
			// Same pattern as INTEGER, with the number read as a double.
			if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber())
				return jsonElement.getAsDouble();
			return item.get( "value" ).getAsDouble();
		}
	},
		LONG(Long.class)
		{
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				return new JsonPrimitive(((Number) o));
			}

			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{
				if (jsonElement.isJsonNull()) return null;
				// Same pattern as INTEGER, with the number read as a long.
				if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber())
					return jsonElement.getAsLong();
				return item.get( "value" ).getAsLong();
			}
	},
	SHORT(Short.class)
	{
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			return new JsonPrimitive(((Number) o));
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			if (jsonElement.isJsonNull()) return null;
			// getAsShort narrows through shortValue, so a JSON 70000 comes back as 4464 (70000 −
			// 65536).
			if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber())
				return jsonElement.getAsShort();
			return item.get( "value" ).getAsShort();
		}
	},
		BOOLEAN(Boolean.class)
		{
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				// The cast requires a Boolean; anything else throws ClassCastException.
				return new JsonPrimitive(((Boolean) o).booleanValue());
			}

			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{
				if (jsonElement.isJsonNull()) return null;
				// A bare JSON boolean is returned directly; a string "true" is not boolean-typed
				// and is read from item's "value" instead.
				if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isBoolean())
					return jsonElement.getAsBoolean();
				return item.get( "value" ).getAsBoolean();
			}
	},
		LIST(List.class)
		{
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				JsonObject json = new JsonObject();
				json.addProperty("_t",name());
				JsonArray values = new JsonArray();
				// Each element is wrapped in an RAttribute and serialized verbosely, so the output
				// array holds tagged objects, not bare values.
				for(Object item:(List)o) {				
					values.add(VerboseAttributeSerializer.getVerboseJsonElement(new RAttribute(item), jsonSerializationContext));
				}
				json.add("value",values);
				return json;
			}

			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{
				// Only the first array element is inspected. [1,"a"] takes the Object[] path even
				// if later elements are objects, while an empty array or one starting with an
				// object takes the RAttribute[] path below.
				if (item.get( "value" ).isJsonArray()){
					if(!item.get( "value" ).getAsJsonArray().isEmpty()) {
						boolean isJsonObject = item.get( "value" ).getAsJsonArray().get(0).isJsonObject();
						if(!isJsonObject) {
							// Untagged elements are typed by Gson's generic Object handling, not
							// by "_t" tags.
							Object[] array = context.deserialize(item.get( "value" ), Object[].class); 
							// Arrays.asList returns a fixed-size list backed by the array, so add
							// or remove on it throws UnsupportedOperationException, unlike the
							// list built at the end of this method.
							return Arrays.asList(array);
						}
					}
				}
				
				// Tagged elements are read as RAttribute and unwrapped with getValue; an empty
				// array yields an empty list.
				RAttribute[] values = context.deserialize(item.get( "value" ), RAttribute[].class);
				return Arrays.stream( values ).map( RAttribute::getValue ).collect( Collectors.toList() );
			}
		},
	SET(Set.class)
		{
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				JsonObject json = new JsonObject();
				json.addProperty("_t",name());
				JsonArray values = new JsonArray();
				// Written exactly like LIST, apart from the "SET" tag.
				for(Object item:(Set)o) {				
					values.add(VerboseAttributeSerializer.getVerboseJsonElement(new RAttribute(item), jsonSerializationContext));
				}
				json.add("value",values);
				return json;
			}

			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{	
				// Same first-element test as LIST. The primitive branch also collects into a Set.
				if (item.get( "value" ).isJsonArray()){
					if(!item.get( "value" ).getAsJsonArray().isEmpty()) {
						boolean isJsonObject = item.get( "value" ).getAsJsonArray().get(0).isJsonObject();
						if(!isJsonObject) {
							Object[] array = context.deserialize(item.get( "value" ), Object[].class); 
							// Collecting into a Set drops duplicates and gives no ordering, so
							// ["a","a","b"] yields two elements.
							return Arrays.stream( array ).collect( Collectors.toSet() );
						}
					}
				}
				
				RAttribute[] values = context.deserialize(item.get( "value" ), RAttribute[].class);
				// Unwrapped values go into a Set, so equal values collapse and the original
				// iteration order is not kept.
				return Arrays.stream( values ).map( RAttribute::getValue ).collect( Collectors.toSet() );
			}
	},
		
	BYTEARRAY(byte[].class) {
			public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
				byte[] value = (byte[])o;
				// The bytes travel as a Base64 string under "value", inside a "BYTEARRAY" wrapper.
				String b64RepresentationOfImage = StringUtils.encodeBase64(value);
				JsonObject json = new JsonObject();
				json.addProperty("_t",name());
				json.addProperty("value",b64RepresentationOfImage);
				return json;
			}
	
			public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
			{
				// Reads from item rather than jsonElement and reverses the Base64 encoding with
				// the same StringUtils helper.
				String s = item.get( "value" ).getAsString();
				return StringUtils.decodeBase64(s);
			}
	},
	
	
	MAP(Map.class) {
		// The map is written as an array of {"key","value"} objects rather than a JSON object, so
		// keys that are not strings keep their type through their own verbose tags.
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			JsonObject json = new JsonObject();
			json.addProperty( "_t", name() );
			JsonArray array = new JsonArray();
			Map in = (Map) o;
			Iterator it = in.keySet().iterator();
			while(it.hasNext()) {
				JsonObject entry = new JsonObject();
				Object item = it.next();
				RAttribute itemAttribute = new RAttribute(item);
				// The value is looked up per key with in.get, and both key and value are wrapped
				// in RAttribute before serialization.
				RAttribute value = new RAttribute(in.get(item));
				entry.add("key", VerboseAttributeSerializer.getVerboseJsonElement(itemAttribute, jsonSerializationContext));
				entry.add("value", VerboseAttributeSerializer.getVerboseJsonElement(value, jsonSerializationContext));
				array.add(entry);
			}
			json.add( "value", array );
			return json;
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// An explicit JSON null payload gives a null map; an empty array gives an empty
			// HashMap.
			if ( item.get( "value" ) instanceof JsonNull )
				return null;
			JsonArray value = item.get( "value" ).getAsJsonArray();
			Map<Object, Object> m = new HashMap<>();
			Iterator<JsonElement> iterator = value.iterator();
			while ( iterator.hasNext() )
			{
				JsonElement element = iterator.next();
				// Each array entry must be a JSON object, or the cast throws ClassCastException.
				RAttribute key = context.deserialize(((JsonObject)element).get("key"),RAttribute.class);
				RAttribute deserialized = context.deserialize(((JsonObject)element).get("value"),RAttribute.class);
				// The result is always a HashMap, so a sorted or insertion-ordered source map
				// loses its order, and a repeated key keeps the value of its last entry.
				m.put(key.getValue(),deserialized.getValue());
			}

			return m;
		}
	},

	TableAttribute(TableAttribute.class) {
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			TableAttribute inTableAttribute = (TableAttribute) o;
			// The value is converted to its RTableAttribute form and Gson writes that object.
			return jsonSerializationContext.serialize(RTableAttribute.marshal(inTableAttribute));
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// The whole item, not jsonElement, is read as RTableAttribute and then unmarshalled
			// back to the model type.
			RTableAttribute table = context.deserialize(item, RTableAttribute.class);
			return table.unmarshal();
		}
	},

	FileServerInfo(FileServerInfo.class) {
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			FileServerInfo info = (FileServerInfo) o;
			// Same marshal-then-serialize pattern through RFileServerInfo.
			return jsonSerializationContext.serialize(RFileServerInfo.marshal(info));
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// Like TableAttribute, reads the enclosing item object.
			RFileServerInfo info = context.deserialize(item, RFileServerInfo.class);
			return info.unmarshal();
		}
	},

	BlobAttribute(BlobAttribute.class) {
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			BlobAttribute blob = (BlobAttribute) o;
			// Same marshal-then-serialize pattern through RBlobAttribute.
			return jsonSerializationContext.serialize(RBlobAttribute.marshal(blob));
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// Reads the enclosing item object, then unmarshals it.
			RBlobAttribute blob = context.deserialize(item, RBlobAttribute.class);
			return blob.unmarshal();
		}
	},

	ConfigItemObject(ConfigItemObject.class) {
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			ConfigItemObject in = (ConfigItemObject) o;
			// Same marshal-then-serialize pattern through RConfigItemObject.
			return jsonSerializationContext.serialize(RConfigItemObject.marshal(in));
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// Reads the enclosing item object as RConfigItemObject before unmarshalling.
			RConfigItemObject table = context.deserialize(item, RConfigItemObject.class);
			return table.unmarshal();
		}
	},

	UNKNOWN(Object.class) {
		
		// Although its class is Object, both match methods return false, so matching never selects
		// UNKNOWN.
		public boolean matchesClass(Class c) {
			return false;
		}
		
		public boolean matches(Object o) {
			return false;
		}
		
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			// o.getClass() requires a non-null value; the value is logged at info level and then
			// passed to Gson unchanged.
			log.info("Serialize attribute {} -> {} as JSON",o,o.getClass().getName());
			return jsonSerializationContext.serialize(o);
		}
	
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// Reading always fails, so values written through UNKNOWN cannot be converted back by
			// this constant.
			throw new IllegalStateException("ContentType "+name()+" can not be deserialized"); 
		}
	},
	AttributeTypeListResult(AttributeTypeListResult.class),
	BooleanResult(BooleanResult.class),
	NullResult(NullResult.class),
	StringArrayResult(StringArrayResult.class),
	DialogResult(DialogResult.class),
	IDListResult(IDListResult.class),
	EntityListResult(EntityListResult.class),
	EntityResult(EntityResult.class),
	ErrorResult(ErrorResult.class),
	FileListResult(FileListResult.class),
	LoginResult(LoginResult.class),
	MapResult(MapResult.class),
	ObjectResult(ObjectResult.class),
	RelationListResult(RelationListResult.class),
	RelationResult(RelationResult.class),
	AttributeResult(AttributeResult.class),
	StructureComparisonResult(StructureComparisonResult.class),
	StructureComparisonData(StructureComparisonData.class),
	StructureComparisonInfo(StructureComparisonInfo.class),
	NULL(null)
	{
		public boolean matches(Object o) {
			// Overrides the base check, which returns false for null, so NULL is the only constant
			// that matches a null value.
			return o == null;
		}
	
		public JsonElement getJsonElement(Object o,JsonSerializationContext jsonSerializationContext) {
			// Null is written as JSON null, with no wrapper.
			return JsonNull.INSTANCE;
		}
		
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement)
		{
			// Overridden because the default would pass the null matchingClass to Gson.
			return null;
		}
	},

	ValidValueObject(ValidValueObject.class) {
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			ValidValueObject in = (ValidValueObject) o;
			// Converted with RValidValueObject.marshalValidValidObject before Gson writes it.
			return jsonSerializationContext.serialize( RValidValueObject.marshalValidValidObject(in) );
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Unlike the earlier DTO constants, this one reads jsonElement rather than item.
			RValidValueObject validValueObject = context.deserialize(jsonElement,RValidValueObject.class);
			return validValueObject.unmarshal();
		}
	},

	AttributeResultData(AttributeResultData.class) {
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			AttributeResultData in = (AttributeResultData) o;
			// The object is handed to Gson unchanged, which matches the default getJsonElement.
			return jsonSerializationContext.serialize(in);
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Same as the default reader: jsonElement is converted to the matching class.
			return context.deserialize(jsonElement, AttributeResultData.class);
		}
	},

	LoginResultData(LoginResultData.class) {
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			LoginResultData in = (LoginResultData) o;
			// Written directly by Gson, the same as the default.
			return jsonSerializationContext.serialize(in);
		}

		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Read directly as LoginResultData from jsonElement.
			return context.deserialize(jsonElement, LoginResultData.class);
		}
	},

	Id(ClientIDAttribute.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// Converted to RClientIDAttribute first, and that object is what Gson writes.
			RClientIDAttribute clientID = RClientIDAttribute.marshal(((ClientIDAttribute)o));
			return jsonSerializationContext.serialize(clientID);
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads jsonElement as RClientIDAttribute, then unmarshals it back to the model type.
			RClientIDAttribute clientIDAttribute = context.deserialize(jsonElement, RClientIDAttribute.class);
			return clientIDAttribute.unmarshal();
		}
	},

	AdapterException(AdapterException.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// The exception is converted to RAdapterException before Gson writes it.
			RAdapterException exception = RAdapterException.marshal((AdapterException) o);
			return jsonSerializationContext.serialize(exception);
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads the RAdapterException form from jsonElement and unmarshals it.
			RAdapterException adapterException = context.deserialize(jsonElement, RAdapterException.class);
			return adapterException.unmarshal();
		}
	},

	AttributeType(AttributeType.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// The fully qualified cast names the model class AttributeType rather than this enum
			// constant of the same name.
			RAttributeType exception = RAttributeType.marshalAttributeType((com.valrotra.datamodel.AttributeType) o);
			return jsonSerializationContext.serialize(exception);
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads jsonElement as RAttributeType and unmarshals it.
			RAttributeType adapterException = context.deserialize(jsonElement, RAttributeType.class);
			return adapterException.unmarshal();
		}
	},

	TransferableFile(TransferableFile.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// Converted with RTransferableFile.marshalTransferableFile before serialization.
			return jsonSerializationContext.serialize(RTransferableFile.marshalTransferableFile(((TransferableFile)o)));
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads jsonElement as RTransferableFile, then unmarshals it.
			RTransferableFile transferableFile = context.deserialize(jsonElement, RTransferableFile.class);
			return transferableFile.unmarshal();

		}
	},

	ImageAttribute(ImageAttribute.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// Written as Gson's own form of the ImageAttribute, with no DTO conversion.
			return jsonSerializationContext.serialize(o);
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads that JSON as RImageAttribute, so this only works while the written form
			// remains readable as RImageAttribute.
			RImageAttribute image = context.deserialize(jsonElement, RImageAttribute.class);
			return image.unmarshal();
		}
	},

	Dialog(Dialog.class) {
		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Only reading is overridden; writing uses the default Gson serialization of the
			// Dialog.
			RDialog dialog = context.deserialize(jsonElement, RDialog.class);
			return dialog.unmarshal();
		}
	},

	EntityType(EntityType.class) {
		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Unmarshalled through the static REntityType.unmarshalEntityType, not through an
			// instance method.
			REntityType rtype = context.deserialize(jsonElement, REntityType.class);
			return REntityType.unmarshalEntityType(rtype);
		}
	},

	AttributeKey(AttributeKey.class) {
		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// A bare string is turned into a key through RAttributeKey with a null second
			// argument; any other element must be an object whose "value" Gson reads as
			// AttributeKey.
			if(jsonElement.isJsonPrimitive())
				return RAttributeKey.unmarshalRAttributeKey(jsonElement.getAsString(), null);
			return context.deserialize(jsonElement.getAsJsonObject().get("value"), AttributeKey.class);
		}
	},

	Attribute(Attribute.class) {
		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads jsonElement as RAttributeWrapper and unmarshals it to the model Attribute.
			RAttributeWrapper wrapper = context.deserialize(jsonElement, RAttributeWrapper.class);
			return wrapper.unmarshal();
		}

		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			Attribute attribute = (Attribute) o;
			RAttributeWrapper wrapper = RAttributeWrapper.marshal(attribute);
			// super calls the enum's default getJsonElement, so Gson writes the RAttributeWrapper,
			// not the original Attribute.
			return super.getJsonElement(wrapper, jsonSerializationContext);
		}
	},

	ShortDate(com.valrotra.datamodel.ShortDate.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// Converted to RShortDate before Gson writes it.
			return jsonSerializationContext.serialize(RShortDate.marshal(((ShortDate)o)));
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads the enclosing item object as RShortDate.
			RShortDate shortDate = context.deserialize(item, RShortDate.class);
			return shortDate.unmarshal();
		}
	},

	LocalDate(java.time.LocalDate.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			java.time.LocalDate date = (java.time.LocalDate) o;
			// The LocalDate is wrapped in a ShortDate first, so LocalDate and ShortDate values are
			// written in the same RShortDate form.
			return jsonSerializationContext.serialize(RShortDate.marshal(new ShortDate(date)));
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			RShortDate shortDate = context.deserialize(item, RShortDate.class);
			// The cast assumes RShortDate.unmarshal returns a ShortDate; anything else throws
			// ClassCastException.
			ShortDate shortDate1 = (ShortDate) shortDate.unmarshal();
			return shortDate1.toLocalDate();
		}
	},

	Entity(Entity.class) {
		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Only reading is overridden; writing uses the default Gson serialization of the
			// Entity.
			REntity rtype = context.deserialize(jsonElement, REntity.class);
			return rtype.unmarshal();
		}
	},

	Relation(Relation.class) {
		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// Reads jsonElement as RRelation and unmarshals it; writing uses the default.
			RRelation relation = context.deserialize(jsonElement, RRelation.class);
			return relation.unmarshal();
		}
	},

	File(File.class) {
		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
			// Written as a bare path string with no "_t" tag.
			return new JsonPrimitive(o.toString());
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// The path string is read back into a File object.
			if (jsonElement.isJsonPrimitive())
				return new File(jsonElement.getAsString());
			// A non-primitive element is read from item's "value" as the path.
			return new File(item.get( "value" ).getAsString());
		}
	};
	
	// Set once per constant; it is null only for NULL, and matches and matchesClass compare
	// against it.
	final Class matchingClass;
	// Only UNKNOWN uses it, and only inside a method, so it is already set by the time that code
	// runs.
	private static final Logger log=LoggerFactory.getLogger(AttributeValueType.class);
	AttributeValueType(Class o) 
	{		
		this.matchingClass = o;	
	}
	
	
	// A null value never matches here, and isAssignableFrom lets subclasses match: an ArrayList
	// matches LIST, and a java.sql.Timestamp, which extends Date, matches DATE.
	public boolean matches(Object o)  {
		if(o == null) {
			return false;
		}
		return matchingClass.isAssignableFrom(o.getClass());
	}
	
	// A null class never matches, and a constant with a null matchingClass (NULL) never matches
	// either.
	public boolean matchesClass(Class c)  {
		if(c == null) {
			return false;
		}
		if(matchingClass == null) {
			return false;
		}
		return matchingClass.isAssignableFrom(c);
	}

	
	// Returns the constant name, such as "DATE" or "Id", which is the same string DATE, LIST, SET,
	// BYTEARRAY and MAP write under "_t".
	public String getContentType() {
		return name();
	}
	
	public Class getMatchingClass() {
		return matchingClass;
	}

	// No constant overrides this, so calling it on any constant throws.
	public Class<IRMarshallable> getMarshalClass() {
		throw new IllegalStateException("Not supported for build in types");
	}
	
	
	// Default writer, used by constants without their own override: Gson serializes o based on its
	// runtime class.
	public JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext) {
		return jsonSerializationContext.serialize(o);
	}
	
	// Default reader: ignores item and converts jsonElement to matchingClass through the Gson
	// context.
	public Object convertToObject(JsonObject item,JsonDeserializationContext context, JsonElement jsonElement) {
		return context.deserialize(jsonElement, matchingClass);
	}

}
