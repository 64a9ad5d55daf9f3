/*
 * Controls when a menu element is shown: always, only if there is room, or never.
 */
package com.valrotra.client.dynamicmenuwidget;

public enum ElementVisibility
{
    ALWAYS,
    IF_ROOM,
    NEVER;
    
    /**
     * Parses the value without regard to case; null or unrecognised text gives IF_ROOM, and
     * "Always", for example, gives ALWAYS.
     */
    public static ElementVisibility getElementVisibilityFromString(String value)
    {
        if( value == null )
            return IF_ROOM;
        else if( value.toLowerCase().equals( "ifroom" ) )
            return ElementVisibility.IF_ROOM;
        else if( value.toLowerCase().equals( "always" ) )
            return ElementVisibility.ALWAYS;
        else if( value.toLowerCase().equals( "never" ) )
            return ElementVisibility.NEVER;
        else
            return ElementVisibility.IF_ROOM;
    }
    
}
