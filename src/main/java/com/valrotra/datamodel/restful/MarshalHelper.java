/*
 * Converts between the client data model and the JSON exchanged with the RESTful service. The
 * constructor builds two Gson instances from the same adapter set, one compact and one
 * pretty-printing. Outgoing results are wrapped in an RResult and written with the compact
 * instance. Incoming results are parsed either from a string through the registered RResult
 * deserializer or from a stream field by field in readStream, then passed to unmarshalRResult,
 * which picks a result marshaller by content type. Parameter lists are parsed and then rebuilt so
 * that IRUnmarshallable values are replaced by their model objects.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.valrotra.client.webservice.ClientRuntimeException;
import com.valrotra.client.webservice.LogUtil;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.restful.gson.GsonExclude;
import com.valrotra.datamodel.restful.gson.GsonInstantAdapter;
import com.valrotra.datamodel.restful.gson.GsonLocalDateAdapter;
import com.valrotra.datamodel.restful.gson.GsonLocalDateTimeAdapter;
import com.valrotra.datamodel.restful.gson.GsonOffsetDateTimeAdapter;
import com.valrotra.datamodel.restful.gson.GsonUtcDateAdapter;
import com.valrotra.datamodel.restful.serializer.AttributeKeySerializer;
import com.valrotra.datamodel.restful.serializer.AttributeSerializer;
import com.valrotra.datamodel.restful.serializer.ClientIDAttributeSerializer;
import com.valrotra.datamodel.restful.serializer.DialogsSerializer;
import com.valrotra.datamodel.restful.serializer.EntitySerializer;
import com.valrotra.datamodel.restful.serializer.EntityTypeSerializer;
import com.valrotra.datamodel.restful.serializer.ImageAttributeSerializer;
import com.valrotra.datamodel.restful.serializer.RDialogSerializer;
import com.valrotra.datamodel.restful.serializer.REntitySerializer;
import com.valrotra.datamodel.restful.serializer.RelationSerializer;
import com.valrotra.datamodel.restful.serializer.ResultSerializer;
import com.valrotra.datamodel.restful.serializer.ServiceParameterDeserializer;
import com.valrotra.datamodel.restful.serializer.TableAttributeSerializer;
import com.valrotra.datamodel.restful.serializer.VerboseAttributeSerializer;
import com.valrotra.datamodel.restful.v2.ShortDateSerializer;
import com.valrotra.datamodel.restful.v2.TransferableFileSerializer;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarshalHelper implements IMarshaller
{
	private static final Logger log = LoggerFactory.getLogger(MarshalHelper.class);

	/**
	 * Compact instance used by every conversion in this class and returned by getGson; a Gson
	 * instance can be shared across threads.
	 */
	final Gson gson;
	/**
	 * Carries the same adapters and exclusion rule as gson, plus pretty printing, and is only
	 * handed out through getPrettyGson.
	 */
	final Gson prettyGson;
	public MarshalHelper(TypeAdapterFactory hibernateProxyAdapter)
	{

		// registerTypeAdapter binds an adapter to that exact class only, while
		// registerTypeHierarchyAdapter also covers subclasses, so any Result subtype goes through
		// ResultSerializer. serializeNulls makes null fields appear as JSON null instead of being
		// omitted.
		GsonBuilder builder = new GsonBuilder()
        .registerTypeAdapter(RParameterList.class, new ServiceParameterDeserializer())
        .registerTypeAdapter(RAttribute.class, new VerboseAttributeSerializer())
       
        // REntity
        .registerTypeAdapter(REntity.class, new REntitySerializer())
        
        .registerTypeAdapter(RDialog.class, new RDialogSerializer())
        
        // Result serializers
        .registerTypeAdapter(RResult.class, new ResultDeserializer())
        .registerTypeHierarchyAdapter(Result.class, new ResultSerializer())
        .registerTypeAdapter(Attribute.class, new AttributeSerializer())
        .registerTypeAdapter(ImageAttribute.class, new ImageAttributeSerializer())
        .registerTypeAdapter(EntityType.class, new EntityTypeSerializer())
        .registerTypeAdapter(ClientIDAttribute.class, new ClientIDAttributeSerializer())
        .registerTypeAdapter(AttributeKey.class, new AttributeKeySerializer())
        .registerTypeAdapter(Dialog.class, new DialogsSerializer())
        .registerTypeAdapter(Entity.class, new EntitySerializer())
        .registerTypeAdapter(Relation.class, new RelationSerializer())
        .registerTypeAdapter(ShortDate.class, new ShortDateSerializer())
        .registerTypeAdapter(TableAttribute.class, new TableAttributeSerializer())
        .registerTypeAdapter(TransferableFile.class, new TransferableFileSerializer())
        .registerTypeHierarchyAdapter(java.time.LocalDateTime.class, new GsonLocalDateTimeAdapter())
        .registerTypeHierarchyAdapter(java.time.OffsetDateTime.class, new GsonOffsetDateTimeAdapter())
        .registerTypeHierarchyAdapter(java.time.LocalDate.class, new GsonLocalDateAdapter())
        .registerTypeHierarchyAdapter(java.time.Instant.class, new GsonInstantAdapter())
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        .registerTypeAdapter(Date.class, new GsonUtcDateAdapter())
        .serializeNulls()
		.setExclusionStrategies(new ExclusionStrategy()
		{
			public boolean shouldSkipClass(Class<?> clazz)
			{
				return false;
			}

			// Fields annotated with GsonExclude are left out in both directions, while no class is
			// skipped as a whole.
			public boolean shouldSkipField(FieldAttributes f)
			{
				return f.getAnnotation(GsonExclude.class) != null;
			}

		});

		// The factory is optional; with null, no proxy handling is added.
		if(hibernateProxyAdapter != null)
		{
			builder.registerTypeAdapterFactory(hibernateProxyAdapter);
		}
		// gson must be created before setPrettyPrinting, because the builder is changed in place;
		// swapping these two lines would make both instances pretty-print.
		gson = builder.create();
		prettyGson = builder.setPrettyPrinting().create();

	}

	
	/**
	 * Builds a problem+json response with the message as body plus CORS headers. A null status
	 * falls back to 500, and only the status code and message length are logged, not the text. The
	 * max age of 1209600 seconds lets browsers cache the preflight answer for 14 days (1209600 /
	 * 86400).
	 */
	public static Response buildServerError(String message, Response.Status status)
    {
    	if(status == null)
    	{
    		status = Response.Status.INTERNAL_SERVER_ERROR;
    	}
		log.warn("Returning error response status: {} size: {}", status.getStatusCode(), message.length());
    	return Response.status(status)
    		.header("Access-Control-Allow-Headers", "Content-Type,X-Requested-With,accept,Origin,Access-Control-Request-Method,Access-Control-Request-Headers,ecenter-session,ecenter-sessions")
    		.header("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS,PUT")
    		.header("Access-Control-Max-Age", "1209600")
    		.header("content-type", "application/problem+json")
    		.entity(message)
    		.build();
    }

    
    // Marshal to JSON -----------------------------------------------------------------------------------------------
    
    /**
     * Convert a top level RParameterList to json
     */
    public String toJson(RParameterList typeElement)
    {
        return gson.toJson(typeElement);
    }
    

    /**
     * Convert the result object to JSON
     */
    @Override
    public void toJson(Result object, Appendable s,String requestIdentifier)
    {
        // A non-null identifier is stamped onto the result itself before wrapping, so it travels
        // inside the marshalled payload.
        if(requestIdentifier != null)
        {
            object.setServerInvocationID(requestIdentifier);
        }
        RResult resultWrapper = new RResult();
        // The wrapper that gets serialized is the one marshal returns; the fresh instance only
        // serves as the receiver.
        resultWrapper = resultWrapper.marshal(object);

        // Writes straight into the caller's Appendable; Gson reports write failures as
        // JsonIOException.
        gson.toJson(resultWrapper, s);
    }
    
    /**
     * Takes the request identifier from LogUtil and collects the output in a StringWriter; with no
     * identifier present, the result's existing invocation ID is left as it is.
     */
    @Override
    public String toJson(Result r)
    {
        if(LogUtil.getRequestIdentifier() != null)
        {
            r.setServerInvocationID(LogUtil.getRequestIdentifier());
        }

        StringWriter writer = new StringWriter();
        toJson(r, writer, LogUtil.getRequestIdentifier());
        writer.flush();
        return writer.getBuffer().toString();
    }
    
    /**
     * Parses a parameter list and rebuilds every entry from its value alone, converting
     * IRUnmarshallable values, such as RAttribute or RAdapterException beans, to model objects
     * first. The value-only RAttribute constructor gives each rebuilt entry a null key, content
     * type "undefined" and modified true, whatever the JSON held.
     */
    public RParameterList unmarshalParameter(String parameter)
    {
        RParameterList commandParameter;
        commandParameter = (RParameterList) gson.fromJson(parameter, RParameterList.class);

        // Intercept some values that need special processing
        List<RAttribute> unmarshalled = new ArrayList<>();
        for(RAttribute serviceParameter: commandParameter.getParameter())
        {
            // Some objects require different processing.
            if(serviceParameter.getValue() instanceof IRUnmarshallable)
            {
                // Swap out the actual object for an unmarshalled version
            	unmarshalled.add(new RAttribute(((IRUnmarshallable) serviceParameter.getValue()).unmarshal()));
            }
            else
            {
                unmarshalled.add(new RAttribute(serviceParameter.getValue()));
            }
        }
        // The list is replaced rather than edited, so callers see only the rebuilt entries.
        commandParameter.setParameter(unmarshalled);

        return commandParameter;
    }
    
    
    // Unmarshal JSON into the client data model -----------------------------------------------------------------------------
    
    /**
     * Parse the json string representing an RResult
     * @param resultData The json representation of an RResult
     * @return the parsed RResult
     */
    public RResult unmarshalJsonResult(String resultData)
    {
        return gson.fromJson(resultData, RResult.class);
    }
    
    @Override
    public <T> T unmarshalResult(Class<T> resultClass, String serviceResultJson)
    {
        // The content type inside the JSON picks the marshaller, and the cast to T is unchecked,
        // so a type mismatch shows up only where the caller uses the value.
        return (T) unmarshalRResult(unmarshalJsonResult(serviceResultJson));
    }
    
    @Override
    public Result unmarshalResultStream(Class resultClass, InputStream in,String serverInvocationId)
    {
        // readStream either returns a populated wrapper or throws, so the null branch of
        // unmarshalRResult is not reached from here.
        RResult result = readStream(in);
        Result unmarshalled = unmarshalRResult(result);
        // The given invocation ID overwrites whatever ID the unmarshalled result carried, even
        // when the argument is null.
        unmarshalled.setServerInvocationID(serverInvocationId);
        return unmarshalled;
    }
    
    /**
     * determineServiceCallType, getClientSessionData and getExpandAttributes all throw
     * IllegalStateException unconditionally in this marshaller.
     */
    @Override
    public EntityType determineServiceCallType( JsonElement parameterElement )
    {
     throw new IllegalStateException();
    }


    @Override
    public Gson getGson()
    {
        return gson;
    }

    
    @Override
    public Map<String,JsonElement> getClientSessionData(JsonObject arguments)
    {
       throw new IllegalStateException();
    }


	@Override
	public Gson getPrettyGson() 
	{
		return prettyGson;
	}


	@Override
	public ExpandAttributes getExpandAttributes(JsonObject arguments) {
		throw new IllegalStateException();
	}
	
	/**
	 * Null input yields null. Otherwise the marshaller registered for the wrapper's content type
	 * converts it into a Result, and that Result is passed back to the wrapper through
	 * addRResultToResult before being returned.
	 */
	public Result unmarshalRResult(RResult result)
	{
		if(result == null)
		{
			return null;
		}
		
	    IResultMarshaller marshaller = RResult.getSerializer(result.getContentType());

	    Result r = marshaller.unmarshal(result);

	    result.addRResultToResult(r); 
	    return r;
	}
	
	/**
	 * Parses the result envelope from a stream without building a tree: _t gives the content type,
	 * details is bound to RResultDetails, and result goes to the serializer for that type. Keys
	 * are handled in stream order, so _t must precede result; for {"result":...,"_t":"X"} the
	 * serializer is looked up with a null type. Unknown keys are skipped, and absent keys leave
	 * their field null.
	 */
	public RResult readStream(InputStream stream)
    {
        try
        {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // An input that yields no value is reported as a ClientRuntimeException rather than as
            // an empty result.
            if(!reader.hasNext())
            {
                log.warn("Empty input from server!");
                throw new ClientRuntimeException("Empty input from server.");
            }

            if(!reader.peek().equals(JsonToken.BEGIN_OBJECT))
            {
                throw new ClientRuntimeException("JSON object ('{') expected as first character but was " + reader.peek());
            }

            reader.beginObject();

            RResultDetails details = null;
            String type = null;
            Object result = null;

            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("_t".equals(name))
                {
                    type = reader.nextString();
                }
                else if ("details".equals(name))
                {
                	details = getGson().fromJson(reader, RResultDetails.class);
                }
                else if ("result".equals(name))
                {
                	result = RResult.getSerializer(type).deserialize(reader,getGson(),type);   
                }
                else
                {
                    reader.skipValue();
                }
            }

            reader.endObject();
            // Closing the JsonReader also closes the caller's stream through the InputStreamReader
            // it wraps.
            reader.close();
            RResult r = new RResult();
            r.setDetails(details);
            r.setContentType(type);
            r.setResult(result);
            return r;
        }
        catch(Exception ex)
        {
            // Every failure, including the ClientRuntimeExceptions raised above, is rewrapped as a
            // new ClientRuntimeException keeping the original message and cause.
            throw new ClientRuntimeException(ex.getMessage(), ex);
        }
    }
}
