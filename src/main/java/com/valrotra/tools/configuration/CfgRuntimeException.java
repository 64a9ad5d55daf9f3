/*
 * An unchecked exception for configuration errors that can carry an optional CfgNode and appends a
 * translated path/origin/attribute trace of that node to its message. Every constructor funnels
 * into the three-argument one, and the node can also be attached later through setNode, which
 * changes the text later calls to getMessage produce.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.translator.Translations;

/**
 * an unchecked exception for configuration errors.<br>
 * it provides a reference to the node and its origin, where the error occurred.
 *
 */
public class CfgRuntimeException extends RuntimeException {
    /**
     * Null when no node was given; cfgTrace then falls back to a fixed text instead of touching
     * the node.
     */
    private CfgNode node = null;

    public CfgRuntimeException() {
        this(null, null, null);
    }

    public CfgRuntimeException(final String message) {
        this(null, message, null);
    }

    public CfgRuntimeException(final Throwable cause) {
        this(null, null, cause);
    }

    public CfgRuntimeException(final String message, final Throwable cause) {
        this(null, message, cause);
    }

    public CfgRuntimeException(final CfgNode node) {
        this(node, null, null);
    }

    public CfgRuntimeException(final CfgNode node, final String message) {
        this(node, message, null);
    }

    public CfgRuntimeException(final CfgNode node, final Throwable cause) {
        this(node, null, cause);
    }

    public CfgRuntimeException(final CfgNode node, final String message, final Throwable cause) {
        super(message, cause);
        this.node = node;
    }

    public CfgNode getNode() {
        return this.node;
    }

    @Override
    public String getMessage() {
        // The trace is always appended, so with no message and no node the result is "null [No
        // additional configuration path/origin available]".
        return super.getMessage() + " " + cfgTrace();
    }

    @Override
    public String toString() {
        // Only appends the trace when a node is set.
        if (this.node == null)
            return super.toString();
        return super.toString() + " " + cfgTrace();
    }

    private String cfgTrace() {
        if (this.node == null)
            return "[No additional configuration path/origin available]";
        // Path, origin (Getter.getOrigin with false) and the node's attributes as a string are
        // passed to the translated message template.
        return Translations.get("configuration.exception.node.message", this.node.getPath(), Getter.getOrigin(this.node, false), _CfgTools.getAttributesAsString(this.node, false));
    }

    public void setNode(CfgNode node) {
        this.node = node;
    }

}
