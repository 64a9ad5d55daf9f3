package com.valrotra.datamodel.model;

/**
 * Represents a type hierarchy facade - all necessary informations it needs for this come from a metamodel.
 */
public interface IHierarchyProvider {

    /**
     * Returns the parent type name for the given entity type.
     */
    String getParentType(String entityType);

    /**
     * @param superTypeName name of the supertype
     * @param subTypeName name of the subtype
     * @return true if subTypeName is a sub type of superTypeName
     */
    public boolean isSubType(String superTypeName, String subTypeName);

    /**
     * Returns true if the hierarchy knows a type with this name.
     */
    public boolean containsType(String typeName);

}
