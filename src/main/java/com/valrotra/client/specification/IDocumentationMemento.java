package com.valrotra.client.specification;

/**
 * Saved documentation of an element, restored with AbstractElement.setDocumentation.
 */
public interface IDocumentationMemento
{
   /**
    * Whether the saved state marks the element as documented.
    */
   boolean isDocumented();
}
