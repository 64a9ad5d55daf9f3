/*
 * Maps merge-type keys to shared NodeMerger instances. "_append_", "_follow_", "_remove_" and
 * "_replace_" each get one instance, built on the first lookup and reused by every later one.
 * reset discards the table so that the next getMerger builds fresh instances, and an unknown type
 * yields null.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration.Appender;
import com.veltaren.tools.configuration.Follower;
import com.veltaren.tools.configuration.NodeMerger;
import com.veltaren.tools.configuration.Remover;
import com.veltaren.tools.configuration.Replacer;

import java.util.Hashtable;

public class MergerManager
{
    private static Hashtable<String, NodeMerger> defaultMergers;

    // *******************************************************************************************
    // *** Private methods
    // *******************************************************************************************

    private static Hashtable<String, NodeMerger> getDefaultMergers()
    {
        // The table is filled completely in a local variable and only then stored in the static
        // field.
        if (defaultMergers == null)
        {
            Hashtable<String, NodeMerger> defaults = new Hashtable<String, NodeMerger>();
            defaults.put("_append_", new Appender());
            defaults.put("_follow_", new Follower());
            defaults.put("_remove_", new Remover());
            defaults.put("_replace_", new Replacer());
            defaultMergers = defaults;
        }
        return defaultMergers;
    }

    // *******************************************************************************************
    // *** Public methods
    // *******************************************************************************************

    public static void reset()
    {
        // Clearing the table and dropping the field make the next lookup rebuild all four mergers.
        if (defaultMergers != null)
            defaultMergers.clear();
        defaultMergers = null;
    }

    public static NodeMerger getMerger(String type)
    {
        return getDefaultMergers().get(type);
    }
}
