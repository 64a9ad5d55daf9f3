package com.valrotra.datamodel.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The representation of a type in a {@link MetaModel}. This interface represents the immutable type, see
 * {@link MutableTypeElement} for the mutation counterpart.
 */
public interface TypeElement {

    /**
     * The technical name of this type.
     */
    public String getName();

    /**
     * A graphical icon to be used for this type.
     */
    public String getIcon();

    /**
     * A short display name for this type, to be used in lists.
     */
    public String getDisplay();

    /**
     * The direct super type of this type (may be null).
     */
    public TypeElement getSuperType();

    /**
     * Returns all direct and inherited super types. The returned list includes always this type and the
     * first element in the list is this (sub) type. The last element in the list is the root type
     */
    public List<? extends TypeElement> getAllSuperTypes();

    /**
     * All direct sub types of this type.
     */
    public Collection<? extends TypeElement> getSubElements();

    /**
     * All (direct and indirect) sub types of this type.
     */
    public Collection<? extends TypeElement> getAllSubElements();

    /**
     * All direct attributes of this type.
     */
    public Collection<? extends AttributeElement> getAttributes();

    /**
     * Returns the attribute element with the given name. Inherited attributes also supported.
     */
    public AttributeElement getAttributeElement(String key);

    /**
     * All attribute keys of this type (includes inherited attributes).
     */
    public Collection<String> getAllAttributeNames();

    /**
     * Whether or not the attribute with the given key is defined for this type (or an inherited super type).
     */
    public boolean hasAttribute(String key);

    /**
     * All attribute keys and elements of this type (includes inherited).
     */
    public Map<String, ? extends AttributeElement> getAllAttributes();

}
