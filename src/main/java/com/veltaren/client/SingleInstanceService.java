/*
 * Lets a client process find and signal an already running instance over a localhost TCP socket.
 * start binds a server socket on the first port it can open, counting up from the requested one,
 * and runs a background thread that serves one connection at a time. Each connection must open
 * with a line of the form identifier|secret, where the second field equals this process's random
 * secret; the connection is then handed to the IPortListener registered for that identifier. The
 * built-in listener answers the activation handshake and passes NEW_ACTIVATION_ messages to the
 * static InstanceListener. sendMessageToRunningInstance is the client side of that exchange; start
 * must run before addPortListener, and stop closes the socket.
 */
package com.veltaren.client;

import com.valrotra.client.kernel.IPortListener;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SingleInstanceService {

    private static Logger log = Logger.getLogger(SingleInstanceService.class);

    /**
     * Prefix of an activation message; the parameters follow after an underscore, e.g.
     * NEW_ACTIVATION_a b.
     */
    public static final String NEW_ACTIVATION = "NEW_ACTIVATION";

    /**
     * Receives reActivation calls from the built-in listener; while null, activation messages are
     * still answered but go no further.
     */
    private static InstanceListener listener = null;

    /**
     * Random per-process value. A connection goes past the handshake only when the second
     * |-separated field of its first line equals it, so a caller of sendMessageToRunningInstance
     * must pass this value as magic.
     */
    public final static String secret = "" + Math.abs(new SecureRandom().nextLong());

    public static void setListener(InstanceListener listener) {
        SingleInstanceService.listener = listener;
    }

    /**
     * Connects to the given localhost port, sends the line prefix|magic followed by the message
     * line, and reports whether the one-line reply repeats the first line exactly. A refusal text,
     * no reply (null) or any IOException, such as a refused connection, yields false.
     */
    public static boolean sendMessageToRunningInstance(int port, String magic, String message) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("connect to socket");
            }
            Socket clientSocket = new Socket("localhost", port);

            InputStream stream = clientSocket.getInputStream();
            OutputStream out = clientSocket.getOutputStream();

            LineNumberReader inputStreamReader = new LineNumberReader(new InputStreamReader(stream));
            PrintWriter writer = new PrintWriter(out);

            if (log.isDebugEnabled()) {
                log.debug("write");
            }
            String challenge = "eCenter|" + magic;
            writer.println(challenge);
            writer.flush();
            // The server reads the first line byte by byte and leaves the rest of the stream to
            // the listener, which reads this second line.
            writer.println(message);
            writer.flush();

            String result = inputStreamReader.readLine();
            if (log.isDebugEnabled()) {
                log.debug("handshake result is " + result);
            }

            clientSocket.close();

            // The listener replies with the prefix plus its own secret, so the reply equals the
            // challenge exactly when magic matched that secret.
            return result != null && result.equals(challenge);

        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(Translations.get("application.name") + " is not running on localhost (" + e.getMessage() + ")");
            }
            return false;
        }
    }

    /**
     * Sends the probe message, which the built-in listener answers but does not pass on to the
     * InstanceListener; true means an instance with a matching secret listens on the port.
     */
    public static boolean isIrisRunning(int port, String magic) {
        return sendMessageToRunningInstance(port, magic, "testRunningInstance");
    }

    /**
     * Set by start and cleared by stop; addPortListener requires it to be non-null.
     */
    static SingleInstanceThread thread = null;

    /**
     * Closing the server socket ends the accept loop; clearing the field makes later
     * addPortListener calls throw.
     */
    public static void stop() {
        if (thread != null) {
            thread.stopThread();
        }
        thread = null;
    }

    /**
     * Registers a port listener for the given identifier.
     *
     * @param portString identifier sent by the client before the magic
     * @param listener listener handling connections for this identifier
     */
    public static void addPortListener(String portString, IPortListener listener) throws CommandException {
        // start must have run first, otherwise there is no socket to attach the listener to.
        if (thread == null) {
            throw new CommandException("Single instance port (--port) is not set.");
        }
        thread.addPortListener(portString, listener);
    }

    /**
     * Owns the server socket and the identifier-to-listener map; connections are handled one after
     * another on this thread, so a listener that blocks delays every later client.
     */
    static class SingleInstanceThread extends Thread {
        public int port;
        ServerSocket serverSocket = null;

        /**
         * Volatile because stopThread sets it from another thread while run loops on it.
         */
        private volatile boolean stopped = false;

        /**
         * Keyed by the first field of the opening line; filled through addPortListener and read by
         * the accept loop on this thread.
         */
        Map<String, IPortListener> portListener = new HashMap<String, IPortListener>();


        /**
         * start port opener for single instance test
         *
         * @param startPort
         */
        public int startSocket(int startPort) {
            // Tries startPort, startPort+1, ... up to startPort+999, each with a backlog of 1, and
            // treats every bind failure as a busy port; e.g. startPort 5000 with 5000 and 5001
            // taken binds and returns 5002.
            int max = 0;
            while (max < 1000) {
                try {
                    serverSocket = new ServerSocket(startPort + max, 1);
                    port = startPort + max;
                    return port;
                } catch (IOException e) {
                    max++;
                }
            }
            throw new IllegalStateException("Unable to find free server port in the range ");
        }

        public void run() {
            try {
                while (!stopped) {

                    // Blocks until a client connects; when stopThread closes the server socket,
                    // accept throws and the loop ends through the catch below.
                    Socket clientSocket = serverSocket.accept();
                    //wait one hour for socket communication
                    clientSocket.setSoTimeout(1000 * 60 * 60);
                    handshake(clientSocket);
                    clientSocket.close();

                }
            } catch (IOException e) {
                // After stopThread, the exception from accept is the normal way out, so only
                // failures while running are logged.
                if (!stopped) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        public void handshake(Socket clientSocket) {
            try {
                // Only peers whose address equals the local address of the accepted socket are
                // served, which holds for loopback connections from the same host.
                if (!validateLocalHost(clientSocket)) {
                    log.info("refused connection from " + clientSocket.getInetAddress());
                    clientSocket.close();
                    return;
                }

                log.debug("local handshake started");

                InputStream stream = clientSocket.getInputStream();
                OutputStream out = clientSocket.getOutputStream();

                if (log.isDebugEnabled()) {
                    log.debug("streams opened");
                }

                String id = "";
                //read the first line, at most 10000 bytes
                byte read = 0;
                long readChars = 0;
                // Collects the first line from the raw stream and drops CR and LF. It stops at a
                // newline, at end of stream (-1) or after 10000 bytes. Reading byte by byte rather
                // than through a buffered reader leaves the following bytes unread for the
                // listener.
                while (readChars < 10000 && read != '\n' && read != -1) {
                    read = (byte) stream.read();

                    if (log.isDebugEnabled()) {
                        log.debug("read " + readChars + ": " + read + ":" + new String(new byte[]{read}));
                    }
                    readChars++;
                    if (read != '\r' && read != '\n' && read != -1) {
                        id += new String(new byte[]{read});
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("read line is:" + id);
                }
                
                // A line without | cannot carry the secret; the client receives the refusal text,
                // which differs from its challenge.
                if (!id.contains("|")) {
                    log.info("local handshake refused: wrong string format, required <identifier>|<magic>|...\n" + id);
                    out.write(("local handshake refused: wrong string format, required <identifier>|<magic>|...\n" + id).getBytes());
                    clientSocket.close();
                    return;
                }
                // With limit -1, trailing empty fields are kept, so "identifier|" yields an empty
                // magic rather than an index error; fields after the second stay in id for the
                // listener.
                String identifier = id.split("\\|", -1)[0];
                String magic = id.split("\\|", -1)[1];
                if (!magic.equals(secret)) {
                    log.info("local handshake refused: wrong id " + id);
                    out.write(("local handshake refused: wrong id " + id + "\n").getBytes());
                    clientSocket.close();
                    return;
                }
                if (!portListener.containsKey(identifier)) {
                    log.info("handshake refused: no such port service " + identifier);
                    out.write(("handshake refused: no such port service " + identifier + "\n").getBytes());
                    clientSocket.close();
                    return;
                }
                
                // The listener gets the whole first line and the same streams, positioned just
                // after that line; once it returns, the streams and socket are closed here.
                portListener.get(identifier).handshake(clientSocket, id, stream, out);

                stream.close();
                out.close();
                clientSocket.close();

            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

        }

        private boolean validateLocalHost(Socket clientSocket) {
            return clientSocket.getInetAddress().equals(clientSocket.getLocalAddress());
        }

        public void stopThread() {
            try {
                // The flag must be set before closing, so that run treats the resulting accept
                // exception as a normal stop.
                stopped = true;
                serverSocket.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        public void addPortListener(String portString, IPortListener listener) {
            portListener.put(portString, listener);
        }

    }

    /**
     * Callback on the running instance; reActivation receives the parameters of a NEW_ACTIVATION_
     * message split on whitespace.
     */
    public interface InstanceListener {

        void activated();

        void reActivation(String[] parameters);

    }

    /**
     * Binds the socket before the thread starts, so run never sees a null server socket. Registers
     * the built-in listener under the fixed prefix and returns the port actually bound, which can
     * be higher than the one requested.
     */
    public static int start(int port) {
        thread = new SingleInstanceThread();
        int openedPort = thread.startSocket(port);
        thread.addPortListener("eCenter", new SingeInstancePortListener());
        
        thread.start();
        return openedPort;
    }
    
    static class SingeInstancePortListener implements IPortListener {

        @Override
        public void handshake(Socket socket, String challenge, InputStream in, OutputStream out) throws IOException {
            LineNumberReader inputStreamReader = new LineNumberReader(new InputStreamReader(in));
            PrintWriter writer = new PrintWriter(out);
            String message = inputStreamReader.readLine();
            String response = "eCenter|" + secret;
            writer.println(response);
            writer.close();
            log.debug("handshake completed.");
            
            // The probe message and a null listener end here. Any other message is passed on only
            // if it starts with NEW_ACTIVATION_, e.g. NEW_ACTIVATION_-file a.txt becomes
            // reActivation([-file, a.txt]); a message without that prefix is ignored.
            if (!"testRunningInstance".equals(message) && listener != null) {
                if (message != null && message.startsWith(SingleInstanceService.NEW_ACTIVATION + "_")) {
                    String executeParameter = message.substring((NEW_ACTIVATION + "_").length(), message.length());
                    listener.reActivation(executeParameter.split("\\s"));
                }
            } 
            
        }
        
    }
}
