/*
 * Static helper that sends configuration action messages through one shared indenter tied to this
 * class's logger. The enter and leave calls nest the output. The mute state is kept in a field so
 * that reset() can apply it again after clearing the indenter.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionLogger {

    private static final Logger LOG = LoggerFactory.getLogger(ActionLogger.class);
    private static final StringUtils.Indent INDENT = new StringUtils.Indent(LOG);

    /**
     * Starts as muted, so output stays off until setMute(false) is called.
     */
    private static boolean mute = true;

    static {
        // Runs once when the class loads, so the indenter starts in the state that reset()
        // defines.
        reset();
    }

    private static String toString(Object o) {
        // A null argument becomes the text "null", so the logging methods never call toString on
        // null.
        return o == null ? "null" : o.toString();
    }

    protected static void log(Object text) {
        INDENT.get(toString(text));
    }

    protected static void enter(Object text) {
        INDENT.enter(toString(text));
    }

    protected static void leave(Object text) {
        INDENT.leave(toString(text));
    }

    protected static void enter() {
        INDENT.enter();
    }

    protected static void leave() {
        INDENT.leave();
    }

    public static void reset() {
        INDENT.reset();
        INDENT.setMute(mute);
    }

    public static void setMute(boolean _mute) {
        mute = _mute;
        INDENT.setMute(mute);
    }

    public static void dump(String name, CfgNode node) {
        // Skips rendering the node tree when debug output is off.
        if (!LOG.isDebugEnabled()) {
            return;
        }

        StringUtils.Indent indent = new StringUtils.Indent();
        // The dump uses its own indenter, started 11 levels deeper than the shared one's current
        // level; the shared indenter's level is not changed.
        indent.setLevel(INDENT.getLevel() + 11);
        INDENT.get(name + ": \n" + _CfgTools.toString(node, indent));
    }
}
