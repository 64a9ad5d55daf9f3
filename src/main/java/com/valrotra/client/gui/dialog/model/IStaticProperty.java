/*
 * Declares a component property that holds both an initial value and a current value.
 */
package com.valrotra.client.gui.dialog.model;

public interface IStaticProperty extends IComponentProperty
{
   public Object getCurrentValue();
   
   public Object getInitialValue();
}
