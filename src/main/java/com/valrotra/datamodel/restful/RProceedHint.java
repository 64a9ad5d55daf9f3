/*
 * Transfer form of a proceed hint holding a name and an Attribute parameter. marshal builds the
 * domain ProceedHint from them.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.result.ProceedHint;

public class RProceedHint {
    String _t = "ProceedHint";

    String name;

    Attribute parameter;

    public RProceedHint(String name, Attribute parameter) {
        this.name = name;
        this.parameter = parameter;
    }

    /**
     * No-argument constructor that lets deserializers create an instance and set the fields
     * afterwards.
     */
    public RProceedHint() { }

    public ProceedHint marshal(){
        return new ProceedHint(name, parameter);
    }
}
