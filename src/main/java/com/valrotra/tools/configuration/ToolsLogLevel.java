/*
 * Pairs a log level with the matching SLF4J call, so callers can pass the level as a value and
 * check isEnabledFor before building a message for log.
 */
package com.valrotra.tools.configuration;

import org.slf4j.Logger;

public enum ToolsLogLevel {
    
    INFO {
        @Override
        public void log(Logger logger, String message) {
            logger.info(message);
        }

        @Override
        public boolean isEnabledFor(Logger logger) {
            return logger.isInfoEnabled();
        }
    },
    TRACE {
        @Override
        public void log(Logger logger, String message) {
            logger.trace(message);
        }

        @Override
        public boolean isEnabledFor(Logger logger) {
            return logger.isTraceEnabled();
        }
    }
    ;
    
    /**
     * Each constant routes to the Logger method of the same level.
     */
    public abstract void log(Logger logger, String message);
    public abstract boolean isEnabledFor(Logger logger);
}
