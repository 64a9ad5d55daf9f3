/*
 * Pairs an RAttribute with its AttributeKey for transfer. marshal fills both fields from an
 * Attribute, and unmarshal rebuilds an Attribute, copying the displayed value, comparable and
 * image only where they are present.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;

public class RAttributeWrapper implements IRUnmarshallable {
    String _t = "Attribute";
    private RAttribute attribute;
    private AttributeKey key;

    public RAttributeWrapper() {}

    public RAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(RAttribute attribute) {
        this.attribute = attribute;
    }

    public AttributeKey getKey() {
        return key;
    }

    public void setKey(AttributeKey key) {
        this.key = key;
    }

    @Override
    public Attribute unmarshal() {
        // With no attribute payload, the result still carries the key, but its value is null.
        if(attribute == null) return new Attribute(key, null);

        Attribute result = new Attribute(key, attribute.getValue());
        // The displayed value, comparable and image are copied only when non-null, so otherwise
        // the new Attribute keeps its own state for them. The modified flag is copied every time.
        if(attribute.getDisplayedValue() != null) {
            result.setDisplayedValue(attribute.getDisplayedValue());
        }
        result.setModified(attribute.isModified());
        if(attribute.getComparable() != null) {
            result.setComparable(attribute.getComparable());
        }
        if(attribute.getImageAttribute() != null) {
            result.setImage(attribute.getImageAttribute().unmarshal());
        }
        return result;
    }

    public static RAttributeWrapper marshal(Attribute in) {
        RAttributeWrapper out = new RAttributeWrapper();
        // The key is set separately from the converted attribute, and unmarshal reads it from this
        // field.
        out.setAttribute(RAttribute.marshalAttribute(in));
        out.setKey(in.getKey());
        return out;
    }
}
