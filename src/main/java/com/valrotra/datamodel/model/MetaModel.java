package com.valrotra.datamodel.model;

import java.util.Collection;
import java.util.List;

public interface MetaModel {

    /**
     * Returns the topmost/root element of a meta model
     * @return topmost element
     */
    public TypeElement getRootElement();

    /**
     * Returns true if the given sub type is the given super type or a (direct or indirect) subtype of it within the
     * type hierarchy defined by this {@link MetaModel}.
     *
     * @param superTypeName name of the supertype
     * @param subTypeName name of the type to check
     * @return true if subTypeName equals or is a (direct or indirect) subtype of superTypeName
     */
    public boolean isSubType(String superTypeName, String subTypeName);

    /**
     * Returns {@link TypeElement} of the given type name
     * @param typeName name of the type
     * @return {@link TypeElement} of the type specified by the given name
     */
    public TypeElement getTypeElement(String typeName);


    /**
     * Returns {@link AttributeElement} of the given type and attribute name.
     * <p>
     * Returns null if attribute does not exist within given type
     * @param typeName type name
     * @param attributeName attribute name
     * @return {@link AttributeElement} within the given type with the given name
     */
    public AttributeElement getAttributeElement(String typeName, String attributeName);

    /**
     * Root name plus the names of every transitive subtype. Empty when there is no root.
     */
    public Collection<String> getAllTypeNames();

    public Collection<? extends TypeElement> getAllTypeElements();

    /**
     * Returns null when the model has no root.
     */
    public String getRootName();

    /**
     * Returns true if the type is the root or any transitive subtype of it.
     */
    public boolean containsType(String typeName);

    /**
     * Returns all given type and its parent types. Parent order is bottom up.
     * e.g. for
     * <pre>
     *          Root
     *          /  \
     *         A    B
     *        /
     *       C
     *       </pre>
     *       getAllParentNames(C) would return List(C, A, Root)
     *       getAllParentNames(B) would return List(B, Root)
     * @param typeName name of the type
     * @return List of given type and its parent types
     */
    public List<String> getAllParentNames(String typeName);

    /**
     * Returns own and inherited attributes of the type. Empty if the type is unknown.
     */
    public Collection<? extends AttributeElement> getAllAttributeElements(String typeName);
}
