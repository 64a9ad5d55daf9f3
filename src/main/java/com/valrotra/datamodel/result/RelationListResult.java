/*
 * Keeps relations in a List, exposed as an array through getValue and setValue, while Jackson
 * reads and writes the list field under "result". addRelation replaces the list with a grown copy
 * instead of changing it, so a list already returned by getJsonValue does not change afterwards.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Web Service model for returning a list of relations
 */
public class RelationListResult extends Result {
    private static final long serialVersionUID = -4643906310953143168L;
    @JsonProperty("result")
    List<Relation> relations = new ArrayList<>();

    public RelationListResult() {
    }

    public RelationListResult(Relation[] relation) {
        setValue(relation);
    }

    @JsonIgnore
    public Relation[] getValue() {
        return relations.toArray(new Relation[0]);
    }

    @JsonIgnore
    public void setValue(Relation[] value) {
        // Copies into a new ArrayList because Arrays.asList alone is fixed size and later appends
        // would fail.
        relations = new ArrayList<>(Arrays.asList(value));
    }

    public void addRelation(Relation relation)
    {
        ArrayList<Relation> newList = new ArrayList<>(relations);
        newList.add(relation);
        relations = newList;
    }
    @JsonIgnore
    @Override
    public Object getJsonValue() {
        return relations;
    }

    @JsonIgnore
    @Override
    public Class getV2Type() {
        return Relation[].class;
    }
}
