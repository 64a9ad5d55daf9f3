package com.valrotra.client.specification;

/**
 * Saved usage of an element, restored with AbstractElement.setUsage.
 */
public interface IUsageMemento
{
   /**
    * Whether the saved state marks the element as used.
    */
   boolean isUsed();
}
