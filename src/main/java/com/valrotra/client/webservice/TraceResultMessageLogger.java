/*
 * Sends result messages to this class's logger at debug level only, so they are dropped unless
 * debug is enabled. Server log entries are the exception: they are logged without that check, at a
 * level chosen from the entry's status.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.ServerLogEntry;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceResultMessageLogger implements IResultMessageLogger {
    private final static Logger log = LoggerFactory.getLogger(TraceResultMessageLogger.class);

    @Override
    public void trace(final String o) {
        if (log.isDebugEnabled()) {
            log.debug(o);
        }
    }

    @Override
    public void debug(final String o) {
        if (log.isDebugEnabled()) {
            log.debug(o);
        }
    }

    @Override
    public void info(final String o) {
        if (log.isDebugEnabled()) {
            log.debug(o);
        }
    }

    @Override
    public void warning(final String o) {
        if (log.isDebugEnabled()) {
            log.debug(o);
        }
    }

    @Override
    public void error(final String o) {
        if (log.isDebugEnabled()) {
            log.debug(o);
        }
    }

    /**
     * Logs the throwable's message and stack trace at info, but only when debug is enabled; s is
     * not written.
     */
    @Override
    public void error(final String s, final Throwable e) {
        if (log.isDebugEnabled()) {
            log.info(e.getMessage(), e);
        }
    }

    /**
     * Compares statuses by enum ordinal: statuses before INFO go to debug, those from INFO up to
     * WARNING go to info, and WARNING and later go to error. Only details is logged.
     */
    @Override
    public void log(final ServerLogEntry.Status level, final String message, final String details, final Date serverTimestamp, final String system) {
        if (level.ordinal() < ServerLogEntry.Status.INFO.ordinal()) {
            log.debug(details);
        } else if (level.ordinal() < ServerLogEntry.Status.WARNING.ordinal()) {
            log.info(details);
        } else {
            log.error(details);
        }
    }

    @Override
    public void fatal(final String o) {
        if (log.isDebugEnabled()) {
            log.debug(o);
        }
    }
}
