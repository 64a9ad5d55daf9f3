/*
 * Writes a CfgNode as JSON by converting it with RCfgNode.toJsonObject and letting the Gson
 * context serialize that result; no reading back is provided.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.restful.RCfgNode;
import com.valrotra.tools.configuration.CfgNode;

import java.lang.reflect.Type;

public class CfgNodeSerializer implements JsonSerializer<CfgNode> {

    @Override
    public JsonElement serialize(CfgNode attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        return jsonSerializationContext.serialize(RCfgNode.toJsonObject(attribute));
    }
}
