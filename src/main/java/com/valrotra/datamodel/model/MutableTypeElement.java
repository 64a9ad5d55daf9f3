/*
 * Extends TypeElement with covariant mutable return types and the operations that build a type
 * tree: setting display data, linking supertype and subtypes, and adding attributes. updateCache
 * carries the events that keep cached descendant and attribute views current.
 */
package com.valrotra.datamodel.model;

import com.valrotra.datamodel.model.events.UpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface MutableTypeElement extends TypeElement {
    @Override
    public MutableTypeElement getSuperType();

    @Override
    public List<? extends MutableTypeElement> getAllSuperTypes();

    @Override
    public Collection<? extends MutableTypeElement> getSubElements();

    @Override
    public Collection<? extends MutableTypeElement> getAllSubElements();

    @Override
    public Collection<? extends MutableAttributeElement> getAttributes();

    @Override
    public MutableAttributeElement getAttributeElement(String name);

    @Override
    public Map<String, ? extends MutableAttributeElement> getAllAttributes();

    public void setIcon(String icon);

    public void setDisplay(String display);

    public void setSuperType(MutableTypeElement superType);

    public void addSubElement(MutableTypeElement subType);

    public void addAttribute(MutableAttributeElement attribute);

    /**
     * DefaultTypeElement passes SubElementAddedEvent upward to ancestors and AttributeAddedEvent
     * downward to subtypes through this method.
     */
    public void updateCache(UpdateEvent event);

}
