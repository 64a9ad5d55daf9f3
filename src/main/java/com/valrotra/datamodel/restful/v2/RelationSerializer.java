/*
 * Maps a Relation tree to nested JSON and back. Each relation becomes its right node's entity
 * object extended with "_rel" (the relation entity), "_rel_role" (its role name or null) and one
 * array per child role name holding the children in the same form. deserialize walks that shape
 * back, treating any array element that carries "_rel_role" as a child relation.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RelationSerializer implements JsonSerializer<Relation>, JsonDeserializer<Relation> {
    @Override
    public JsonElement serialize(Relation attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        if (attribute == null) {
            return JsonNull.INSTANCE;
        } else {
            JsonObject rightEntity;
            if (attribute.getRightNode() == null) {
                // With no right node, the relation fields go onto an empty object. Otherwise the
                // cast requires the node to serialize to a JSON object.
                rightEntity = new JsonObject();
            } else {
                rightEntity = (JsonObject) jsonSerializationContext.serialize(attribute.getRightNode());
            }


            if (attribute.getRelation() !=null) {
                JsonElement rel = jsonSerializationContext.serialize(attribute.getRelation());
                rightEntity.add("_rel", rel);
            }

            if (attribute.getRoleName() !=null) {
                rightEntity.addProperty("_rel_role", attribute.getRoleName());
            }else{
                // Written even when null, because deserialize recognizes nested relation objects
                // by the presence of this key.
                rightEntity.add("_rel_role", JsonNull.INSTANCE);
            }

            // Children are grouped by role name, with "null_role" standing for a missing one.
            // Example: roles "a", "a" and null give an "a" array of two and a "null_role" array of
            // one.
            Map<String, List<Relation>> collect = Arrays.stream(attribute.getChildren()).collect(Collectors.groupingBy(it -> it.getRoleName() == null ? "null_role" : it.getRoleName()));
            for (String s : collect.keySet()) {
                JsonArray array = new JsonArray();
                for (Relation relation : collect.get(s)) {
                    // Recurses directly rather than through the context, so children are written
                    // in this same format.
                    array.add(serialize(relation, type, jsonSerializationContext));
                }

                rightEntity.add(s, array);


            }


            return rightEntity;
        }
    }

    @Override
    public Relation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonNull()) {
            return null;
        }
        Relation relation = new Relation();
        if (json.getAsJsonObject().has("_rel")) {
            Entity e = context.deserialize(json.getAsJsonObject().get("_rel"),Entity.class);
            relation.setRelation(e);
        }
        // The whole object, including "_rel", "_rel_role" and the child arrays, is handed to the
        // Entity adapter for the destination node.
        Entity e= context.deserialize(json, Entity.class);
        relation.setDestinationNode(e);
        for (Map.Entry<String,JsonElement> entry: json.getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonArray()){
                for (JsonElement o : entry.getValue().getAsJsonArray()) {
                    // Only objects carrying "_rel_role" become sub-relations, whatever key holds
                    // the array. Other array elements are left to the entity deserialization.
                    if (o.isJsonObject()&&o.getAsJsonObject().has("_rel_role")) {
                        Relation subRelation = deserialize(o, typeOfT, context);
                        relation.addRelation(subRelation);

                    }
                }
            }
        }
        if (   json.getAsJsonObject().has("_rel_role")) {
            // A null role, as written for the "null_role" group, leaves the role name unset.
            if (!json.getAsJsonObject().get("_rel_role").isJsonNull()) {
                String relRole = json.getAsJsonObject().get("_rel_role").getAsString();
                relation.setRoleName(relRole);
            }

        }


        return relation;
    }

}
