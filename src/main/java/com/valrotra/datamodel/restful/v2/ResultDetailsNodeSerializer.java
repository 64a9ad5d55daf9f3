/*
 * Builds a result's details object and leaves out each section that has nothing in it. Absent
 * values therefore do not appear as nulls, even though MarshalHelperV2's Gson setup serializes
 * nulls.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.restful.v2.wrapper.ResultDetailsNode;

import java.lang.reflect.Type;
import java.util.Map;

public class ResultDetailsNodeSerializer implements JsonSerializer<ResultDetailsNode> {


    @Override
    public JsonElement serialize(ResultDetailsNode attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject details = new JsonObject();
        // Session data is omitted when it is null and also when it is empty.
        if (attribute.getClientSessionData() != null && !attribute.getClientSessionData().isEmpty()) {
            details.add("clientSessionData", jsonSerializationContext.serialize(attribute.getClientSessionData()));
        }
        if (attribute.getServerInvocationID() != null) {
            details.add("serverInvocationID", jsonSerializationContext.serialize(attribute.getServerInvocationID()));
        }
        if (attribute.getServerLogEntries() != null && !attribute.getServerLogEntries().isEmpty()) {
            details.add("serverLogEntries", jsonSerializationContext.serialize(attribute.getServerLogEntries()));
        }


        if (attribute.getProceedHint() != null) {
            // Proceed hint entries are added at the top level, not nested. Because they are added
            // last, a hint key equal to one of the names above replaces that entry.
            for (Map.Entry<String, Object> stringObjectEntry : attribute.getProceedHint().entrySet()) {
                details.add(stringObjectEntry.getKey(), jsonSerializationContext.serialize(stringObjectEntry.getValue()));
            }

        }

        return details;
    }


}
