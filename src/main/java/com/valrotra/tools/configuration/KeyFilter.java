/*
 * Accepts a node exactly when its key equals, by String.equals, one of the one or two keys given
 * to the constructor.
 */
package com.valrotra.tools.configuration;

import java.util.ArrayList;
import java.util.List;

public class KeyFilter implements NodeFilter
{
    private final List<String> keys = new ArrayList<String>();

    public KeyFilter(String key)
    {
        keys.add(key);
    }

    public KeyFilter(String key1, String key2)
    {
        keys.add(key1);
        keys.add(key2);
    }

    @Override
    public boolean accepts(CfgNode node)
    {
        return keys.contains(node.getKey());
    }
}
