package com.valrotra.client.specification;

/**
 * Where an element is documented: a command specification or a documentation group it inherits.
 */
public interface IElementContext
{
   /**
    * True for an inherited documentation group, false for the command specification itself.
    */
   boolean isGroup();

   String getName();
}
