/*
 * Narrows the return types of MetaModel to the mutable element interfaces, so code that builds or
 * edits a model gets MutableTypeElement and MutableAttributeElement results without casting.
 */
package com.valrotra.datamodel.model;

import java.util.Collection;

public interface MutableMetaModel extends MetaModel {

    public MutableTypeElement getRootElement();

    public MutableTypeElement getTypeElement(String typeName);

    public Collection<? extends MutableTypeElement> getAllTypeElements();

    public MutableAttributeElement getAttributeElement(String typeName, String attributeName);

    public Collection<? extends MutableAttributeElement> getAllAttributeElements(String typeName);
}
