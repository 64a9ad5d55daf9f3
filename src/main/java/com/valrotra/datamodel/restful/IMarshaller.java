/*
 * Contract for converting service results and request bodies between Java objects and JSON. It
 * covers streaming a Result to an Appendable and reading expand attributes, client session data
 * and the service call type from request JSON. It also exposes compact and pretty Gson instances.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.Result;

import java.io.InputStream;
import java.util.Map;

public interface IMarshaller {


	void toJson(Result result, Appendable out, String streamingIdentifier);

	String toJson(Result result);

	Gson getGson();

	ExpandAttributes getExpandAttributes(JsonObject request);

	<T> T unmarshalResult(Class<T> resultClass,String json);

    default <T extends Result> T unmarshalResult(Class<T> resultClass, String serviceResultJson, String serverInvocationId) {
        // Reuses the two-argument unmarshalling, then stamps the server invocation id on the
        // result, so implementations only need the basic form.
        T t = unmarshalResult(resultClass,serviceResultJson);
        t.setServerInvocationID(serverInvocationId);
        return t;

    }

	/**
	 * This unmarshals a result stream
	 */
	<T extends Result> T unmarshalResultStream(Class<T> resultClass, InputStream resultStream, String serverInvocationId);

	public EntityType determineServiceCallType(JsonElement body);
	public Map<String, JsonElement> getClientSessionData(JsonObject body);

	public Gson getPrettyGson();

}
