package com.valrotra.client;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.datamodel.Entity;
import com.valrotra.standin.StandinServer;

import java.awt.EventQueue;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the server stand-in on a free port and the client against it through Starter.main,
 * logged in as the given user (or at the login view when the user is null), with further start
 * arguments if given. One client a JVM:
 * surefire runs each test class in its own fork.
 */
public final class ClientFixture {

	public static StandinServer server;

	private ClientFixture() {
	}

	public static StandinServer start(String user, String... arguments) throws Exception {
		// Port 0 lets the server pick a free port; the client learns it only through
		// getWebserviceUrl.
		server = new StandinServer(0);
		server.start();
		int port;
		// The socket is closed before Starter.main runs, so the port is free for the client's
		// single instance listener to open.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String home = "--home=" + Files.createTempDirectory("client-home");
		String url = "--webservice_url=" + server.getWebserviceUrl();
		List<String> args = new ArrayList<>(List.of(home, "--port=" + port, url));
		if (user != null) {
			args.addAll(List.of("--username=" + user, "--password=" + user));
		}
		args.addAll(List.of(arguments));
		Starter.main(args.toArray(new String[0]));
		// Polls up to 300 × 100 ms, 30 seconds, for the perspective a login opens; without a user
		// there is none to wait for. A timeout falls through without failing.
		for (int i = 0; i < 300 && user != null && Application.instance().getCurrentPerspective() == null; i++) {
			Thread.sleep(100);
		}
		// An empty task run and waited for on the event thread means every event queued before it
		// has been handled.
		EventQueue.invokeAndWait(() -> { });
		return server;
	}

	public static void stop() throws Exception {
		EventQueue.invokeAndWait(() -> Application.instance().getFrame().dispose());
		Starter.stopSingleInstanceListener();
		Starter.releaseFileLock();
		Application.instance().getBackgroundServiceHelper().stop();
		server.stop();
	}

	/**
	 * Relates the right object below the left one as dropping it there and picking "Add as
	 * sub-issue" do.
	 */
	public static Object relate(Entity left, Entity right) throws Exception {
		Command drop = Arrays.stream(Application.instance().getTypeConfigurationLoader().getBrowserConfig(left.getType(), "default", "ondrop")
				.getOnDropCommands(left.getType(), right.getType(), Application.instance().getCurrentPerspectiveName()))
				.filter(c -> c.getCommandKey().getCommandName().equals("CreateRelation")).findFirst().get();
		drop.getParameter().setDestinationHandle(new EntityHandle(left));
		drop.getParameter().setSourceHandles(new EntitySelection(new EntityHandle(right)));
		return run(drop);
	}

	/**
	 * Runs the command as a user would and waits for its result.
	 */
	public static Object run(Command command) throws Exception {
		Object result = command.execute().getValue();
		// Lets the view updates the command queued finish before the caller asserts on them.
		EventQueue.invokeAndWait(() -> { });
		return result;
	}

	public interface Check<T> {
		T get() throws Exception;
	}

	/**
	 * Asks the check every 100 ms until it gives a value, for at most 15 seconds.
	 */
	public static <T> T waitFor(Check<T> check) throws Exception {
		for (int i = 0; i < 150; i++) {
			T value = check.get();
			// Only null means not yet: a check that returns false ends the wait at once with
			// false.
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * The messages of the status log, oldest first.
	 */
	public static List<String> statusMessages() {
		List<String> messages = new ArrayList<>();
		Application.instance().getStatusContext().getStatusInformations().forEachRemaining(m -> messages.add(m.getMessage()));
		return messages;
	}
}
