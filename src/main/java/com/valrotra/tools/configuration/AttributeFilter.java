package com.valrotra.tools.configuration;

/**
 * Accepts nodes only if they match a key and a attribute value.
 * 
 */
public class AttributeFilter implements NodeFilter {
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** Key of the nodes to match. */
    private final String key;
    /** Name of the attribute. */
    private final String attribute;
    /** Value of the attribute. */
    private final String value;

    // ------------------------------------------------------------------------
    // Code
    // ------------------------------------------------------------------------

    /**
     * Creates a new filter.
     * 
     * @param key Accept only nodes with this key
     * @param attribute The name of the attribute
     * @param value Accept only nodes with this value
     *
     */
    public AttributeFilter(final String key, final String attribute, final String value) {
        this.key = key;
        this.attribute = attribute;
        this.value = value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accepts(final CfgNode node) {
        // A node lacking the attribute is rejected before getAttribute, which would otherwise
        // throw; a null value never matches.
        return node.getKey().equals(key) && node.hasAttribute(attribute) &&
                node.getAttribute(attribute).equals(value);
    }
}
