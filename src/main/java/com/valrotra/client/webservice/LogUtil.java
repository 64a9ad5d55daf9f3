/*
 * Tags each request thread with a generated identifier and logs the request's entry and exit.
 * setThreadLog binds a LogContext to a thread-local and, through LogContext.initializeThreadName,
 * renames the current thread to "system~<systemid>-<counter>..." using a process-wide counter and
 * a random per-JVM hex id. The previous name is kept in a ThreadNameInfo so that
 * restoreOldThreadName or restoreThreadName can put it back. enterLogContext and logOUTMessage
 * write matching ">>>  IN" and "<<< OUT" lines with a space-free prefix; the OUT line also reports
 * elapsed time and feeds an optional metric handler. clearThreadLocals is needed afterwards, since
 * the context otherwise stays bound to the thread.
 */
package com.valrotra.client.webservice;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to generate the logging prefix
 */
public class LogUtil {

    private final static Logger log = LoggerFactory.getLogger(LogUtil.class);

    public static final String OK = "OK";
    public static final String FAILED = "FAILED";

    /**
     * Per-thread context, set by setThreadLog and removed only by clearThreadLocals.
     */
    final static ThreadLocal<LogContext> logContext = new ThreadLocal<>();
    /**
     * Starts at 1 and is taken once per initializeThreadIdentifier call, so every generated thread
     * name gets a distinct counter until resetLogUtil sets it back to 1.
     */
    final static AtomicLong logCounter = new AtomicLong(1);
    /**
     * Matches any name that contains "~", which is how a name already set by
     * initializeThreadIdentifier is recognised.
     */
    final static Pattern pattern = Pattern.compile("([^~]*)~(.*)");
    static String systeimid;
    static {
        // Formatted as eight hex digits in two's complement, e.g. -1 gives "ffffffff"; it tells
        // apart names from different JVMs that reuse the same counter values.
        int random = new SecureRandom().nextInt();
        systeimid = String.format("%08x", random);
    }

    /**
     * Returns null both when no context is bound to this thread and when the bound context has not
     * been given a thread name yet.
     */
    public static String getRequestIdentifier() {
        if(getLogContext()==null) {
            return null;
        }
        return getLogContext().getRequestIdentifier();
    }

    public static LogContext getLogContext() {
        return logContext.get();
    }

    /**
     * Turns each field into a single whitespace-free token so the prefix can be split on spaces;
     * null stays null and prints as "null" when concatenated.
     */
    public static String escapeChars(final String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll(" ", "~");
    }



    /**
     * E.g. methodName "get items", system "s1", type "read", user "u" and no address give
     * "get~items s1 read user: u ip: null".
     */
    private static String buildDefaultLogPrefix(String methodName, final String userName, final String clientAddress, final String system, final String type) {
        return escapeChars(methodName) + " " + escapeChars(system) + " " + escapeChars(type) + " user: " + escapeChars(userName) + " ip: " + escapeChars(clientAddress);
    }

    static ThreadNameInfo initializeThreadIdentifier(String systemName, String identifier) {

        String oldThreadName = Thread.currentThread().getName();
        Matcher macher = pattern.matcher(oldThreadName);

        // Only warns; the name is still replaced, and the recorded old name is then the earlier
        // generated one.
        if(macher.matches()) {
            log.warn("Thread name already set, please ensure old thread names are cleaned up after invocation and also do not set the thread name twice.");
        }

        // getAndIncrement keeps counters unique even when threads call this concurrently.
        String counter = Long.toString(logCounter.getAndIncrement());

        String newThreadName;
        // With no identifier, one is generated, returned as the request identifier, and the name
        // ends in "-#". E.g. system "s1", id "0000abcd" and counter 7 give identifier "0000abcd-7"
        // and name "s1~0000abcd-7-#". With identifier "r9", "r9" is returned and the name becomes
        // "s1~0000abcd-7-r9".
        if(identifier == null) {
            identifier = systeimid + "-" + counter;
            newThreadName = systemName + "~" + identifier + "-#";
        } else {
            String suffix = systeimid + "-" + counter + "-" + identifier;
            newThreadName = systemName + "~" + suffix;
        }

        Thread.currentThread().setName(newThreadName);

        return new ThreadNameInfo(oldThreadName, identifier, newThreadName);
    }

    /**
     * Works on the thread-bound context and does nothing when there is none or it holds no old
     * name; the context itself stays bound.
     */
    public static void restoreOldThreadName() {
        LogContext logContext = getLogContext();
        if(logContext==null) {
            return;
        }

        if(logContext.getOldThreadName() == null) {
            return;
        }
        Thread.currentThread().setName(logContext.getOldThreadName());
    }


    /**
     * Returns the first ten hex digits of the SHA-1 of the UTF-8 bytes, or "???" for null. The
     * digest is read as an unsigned BigInteger, so leading zero nibbles do not appear in the hex
     * text before the cut. Checked exceptions from the digest lookup are rethrown as
     * IllegalStateException.
     */
    public static String simpleHash(String value)  {
        try {
            if(value==null) {
                return "???";
            }
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            byte[] digest = digester.digest(value.getBytes(StandardCharsets.UTF_8));
            String digestedAuthString = new BigInteger(1,digest).toString(16);
            return digestedAuthString.substring(0,10);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(),e);
        }
    }

    /**
     * Binds the context before renaming, so getRequestIdentifier works as soon as this returns;
     * context must not be null.
     */
    public static ThreadNameInfo setThreadLog(LogContext context, String requestIdentifier) {
        logContext.set(context);
        return context.initializeThreadName(requestIdentifier);
    }

    public static class LogContext {
        ThreadNameInfo threadNameInfo;

        String methodName;
        String userName;
        String clientAddress;
        String system;
        String type;
        long startNano;
        /**
         * Zero means no end time has been recorded; logOUTMessage sets it, and isAfterEnd fills it
         * in when still zero.
         */
        long endNano = 0 ;
        /**
         * Volatile so the unlocked check at the start of logOUTMessage sees a close made by
         * another thread.
         */
        volatile boolean closed = false;
        String httpMethod;
        String uniqueAdapterInstanceUUID;
        IMetricHandler metricsHandler;

        public String getHttpMethod() {
            return httpMethod;
        }

        public void setHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
        }

        public LogContext() {
        }

        public LogContext(String system) {
            this.system = system;
        }

        public LogContext(String methodName, String userName, String clientAddress, String system, String type, long start) {

            this.methodName = methodName;
            this.userName = userName;
            this.clientAddress = clientAddress;
            this.system = system;
            this.type = type;
            this.startNano = start;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getUserName() {
            return userName;
        }

        public String getClientAddress() {
            return clientAddress;
        }

        public String getSystem() {
            return system;
        }

        public String getType() {
            return type;
        }


        public long getStartNano() {
            return startNano;
        }

        public String getRequestIdentifier() {
            if(threadNameInfo == null) {
                return null;
            }
            return threadNameInfo.getRequestIdentifier();
        }


        public void setUserName(final String userName) {
            this.userName = userName;

        }

        /**
         * Serialises logOUTMessage so the close, the OUT line and the metric callback of one call
         * are not interleaved with another.
         */
        ReentrantLock outLock = new ReentrantLock();

        /**
         * Marks the context closed; a call that finds it already closed returns without logging. A
         * null failedMessage means "OK", otherwise the status is "FAILED " plus the message. If
         * startNano was never set (0), the context is still closed, but nothing is logged and no
         * metric is reported.
         */
        public void logOUTMessage(final Logger logger, final String failedMessage) {

            if (closed) {
                return;
            }
            outLock.lock();
            try {

                String status;
                closed = true;

                if (failedMessage == null) {
                    status = OK;
                } else {
                    status = FAILED + " " + failedMessage;
                }

                if (startNano == 0) {
                    return;
                }
                endNano = System.nanoTime();

                // Truncated to whole milliseconds, e.g. 2,500,000 ns gives "2".
                String time = Long.toString(TimeUnit.MILLISECONDS.convert(endNano - startNano, TimeUnit.NANOSECONDS));

                logger.info("<<< OUT {} time: {} status: {}", LogUtil.buildDefaultLogPrefix(methodName, userName, clientAddress, system, type), time, status);


                if (metricsHandler != null) {
                    // success is true only when failedMessage was null; the duration passed is in
                    // nanoseconds.
                    metricsHandler.handle(endNano - startNano, this, OK.equals(status));
                }
            } finally {
                outLock.unlock();
            }


        }

        /**
         * Uses this context's own ThreadNameInfo, whether or not this context is the one bound to
         * the current thread.
         */
        public void restoreThreadName() {
            if (threadNameInfo == null || threadNameInfo.getOldThreadName() == null) {
                return;
            }
            Thread.currentThread().setName(threadNameInfo.getOldThreadName());
        }

        public void setMethodName(final String methodName) {
            this.methodName = methodName;
        }

        public void setClientAddress(final String clientAddress) {
            this.clientAddress = clientAddress;
        }

        public void setSystem(final String system) {
            this.system = system;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public void setStartNano(final long start) {
            this.startNano = start;
        }

        /**
         * Reached through setThreadLog; the system field becomes the thread name prefix, so it
         * must be set first.
         */
        ThreadNameInfo initializeThreadName(String requestIdentifier) {
            this.threadNameInfo = LogUtil.initializeThreadIdentifier(system, requestIdentifier);
            return threadNameInfo;
        }

        public void enterLogContext(final Logger logger) {
            String message = ">>>  IN " + LogUtil.buildDefaultLogPrefix(methodName, userName, clientAddress, system, type) + " method: " + httpMethod;
            logger.info(message);
        }

        public String getNewThreadName() {
            return (threadNameInfo != null) ? threadNameInfo.getNewThreadName() : null;
        }

        private String getOldThreadName() {
            return (threadNameInfo != null) ? threadNameInfo.getOldThreadName() : null;
        }

        public String getUniqueAdapterInstanceUUID() {
            return uniqueAdapterInstanceUUID;
        }

        public void setUniqueAdapterInstanceUUID(String uniqueAdapterInstanceUUID) {
            this.uniqueAdapterInstanceUUID = uniqueAdapterInstanceUUID;
        }

        /**
         * True when more than delayMs milliseconds lie between endNano and currentTimeNano. If no
         * end was recorded, the current time is stamped as the end, so the first call on an open
         * context measures from that moment. E.g. end 1,000,000,000 ns, current 3,500,000,000 ns
         * and delay 2000 give 2500 > 2000, so true.
         */
        public boolean isAfterEnd(long currentTimeNano, long delayMs) {
            if(endNano==0) {
                endNano = System.nanoTime();
            }
            long minutesAfterEnd = TimeUnit.MILLISECONDS.convert(currentTimeNano-endNano,TimeUnit.NANOSECONDS);
            return minutesAfterEnd > delayMs;
        }

        public long getEndNano() {
            return endNano;
        }

        /**
         * The handler is invoked from logOUTMessage once the OUT line is written.
         */
        public void setEndListener(IMetricHandler handler) {
            this.metricsHandler = handler;
        }
    }

    /**
     * Receives the request duration in nanoseconds, the context and whether it ended with "OK".
     */
    public interface IMetricHandler {
        void handle(long durationNano,LogContext logContext, boolean success);
    }

    /**
     * Unbinds this thread's context; the thread name is not restored here.
     */
    public static void clearThreadLocals() {
        logContext.remove();
    }


    /**
     * No-op when no context is bound to the current thread.
     */
    public static void setLogType(String type) {
        if(getLogContext()==null) {
            return;
        }

        if(getLogContext()==null) {
            return;
        }
        getLogContext().setType(type);
    }


    /**
     * Records one thread rename: the previous name, the request identifier and the generated name.
     */
    public static class ThreadNameInfo {
        String oldThreadName;
        String requestIdentifier;
        String newThreadName;

        public ThreadNameInfo(String oldThreadName, String requestIdentifier, String newThreadName) {
            this.oldThreadName = oldThreadName;
            this.requestIdentifier = requestIdentifier;
            this.newThreadName = newThreadName;
        }

        public String getOldThreadName() {
            return oldThreadName;
        }

        public String getRequestIdentifier() {
            return requestIdentifier;
        }

        public String getNewThreadName() {
            return newThreadName;
        }
    }


    /**
     * The message is always logged at warn level; the full stack trace is logged only when debug
     * is enabled.
     */
    public static void logWarningAndStacktraceOnDebug(Logger logger, Throwable t) {
        logger.warn("{} --- to show the stacktrace, set 'debug' log level on logger {}", t.getMessage(), logger.getName());
        if(logger.isDebugEnabled()) {
            logger.debug(t.getMessage(),t);
        }
    }

    /**
     * Resets the counter to 1 and replaces the per-JVM id, so later names can repeat earlier ones
     * if the same id is given again.
     */
    public static void resetLogUtil(String systeimid) {
        logCounter.set(1);
        LogUtil.systeimid = systeimid;
    }
}
