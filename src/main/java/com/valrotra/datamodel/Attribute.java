package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.datamodel.restful.IMarshaller;
import com.valrotra.datamodel.restful.gson.GsonLocalDateTimeAdapter;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.datamodel.restful.v2.BeanAttributeConverter;
import com.valrotra.datamodel.restful.v2.MarshalHelperV2;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.tools.XMLDecoderTool;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class Attribute implements Serializable {

   static final MarshalHelperV2 helperV2 = new MarshalHelperV2("");

   private static final long serialVersionUID = -939288563909659263L;

   private Object value;
   private String displayedValue;
   private AttributeKey key;

   private transient boolean modified = true;
   private transient boolean validationError = false;

   private String comparable = null;
   private ImageAttribute imageAttribute = null;


   public static final Attribute NULL = new Attribute(AttributeKey.NULL_KEY, null);

   public Attribute() {
   }

   public Attribute(Object value) {
      this.setValue(value);
   }


   public Attribute(AttributeKey key, Object value) {
      this.key = key;
      this.setValue(value);
   }

   public Attribute(AttributeKey key, Object value, boolean modified) {
      this.key = key;
      this.modified = modified;
      // modified is assigned before setValue, and setValue never touches modified, so the flag
      // passed in is what the attribute keeps.
      this.setValue(value);
   }


   public Attribute(String attributeName, String system, Object value) {
      if(system != null && attributeName != null) {
         this.key = AttributeKey.getInstance(attributeName, system);
         this.setValue(value);
      }
      else {
         throw new IllegalArgumentException("Attribute name or system == null");
      }
   }

   public Attribute(String attributeName, String system, Object value, boolean modified) {
      if(system != null && attributeName != null) {
         this.key = AttributeKey.getInstance(attributeName, system);
         this.setValue(value);
         // Here modified is set after setValue; either order gives the same result because
         // setValue leaves modified alone.
         this.modified = modified;
      }
      else {
         throw new IllegalArgumentException("Attribute name or system == null");
      }
   }

   public Attribute(String attributeName, String system, String attributeIdentifier, Object value) {
      if(system != null && attributeName != null) {
         this.key = AttributeKey.getInstance(attributeName, system, attributeIdentifier);
         this.setValue(value);
      }
      else {
         throw new IllegalArgumentException("Attribute name or system == null");
      }
   }

   public Attribute(String attributeName, String system, String attributeIdentifier, String form,Object value) {
      if(system != null && attributeName != null) {
         this.key = AttributeKey.getInstance(attributeName, system, attributeIdentifier, form);
         this.setValue(value);
      }
      else {
         throw new IllegalArgumentException("Attribute name or system == null");
      }
   }

   @JsonIgnore
   public String getName() {
      if(key == null) {
         return null;
      }

      return key.getName();
   }

   @JsonIgnore
   public String getStringValue() {
   //GSON will trim quotes and escape characters using below method.
      if(value instanceof JsonPrimitive || value instanceof JsonNull) {
         return convertValueToString(convert(String.class, value, helperV2));
      }

      return convertValueToString(value);
   }

   private static String convertValueToString(Object value) {
      // A null value gives the empty string, never null, so callers can use the result without a
      // null check.
      if(value == null) {
         return "";
      }

      // An Entity shows its display text rather than its toString.
      if(value instanceof Entity) {
         return ((Entity) value).getDisplay();
      }

      return value.toString();
   }

   /**
    * Get the attribute value with generic types K and V instead of Object.
    * This is useful because it avoids the "unchecked" warnings in the case
    * that some Objects need to be cast.
    * An AttributeValidationException will be thrown if the value cannot
    * be read as a map of the expected types.
    * @param keyClass The Class type of K keys.
    * @param valueClass The Class type of V values.
    * @return the Map of K keys and V values
    */
   public <K, V> Map<K, V> getMapValue(Class<K> keyClass, Class<V> valueClass) {

       return getMapValueImpl(keyClass, valueClass);

   }

   /**
    * Get the attribute value with generic types K and V instead of Object.
    * This is useful because it avoids the "unchecked" warnings in the case
    * that some Objects need to be cast.
    * This requires two Type objects, such as Strings and ValidValueObject<Boolean>.
    * An AttributeValidationException will be thrown if the value cannot
    * be read as a map of the expected types.
    * @param keyType The <code>Type</code> describing the type or generic type of the K keys
    * @param valueType The <code>Type</code> describing the type or generic type of the values.
    * @return the Map of K keys to V values
    */
   public <K, V> Map<K, V> getMapValue(Type keyType, Type valueType) {

      return getMapValueImpl(keyType, valueType);

   }

   private <K, V> Map<K, V> getMapValueImpl(Type keyType, Type valueType) {
      // Both Java null and JsonNull give a new empty mutable map, so callers may add entries to
      // the result.
      if(isNull()) { // !hasValue on JsonNull value
         return new HashMap<>();
      }

      // A Map set from Java is returned as the same instance, unchecked: its keys and values are
      // not checked against the requested types, and changes made to it change this attribute's
      // value.
      if(value instanceof Map) {
         // The attribute value was set as a Map in
         // Java code and needs not be converted.
         return (Map<K, V>) value;

      }
      else {
         // Otherwise the value is converted to a map of the given key and value types;
         // JsonSyntaxExceptions are wrapped in an AttributeValidationException by convert.
         return
            (Map<K, V>) convert(TypeToken.getParameterized(Map.class, keyType, valueType).getType(), value, helperV2);

      }
   }

   /**
    * Returns the value as a boolean.
    * JSON values are converted, Boolean values are returned as they are and
    * any other value is parsed from its string form.
    * @return true if the value is a Boolean with a <code>true</code> value or
    *         if the value is string which equals (ignoring case) to <code>"true"</code>,
    *         false otherwise
    * @see #setValue(Object)
    * @see #getValue(Class)
    */
   @JsonIgnore
   public boolean getBooleanValue() {
      // Java null reads as false, but JsonNull reaches the JSON branch and is handed to the
      // converter.
      if(this.value == null) {
         return false;
      }
      else if(this.value instanceof JsonElement) {
         return convert(Boolean.class,this.value, helperV2);
      }
      else if(value instanceof Boolean) {
         return (Boolean) value;
      }
      else {
         // Any other object is parsed from its toString; only "true" in any letter case gives
         // true, so for example "yes" or 1 give false.
         return Boolean.parseBoolean(((Object)value).toString());
      }
   }

   /**
    * This may be used when the content type of the list is unknown.
    * @param <S> the generic type of the list contents
    * @return the list object, contents as type S, which may be (probably is) JsonElement
    */
   @Deprecated
   @JsonIgnore
   public <S> List<S> getListValue() {
      // Both Java null and JsonNull give a new empty mutable list.
      if(isNull()) { // !hasValue() on json null
         return new ArrayList<S>();
      }

      // This assumes that the value was originally set
      // as a list in Java so no special converter is necessary.
      return (List<S>) getValue();
   }

   /**
    * When the list and its contents will be accessed in Java code,
    * use this method to get the value converted to a list of the given element type.
    * A value that is already a List is returned as it is.
    * @param elementType the <code>Class</code> type of S
    * @param <S> the type parameter of the list
    * @return the property value as a list of the given element type
    */
   public <S> List<S> getListValue(Class<S> elementType) {
      if(isNull()) {
         return new ArrayList<>();
      }
      else if(this.value instanceof List) {
         // The elements are not checked against the element type.
         return (List<S>) value;
      }
      else {
         return (List<S>) convert(TypeToken.getParameterized(List.class, elementType).getType(), value, helperV2);
      }
   }

   /**
    * Convenience method to return the value as a TableAttribute.
    * Equivalent to calling {@link #getValue(Class)} with {@link TableAttribute}.class
    * @return the property value as a TableAttribute, or null if !{@link #hasValue()}
    */
   @JsonIgnore
   public TableAttribute getTableAttributeValue() {
      return getValue(TableAttribute.class, helperV2);
   }


   @Override
   public String toString() {
      String value = this.getStringValue();
      String display = this.hasDisplayedValue() ? ":" + this.getDisplayedValue() : "";

      // Password-like attribute names have their value masked, and the displayed value too when
      // one is present, so secrets stay out of logs.
      if(key != null && isPasswordAttribute(key.name)) {
         value = "<*** password hidden ***>";
         if(!display.isEmpty()) {
            display = "<*** password hidden ***>";
         }
      }

      return "A(" + key + ":" + value + display + ")";
   }

   public static boolean isPasswordAttribute(String key) {
      if(key == null) {
         return false;
      }

      // The match ignores case with an English locale, so the name check does not depend on the
      // default locale. For example "UserPassword" and "db_PASSWD" are both masked.
      return key.toLowerCase(Locale.ENGLISH).contains("password") || key.toLowerCase(Locale.ENGLISH).contains("passwd");
   }

   /**
    * Returns the basic data type as a java object.
    * Unlike {@link #getValue(Class)}, this does not do any conversion so you should only use the method the value type is known.
    * This will return JsonElement if the object was retrieved by Restful library.
    * @return the value as an object
    * @see #getValue(Class)
    * @see #setValue(Object)
    */
   public Object getValue()
   {
      return value;
   }

   /**
    * Returns the value converted to the given type with the shared marshaller.
    * @param valueType
    * @return
    * @throws AttributeValidationException if converting to the specified type fails
    */
   @Deprecated
   public <G> G getValue(Class<G> valueType) {
      return getValue(valueType, helperV2);
   }

   /**
    * Returns the value converted to the given type with the shared marshaller.
    * @param valueType
    * @return
    * @throws AttributeValidationException
    */
   public <G> G getValueUsingSharedMarshaller(Class<G> valueType) {
      return getValue(valueType, helperV2);
   }
   
   /**
    * Returns the value converted to the given type with the given marshaller.
    * @param valueType
    * @return
    * @throws AttributeValidationException if converting to the specified type fails
    */
   public <G> G getValue(Class<G> valueType, IMarshaller marshaller) {
      // Both Java null and JsonNull give null here, before any type check.
      if(value == null) {
         return null;
      }

      if(value instanceof JsonNull) {
         return null;
      }

      // A value that already has the requested type is returned by a cast, with no copy and no
      // marshaller call.
      if(valueType.isAssignableFrom(this.value.getClass())) {
         return valueType.cast(this.value);
      }

      // support arrays of ValidValueObjects
      if(this.value instanceof Collection<?> && valueType.isArray()) {
         Class<?> componentType = valueType.getComponentType();
         // The cast to Object[] assumes a reference component type; a primitive array type such as
         // int[] would fail this cast.
         Object[] array = (Object[]) Array.newInstance(componentType, ((Collection<?>)this.value).size());
         int i = 0;
         Iterator<?> it = ((Collection<?>)this.value).iterator();
         while(it.hasNext()) {
            Object element = it.next();
            // ValidValueObject elements are unwrapped unless the component type accepts them as
            // they are.
            if(element instanceof ValidValueObject && !ValidValueObject.class.isAssignableFrom(componentType)) {
               array[i] = ((ValidValueObject<?>)element).getValue();
            }
            else if(element == null) {
               array[i] = null;
            }
               else if(componentType.isInstance(element)) {
                  array[i] = componentType.cast(element);
               }
            else {
               throw new AttributeValidationException("Element " + element.getClass() + " is not of type " + componentType);
            }
            i++;
         }
         return (G) array;
      }
      return convert(valueType, this.value, marshaller);
   }

   /**
    * Gson syntax errors are rethrown as AttributeValidationException, with the attribute name in
    * the message and the key attached. When the key is null, the message uses the name of
    * NULL_KEY, but the original null key is still what gets attached.
    */
   private <T> T convert(Class<T> requestedClass, Object object, IMarshaller marshaller) {
      try {
         return BeanAttributeConverter.getInstance().convert(requestedClass, object, marshaller);
      }
      catch(JsonSyntaxException jse) {
         // clean exception
         AttributeKey key = getKey();
         if(key == null) {
            key = AttributeKey.NULL_KEY;
         }
         throw new AttributeValidationException("Unable to read attribute '" + key.getName() + "' value as " + requestedClass + ":" + jse.getMessage(), jse, getKey());
      }
   }

   private <T> T convert(Type type, Object object, IMarshaller marshaller) {
      try {
         return BeanAttributeConverter.getInstance().convert(type, object, marshaller);
      }
      catch(JsonSyntaxException jse) {
         AttributeKey key = getKey();
         if(key == null) {
            key = AttributeKey.NULL_KEY;
         }
         throw new AttributeValidationException("Unable to read attribute '" + key.getName() + "' value as " + type + ":" + jse.getMessage(), jse, getKey());
      }
   }

   public <G> G getValue(Type valueType, IMarshaller marshaller) {
      // Both Java null and JsonNull give null, so the converter never sees a null value.
      if (isNull()) {
         return null;
      }
      return convert(valueType, this.value, marshaller);
   }
 
   @JsonIgnore
   @Deprecated
   public Dialog[] getDialogArray()
   {
      if(isNull()) { // !hasValue on json null
         return new Dialog[]{};
      }

      return getValue( Dialog[].class, helperV2);
   }

   /**
    * Returns the value as a dialog array converted with the given marshaller.
    * @return
    */
   public Dialog[] getDialogArray(IMarshaller marshaller)
   {
      if(isNull()) { // !hasValue on json null
         return new Dialog[]{};
      }

      return getValue( Dialog[].class, marshaller);
   }
   public Dialog getDialog(IMarshaller marshaller)
   {
       return getValue(Dialog.class, marshaller);
   }

   @Deprecated
   @JsonIgnore
   public Dialog getDialog()
   {
      return getValue( Dialog.class, helperV2);
   }

   @JsonIgnore
   public Relation[] getRelationArray()
   {
      if(isNull()) {
         return new Relation[]{};
      }

      // Only JSON is converted; any other non-null value is cast directly and throws
      // ClassCastException if it is not a Relation[].
      if(this.value instanceof JsonElement) {
         return convert(Relation[].class, this.value, helperV2);
      }

      return (Relation[]) this.value;
   }
   /**
    * Returns the value as a single relation.  User is still responsible for error checking.
    * @return
    */
   @JsonIgnore
   public Relation getRelation()
   {
      // There is no null check: JsonNull is passed to the converter, and a Java null is returned
      // as null by the cast.
      if(this.value instanceof JsonElement) {
         return (convert(Relation.class, this.value, helperV2));
      }

      return (Relation) this.value;
   }

   @JsonIgnore
   public ClientIDAttribute getClientIDValue()
   {
      return getValue( ClientIDAttribute.class, helperV2);
   }

   /**
    *
    * @param valueType The <code>Class</code> of the values of the ValidValueObject keys.
    * @param <G> The generic type of the data associated with contained ValidValueStrings.
    * @return
    */
   public <G>  Map<ValidValueObject<G>,String> getVVOStringMap(Class<G> valueType)
   {
      if( this.value instanceof JsonElement) {
         // A JSON object is read as a map from keys to strings: each key is converted to the
         // requested type and becomes a ValidValueObject with no displayed value. Each value must
         // be a JSON primitive, or getAsJsonPrimitive throws.
         if(((JsonElement) this.value).isJsonObject()) {
            Map<ValidValueObject<G>,String> result = new HashMap<>();
            for(Map.Entry<String, JsonElement> element : ((JsonElement)this.value).getAsJsonObject().entrySet()) {
               G parsed = convert(valueType, element.getKey(), helperV2);
               result.put(new ValidValueObject<>(null, parsed), element.getValue().getAsJsonPrimitive().getAsString());
            }
            return result;
         }
         // Any other JSON form is read as a map with ValidValueObject keys. Each key is then
         // rebuilt with its inner value converted to the requested type, keeping its displayed
         // value, server-side object, image, comparable and properties.
         Map<ValidValueObject,String> converted = convert(new TypeToken<Map<ValidValueObject,String>>(){}.getType(), this.value, helperV2);
         Map<ValidValueObject<G>,String> result = new HashMap<>();
         for(ValidValueObject validValueObject : converted.keySet()) {
            ValidValueObject<G> withCorrectValue = new ValidValueObject<>(validValueObject.getDisplayedValue(),
               convert(valueType, validValueObject.getValue(), helperV2),
               validValueObject.getServerSideObject(),
               validValueObject.getImage(),
               validValueObject.getComparable());
            withCorrectValue.setProperties(validValueObject.getProperties());
            result.put(withCorrectValue, converted.get(validValueObject));
         }
         return result;
      }
      // A non-JSON value is returned by an unchecked cast, so a Java null gives null rather than
      // an empty map.
      return (Map<ValidValueObject<G>,String>) this.value;
   }


   @JsonIgnore
   public Map<String, String> getStringStringMap()
   {
      if(isNull()) {
         return new HashMap<>();
       }

      if(this.value instanceof JsonElement) {
         return convert(new TypeToken<Map<String,String>>(){}.getType(), this.value, helperV2);
      }
      return (Map<String, String>) this.value;
   }

   @JsonIgnore
   public TransferableFile getTransferableFile()
   {
      return getValue( TransferableFile.class, helperV2 );
   }

   @JsonIgnore
   public Entity[] getEntityArray()
   {
      if(isNull()) { // !hasValue on json null
         return new Entity[]{};
      }

      return getValue( Entity[].class, helperV2);
   }

   @JsonIgnore
   @Deprecated
   public ValidValueObject<ClientIDAttribute> getClientIDValidValue()
   {
      if(this.value instanceof JsonElement) {
         return convert(new TypeToken<ValidValueObject<ClientIDAttribute>>(){}.getType(), this.value, helperV2);
      }
      return (ValidValueObject<ClientIDAttribute>) this.value;
   }

   /**
    * Return true if attribute has a value.
    *
    * @return
    */
   @JsonIgnore
   public boolean hasValue()
   {
      if(this.value instanceof JsonNull) {
         return false;
      }

      return value != null;
   }

   public void setValue(Object value)
   {
      // A ValidValueObject is unwrapped on set: only its inner value is stored, and its displayed
      // value, image and comparable replace those on this attribute. Other values overwrite only
      // the value, so a displayed value from an earlier ValidValueObject stays in place.
      if(value instanceof ValidValueObject) {
         this.displayedValue = ((ValidValueObject<?>)value).getDisplayedValue();
         this.value = ((ValidValueObject<?>)value).getValue();
         this.imageAttribute = ((ValidValueObject<?>)value).getImage();
         this.comparable = ((ValidValueObject<?>)value).getComparable();
      }
      else {
         this.value = value;
      }
   }

   /**
    * Sets the value; same as {@link #setValue(Object)}.
    * @param value the value to set
    */
   @JsonIgnore
   public void setRawValue(Object value) {
      setValue(value);
   }

   @JsonIgnore
   public AttributeKey getKey()
   {
      return key;
   }

   @JsonIgnore
   public Date getDateValue()
   {
      if( this.value instanceof JsonElement) {
         return convert(Date.class, this.value, helperV2);
      }

      // A ShortDate is read in the JVM default time zone, so the resulting instant depends on the
      // host setting.
      if(this.value instanceof ShortDate) {
         return ((ShortDate)this.value).getInterpretedDate(TimeZone.getDefault());
      }

      if(this.value instanceof String) {
         // A String is wrapped as a JSON primitive so that it is parsed by the same date converter
         // used for JSON input.
         return convert(Date.class, new JsonPrimitive((String)this.value), helperV2);
      }
      
      // A LocalDateTime is treated as UTC, not the default zone. For example 2000-01-01T00:00
      // becomes the instant 2000-01-01T00:00Z, whatever zone the host uses.
      if (this.value instanceof LocalDateTime) {
         Instant instant = ((LocalDateTime) this.value).toInstant(ZoneOffset.UTC);
         return Date.from(instant);
      }

      return (Date) this.value;
   }

   @JsonIgnore
   @Deprecated
   public LocalDateTime getTimeZoneAdjustedLocalDateTime()
   {
      if( this.value instanceof JsonElement) {
         return GsonLocalDateTimeAdapter.parseOffsetDateTimeToLocalDateTimeSameInstant(((JsonElement)value).getAsString());
      }

      if(this.value instanceof ShortDate) {
          return ((ShortDate)this.value).getLocalDateTime();
      }

      if(this.value instanceof String) {
         return GsonLocalDateTimeAdapter.parseOffsetDateTimeToLocalDateTimeSameInstant(value.toString());
      }

      if(this.value instanceof OffsetDateTime) {
         // The offset is taken from the system offset at the current moment, so a value stored
         // across a daylight-saving change can move by the size of that change.
         return ((OffsetDateTime)value).withOffsetSameInstant(OffsetDateTime.now().getOffset()).toLocalDateTime();
      }

      if(this.value instanceof Instant) {
         return LocalDateTime.ofInstant((Instant) this.value, ZoneId.systemDefault());
      }

      if(this.value instanceof Date) {
         return LocalDateTime.ofInstant(((Date)value).toInstant(), ZoneId.systemDefault());
      }

      return (LocalDateTime) this.value;
   }


    /**
     * Get the value as a local date.
     *
     * @return
     */
    @JsonIgnore
    public LocalDate getLocalDateValue() {

	    if (this.value instanceof JsonElement) {
		    return convert(LocalDate.class, this.value, helperV2);
	    }

	    if (this.value instanceof ShortDate) {
		    return ((ShortDate) this.value).getLocalDate();
	    }

	    if (this.value instanceof String) {
		    return convert(LocalDate.class, new JsonPrimitive((String)this.value), helperV2);
	    }

	    if (this.value instanceof Date) {
		    // A Date is converted to a calendar date in the JVM default zone, so the same instant
		    // may give different dates on different hosts.
		    return LocalDate.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
	    }

	    return (LocalDate) this.value;
    }


   public static Attribute getAttribute(Attribute[] attributes, String name)
   {
      // Every element and its name must be non-null, or this throws NullPointerException; the List
      // overload below skips such elements instead. On duplicate names, the first match is
      // returned.
      for(Attribute attribute : attributes) {
         if(attribute.getName().equals(name)){
            return attribute;
         }
      }
      return null;
   }
   public static Attribute getAttribute(List<Attribute> attributes, String name)
   {
      for(Attribute attribute : attributes) {
         if(attribute != null && attribute.getName() != null && attribute.getName().equals(name)){
            return attribute;
         }
      }
      return null;
   }

   @JsonIgnore
   public boolean isModified()
   {
      return modified;
   }

   public void setModified(boolean modified)
   {
      this.modified = modified;
   }

   public static Attribute load(CfgNode cfgNode, EntityType type)
   {
      // This writes the entity type's system into the caller's node before reading, so the node
      // passed in is modified.
      cfgNode.setAttribute("system", type.getSystem());
      return load(cfgNode);
   }

   @JsonIgnore
   public String getSystem()
   {
      if(key == null) {
         return null;
      }

      return key.getSystem();
   }

   public CfgNode createNode(String elementName)
   {
      CfgNode node = new ListNode(elementName, null);

      node.setAttribute("system", this.getSystem());
      node.setAttribute("name", this.getName());

      if(key != null) {
         // identifier and form are written only when the key has them, which matches the optional
         // arguments of AttributeKey.getInstance.
         if(key.hasIdentifier()) {
            node.setAttribute("identifier", key.getIdentifier());
         }
         if(key.hasForm()) {
            node.setAttribute("form", key.getForm());
         }
      }

      node.addChild(XMLDecoderTool.toBeanEncodedCfgNode("value", this.value, DefaultPersistenceDelegates.getDelegates()));
      if(comparable != null) {
         node.addChild(XMLDecoderTool.toBeanEncodedCfgNode("comparable", this.comparable, DefaultPersistenceDelegates.getDelegates()));
      }
      if(imageAttribute != null) {
         node.addChild(XMLDecoderTool.toBeanEncodedCfgNode("imageattribute", this.imageAttribute, DefaultPersistenceDelegates.getDelegates()));
      }
      // The displayed value written here falls back to the string form of the value when none was
      // set, so after a round trip through load it becomes an explicit displayed value.
      node.setAttribute("displayedValue", XMLDecoderTool.toXmlString(this.getDisplayedValue()));
      node.setAttribute("modified", Boolean.toString(modified));
      return node;
   }

   /**
    * Reads an Attribute from a CfgNode
    * @param cfgNode
    * @return
    */
   static Attribute load(CfgNode cfgNode)
   {
      AttributeKey key = AttributeKey.getAttributeKey(cfgNode);

      Object value = null;
      // An older "value" attribute is read first, and a "value" child element replaces it when
      // both are present.
      if(cfgNode.hasAttribute("value")) {
         value = XMLDecoderTool.fromXmlString(cfgNode.getAttribute("value"));
      }

      if(cfgNode.hasChild("value")) {
         value = XMLDecoderTool.fromBeanEncodedCfgNode(cfgNode.getChild("value"));
      }

      // The constructor runs setValue, so a decoded ValidValueObject is unwrapped here; the
      // displayed value, comparable and image read afterwards then take precedence over what it
      // held.
      Attribute attr = new Attribute(key, value);
      if(cfgNode.hasAttribute("displayedValue")) {
         // The "" prefix turns a decoded null into the text "null" rather than a null displayed
         // value.
         attr.setDisplayedValue("" + XMLDecoderTool.fromXmlString(cfgNode.getAttribute("displayedValue")));
      }

      if(cfgNode.hasChild("comparable")) {
         attr.setComparable(XMLDecoderTool.fromBeanEncodedCfgNode(cfgNode.getChild("comparable")).toString());
      }

      if(cfgNode.hasChild("imageattribute")) {
         attr.setImage((ImageAttribute)XMLDecoderTool.fromBeanEncodedCfgNode(cfgNode.getChild("imageattribute")));
      }

      // The flag stored in the node overrides the constructor's default of true, and a missing
      // flag reads as false.
      attr.setModified(Getter.getBooleanAttribute(cfgNode,"modified", false));

      return attr;
   }

   /**
    * @throws IllegalArgumentException if attribute not string or number
    */
   @JsonIgnore
   public Double getDoubleValue()
   {
      // JSON is handled before the null check, so a JsonNull goes to the converter while a Java
      // null gives null.
      if( this.value instanceof JsonElement) {
         return convert(Double.class, this.value, helperV2);
      }

      if(this.value == null) {
         return null;
      }

      if(this.value instanceof Double) {
         return (Double) this.value;
      }

      if(this.value instanceof Integer) {
         return (double)(int)value;
      }

      if(this.value instanceof Float) {
         return (double)(float) this.value;
      }
      if(this.value instanceof Long) {
         return (double) (long)this.value;
      }
      if(this.value instanceof Number) {
         return ((Number)value).doubleValue();
      }
      if(this.value instanceof String) {
         // Strings are parsed with BigDecimal, which accepts plain or exponent notation such as
         // "1.5E3" (giving 1500.0) and throws NumberFormatException for text that is not a number.
         return (new BigDecimal(((String)this.value)).doubleValue());
      }
      throw new IllegalArgumentException("Value is neither a JsonPrimitive (number), double, integer, long, Number, float or String:" + this.value);
   }

   /**
    * Convenience method which works for number data types.  It will always return
    * the long value of the value regardless in situations where it is stored
    * in a different primitive type like int, float, or double.
    * @return
    */
   @JsonIgnore
   public long getLongValue()
   {
      // A null value from the converter would make longValue throw NullPointerException. A Java
      // null matches no branch and ends in IllegalArgumentException.
      if( this.value instanceof JsonElement) {
         return convert(Long.class, this.value, helperV2).longValue();
      }

      if(this.value instanceof Integer) {
         return (long)(int)this.value;
      }

      if(this.value instanceof Long) {
         return (long) this.value;
      }

      if(this.value instanceof Number)
      {
         // Other Number types are narrowed, so fractions are dropped; for example 2.9 gives 2.
         return ((Number)value).longValue();
      }
      if(this.value instanceof String) {
         // BigDecimal longValue drops any fraction and keeps only the low 64 bits when the number
         // is too large, so "2.9" gives 2.
         return (new BigDecimal(((String)this.value)).longValue());
      }
      throw new IllegalArgumentException("Value is neither a JsonPrimitive (number), Number or String: " + this.value);
   }

   @JsonIgnore
   public ShortDate getShortDateValue()
   {
      return getValue( ShortDate.class, helperV2);
   }

   /**
    * @deprecated May want to not use and just call {@link #getValue()}.
    * @return
    */
   @Deprecated
   @JsonIgnore
   public Object getInternalValue()
   {
      return this.getValue();
   }

   /**
    * This should only be set if an attribute fails validation
    * @param b
    */
   public void setValidationError(boolean b)
   {
      this.validationError = b;
   }

   @JsonIgnore
   public boolean isValidationError()
   {
      return this.validationError;
   }

   public void setKey(AttributeKey key)
   {
      this.key = key;
   }

   @JsonIgnore
   public ImageAttribute getImage()
   {
      return this.imageAttribute;
   }

   /**
    * @return The set comparable string or the converted value if not set
    */
   @JsonIgnore
   public String getComparable()
   {
      // An explicit comparable always wins over one derived from the value.
      if(this.comparable != null) {
         return comparable;
      }


      // Numbers are padded, so that comparing them as strings gives the same order as comparing
      // them as numbers. Dates compare by their epoch milliseconds.
      if(this.value instanceof JsonPrimitive && ((JsonPrimitive)value).isNumber()) {
         return ValidValueObject.paddedNumber(convert(Number.class, value, helperV2));
      }

      if(this.value instanceof Number) {
         return ValidValueObject.paddedNumber((Number) value);
      }

      if(this.value instanceof Date) {
         return Long.toString(((Date)value).getTime());
      }

      return this.getStringValue();
   }

   public void setImage(ImageAttribute imageAttribute)
   {
      this.imageAttribute = imageAttribute;
   }

   /**
    * Returns true if a displayed value is set.
    * @return whether the displayed value is not null
    */
   @JsonIgnore
   public boolean hasDisplayedValue()
   {
      return this.displayedValue != null;
   }

   /**
    * For use when the comparable is different than the value.
    * @param comparable
    */
   public void setComparable(String comparable)
   {
      this.comparable = comparable;
   }

   /**
    * Returns the comparable that was set explicitly, or null if none was set.
    * @return comparable
    */
   @JsonIgnore
   public String getCustomComparable()
   {
      return this.comparable;
   }

   // Returns a copy of this attribute with the given key
   public Attribute copy(AttributeKey newKey)
   {
      Attribute result = new Attribute();

      // share refs to immutables
      result.setValue(this.value);
      result.displayedValue = this.displayedValue;
      result.key = newKey;
      result.modified = this.modified;
      result.validationError = this.validationError;
      result.comparable = this.comparable;
      result.imageAttribute = this.imageAttribute;

      return result;
   }

   /**
    * This is a typed string with displayed and serverside properties in a nested domain object.
    * If attribute is not of ValidValueObject this will be created with a null serverside property.
    * The value of the property is set as the {@link Attribute#getValue()}.
    * @see ValidValueObject
    */
   public <V> ValidValueObject<V> getValidValueValue(Class<V> type) {
       if (this.value instanceof JsonElement) {
           // A JSON valid value is read as a ValidValueObject and only its inner value is
           // converted to the requested type. Any other JSON is converted as a whole and wrapped
           // with this attribute's displayed value, image and comparable.
           if (this.isValidValueObject()) {
               ValidValueObject object = convert(ValidValueObject.class, this.value, helperV2);
               object.setValue(convert(type, object.getValue(), helperV2));
               return object;
           } else {
               V value = convert(type, this.value, helperV2);
               return new ValidValueObject<>(this.displayedValue, value, null, this.imageAttribute, this.comparable);
           }
       }
       // A non-JSON value is wrapped with an unchecked cast, using its string form as the
       // displayed value. An explicit displayed value is not used here, unlike in the JSON branch.
       return new ValidValueObject<>(this.getStringValue(), (V)this.value, null, this.imageAttribute, this.comparable);
   }

   public String getDisplayedValue() {
      if( this.displayedValue != null )
         return this.displayedValue;
      // With no explicit displayed value, the string form of the value is used. A Java null gives
      // null, but JsonNull gives the converted string.
      return this.value == null? null : this.getStringValue();
   }

   public void setDisplayedValue(String displayedValue) {
      this.displayedValue = displayedValue;
   }
   /**
    * Convenience method for getting integer object (getValue(Integer.class).
    * @return
    */
   @JsonIgnore
   public Integer getIntegerValue() {
      return getValue(Integer.class, helperV2);
   }

   @JsonIgnore
   public BlobAttribute getBlobAttribute()
   {
      // A null value gives a BlobAttribute holding null rather than null itself; a JsonNull
      // reaches getValue and gives null.
      if(value == null) {
         return (new BlobAttribute(null));
      }

      if(value instanceof byte[]) {
         return (new BlobAttribute((byte[])value));
      }
      return getValue(BlobAttribute.class, helperV2);
   }

   /**
    * This is a list of values with a display string and a server side property
    * @return
    */
   public <V> List<ValidValueObject<V>> getValidValueListAttribute(Class<V> type)
   {
      if(this.isNull()) {
         return Collections.emptyList();
      }

      if(this.value instanceof JsonElement) {
         List<ValidValueObject> objects = convert(new TypeToken<List<ValidValueObject>>(){}.getType(), this.value, helperV2);
         List<ValidValueObject<V>> result = new ArrayList<>();
         for(ValidValueObject object : objects) {
            object.setValue(convert(type, object.getValue(), helperV2));
            result.add(object);
         }
         return result;
      }

      List<ValidValueObject<V>> result = new ArrayList<>();
      List<?> list;
      // Only object arrays are supported, because the cast to Object[] fails on primitive arrays.
      // A null element throws NullPointerException at the type check.
      if(this.value.getClass().isArray()) {
         list = Arrays.asList((Object[]) this.value);
      }
      else {
         list = ((List<?>) this.value);
      }
      for(Object object : list) {
         if(object instanceof ValidValueObject) {
            result.add((ValidValueObject<V>) object);
         }
         else if(type.isAssignableFrom(object.getClass())) {
            result.add(new ValidValueObject<V>(object.toString(), (V) object));
         }
         else {
            throw new AdapterException("Expected List<ValidValueObject<" + type + ">> or List<" + type + ">");
         }
      }
      return result;
   }

   /**
    * AttributeKey array
    *
    * @return
    */
   @JsonIgnore
   public AttributeKey[] getAttributeKeyArray()
   {
      if(isNull()) { // !hasValue on json null
         return new AttributeKey[]{};
      }

      return getValue( AttributeKey[].class, helperV2);
   }

   @JsonIgnore
   public ClientIDAttribute[] getClientIDArrayValue()
   {
      if(isNull()) { // !hasValue on json null
         return new ClientIDAttribute[]{};
      }

      return getValue( ClientIDAttribute[].class, helperV2);
   }

   @JsonIgnore
   public String[] getStringArrayValue()
   {
      if(isNull()) { // !hasValue on json null
         return new String[]{};
      }

      return getValue( String[].class, helperV2);
   }

   @JsonIgnore
   public Entity getEntityValue()
   {
      return getValue( Entity.class, helperV2);
   }

   @JsonIgnore
   public StructureComparisonInfo getStructureComparisonInfo()
   {
       return getValue( StructureComparisonInfo.class, helperV2);
   }

   /**
    * Returns true if the value is a JsonElement representing a valid value
    * or if the value is a {@link ValidValueObject}.
    *
    * @return
    */
   @JsonIgnore
   public boolean isValidValueObject()
   {
      if( this.value instanceof JsonElement) {
         return BeanAttributeConverter.isValidValue((JsonElement) this.value);

      }
      else {
         return this.value instanceof ValidValueObject;
      }
   }

   /**
    * Returns true if the value is null, blank, or an empty collection, array or JSON structure.
    * @return
    */
   @JsonIgnore
   public boolean isEmpty()
   {
      if(this.value instanceof JsonNull) {
         return true;
      }

      if(this.value instanceof JsonPrimitive && ((JsonPrimitive)value).isString()) {
         return ((JsonPrimitive)value).getAsString().trim().isEmpty();
      }

      if (this.value instanceof JsonArray) {
         return ((JsonArray)this.value).isEmpty();
      }

      if(this.value instanceof JsonObject) {
         return ((JsonObject)this.value).entrySet().isEmpty();
      }

      // Fallback for plain Java values: null, text that is blank after trim, an empty Collection
      // or a zero-length array counts as empty; any other object is judged by its toString.
      return value == null || value.toString().trim().isEmpty() || (value instanceof Collection && ((Collection<?>)value).isEmpty()) || (value.getClass().isArray() && Array.getLength(value) == 0);
   }

   
   @JsonIgnore
   public TransferableFile[] getTransferableFileArray()
   {
      if(isNull()) { // !hasValue on json null
         return new TransferableFile[]{};
      }

      return getValue( TransferableFile[].class, helperV2);
   }
   
   /**
    * Returns true if the value is a ClientIDAttribute or a JSON value holding its string representation.
    * @return
    */
   @JsonIgnore
   public boolean isClientIDAttribute()
   {
      // A JSON primitive counts when its text matches the ClientIDAttribute string form. A JSON
      // object counts only when its "value" member is a JSON string in that form.
      if(this.value instanceof JsonPrimitive) {
         String s = ((JsonPrimitive)this.value).getAsString();
         return ClientIDAttribute.isStringRepresentation(s);
      }
      if(value instanceof JsonObject) {
         if(!((JsonObject) value).has("value")) {
            return false;
         }

         if(!((JsonObject) value).get("value").isJsonPrimitive()) {
            return false;
         }

         if(!((JsonObject) value).getAsJsonPrimitive("value").isString()) {
            return false;
         }

         return ClientIDAttribute.isStringRepresentation(((JsonObject) value).getAsJsonPrimitive("value").getAsString());
      }
      return this.value instanceof ClientIDAttribute;
   }

   /**
    * Returns true if the local attribute contains a string or a JSON primitive.
    * @return
    */
   @JsonIgnore
   public boolean isString()
   {
      return this.value instanceof String || this.value instanceof JsonPrimitive;
   }
   /**
    * Convenience method for getValue(ImageAttribute.class).
    * @return
    */
   @JsonIgnore
   public ImageAttribute getImageAttributeValue()
   {

      return getValue(ImageAttribute.class, helperV2);

   }

   @JsonIgnore
   public byte[] getByteArrayValue() {
      return getValue(byte[].class, helperV2);
   }


   @JsonIgnore
   public boolean isNull() {
      // JsonNull or Java null
      if (this.value instanceof JsonNull) {
         return true;
      }
      return (this.value == null);
   }
   
   @JsonIgnore
   public boolean isIterable() {
      // Arrays of any kind, primitive ones included, and any Iterable count as iterable.
      return (this.value != null && this.value.getClass().isArray()) || ( this.value instanceof Iterable<?>);
   }

   
   @JsonIgnore
   public Iterable<Attribute> getIteratable()
   {
      if(this.value != null && this.value.getClass().isArray()) {
         int length = Array.getLength(this.value);
         List<Attribute> atts = new ArrayList<>();
         // Array.get boxes primitive elements, so this also works on arrays such as int[].
         for(int i = 0; i < length; i++) {
               atts.add(createAttributeWithValue(Array.get(this.value, i)));
             }
         return atts;
      }
      else
      if(this.value instanceof Iterable) {
         List<Attribute> atts = new ArrayList<>();
         for(Object element: (Iterable<?>)this.value) {
            atts.add(createAttributeWithValue(element));
         }
         return atts;
      }
      return Collections.emptyList();
   }

   private Attribute createAttributeWithValue(Object value) {
     Attribute attribute = new Attribute();
     // The field is assigned directly, bypassing setValue, so ValidValueObject elements stay
     // wrapped. The child attributes have no key, and modified keeps its default of true.
     attribute.value = value;
     return attribute;
   }

   /**
    * Convenience method.
    *
    * @return property value if it can be cast to OffsetDateTime or converted from ISO string
    */
   @JsonIgnore
   public OffsetDateTime getOffsetDateTime() {
      if (this.value instanceof JsonElement) {
         return convert(OffsetDateTime.class, this.value, helperV2);
      }
      if (this.value instanceof String) {
         // Strings go to the same converter as JSON; no other types are converted, so anything
         // else must already be an OffsetDateTime or the cast throws.
         return convert(OffsetDateTime.class, this.value, helperV2);
      }
      return (OffsetDateTime) this.value;
   }

   /**
    * Returns this value as the local (unzoned) date and time.
    */
   @JsonIgnore
   public LocalDateTime getLocalDateTime() {
      if (this.value instanceof JsonElement) {
         return convert(LocalDateTime.class, this.value, helperV2);
      }
      if (this.value instanceof String) {
         return convert(LocalDateTime.class, this.value, helperV2);
      }
      if(this.value instanceof Instant) {
         return LocalDateTime.ofInstant((Instant) this.value, ZoneId.systemDefault());
      }
      return (LocalDateTime) this.value;
   }

   /**
    * Returns this value as an instant.
    */
   @JsonIgnore
   public Instant getInstantValue() {
      if (this.value instanceof JsonElement) {
         return convert(Instant.class, this.value, helperV2);
      }
      if (this.value instanceof String) {
         return convert(Instant.class, this.value, helperV2);
      }
      return (Instant) this.value;
   }
}
