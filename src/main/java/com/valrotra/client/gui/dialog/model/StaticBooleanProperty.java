/*
 * Holds a named Boolean property whose current value starts equal to its initial value, which
 * defaults to false. Only TRUE and FALSE count as valid values.
 */
package com.valrotra.client.gui.dialog.model;

import java.util.ArrayList;

import org.apache.log4j.Logger;

class StaticBooleanProperty implements IStaticProperty
{
   private static Logger log = Logger.getLogger(StaticBooleanProperty.class);
   private static final ArrayList<Boolean> VALID_VALUES = new ArrayList<Boolean>();
   static
   {
      VALID_VALUES.add(Boolean.TRUE);
      VALID_VALUES.add(Boolean.FALSE);
   }

   private String name;
   private Boolean initialValue;
   private Boolean currentValue;

   public StaticBooleanProperty(String name)
   {
      this(name, Boolean.FALSE);
   }

   public StaticBooleanProperty(String name, Boolean defaultValue)
   {
      this.initialValue = defaultValue;
      this.currentValue = initialValue;
      this.name = name;
   }

   public Object getCurrentValue()
   {
      return this.currentValue;
   }

   public Object getInitialValue()
   {
      return this.initialValue;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Returns a new array on each call, so callers cannot alter the shared list through it.
    */
   public Boolean[] getValidValues()
   {
      return VALID_VALUES.toArray(new Boolean[0]);
   }

   /**
    * The lookup uses equals on the list, so null or any non-Boolean object is rejected.
    */
   public boolean isValidValue(Object check)
   {
      return VALID_VALUES.contains(check);
   }

   @Override
   public String toString()
   {
      // A property named "bold" with current true and initial false prints "bold=true[Boolean,
      // false]".
      return this.name + "=" + getCurrentValue() + "[Boolean, " + getInitialValue() + "]";
   }
}
