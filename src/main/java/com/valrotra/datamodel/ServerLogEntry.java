/*
 * Records one server log message with a creation timestamp, a source system, a severity and a list
 * of trace lines. The Throwable constructor flattens the exception and its whole cause chain into
 * those trace lines: a header for each throwable, then its stack frames, with a marker line
 * between causes. getTrace and setTrace copy between the list and arrays, so callers never share
 * the internal list. toString prints the severity, timestamp, system and message on one line and
 * then each trace line indented. Equality and hashing cover all five fields.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ServerLogEntry implements Serializable {

    /**
     * Declaration order matters: hashCode and stringToStatus use ordinal values, from TRACE = 0 to
     * FATAL = 7.
     */
    public enum Status {
        TRACE, DEBUG, PROFILE, INFO, MESSAGE, WARNING, ERROR, FATAL;
    }

    /**
     * Set when the object is created, whichever constructor runs, so a deserialized or copied
     * entry keeps its original time only through setTimestamp or the serialized value.
     */
    private Date timestamp = new Date(System.currentTimeMillis());
    private String message = "";
    private String system = "";

    private static final long serialVersionUID = -1591078165921209366L;
    private Status type = Status.INFO;

    /**
     * Trace lines in insertion order; the Throwable constructor fills it outermost exception
     * first.
     */
    private List<String> trace = new ArrayList<String>();

    public Status getType() {
        return type;
    }


    public ServerLogEntry() {
    }

    public ServerLogEntry(Throwable t, String system, String message, Status type) {
        this.message = message;
        this.system = system;
        this.type = type;
        // Only the outermost throwable gets a header without the "--- CAUSED BY: ---" marker
        // before it.
        boolean first = true;
        while (t != null) {
            if (first) {
                // The header shows the message and then the class's toString; for example, an
                // IllegalStateException with message "boom" gives "boom (class
                // java.lang.IllegalStateException):".
                addTraceElement(t.getMessage() + " (" + t.getClass() + "):");
                first = false;
            } else {
                addTraceElement("--- CAUSED BY: ---");
                addTraceElement(t.getMessage() + " (" + t.getClass() + "):");
            }
            for (int i = 0; i < t.getStackTrace().length; i++) {
                StackTraceElement stackTraceElement = t.getStackTrace()[i];
                addTraceElement(stackTraceElement.toString());
            }
            // Moves to the cause; Throwable.getCause returns null for a throwable whose cause is
            // itself, which ends the loop.
            t = t.getCause();
        }
    }

    public ServerLogEntry(String message, String system, Status status) {
        this.message = message;
        this.system = system;
        this.type = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String[] getTrace() {
        // Returns a new array, so changes to it do not reach the entry.
        return trace.toArray(new String[0]);
    }

    public void setTrace(String[] trace) {
        // Copies into a resizable ArrayList, because the fixed-size list from Arrays.asList would
        // make a later addTraceElement throw.
        this.trace = new ArrayList<String>(Arrays.asList(trace));
    }

    public void addTraceElement(String s) {
        trace.add(s);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Example first line: "INFO Mon ... (sys) Message is: text", followed by one line per
        // trace element, indented by seven spaces.
        buffer.append(getTraceLevelString()).append(" ").append(timestamp).append(" (").append(system).append(") Message is: ").append(message).append("\n");
        for (String s : trace) {
            buffer.append("       ").append(s).append("\n");
        }
        return buffer.toString();
    }

    @JsonIgnore
    public String getTraceLevelString() {
        switch (type) {
            case TRACE:
                return "TRACE";
            case DEBUG:
                return "DEBUG";
            case PROFILE:
                return "PROFILE";
            case INFO:
                return "INFO";
            case WARNING:
                return "WARNING";
            case ERROR:
                return "ERROR";
            case FATAL:
                return "FATAL";
            case MESSAGE:
                return "MESSAGE";
            default:
                // Every current constant has its own case, so this branch is not reached; a null
                // type throws NullPointerException at the switch instead.
                return "Unknown (" + trace + ")";
        }
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerLogEntry)) return false;

        ServerLogEntry that = (ServerLogEntry) o;

        if (type != that.type) return false;
        // Each field check handles null on both sides, so two null values count as equal.
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (system != null ? !system.equals(that.system) : that.system != null) return false;

        return Objects.equals(trace, that.trace);
    }

    @Override
    public int hashCode() {
        int result = timestamp != null ? timestamp.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (system != null ? system.hashCode() : 0);
        // Assumes a non-null type, because ordinal is called on it directly.
        result = 31 * result + type.ordinal();
        result = 31 * result + (trace != null ? trace.hashCode() : 0);
        return result;
    }

    public int stringToStatus(String s) {
        // Needs the exact, case-sensitive constant name; for example, "WARNING" gives 5, while an
        // unknown name throws IllegalArgumentException.
        return Enum.valueOf(Status.class, s).ordinal();
    }
}
