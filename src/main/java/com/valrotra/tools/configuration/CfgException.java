package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.translator.Translations;

/**
 * Is thrown if a error occurs within the configuration. Subclasses of this defines more specific
 * errors.
 * 
 */
public class CfgException extends Exception {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** The Node where the exception occured. */
    private final CfgNode node;

    // ------------------------------------------------------------------------
    // Code
    // ------------------------------------------------------------------------

    /**
     * Creates a new exception.
     */
    public CfgException() {
        this(null, null, null);
    }

    /**
     * Creates a new exception.
     * 
     * @param message An explanatory message.
     */
    public CfgException(final String message) {
        this(null, message, null);
    }

    /**
     * Creates a new exception.
     * 
     * @param cause The cause for this exception
     */
    public CfgException(final Throwable cause) {
        this(null, null, cause);
    }

    /**
     * Creates a new exception.
     * 
     * @param message An explanatory message.
     * @param cause The cause for this exception
     */
    public CfgException(final String message, final Throwable cause) {
        this(null, message, cause);
    }

    /**
     * Creates a new exception.
     * 
     * @param node The node where the exception occured
     */
    public CfgException(final CfgNode node) {
        this(node, null, null);
    }

    /**
     * Creates a new exception.
     * 
     * @param message An explanatory message.
     * @param node The node where the exception occured
     */
    public CfgException(final CfgNode node, final String message) {
        this(node, message, null);
    }

    /**
     * Creates a new exception.
     * 
     * @param node The node where the exception occured
     * @param cause The cause for this exception
     */
    public CfgException(final CfgNode node, final Throwable cause) {
        this(node, null, cause);
    }

    /**
     * Creates a new exception.
     * 
     * @param node The Node where the exception occured
     * @param message Message with more information
     * @param cause The cause for this exception
     */
    public CfgException(final CfgNode node, final String message, final Throwable cause) {
        // Every other constructor funnels here, so node, message and cause may each be null.
        super(message, cause);
        this.node = node;
    }

    /**
     * The node that causes the exception.
     * 
     * @return the Node, can be null
     */
    public CfgNode getNode() {
        return node;
    }

    /** {@inheritDoc} */
    @Override
    public String getMessage() {
        // Without a message this yields "null" followed by the trace text; the trace is appended
        // even when there is no node.
        return super.getMessage() + " " + cfgTrace();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Without a node the plain Throwable form is kept; with a node the path, origin and
        // attributes are appended.
        if (node == null) {
            return super.toString();
        }
        return super.toString() + " " + cfgTrace();
    }

    /**
     * @return the path to the node where this exception occured.
     */
    private String cfgTrace() {
        if (node == null) {
            return "[No additional configuration path/origin available]";
        }
        // Origin and attribute lookups are called with false, leaving their behaviour to Getter
        // and _CfgTools.
        return Translations.get("configuration.exception.node.message",
                node.getPath(), Getter.getOrigin(node, false),
                _CfgTools.getAttributesAsString(node, false));
    }
}
