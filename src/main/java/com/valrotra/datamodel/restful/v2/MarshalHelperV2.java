/*
 * Gson-based marshaller for the v2 REST format. The constructor puts all v2 type adapters on one
 * GsonBuilder and creates a compact and a pretty-printing Gson from it, so the adapters in this
 * package run whenever these instances convert a Result, Entity, EntityType or argument value.
 * Besides converting whole results, it reads the optional "expand", "lookahead" and
 * "clientsessiondata" arguments from a request object. It also works out the entity type a service
 * call targets from the call's first parameter.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.LogUtil;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.restful.IMarshaller;
import com.valrotra.datamodel.restful.gson.AnnotationFieldNamingStrategy;
import com.valrotra.datamodel.restful.gson.GsonExcludeStrategy;
import com.valrotra.datamodel.restful.gson.GsonInstantAdapter;
import com.valrotra.datamodel.restful.gson.GsonLocalDateAdapter;
import com.valrotra.datamodel.restful.gson.GsonLocalDateTimeAdapter;
import com.valrotra.datamodel.restful.gson.GsonOffsetDateTimeAdapter;
import com.valrotra.datamodel.restful.gson.GsonUtcDateAdapter;
import com.valrotra.datamodel.restful.v2.wrapper.EntityNode;
import com.valrotra.datamodel.restful.v2.wrapper.ResultDetailsNode;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.tools.configuration.CfgNode;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class MarshalHelperV2 implements IMarshaller {
    /**
     * Compact instance returned by getGson, through which every read and write in this class goes.
     */
    final Gson gson;
    /**
     * Same configuration with pretty printing, exposed only through getPrettyGson.
     */
    final Gson prettyGson;


    /**
     * Prefix shared by both failure messages of determineServiceCallType. Its notation lists the
     * accepted ID and type forms.
     */
    static final String FAILED_FIRST_PARAMETER_MESSAGE = "Expected first parameter to be a ClientIDAttribute 'S*T*V***ID'/'{value:'S*T*V***ID'}' or EntityType 'T'/'S$T'/'{system:S,type:T}' but received from client :";


    public MarshalHelperV2(String defaultSystem) {
        this(defaultSystem, null, Collections.emptySet());
    }

    public MarshalHelperV2(String defaultSystem, Consumer<GsonBuilder> builderCustomizer) {
        this(defaultSystem, builderCustomizer, Collections.emptySet());
    }

    /**
     * ignoredFieldAnnotations is passed to the exclusion strategy, so fields carrying those
     * annotations are skipped.
     */
    public MarshalHelperV2(String defaultSystem, Consumer<GsonBuilder> builderCustomizer, Set<Class> ignoredFieldAnnotations) {
        GsonBuilder builder = new GsonBuilder();
        registerBasicTypeAdapterToBuilder(builder, defaultSystem, ignoredFieldAnnotations);
        // The customizer runs after the basic registrations and before either Gson is created, so
        // its changes reach both instances.
        if (builderCustomizer != null) {
            builderCustomizer.accept(builder);
        }
        this.gson = builder.create();
        // gson is created first. setPrettyPrinting changes the shared builder, so it affects only
        // prettyGson.
        this.prettyGson = builder.setPrettyPrinting().create();

    }

    /**
     * Static, so other code can configure a builder with the same v2 adapters. registerTypeAdapter
     * binds only the exact class, while registerTypeHierarchyAdapter also covers subclasses, as
     * needed for Result and AdapterException subtypes and the java.time types.
     */
    public static void registerBasicTypeAdapterToBuilder(GsonBuilder builder, String defaultSystem, Set<Class> excludedFieldAnnotations) {

        // serializeNulls writes null fields as JSON null instead of dropping them.
        // enableComplexMapKeySerialization writes maps with non-primitive keys as arrays of
        // key/value pairs.
        builder
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                .registerTypeAdapter(byte[].class, new ByteArrayDeserializer())
                .registerTypeAdapter(Entity.class, new EntitySerializer(defaultSystem))
                .registerTypeAdapter(ClientIDAttribute.class, new ClientIDAttributeSerializer())
                .registerTypeAdapter(EntityNode.class, new JsonEntityDeserializer())
                .registerTypeAdapter(EntityType.class, new EntityTypeDeserializer(defaultSystem))
                .registerTypeAdapter(Date.class, new GsonUtcDateAdapter())
                .registerTypeAdapter(ShortDate.class, new ShortDateSerializer())
                .registerTypeAdapter(LocalTime.class, new LocalTimeSerializer())
                .registerTypeAdapter(TransferableFile.class, new TransferableFileSerializer())
                .registerTypeAdapter(Dialog.class, new DialogSerializer(defaultSystem))
                .registerTypeAdapter(ExpandAttributes.class, new ExpandAttributeSerializer(defaultSystem))
                .registerTypeAdapter(BlobAttribute.class, new BlobSerializer())
                .registerTypeAdapter(Relation.class, new RelationSerializer())
                .registerTypeAdapter(AttributeKey.class, new AttributeKeySerializer(defaultSystem))
                .registerTypeAdapter(ResultDetailsNode.class, new ResultDetailsNodeSerializer())
                .registerTypeAdapter(ErrorResult.class, new ErrorResultSerializer())
                .registerTypeHierarchyAdapter(Result.class, new ResultSerializer())
                .registerTypeHierarchyAdapter(CfgNode.class, new CfgNodeSerializer())
                .registerTypeHierarchyAdapter(LocalDateTime.class, new GsonLocalDateTimeAdapter())
                .registerTypeHierarchyAdapter(OffsetDateTime.class, new GsonOffsetDateTimeAdapter())
                .registerTypeHierarchyAdapter(Instant.class, new GsonInstantAdapter())
                .registerTypeHierarchyAdapter(LocalDate.class, new GsonLocalDateAdapter())
                .registerTypeHierarchyAdapter(AdapterException.class, new AdapterExceptionAdapter())
                .enableComplexMapKeySerialization()
                .serializeNulls()
                .setExclusionStrategies(new GsonExcludeStrategy(Object.class, excludedFieldAnnotations))
                .setFieldNamingStrategy(new AnnotationFieldNamingStrategy());

    }

    @Override
    public Gson getGson() {
        return gson;
    }

    @Override
    public <T> T unmarshalResult(Class<T> resultClass, String serviceResultJson) {


        // Unlike unmarshalResultStream, no server invocation ID is set on the result here.
        return getGson().fromJson(serviceResultJson, resultClass);

    }


    @Override
    public <T extends Result> T unmarshalResultStream(Class<T> resultClass, InputStream in, String serverInvocationId) {
        // With no result class the body is read and discarded byte by byte and null is returned.
        // The loop ends when read returns zero or less.
        if (resultClass == null) {
            // no result expected: drain the stream
            do {
                try {
                    // A read error ends the draining, as nothing more can be read.
                    if (in.read() <= 0) {
                        return null;
                    }
                } catch (IOException e) {
                    return null;
                }
            } while (true);

        } else {
            // Reads the stream as UTF-8, then sets the given server invocation ID on the parsed
            // result.
            T t = getGson().fromJson((new InputStreamReader(in, StandardCharsets.UTF_8)), resultClass);
            t.setServerInvocationID(serverInvocationId);
            return t;
        }


    }

    @Override
    public void toJson(Result object, Appendable s, String requestIdentifier) {
        // A null identifier leaves the result's existing ID untouched.
        if (requestIdentifier != null) {
            object.setServerInvocationID(requestIdentifier);
        }

        gson.toJson(object, s);

    }


    @Override
    public String toJson(Result r) {
        // The ID comes from LogUtil's current request identifier rather than from a parameter.
        // Without one, the result keeps its existing ID.
        if (LogUtil.getRequestIdentifier() != null) {
            r.setServerInvocationID(LogUtil.getRequestIdentifier());
        }

        return getGson().toJson(r);
    }

    @Override
    public ExpandAttributes getExpandAttributes(JsonObject arguments) {
        // Starts from an empty ExpandAttributes so that "lookahead" still applies when "expand" is
        // absent.
        ExpandAttributes expandAttributes = new ExpandAttributes();
        if (arguments.has("expand")) {
            expandAttributes = getGson().fromJson(arguments.get("expand"), ExpandAttributes.class);
        }
        if (arguments.has("lookahead")) {
            // Example: {"lookahead": {"orders": ["items"]}} becomes a map from "orders" to a
            // one-element list.
            Map<String, List<String>> lookaheads = getGson().fromJson(arguments.get("lookahead"), new TypeToken<Map<String, List<String>>>() {
            }.getType());
            expandAttributes.setLookaheads(lookaheads);
        }
        return expandAttributes;
    }

    @Override
    public Map<String, JsonElement> getClientSessionData(JsonObject arguments) {
        // When the key is absent an empty mutable map is returned. The values stay raw
        // JsonElements for the caller to interpret.
        Map<String, JsonElement> clientsessiondata = new HashMap<>();
        if (arguments.has("clientsessiondata")) {

            clientsessiondata = getGson().fromJson(arguments.get("clientsessiondata"), new TypeToken<Map<String, JsonElement>>() {
            }.getType());
        }
        return clientsessiondata;
    }


    /**
     * The first parameter is the first entry of an object or element 0 of an array. A string
     * matching the ClientIDAttribute pattern yields that ID's type, and any other string without
     * "***" is read as an EntityType. An object with "value" is read as an ID, and one with "type"
     * as an EntityType. Every other input ends in an AdapterException with status BAD_REQUEST.
     */
    @Override
    public EntityType determineServiceCallType(JsonElement arguments) {

        JsonElement firstParameter = null;
        if (arguments == null) {
            throw new AdapterException("{\"parameter\": {...}} property object is missing", Response.Status.BAD_REQUEST);
        } else if (arguments.isJsonObject()) {
            if (arguments.getAsJsonObject().entrySet().isEmpty()) {
                throw new AdapterException("At last one parameter EntityType or ClientIDAttribute is required {abc:t}", Response.Status.BAD_REQUEST);
            } else {
                // "First" follows the JsonObject's iteration order, and the key name is ignored.
                // Example: {"abc": "S$T"} uses "S$T".
                Map.Entry<String, JsonElement> firstEntry = arguments.getAsJsonObject().entrySet().iterator().next();
                firstParameter = firstEntry.getValue();
            }
        } else if (arguments.isJsonArray()) {
            if (arguments.getAsJsonArray().isEmpty()) {
                throw new AdapterException("At last one parameter EntityType or ClientIDAttribute is required passed as {abc:t} or [t]", Response.Status.BAD_REQUEST);
            } else {
                firstParameter = arguments.getAsJsonArray().get(0);
            }

        } else {
            // Top-level primitives and JSON null are rejected here.
            throw new AdapterException("At last one parameter EntityType or ClientIDAttribute is required passed as {abc:t} or [t]", Response.Status.BAD_REQUEST);
        }

        try {
            if (firstParameter.isJsonPrimitive() && firstParameter.getAsJsonPrimitive().isString()) {
                if (ClientIDAttribute.isStringRepresentation(firstParameter.getAsString())) {
                    ClientIDAttribute clientIDNode = getGson().fromJson(firstParameter, ClientIDAttribute.class);
                    return clientIDNode.getType();
                } else if (firstParameter.getAsString().contains("***")) {
                    // This exception is caught just below and rethrown with the shared prefix and
                    // the BAD_REQUEST status.
                    throw new AdapterException("The first parameter is a string and contains '***' - but does not match the ID pattern SYSTEM*TYPE*VERSION|null***ID_VALUE - please check the first parameter.");
                } else {
                    return getGson().fromJson(firstParameter, EntityType.class);
                }
            } else if (firstParameter.isJsonObject() && firstParameter.getAsJsonObject().has("value")) {
                ClientIDAttribute clientIDNode = getGson().fromJson(firstParameter, ClientIDAttribute.class);
                return clientIDNode.getType();
            } else if (firstParameter.isJsonObject() && firstParameter.getAsJsonObject().has("type")) {
                return getGson().fromJson(firstParameter, EntityType.class);
            }
        } catch (Throwable e) {
            throw new AdapterException(FAILED_FIRST_PARAMETER_MESSAGE + e.getMessage() + " json:" + firstParameter.toString(), Response.Status.BAD_REQUEST);
        }

        // Reached for numbers, booleans, arrays, JSON null and objects holding neither "value" nor
        // "type".
        throw new AdapterException(FAILED_FIRST_PARAMETER_MESSAGE + firstParameter, Response.Status.BAD_REQUEST);
    }

    @Override
    public Gson getPrettyGson() {
        return prettyGson;
    }
}
