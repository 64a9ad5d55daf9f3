/*
 * Runs the client start path in this JVM and checks what a running client leaves for later starts.
 * The first test starts the client on a free port with a temporary home, finds the login view, the
 * held lock file and the port file with port and secret, then lets a second JVM hand a command
 * file over before it frees listener and lock. The second test sends a bare activation keyword and
 * checks that the listener still answers afterwards. Both tests use the static state of
 * SingleInstanceService, so each one stops the service before it ends.
 */
package com.valrotra.client;

import static com.valrotra.client.ClientFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltaren.client.SingleInstanceService;
import com.valrotra.client.gui.views.ILoginView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.datamodel.AttributeKey;

import java.awt.EventQueue;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start path: start arguments, configuration module, login perspective, lock and single
 * instance listener.
 */
class StarterTest {

    @Test
    void startShowsLoginFormAndHandsLaterStartsOver() throws Exception {
        Path home = Files.createTempDirectory("client-home");
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the client's
        // listener can open that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The test expects the lock and port files of this start in the temporary directory it
        // passes as home.
        Starter.main(new String[] { "--home=" + home, "--port=" + port, "--webservice_url=CORE|http://localhost:1/CORE" });
        // An empty task waits until the events queued so far have run on the Swing thread, so the
        // login view exists before it is looked up.
        EventQueue.invokeAndWait(() -> { });

        ILoginView login = (ILoginView) Application.instance().getFrame().getLoginPerspective().get(new ViewDescription("login", "[any]"));
        assertNotNull(login.getValueField(AttributeKey.getInstance("Username", "CORE")));
        assertNotNull(login.getValueField(AttributeKey.getInstance("Password", "CORE")));
        assertTrue(login.getContent().isShowing());

        Path lockFile = home.resolve("client.lock");
        // This JVM already holds the lock through Starter, so tryLock on a second channel throws
        // OverlappingFileLockException instead of returning null.
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE)) {
            assertThrows(OverlappingFileLockException.class, channel::tryLock);
        }
        // The port file holds the port on its first line and the secret on its second, as the
        // listener wrote them.
        List<String> portFile = Files.readAllLines(home.resolve("client.port"));
        // The message has the same shape as the one a second start sends; URL decoding leaves
        // "--language=en" as it is.
        assertTrue(SingleInstanceService.sendMessageToRunningInstance(Integer.parseInt(portFile.get(0)), portFile.get(1),
            SingleInstanceService.NEW_ACTIVATION + "_--language=en"));
        // A wrong secret must not count as a running client, so a second start would not hand
        // over.
        assertFalse(SingleInstanceService.isIrisRunning(Integer.parseInt(portFile.get(0)), "wrong secret"));
        // a second start hands its command file over to this client, which runs and deletes it
        Path commandFile = Files.createDirectories(home.resolve("command files")).resolve("start.xml");
        // An empty file is enough: the test only waits for the running client to delete it.
        Files.writeString(commandFile, "");
        // The second JVM ends with 0 only when it handed its arguments over; failing to get the
        // lock ends it with 1.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
            Starter.class.getName(), "--home=" + home, "--port=" + port, commandFile.toString()).inheritIO().start();
        assertEquals(0, second.waitFor());
        // The supplier gives null while the file still exists, so the wait ends once the running
        // client has deleted it.
        waitFor(() -> Files.exists(commandFile) ? null : Boolean.TRUE);

        // Stopping the listener first means no later message reaches a client that is about to
        // drop its lock.
        Starter.stopSingleInstanceListener();
        Starter.releaseFileLock();
        // releaseFileLock deletes the port file, so no later start finds a port that is closed.
        assertFalse(Files.exists(home.resolve("client.port")));
        // After the release this JVM can lock the file again, so tryLock returns a lock instead of
        // throwing.
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
            assertNotNull(lock);
        }
        Application.instance().getFrame().dispose();
    }

    @Test
    void listenerKeepsAnsweringAfterActivationKeywordWithoutParameters() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Listener methods that do nothing keep the test to the answers of the service itself.
        SingleInstanceService.setListener(new SingleInstanceService.InstanceListener() {
            @Override
            public void activated() {
            }

            @Override
            public void reActivation(String[] parameters) {
            }
        });
        // The port actually opened is what start returns, so the test uses it and not the
        // requested one.
        int opened = SingleInstanceService.start(port);
        try {
            // The keyword alone carries no underscore and no parameters.
            assertTrue(SingleInstanceService.sendMessageToRunningInstance(opened, SingleInstanceService.secret, SingleInstanceService.NEW_ACTIVATION));
            // assertTimeoutPreemptively runs the check on another thread and stops after ten
            // seconds, so a listener that no longer answers fails the test instead of blocking it.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SingleInstanceService.isIrisRunning(opened, SingleInstanceService.secret)));
        } finally {
            // Stopping the service and clearing its listener keeps the static state from reaching
            // other tests.
            SingleInstanceService.stop();
            SingleInstanceService.setListener(null);
        }
    }
}
