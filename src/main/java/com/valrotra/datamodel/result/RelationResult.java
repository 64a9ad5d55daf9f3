/*
 * Wraps one Relation as a result, written under "result" and declared as Relation. The field stays
 * null until set through the constructor or setValue.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Relation;

public class RelationResult extends Result {
    private static final long serialVersionUID = 5693916310953173163L;
    @JsonProperty("result")
    Relation relation;

    public RelationResult() {
    }

    public RelationResult(Relation relation) {
        setValue(relation);
    }

    @JsonIgnore
    public Relation getValue() {
        return relation;
    }

    public void setValue(Relation value) {
        relation = value;
    }

    @JsonIgnore
    @Override
    public Object getJsonValue() {
        return relation;
    }

    @JsonIgnore
    @Override
    public Class getV2Type() {
        return Relation.class;
    }
}
