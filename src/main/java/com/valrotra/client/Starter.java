package com.valrotra.client;

import com.veltaren.client.SingleInstanceService;
import com.veltaren.client.SplashScreen;
import com.valrotra.tools.modules.ModuleManager;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Starts the client: start arguments --key=value become the start properties, a further argument
 * names the command file. With --port=N only one client runs per user: a second start hands its
 * arguments to the running one and ends.
 * <p>
 * The lock file in the home directory marks the running client; the port file next to it holds the
 * port and secret of its single instance listener.
 */
public final class Starter
{
  private final static Logger log = Logger.getLogger(Starter.class);

  /**
   * Operating system as used in setting keys, e.g. home.linux: windows, linux, mac or unknown.
   */
  public final static String OS = getOperatingSystem();

  private final static String PORT = "port"; //$NON-NLS-1$

  private final static String LOCK_FILE = "client.lock"; //$NON-NLS-1$

  private final static String PORT_FILE = "client.port"; //$NON-NLS-1$

  private final static String SPLASH_IMAGE = "icons/other/splash.png"; //$NON-NLS-1$

  private static FileChannel lockChannel;

  private static FileLock lock;

  private static File portFile;

  private Starter() {
  }

  private static String getOperatingSystem() {
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
    if (name.startsWith("windows")) { //$NON-NLS-1$
      return "windows"; //$NON-NLS-1$
    }
    if (name.startsWith("linux")) { //$NON-NLS-1$
      return "linux"; //$NON-NLS-1$
    }
    if (name.startsWith("mac")) { //$NON-NLS-1$
      return "mac"; //$NON-NLS-1$
    }
    return "unknown"; //$NON-NLS-1$
  }

  public static void main(String[] args) {
    Properties props = new Properties();
    String commandfile = parseArguments(args, props);
    try {
      Application.setResourceProperties(props, Translations.getTranslator(), ModuleManager.getInstance());

      Map<String, String> directories = new HashMap<String, String>();
      Application.initializeDirectories(props, props, directories, true);
      File home = new File(directories.get(Application.OS_HOME_DIRECTORY));
      if (handOverToRunningInstance(home, props, args)) {
        System.exit(0);
      }
      if (!lock(home)) {
        log.error("Another client holds " + new File(home, LOCK_FILE) + ", start it with --" + PORT + "=<port> to hand over."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        System.exit(1);
      }
      startSingleInstanceListener(home, props);

      SplashScreen splash = new SplashScreen(SPLASH_IMAGE, null, 0, 0, null, null);
      Application.initializeInstance(props, commandfile, new Thread());
      splash.hideSplash();
      Application.instance().startWithLogin();
    }
    catch (Throwable e) {
      log.error("Start failed: " + e.getMessage(), e); //$NON-NLS-1$
      stopSingleInstanceListener();
      releaseFileLock();
      System.exit(1);
    }
  }

  /**
   * Puts --key=value arguments into props; returns the last other argument as the command file.
   */
  static String parseArguments(String[] args, Properties props) {
    String commandfile = null;
    for (String arg : args) {
      if (arg.startsWith("--") && arg.indexOf('=') > 2) { //$NON-NLS-1$
        props.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
      } else if (!arg.isEmpty()) {
        commandfile = arg;
      }
    }
    return commandfile;
  }

  /**
   * True if a client that answers with the secret of the port file got the arguments.
   */
  private static boolean handOverToRunningInstance(File home, Properties props, String[] args) throws IOException {
    File file = new File(home, PORT_FILE);
    if (props.getProperty(PORT) == null || !file.isFile()) {
      return false;
    }
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    if (lines.size() < 2) {
      return false;
    }
    int port = Integer.parseInt(lines.get(0).trim());
    String secret = lines.get(1).trim();
    if (!SingleInstanceService.isIrisRunning(port, secret)) {
      return false;
    }
    log.info("Client already running on port " + port + ", handing over the start arguments."); //$NON-NLS-1$ //$NON-NLS-2$
    // The running client splits the message at whitespace, so each argument goes URL encoded.
    String parameters = Arrays.stream(args).map(arg -> URLEncoder.encode(arg, StandardCharsets.UTF_8)).collect(Collectors.joining(" ")); //$NON-NLS-1$
    return SingleInstanceService.sendMessageToRunningInstance(port, secret, SingleInstanceService.NEW_ACTIVATION + "_" + parameters); //$NON-NLS-1$
  }

  private static boolean lock(File home) throws IOException {
    lockChannel = new RandomAccessFile(new File(home, LOCK_FILE), "rw").getChannel(); //$NON-NLS-1$
    lock = lockChannel.tryLock();
    if (lock == null) {
      lockChannel.close();
      lockChannel = null;
    }
    return lock != null;
  }

  /**
   * Opens the listener when a port is given and publishes port and secret to later starts.
   */
  private static void startSingleInstanceListener(File home, Properties props) throws IOException {
    if (props.getProperty(PORT) == null) {
      return;
    }
    int port = SingleInstanceService.start(Integer.parseInt(props.getProperty(PORT)));
    SingleInstanceService.setListener(new SingleInstanceService.InstanceListener() {
      @Override
      public void activated() {
        if (Application.isInitialized()) {
          Application.instance().activate();
        }
      }

      @Override
      public void reActivation(String[] parameters) {
        if (!Application.isInitialized()) {
          return;
        }
        for (int i = 0; i < parameters.length; i++) {
          parameters[i] = URLDecoder.decode(parameters[i], StandardCharsets.UTF_8);
        }
        Properties properties = new Properties();
        String commandfile = parseArguments(parameters, properties);
        Application.instance().newActivation(properties);
        Application.instance().executeCommandFile(commandfile);
      }
    });
    portFile = new File(home, PORT_FILE);
    Files.write(portFile.toPath(), (port + "\n" + SingleInstanceService.secret + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
    log.info("Single instance listener on port " + port); //$NON-NLS-1$
  }

  public static void stopSingleInstanceListener() {
    SingleInstanceService.stop();
  }

  /**
   * Frees the lock taken at start, so the next start runs a new client.
   */
  public static void releaseFileLock() {
    try {
      if (portFile != null) {
        Files.deleteIfExists(portFile.toPath());
        portFile = null;
      }
      if (lock != null) {
        lock.release();
        lock = null;
      }
      if (lockChannel != null) {
        lockChannel.close();
        lockChannel = null;
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * In development mode, errors the client only logs are also printed on the console.
   */
  public static void logError(Exception e) {
    e.printStackTrace();
  }
}
