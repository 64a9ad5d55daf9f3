/*
 * Converts attribute keys to and from a $-separated string of the form system$name, optionally
 * followed by $identifier and $form. Parsing is by fixed position, and the marshalled string keeps
 * the same order.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeKey;

public class RAttributeKey
{
    /**
     * The parsers escape it because split takes a regular expression, in which a bare $ would
     * match the end of input.
     */
    public static final String ATTRIBUTE_KEY_SEPARATOR = "$";
    
    /**
     * Positions are fixed: "sys$title$7$short" gives system sys, name title, identifier 7 and form
     * short, while "sys$title" leaves identifier and form null. Segments beyond the fourth are
     * ignored, and a single segment becomes the system with a null name.
     */
    public static AttributeKey unmarshalAttributeKey(String keyString)
    {
        String name = null;
        String system = null;
        String identifier = null;
        String form = null;
        
        String split[] = keyString.split("\\" + ATTRIBUTE_KEY_SEPARATOR);
        if(split.length > 0)
        {
            system = split[0];
        }
        if(split.length > 1)
        {
            name = split[1];
        }
        if(split.length > 2)
        {
            identifier = split[2];
        }        
        if(split.length > 3)
        {
            form = split[3];
        }
        
        return AttributeKey.getInstance(name, system, identifier, form);
    }
    
    /**
     * Differs from unmarshalAttributeKey only for a single segment, which is taken as the name
     * under defaultSystem: "title" yields name title in defaultSystem.
     */
    public static AttributeKey unmarshalRAttributeKey(String keyString,String defaultSystem)
    {
        String name = null;
        String system = null;
        String identifier = null;
        String form = null;
        
        String split[] = keyString.split("\\" + ATTRIBUTE_KEY_SEPARATOR);
        if(split.length == 1)
        {
            //assume default system
            return AttributeKey.getInstance(split[0], defaultSystem,null,null);
        }
        if(split.length > 0)
        {
            system = split[0];
        }
        if(split.length > 1)
        {
            name = split[1];
        }
        if(split.length > 2)
        {
            identifier = split[2];
        }        
        if(split.length > 3)
        {
            form = split[3];
        }
        return AttributeKey.getInstance(name, system, identifier, form);
    }
    /**
     * A null suffix counts as empty and is appended to the name: system s, name n, suffix _x gives
     * "s$n_x". A null key gives "null$null". When only a form is set, the identifier slot is
     * written as the text null so the form stays in fourth position.
     */
    public static String marshalAttributeKeyToString(AttributeKey key,String suffix)
    {
        if(suffix == null)
        {
            suffix = "";
        }
    
        String attributeName = key == null ? "null":key.getName() + suffix;
        String attributeSystem = key == null ? "null":key.getSystem(); 
        String result = attributeSystem + ATTRIBUTE_KEY_SEPARATOR + attributeName;
        if(key != null && (key.getIdentifier() != null || key.getForm() != null))
        {
            result += ATTRIBUTE_KEY_SEPARATOR;
            result += key.getIdentifier();
        }
        
        if(key != null && key.getForm() != null)
        {
            result += ATTRIBUTE_KEY_SEPARATOR;
            result += key.getForm();
        }
        
        return result;
    }
    
    /**
     * Plain prefix test on the raw key string.
     */
    public static boolean isInternalKey(String key)
    {
        return key.startsWith("INTERNAL_");
    }
    
}
