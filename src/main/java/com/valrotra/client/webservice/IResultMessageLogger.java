package com.valrotra.client.webservice;

import com.valrotra.datamodel.ServerLogEntry;

import java.util.Date;

/**
 * Shows the messages of the web service client and the log entries the server sends with its
 * results.
 */
public interface IResultMessageLogger {

    void trace(String message);

    void debug(String message);

    void info(String message);

    void warning(String message);

    void error(String message);

    void error(String message, Throwable e);

    void fatal(String message);

    /**
     * For server log entries: the level, text and details as sent, with the server's time and the
     * system that wrote them.
     */
    void log(ServerLogEntry.Status level, String message, String details, Date serverTimestamp, String system);
}
