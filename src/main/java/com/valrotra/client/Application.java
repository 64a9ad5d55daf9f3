/*
 * Runs the client's lifecycle through one process-wide instance. initializeInstance creates it and
 * runs initializeApplication, which loads the module configuration, translations, directories, GUI
 * manager, server client, commands, roles, views and the desktop frame. startWithLogin then either
 * shows the login view or logs in with the startup credentials, and start builds the desktop for
 * the resolved role and shows it. Settings are resolved in layers by getSetting: server
 * properties, cached user preferences, a cache of earlier answers, then startup properties, the
 * configuration's settings node and built-in defaults. reloadDesktopConfiguration tears most of
 * this down, rebuilds it and calls start again; shutdown logs out, cleans the working directories
 * and exits the JVM.
 */
package com.valrotra.client;

import com.veltaren.client.gui.Role;
import com.veltaren.client.gui.RoleManager;
import com.veltaren.client.gui.tools.AdapterExceptionDialog;
import com.veltaren.client.gui.tools.DelegatingPainter;
import com.veltaren.client.kernel.ConfigItemUpdateHandler;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.Desktop;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.IRole;
import com.valrotra.client.gui.IRoleManager;
import com.valrotra.client.gui.ScalingData;
import com.valrotra.client.gui.ScalingDataType;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.fields.HistoryDocumentListener;
import com.valrotra.client.gui.perspectives.GenericPerspective;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.JIDEFilterManager;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.AutoHideStatusbar;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IStatusbar;
import com.valrotra.client.gui.views.IViewFactory;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewFactory;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.help.HelpManager;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.History;
import com.valrotra.client.kernel.LoggerLevel;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.ServiceRouter;
import com.valrotra.client.kernel.StatusContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.GuiManager;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plaf.ITheme;
import com.valrotra.client.tools.FlushingPreferences;
import com.valrotra.client.tools.StructureComparisonManager;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.ConnectionUrlParser;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.client.webservice.IModelProvider;
import com.valrotra.client.webservice.IProceedHintListener;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.tools.BrightIconMissingAction;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.AttributeFilter;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.IConfiguration;
import com.valrotra.tools.configuration.KeyFilter;
import com.valrotra.tools.configuration.NodeVisitor;
import com.valrotra.tools.configuration.RootNode;
import com.valrotra.tools.configuration.ToolsLogLevel;
import com.valrotra.tools.modules.ModuleManager;
import com.valrotra.tools.modules.ModuleProperties;
import com.valrotra.tools.translator.Translations;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Application is the base class for controlling initialization, login and shutdown of the client.
 */
@SuppressWarnings("nls")
public class Application implements IProceedHintListener
{
  private final static Logger log = Logger.getLogger(Application.class);

  public final static String DEBUG = "debug"; //$NON-NLS-1$

  public final static String PERSPECTIVE = "perspective"; //$NON-NLS-1$

  public final static String USERNAME = "username"; //$NON-NLS-1$

  public final static String PASSWORD = "password"; //$NON-NLS-1$

  public final static String ROLE = "role"; //$NON-NLS-1$

  public final static String LANGUAGE = "language"; //$NON-NLS-1$

  public final static String LOCAL_MODULE_PATH = "local_module_path"; //$NON-NLS-1$

  public final static String LOCAL_MODULES = "local_modules"; //$NON-NLS-1$

  /**
   * Package-private key that setResourceProperties writes, as a list of module names built from
   * MODULES, and that getModules reads, defaulting to "core".
   */
  final static String MODULES_TO_LOAD = "modules_to_load"; //$NON-NLS-1$

  /**
   * Startup property listing module paths; setResourceProperties turns each entry into a module
   * name and stores the result under MODULES_TO_LOAD.
   */
  public final static String MODULES = "modules"; //$NON-NLS-1$

  /**
   * Startup property for the home directory; the OS-specific key in OS_HOME_DIRECTORY takes
   * precedence, and the fallback is the user home plus the translated application name.
   */
  public final static String HOME_DIRECTORY = "home"; //$NON-NLS-1$

  public final static String HOME_DIRECTORY_WINDOWS = "home.windows";

  public final static String HOME_DIRECTORY_LINUX = "home.linux";

  public final static String HOME_DIRECTORY_MAC = "home.mac";

  public final static String HOME_DIRECTORY_UNKNOWN = "home.unknown";

  public final static String THEME = "theme";

  public final static String LOCATION = "location";

  public final static String DEVELOPMENT = "development"; //$NON-NLS-1$

  public final static String SIZE = "size"; //$NON-NLS-1$

  public final static String TITLE = "title"; //$NON-NLS-1$

  /**
   * Startup property; if set to the value <code>true</code>, the operating system credentials are used.
   */
  public static final String USE_OS_CREDENTIALS = "use_os_credentials"; //$NON-NLS-1$

  /**
   * Set by initializeInstance. The constructor refuses to run while it is set, and instance()
   * throws while it is null.
   */
  private static Application instance;

  private ComponentFactory componentFactory;

  /**
   * Replaced together with configurationRoot by loadAndSetConfiguration; command loading receives
   * this object together with the commands node.
   */
  protected IConfiguration configuration;

  /**
   * Read through getConfiguration, which throws IllegalStateException until
   * loadAndSetConfiguration has set it; several lookups check this field for null first so they
   * can run before the configuration exists.
   */
  protected RootNode configurationRoot;

  private Desktop desktop;

  private DesktopFrame desktopFrame;

  private StatusContext statusContext;

  private PerspectiveManager perspectiveManager;

  private ViewFactory viewFactory;

  /**
   * Holds the same Properties object as initParameter. getStartupParameter throws until it is set,
   * and checkExecuteMessage removes the "execute" entry from it once that entry has run.
   */
  private Properties commandLineProperties;

  /**
   * Static last-resort values for settings, consulted after the configuration.
   * initializeDirectories fills in the OS-specific directory paths, and initializeApplication adds
   * the default language and any startup theme.
   */
  private final static Properties configurationDefaultProperties = new Properties();

  private String commandfile;

  /**
   * Assigned the last language during initialization and the login language in start;
   * reloadDesktopConfiguration passes it back to start.
   */
  String language = ""; //$NON-NLS-1$

  /**
   * Created lazily by getPrefs; getCachedPreferences keeps a snapshot of its contents.
   */
  private static FlushingPreferences prefs;

  private static boolean development = false;

  private Properties initParameter;

  /**
   * Set to true by start just before the desktop is shown.
   */
  private static boolean loggedIn = false;

  /**
   * Reflects the use_os_credentials startup property read in initializeApplication; it is false
   * until then.
   */
  public static boolean useOSCredentials() {
     return use_os_credentials;
  }

  private static boolean use_os_credentials = false;

  private final static String CLIENTDEFINITIONPATH = "clientdefinition/clientdefinition";

  public final static String SETTINGSPATH = CLIENTDEFINITIONPATH + "/settings";

  public static final String ROLESPATH = CLIENTDEFINITIONPATH + "/roles";

  public static final String DESKTOPSPATH = CLIENTDEFINITIONPATH + "/desktops";

  public final static String DESKTOPPATH = CLIENTDEFINITIONPATH + "/desktop";

  static final String GUIPATH = CLIENTDEFINITIONPATH + "/gui";

  static final String LOOKANDFEELPATH = "lookandfeeldefinitions/look-and-feel-definitions";

  private static final String COMMANDSPATH = "commanddefinition/commands";

  public static final String WIDGETSPATH = "widgetdefinition/widgets";

  private final static String EDIT_DIRECTORY = "edit";

  private final static String VIEW_DIRECTORY = "view";

  private final static String SYSTEM_DIRECTORY = "system";

  /**
   * The OS name is appended to the key. For example, an OS value of "linux" gives "home.linux",
   * the same as HOME_DIRECTORY_LINUX; the edit, view and system keys below follow the same
   * pattern.
   */
  public final static String OS_HOME_DIRECTORY = HOME_DIRECTORY + '.' + Starter.OS;

  private final static String OS_EDIT_DIRECTORY = EDIT_DIRECTORY + '.' + Starter.OS;

  private final static String OS_VIEW_DIRECTORY = VIEW_DIRECTORY + '.' + Starter.OS;

  private final static String OS_SYSTEM_DIRECTORY = SYSTEM_DIRECTORY + '.' + Starter.OS;

  /**
   * Created by initGuiManager from the final GUI manager and used by GuiSettings, the component
   * factory and the desktop.
   */
  private IGuiContext defaultContext;

  /**
   * Loaded by initGuiManager from the settings node; it stays null when the configuration has no
   * settings node.
   */
  private ILocal globalLocal;

  private TypeConfigurationLoader typeConfigurationLoader;

  private JIDEFilterManager filterManager;

  /**
   * Static and created only once; initRoleManager resets and reconfigures the same object on every
   * initialization or reload.
   */
  private static RoleManager roleManager;

  /**
   * Set by initFrame from DESKTOPPATH; initDesktop and getDesktopIconPath read it, so initFrame
   * must run first.
   */
  private CfgNode desktopConfiguration;

  /**
   * At most one handler is registered with the server client: initDesktop removes the old one
   * before adding a new one, and reset removes it.
   */
  private ConfigItemUpdateHandler configItemUpdateHandler;

  /**
   * ConcurrentHashMap cannot store null values, so a setting that resolved to null is cached as
   * this marker string and turned back into null by getSetting.
   */
  private final static String NULL_PROPERTY = "<this represents a java null>";
  /**
   * Holds results of getSetting and the verified directory paths written by
   * ensureWritableDirectory; reloadDesktopConfiguration clears it so the new configuration is read
   * again.
   */
  ConcurrentHashMap defaultSettingsCache = new ConcurrentHashMap<>();

  BackgroundServiceHelper backgroundServiceHelper = new BackgroundServiceHelper();

  /**
   * Prefix for unique edit directories; both clearEditDirectory and isUniqueEditDir match
   * directory names against it.
   */
  public static final String UNIQUE_EDIT_DIR_PREFIX_SETTING = "create-unique-edit-directories-prefix";
  public static final String UNIQUE_EDIT_DIR_PREFIX_SETTING_DEFAULT = "edit_";
  /**
   * Boolean setting; when it is true, edit files are placed in per-file unique directories under
   * the edit directory.
   */
  public static final String UNIQUE_EDIT_DIR_SETTING = "create-unique-edit-directories";

  /**
   * instance() throws IllegalStateException before initializeInstance has run, so the fallback
   * size of 16 applies only once the instance exists but the GUI manager has no default font.
   */
  public static int getDefaultFontSize() {
     int defaultFontSize = 16; // fallback if instance or get is null or defaultFont not set
     if (null != instance() && null != instance().getGuiManager() && null!= instance().getGuiManager().getDefaultFont()) {
        defaultFontSize = instance().getGuiManager().getDefaultFont().getSize();
     }
     return defaultFontSize;
  }

  public static void setLoggedIn( final boolean loggedIn ) {
    Application.loggedIn = loggedIn;
  }

  public Map<String,Entity[]> getStartupConfigurationProfiles () {
    return startupConfigurationProfiles;
  }

  /**
   * Empty until initDesktop fetches the profiles from the server; if that request fails, the
   * previous map is kept.
   */
  private Map<String,Entity[]> startupConfigurationProfiles = new HashMap<>();

  Application() {
    // Guards the single-instance rule: a second construction while the instance is set fails at
    // once.
    if (instance != null) {
      throw new IllegalStateException("Application is already initialized");
    }
  }

  /**
   * Configure the directory denoted by current, checking availability and trying fall backs in sequence.
   * Return the directory being used or throw an exception otherwise.
   *
   * @param name name to access directory in log messages
   * @param subdir subdirectory attached to the defaults, or null if the unaltered default value is used
   * @param current configured directory
   * @param commandLineProperties properties providing properties to for default directories
   * @return the path of the directory being used; never null; the directory is created and is writable
   *
   * @throws IllegalArgumentException if no writable directory found
   */
  private static String ensureWritableDirectory(String name,
                                                String subdir,
                                                File current,
                                                Properties commandLineProperties)
  {
    // Tries up to four candidates in this order: the configured directory, the OS-specific home
    // plus subdir, the general home plus subdir, then the user home plus application name plus
    // subdir. Each directory is created before it is tested for writability. For example, with
    // home=/data/app, no OS-specific home, subdir "view" and an unwritable current /x/view, osDir
    // resolves to /data/app/view and is returned with a warning.
    current = new File(replacePlaceholders(current.toString()));
    StringBuffer message = new StringBuffer();

    // The built-in fallback home, used for defaultDir and as the default when no home property is
    // given.
    String defaultHome = FileUtils.getUserHome() + File.separator + Translations.get("application.name");
    File defaultDir = new File((subdir == null) ? defaultHome : defaultHome + File.separator + subdir);

    String unspecificHome = commandLineProperties.getProperty(HOME_DIRECTORY, defaultHome);
    String unspecificHomeReplaced = replacePlaceholders(unspecificHome);
    File unspecificDir = new File((subdir == null) ? unspecificHomeReplaced : unspecificHomeReplaced + File.separator + subdir);

    // The OS-specific home falls back to the unresolved general home, so without an OS-specific
    // entry osDir and unspecificDir are the same path.
    String osHome = commandLineProperties.getProperty(OS_HOME_DIRECTORY, unspecificHome);
    String osHomeReplaced = replacePlaceholders(osHome);
    File osDir = new File((subdir == null) ? osHomeReplaced : osHomeReplaced + File.separator + subdir);

    // The message collects every failed candidate, so the final exception or warning lists all
    // directories that were tried.
    message.append(name).append(": ");

    if (current != null) {
      current.mkdirs();
      if (FileUtils.isWritableDirectory(current)) {
        log.info(name + ": " + current);
        return current.getPath();
      } else {
        message.append(current).append(" is no writable directory");
      }
    }

    // A candidate equal to the one just tried is skipped rather than tested twice; the same rule
    // applies to each of the next steps.
    if (!osDir.equals(current)) {
      osDir.mkdirs();
      if (FileUtils.isWritableDirectory(osDir)) {
        if (current == null) {
          message.append(osDir);
        } else {
          message.append(", using ").append(osDir).append(" as fallback");
        }
        log.warn(message);
        return osDir.getPath();
      } else {
        if (current != null) {
          message.append(", ");
        }
        message.append(osDir).append(" is no writable directory");
      }
    }

    if (!osDir.equals(unspecificDir)) {
      unspecificDir.mkdirs();
      if (FileUtils.isWritableDirectory(unspecificDir)) {
        message.append(", using ").append(unspecificDir).append(" as fallback");
        log.warn(message);
        return unspecificDir.getPath();
      } else {
        message.append(", ").append(unspecificDir).append(" is no writable directory");
      }
    }

    if (!unspecificDir.equals(defaultDir)) {
      defaultDir.mkdirs();
      if (FileUtils.isWritableDirectory(defaultDir)) {
        message.append(", using ").append(defaultDir).append(" as fallback");
        log.warn(message);
        return defaultDir.getPath();
      } else {
        message.append(", ").append(defaultDir).append(" is no writable directory");
      }
    }

    // Reached only when every distinct candidate was created and still failed the writability
    // test.
    throw new IllegalArgumentException(message.toString());
  }

  /**
   * Replace placeholders in file/directory path
   *
   * @param text path of file or directory
   *
   * @return modified input string
   */
  private static String replacePlaceholders(String text) {
    // ${os.user} is replaced with the OS user name first, and environment-variable placeholders
    // are resolved afterwards.
    return StringUtils.replaceEnvironmentVariables(text.replaceAll("\\$\\{os.user\\}", getOsUser()));
  }

  /**
   * Ensure that the directory is present and writable, return its path.
   *
   * @param name name to access directory in log messages
   * @param key key to access defaults
   * @param subdir subdirectory attached to the defaults, or null if the unaltered default value is used
   * @param current configured directory
   * @param commandLineProperties properties providing properties to for default directories
   * @param cache cache to write the result to, or null if no cache should be written
   * @return the path of the directory being used; never null; the directory created and is writable
   *
   * @throws IllegalArgumentException if no writable directory found
   */
  private static String ensureWritableDirectory(String name,
                                                String key,
                                                String subdir,
                                                File current,
                                                Properties commandLineProperties,
                                                Map<String,String> cache)
  {
    // Writing the verified path under key into the settings cache makes later getSetting(key)
    // calls return this directory instead of the unverified configured one, unless server
    // properties or preferences define the key.
    String dir = ensureWritableDirectory(name, subdir, current, commandLineProperties);
    if (cache != null) {
      cache.put(key, dir);
    }
    return dir;
  }

  /**
   * Ensure consistent default directories.
   *
   * @param parameter
   * @param commandLineProperties
   * @param defaultSettingsCache
   * @param homeOnly if true, only the home directory is ensured
   */
  public static void initializeDirectories(Properties parameter,
                                           Properties commandLineProperties,
                                           Map<String, String> defaultSettingsCache,
                                           boolean homeOnly)
  {
    // Derives the home the same way ensureWritableDirectory does: OS-specific property, then
    // general property, then user home plus application name.
    String homeDefault = FileUtils.getUserHome() + File.separator + Translations.get("application.name");
    String unspecificHome = parameter.getProperty(HOME_DIRECTORY, homeDefault);
    String osHome = parameter.getProperty(OS_HOME_DIRECTORY, unspecificHome);
    String home = replacePlaceholders(osHome);

    // The defaults are recorded before anything is verified. For example, home /h gives edit
    // /h/edit, view /h/view and system /h/system, while the cache receives whatever directory was
    // actually verified.
    configurationDefaultProperties.put(OS_HOME_DIRECTORY, home);
    configurationDefaultProperties.put(OS_EDIT_DIRECTORY, home + File.separator + EDIT_DIRECTORY);
    configurationDefaultProperties.put(OS_VIEW_DIRECTORY, home + File.separator + VIEW_DIRECTORY);
    configurationDefaultProperties.put(OS_SYSTEM_DIRECTORY, home + File.separator + SYSTEM_DIRECTORY);

    // Only the home and, unless homeOnly is set, the system directory are verified here; start
    // verifies the view and edit directories later.
    ensureWritableDirectory("home directory", OS_HOME_DIRECTORY, null, new File(home), commandLineProperties, defaultSettingsCache);
    if (!homeOnly) {
      ensureWritableDirectory("system directory", OS_SYSTEM_DIRECTORY, SYSTEM_DIRECTORY, new File(home + File.separator + SYSTEM_DIRECTORY), commandLineProperties, defaultSettingsCache);
    }
  }

  /**
   * Initialize the application.
   *
   * @param parameter
   * @param commandfile
   * @param lmThread
   * @throws CfgException
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws ClassNotFoundException
   * @throws InstantiationException
   */
  private void initializeApplication( Properties parameter, String commandfile, Thread lmThread ) throws CfgException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException, ClassNotFoundException
  {
    // Order matters here: startup properties must be stored before the configuration is loaded,
    // because loadConfiguration reads MODULES_TO_LOAD and initCfgProperties reads settings through
    // them.
    initParameter = parameter;
    development = parameter.getProperty( DEVELOPMENT, "false" ).equalsIgnoreCase( "true" );
    if ( development ) {
      log.info( "started in development mode" ); //$NON-NLS-1$
      SwingThreadRunner.setCallerStackTraceEnabled( true );
    }
    use_os_credentials = parameter.getProperty( USE_OS_CREDENTIALS, "false" ).equalsIgnoreCase( "true" );
    if ( use_os_credentials ) {
      log.info( "started with use_os_credentials=true" );
    }
    commandLineProperties = parameter;
    this.commandfile = commandfile;

    // Runs before translations are set up, because initTranslationBundle reads the language node
    // from this configuration.
    loadAndSetConfiguration();
    // set default language before translation bundle is loaded
    configurationDefaultProperties.put( LANGUAGE, Locale.getDefault().toString() );

    String theme = parameter.getProperty(THEME);
    if ( theme != null) {
      configurationDefaultProperties.put( THEME, theme );
    }
    // getSetting(LANGUAGE) throws when the setting is defined nowhere; the default put into
    // configurationDefaultProperties just above makes sure it is found.
    String lastLanguage = getDefaultLanguage();

    initTranslationBundle( lastLanguage, null );
    HelpManager.getHelp().configure();

    // Directories are set up before waiting for lmThread, so this work overlaps with that thread.
    initializeDirectories(parameter, commandLineProperties, defaultSettingsCache, false);

    try {
      // Blocks until the thread passed by the caller finishes; an interrupt is only printed and
      // startup continues.
      lmThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Names the toolkit desktop property that supplies the base GUI font; getInitialDefaultFont
    // falls back to the label font if the property is missing.
    String defaultFontUISetting = commandLineProperties.getProperty( "fontuisetting", "win.icon.font" );

    // Builds the GUI manager, theme, default context and global local, and returns the scaling
    // data for the detected base font size.
    ScalingData scalingData = initGuiManager(defaultFontUISetting);

    initGuiSettings( scalingData );

    // Must exist before the server client is set up, which registers it as the result message
    // logger a few lines below.
    statusContext = new StatusContext();

    initComponentFactory(guiManager.getDefaultFont());

    // The server API is initialized only after the GUI is prepared; adapter URLs are then resolved
    // on demand through getUrl.
    IModelProvider artificialModelProvider = new DefaultArtificialModelProvider(getConfiguration());
    ServerApi.initialize( parameter, artificialModelProvider );
    ServerApi.getClient().setUrlProvider(this::getUrl);
    // Service routing is optional; without a servicerouting node the client keeps its default
    // routing.
    if (getConfiguration().canResolve( "servicerouting/servicerouting")) {
      ServiceRouter serviceRouter = new ServiceRouter();
      serviceRouter.configure( getConfiguration().get( "servicerouting/servicerouting" ));
      ServerApi.getClient().setServiceRouter( serviceRouter );
    }
    ServerApi.getClient().addProceedHintListener( this );
    ServerApi.getClient().setResultMessageLogger( statusContext );

    // Exposes the OS user name to the server side as the ${os.user} client parameter.
    ServerApi.getClient().getClientSessionData().setClientParameter("${os.user}", getOsUser());

    // Defaults to 10; a non-numeric value makes Integer.parseInt throw NumberFormatException and
    // aborts startup.
    int concurrentRequests = Integer.parseInt(getSetting("maximum-concurrent-requests", "10"));
    ServerApi.getClient().setConcurrentRequests(concurrentRequests);

    language = lastLanguage;
    CommandFactory.getInstance().loadCommandClasses( configuration, getConfiguration().get( COMMANDSPATH ) );

    // Each of the following flags is read from settings with a default of false and pushed into
    // static switches before any dialog is built.
    boolean suppressValueModifiedDuringRestoreState = getBooleanSetting("historydocumentlistener-suppressvaluemodified-duringrestorestate", false);
    log.debug("suppressValueModifiedDuringRestoreState = " + suppressValueModifiedDuringRestoreState);
    HistoryDocumentListener.setSuppressValueModifiedDuringRestoreState(suppressValueModifiedDuringRestoreState);

    boolean allowPropagation = getBooleanSetting("dialogform-allowpropagation", false);
    log.debug("allowPropagation = " + allowPropagation);
    DialogForm.setAllowPropagation(allowPropagation);

    boolean propagateToMissingFields = getBooleanSetting("dialogform-propagatetomissingfields", false);
    log.debug("propagateToMissingFields = " + propagateToMissingFields);
    DialogForm.setPropagateToMissingFields(propagateToMissingFields);

    boolean debugPropagation = getBooleanSetting("dialogform-debugpropagation", false);
    log.debug("debugPropagation = " + debugPropagation);
    DialogForm.setDebugPropagation(debugPropagation);

    // Throws CfgRuntimeException when no roles are configured, which stops startup before the
    // frame is created.
    initRoleManager();
    initViewFactory();

    // Runs last because it needs the loaded configuration and the default context created by
    // initGuiManager.
    initFrame();
  }

  protected void dumpUIDefaults() {
    // Keys are copied into a TreeSet so the logged UI defaults appear in alphabetical order.
    UIDefaults defaults = UIManager.getDefaults();
    Enumeration<Object> keys = defaults.keys();
    SortedSet<String> set = new TreeSet<String>();
    while(keys.hasMoreElements()) {
      Object o = keys.nextElement();
      set.add(o.toString());
    }
    for (Iterator<String> it = set.iterator(); it.hasNext();) {
      String o = it.next();
      log.debug(o + " = " + defaults.get(o));
    }
  }

  private void initComponentFactory(Font defaultFont) {
    // Resolves the required-field icon from the GUI context and global local, with a bundled icon
    // path as the default.
    String requiredicon =
        GuiGetter.getString( defaultContext, globalLocal, "dialog-required-icon", "#icons/16x16/icon-required.png" ); //$NON-NLS-1$
    ComponentFactory.setRequiredIcon( requiredicon, defaultFont );
  }

  private void initGuiSettings(ScalingData scalingData) {

    // Each flag takes its current value as the default, so a missing setting leaves the existing
    // behaviour unchanged.
    ResourceLoader.getInstance().setDebugIconScalings( getBooleanSetting( "debug-icon-scalings", ResourceLoader.getInstance().isDebugIconScalings() ) );

    ResourceLoader.getInstance().setDebugBrightIcons( getBooleanSetting( "debug-bright-icons", ResourceLoader.getInstance().isDebugBrightIcons() ) );
    ResourceLoader.getInstance().setGenerateBrightIcons(getBooleanSetting("bright-icons-generate", ResourceLoader.getInstance().isGenerateBrightIcons() ));

    String action = getSetting("bright-icons-action-if-missing", ResourceLoader.getInstance().getBrightIconMissingAction().getName());
    // Lowercasing with Locale.ENGLISH keeps the lookup key independent of the default locale.
    ResourceLoader.getInstance().setBrightIconMissingAction( BrightIconMissingAction.get( action.toLowerCase( Locale.ENGLISH ))   );

    // Depends on the default context and global local, so it must run after initGuiManager.
    GuiSettings.configure(getDefaultContext(), getGlobalLocal(), scalingData);

    GuiSettings.setLogDockingEvents( getBooleanSetting("log-docking-events", GuiSettings.isLogDockingEvents()) );

    GuiSettings.setDebugTabbedRelations( getBooleanSetting("debug-tabbed-relations", GuiSettings.isDebugTabbedRelations()) );
    GuiSettings.setDebugGuiGetter( getBooleanSetting("debug-guigetter", GuiSettings.isDebugGuiGetter()) );

    GuiSettings.setDockingDndWorkaroundActive(getBooleanSetting("enable-docking-dnd-workaround", GuiSettings.isDockingDndWorkaroundActive()));
  }

  private void cacheColors() {
    // Pre-caches the tab foreground colours; initFrame calls this after the look and feel has been
    // adjusted.
    GuiGetter.cacheColor( "tabbed-unselectedtab-foreground" );
    GuiGetter.cacheColor( "tabbed-selectedtab-foreground" );
  }

  /**
   * Handles a new activation: executes a given start parameter and activates the application frame.
   */
  void newActivation( Properties properties )
  {
    // A null properties object only activates the frame; otherwise a pending execute parameter
    // runs first.
    if ( properties != null ) {
      checkExecuteMessage( properties );
    }
    activate();
  }

  private static void checkExecuteMessage( Properties properties )
  {
    // The entry is removed before the command runs, so a given properties object triggers it at
    // most once. start passes the startup properties here, so a reload does not repeat the startup
    // execute parameter.
    if ( properties.containsKey( "execute" ) ) {
      try {
        String executeParameter = properties.getProperty( "execute" );
        properties.remove( "execute" );
        Command executeCommand = CommandFactory.getInstance().get( "CheckAndExecuteStartParameter" );
        executeCommand.getParameter().setParameter( "execute", executeParameter );
        executeCommand.execute();
      }
      catch ( Exception e ) {
        // Any failure is logged only, so activation or startup continues.
        log.error( e );
      }
    }
  }

  void executeCommandFile( String commandfile )
  {
    // Returns without effect when no file is given or the file does not exist; otherwise the file
    // is deleted, and a failed delete is logged as a warning.
    if ( commandfile == null ) {
      if (log.isDebugEnabled()) {
        log.debug("executeCommandFile ::: no command file specified");
      }
      return;
    }
    File file = new File( commandfile );
    if ( !file.exists() ) {
      log.info("executeCommandFile ::: " + commandfile + " not found");
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug( "executeCommandFile ::: " + commandfile );
    }
    boolean deleted = file.delete();
    if (!deleted) {
      log.warn( "executeCommandFile ::: " + commandfile + " could not be deleted" );
    }
  }

  public void reloadDesktopConfiguration( String perspectiveName ) throws CfgException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException, ClassNotFoundException, CommandException, InterruptedException
  {
    // Teardown runs in a fixed order: background services stop, painting is paused and running
    // commands are aborted before the factories and caches they use are reset.
    instance().getBackgroundServiceHelper().stop();

    HelpManager.getHelp().reset();
    DelegatingPainter.setInactive( true );
    CommandFactory.abortAllCommands();

    ModuleManager.getInstance().reset();

    ResourceLoader.getInstance().reset();

    TypeConfigurationLoader.reset();
    ClipboardManager.reset();
    // Cleared so that every setting is resolved again from the reloaded configuration.
    defaultSettingsCache.clear();

    // Re-registers local modules and rewrites MODULES_TO_LOAD in the startup properties before
    // loadAndSetConfiguration reads them below.
    setResourceProperties( commandLineProperties, Translations.getTranslator(), ModuleManager.getInstance() );
    CommandFactory.getInstance().reset( ResourceLoader.getInstance(), Translations.getTranslator() );

    WidgetFactory.instance().reset();

    BorderManager.reset();
    // Nulling the field makes getComponentFactory build a fresh factory lazily against the new
    // configuration.
    if ( componentFactory != null ) {
      componentFactory.reset();
      componentFactory = null;
    }
    if (guiManager != null) {
      guiManager.reset();
    }
    // The reset status context is registered again as the server client's result message logger.
    statusContext.reset();
    ServerApi.getClient().setResultMessageLogger( statusContext );

    // Keeps the translator's current locale; translations are initialized from the configuration
    // still loaded at this point, and the new configuration is loaded just after.
    String lastLanguage = Translations.getTranslator().getLocale().toString();
    initTranslationBundle( lastLanguage, null );

    AttributeValueConverter.reset();

    loadAndSetConfiguration();
    initViewFactory();

    String defaultFontUISetting = commandLineProperties.getProperty( "fontuisetting", "win.icon.font" );
    ScalingData scalingData = initGuiManager(defaultFontUISetting);
    initGuiSettings( scalingData );

    initComponentFactory(guiManager.getDefaultFont());

    initRoleManager();
    // Painting resumes only after GUI manager, settings, component factory and roles have been
    // rebuilt.
    DelegatingPainter.setInactive( false );

    getCommandFactory().loadCommandClasses( configuration, getConfiguration().get( COMMANDSPATH ) );

    configureWidgetFactory( configurationRoot );

    // The menu is hidden before initFrame dismisses and reconfigures the existing frame.
    getDesktop().hideMenu();
    initFrame();
    // The new login view rebuilds the command factory for its language in a Swing task that a
    // Swing task queues; both rounds must end before start uses and rebuilds the commands here.
    SwingThreadRunner.waitForSwingUpdate();
    SwingThreadRunner.waitForSwingUpdate();
    // The role of the current session is passed as the login role.
    start(new ProceedHint[0], language, (String) getClientSessionData().getSessionParameter("${role}", null));
  }

  public CommandFactory getCommandFactory() {
    return CommandFactory.getInstance();
  }

  /**
   * Singleton access.
   *
   * @return the Application singleton
   */
  public static synchronized Application instance()
  {
    // Synchronized, and it throws instead of returning null, so callers need not check for null.
    if ( instance == null) {
      throw new IllegalStateException("Application is not initialized");
    }
    return instance;
  }

  /**
   * Get perspective manager.
   *
   * @return the perspective manager
   */
  public PerspectiveManager getPerspectiveManager()
  {
    return perspectiveManager;
  }

  /**
   * Create the view factory.
   *
   * @throws CfgException
   */
  private void initViewFactory() throws CfgException
  {
    // A new factory is created on every call; view definitions are optional and the factory is
    // left unconfigured when the path cannot be resolved.
    viewFactory = new ViewFactory();
    if (getConfiguration().canResolve(getViewDefinitionsPath())) {
      viewFactory.init( getConfiguration().get(getViewDefinitionsPath()));
    }
  }

  private void initRoleManager() {
      // The static manager is created only once and then reset before each configuration, so roles
      // from an earlier configuration do not remain.
      if (roleManager == null) {
        roleManager = new RoleManager();
      }
      roleManager.reset();
      if (getConfiguration().canResolve( ROLESPATH )) {
        roleManager.configure( getConfiguration().get( ROLESPATH ) );
      }
      if (roleManager.isEmpty()) {
        throw new CfgRuntimeException("No (valid) roles configured in clientdefinition.xml");
      }
  }

  /**
   * Returns null before the first initRoleManager call.
   */
  public static IRoleManager getRoleManager() {
    return roleManager;
  }

  private String getViewDefinitionsPath()
  {
    return "viewdefinition/views";
  }

  /**
   * Retrieve the view factory.
   *
   * @return the view factory
   */
  public IViewFactory getViewFactory()
  {
    return viewFactory;
  }

  public IClientSessionData getClientSessionData() {
    return ServerApi.getClient().getClientSessionData();
  }

  /**
   * Reset the application.
   */
  public void reset()
  {
    // Perspective manager and desktop are reset and then dropped, so the next start builds new
    // ones; the configuration item listener is removed from the server client.
    if (perspectiveManager != null) {
      perspectiveManager.reset();
      perspectiveManager = null;
    }
    if (desktop != null) {
      desktop.reset();
      desktop = null;
    }
    TypeConfigurationLoader.reset();
    AttributeValueConverter.reset();
    typeConfigurationLoader = null;
    if (configItemUpdateHandler != null) {
      ServerApi.getClient().removeEntityChangedListener(configItemUpdateHandler);
    }
    configItemUpdateHandler = null;
  }

  /**
   * Create and initialize the desktop of the application.
   *
   * @param language
   * @throws IllegalAccessException
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws InstantiationException
   * @throws ClassNotFoundException
   * @throws CfgException
   * @throws CommandException
   * @throws InterruptedException
   */
  Desktop initDesktop(String language) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException, ClassNotFoundException, CfgException, CommandException, InterruptedException
  {
    // Builds everything that depends on the login language and the server session: translations,
    // history, commands, browser configuration, perspectives and stored profiles, then the
    // desktop.
    log.debug("init desktop ...");
    final RootNode configurationRoot = getConfiguration();

    log.debug("init translations");
    initTranslationBundle( language, null );
    HelpManager.getHelp().configure();

    log.debug("init history ...");
    History.getInstance().reset();
    // The one-argument getSetting throws CfgRuntimeException when browser-history-size is not
    // defined anywhere.
    History.getInstance().setBrowserHistorySize( getSetting( "browser-history-size" ) );

    ServerApi.getClient().getClientTypeConfiguration().reset();
    log.debug("init commands ... ");
    CommandFactory.getInstance().reset( ResourceLoader.getInstance(), Translations.getTranslator() );
    CommandFactory.getInstance().loadCommandClasses( configuration, configurationRoot.get( COMMANDSPATH ) );
    log.debug("init browser config ...");
    typeConfigurationLoader = new TypeConfigurationLoader( configurationRoot, ServerApi.getClient() );
    // filter-history-size is required in the same way, and a non-numeric value throws
    // NumberFormatException.
    filterManager = new JIDEFilterManager( Integer.parseInt(getSetting( "filter-history-size" )) );
    typeConfigurationLoader.initBrowserConfig( ServerApi.getClient().getClientTypeConfiguration() );

    // Replacing the handler keeps exactly one configuration item listener registered, even across
    // repeated starts.
    if (configItemUpdateHandler != null) {
      ServerApi.getClient().removeEntityChangedListener( configItemUpdateHandler );
    }
    configItemUpdateHandler = new ConfigItemUpdateHandler( typeConfigurationLoader );
    ServerApi.getClient().addEntityChangedListener( configItemUpdateHandler );

    if ( perspectiveManager != null ) {
      perspectiveManager.reset();
      perspectiveManager = null;
    }

    // The perspectives node is mandatory; without it startup stops with a translated configuration
    // error.
    if (!configurationRoot.hasChild( "perspectives" )) {
      throw new CfgRuntimeException( Translations.get( "configuration.perspective_manager.missing_node.exception" ) );
    }
    log.debug("create perspective manager ...");
    perspectiveManager = new PerspectiveManager();
    // Perspectives are configured on the Swing thread, and this call waits until that is done
    // before continuing.
    SwingThreadRunner.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        perspectiveManager.configure( configurationRoot.getChild( "perspectives" ));
      }
    });

    final String path = "structurecomparison/comparisondefinition/comparisons";
    // Structure comparison definitions are optional; null is passed when the path is missing.
    StructureComparisonManager.initialize( configurationRoot.canResolve( path ) ? configurationRoot.get( path ) : null );

    log.debug("upload config ...");
    try {
      // Fetches the stored profiles for the six listed types; a CommandException is only logged
      // and the previous map is kept.
      startupConfigurationProfiles = ServerApi.getClient().getCurrentConfigurationProfile( new String[]{ "Browser", "Form",
                                                                                                         "PerspectiveLayout",
                                                                                                         "CompositeLayout",
                                                                                                         "DialogPreset",
                                                                                                         "ClonedViews" } );
    } catch( CommandException e ) {
      log.error( e.getMessage(), e );
    }

    // Receives null when the server returned no DialogPreset entry.
    typeConfigurationLoader.setStoredUserDialogs( startupConfigurationProfiles.get( "DialogPreset" ) );

    log.debug("create desktop ...");
    // Uses desktopFrame and desktopConfiguration, so initFrame must have run earlier.
    return new Desktop( defaultContext, desktopFrame, desktopConfiguration );
  }

  public Map<String, String> getProfileDefaults()
  {
    Map<String, String> defaults = new HashMap<String, String>();
    if (getConfiguration().canResolve( "clientdefinition/clientdefinition/profilesettings" )) {
      CfgNode loginAdapter = getConfiguration().get( "clientdefinition/clientdefinition/profilesettings" );
      for (CfgNode defaultsetting : loginAdapter.getChildren( "profiledefault" )) {
        defaultsetting.validateAttributes( new String[] { "name", "value" } );
        defaults.put( defaultsetting.getAttribute( "name" ), defaultsetting.getAttribute( "value" ) );
      }
    }
    return defaults;
  }

  /**
   * @param root
   * @throws CfgException
   */
  private void configureWidgetFactory(RootNode root) throws CfgException {
    // A null node is passed when the configuration has no widget definitions.
    WidgetFactory.instance().configure(root.canResolve(WIDGETSPATH) ? root.get(WIDGETSPATH) : null);
  }

  /**
   * Init all translation bundles for the given language.
   *
   * @param language
   */
  public static void initTranslationBundle( String language, String location )
  {
    // Reads the field instance directly, so this static method requires an initialized instance
    // and a loaded configuration.
    Translations.getTranslator().init( getConfiguration().get( "clientdefinition/clientdefinition/language" ), language, location );
    Translations.getTranslator().setShowMissingTranslationWarnings( instance.getBooleanSetting( "show-translation-warnings", false ));
  }

  public CfgNode getDesktopConfiguration() {
    return desktopConfiguration;
  }

  /**
   * Create the desktop frame of the application.
   *
   * @throws CfgException
   */
  protected void initFrame() throws CfgException
  {
    try {
      // Look-and-feel errors are logged and startup continues with whatever look and feel is
      // active.
      GuiSettings.initLookAndFeel();
    } catch (Exception e) {
      log.error("Error during Look & Feel initialization: " + e.getMessage(), e);
    }

    GuiSettings.adjustLookAndFeel(getDefaultContext(), getGlobalLocal());

    // An existing frame is dismissed and reset for reuse rather than replaced, so references to it
    // held elsewhere stay valid.
    if (desktopFrame != null) {
      desktopFrame.dismiss();
      desktopFrame.reset();
    } else {
      desktopFrame = new DesktopFrame();
    }
    cacheColors();
    // This literal path is the same as DESKTOPPATH; a configuration without it cannot start.
    if ( !configurationRoot.canResolve( "clientdefinition/clientdefinition/desktop" ) ) {
      throw new CfgException("Desktop configuration not found. Unable to resolve clientdefinition/clientdefinition/desktop");
    }
    desktopConfiguration = configurationRoot.get( DESKTOPPATH );
    desktopFrame.configure(desktopConfiguration );
  }

  public boolean getBooleanSetting( final String setting, final boolean defaultValue ) {
    // Boolean.valueOf gives true only for "true" in any case; any other value, including null,
    // gives false.
    return Boolean.valueOf(getSetting(setting, Boolean.toString(defaultValue)));
  }

  public int getIntegerSetting( final String setting, final int defaultValue ) {
    // Integer.valueOf throws NumberFormatException when the setting is not a whole number or
    // resolves to null.
    return Integer.valueOf(getSetting(setting, Integer.toString(defaultValue)));
  }

  public double getDoubleSetting( final String setting, final double defaultValue ) {
    return Double.valueOf(getSetting(setting, Double.toString(defaultValue)));
  }

  private void loadAndSetConfiguration() throws CfgException {
    // The root is taken before cleanupForClientRuntime runs on the configuration.
    configuration = loadConfiguration();
    configurationRoot = configuration.getRoot();
    configuration.cleanupForClientRuntime();
  }

  /**
   * Load the configuration.
   *
   * @return configuration
   * @throws CfgException
   */
  public IConfiguration loadConfiguration() throws CfgException
  {
    IConfiguration configuration = null;
    String[] modules = getModules();
    // The module list defaults to "core", so this error occurs only when the property parses to an
    // empty list.
    if (modules == null || modules.length == 0) {
      throw new CfgException("No modules specified");
    } else {
      ResourceLoader loader = ResourceLoader.getInstance();
      // Resources are loaded with this class's class loader as parent.
      loader.setParentClassLoader(this.getClass().getClassLoader());
      // Configuration properties must be set before the module manager loads the XML, because they
      // control what the merge records.
      initCfgProperties();
      long pre = System.currentTimeMillis();
      configuration = ModuleManager.getInstance().getConfiguration(getModules(), true, true, true, false, configuration);
      log.log(LoggerLevel.PROFILE, "Loaded xml configuration in " + (System.currentTimeMillis() - pre) + " ms");
    }
    return configuration;
  }

  public static String[] getModules(Properties properties) {
    return StringUtils.parseString(properties.getProperty(MODULES_TO_LOAD, "core"));
  }

  public String[] getModules() {
    return StringUtils.parseString(commandLineProperties.getProperty(MODULES_TO_LOAD,"core" ));
  }

  /**
   * Example: a configured role "admin" that the role manager does not know gives the default role
   * name when useDefaultRoleIfInvalid is true, and null when it is false. Without a configured
   * role, the result is null or the default role according to the same flag.
   */
  public String getRolename(boolean useDefaultRoleIfInvalid) {
    String rolename = getConfiguredRole();
    if ( rolename == null) {
      log.debug("No configured role startup parameter found.");
      if (!useDefaultRoleIfInvalid) {
        // early return
        return null;
      }
      log.debug("Get default role ...");
      rolename= getRoleManager().getDefaultRolename();
    } else {
      log.debug("configured role = " + rolename);
    }

    if ( rolename == null) {
      return null;
    }
    if ( !getRoleManager().containsRole(rolename)) {
      if (!useDefaultRoleIfInvalid) {
        // early return
        log.info("unknown role = " + rolename + " (not defined in clientdefinition)");
        return null;
      }
      log.info("unknown role = " + rolename + " (not defined in clientdefinition)");
      rolename= getRoleManager().getDefaultRolename();
      log.info("using default role = " + rolename);
    }
    return rolename;
  }

  public String getConfiguredRole() {
    // The role comes only from the startup parameter; no stored role is consulted.
    String rolename = getStartupParameter(ROLE, null);
    if ( rolename != null) {
      return rolename;
    }
    return null;
  }

  void startWithLogin() {
    // The login perspective's status bar, when present, receives status messages during login.
    IStatusbar statusbar = (IStatusbar) desktopFrame.getLoginPerspective().get( new ViewDescription("statusbar", "[any]") );
    if (statusbar != null) {
      instance().getStatusContext().addStatusListener( statusbar );
    }
    // A non-empty username startup parameter switches to automatic login; the role may be null,
    // and the commands receive it unchanged.
    if ( !getStartupParameter( USERNAME, "" ).isEmpty()) {
      log.debug("username is set, try autologin ...");
      String role = getRolename(false);
      if ( role == null) {
        log.debug("Role is not set.");
      }

      Application.execute( Application.getCommands( "login", "onstart" ) );
      log.debug("Execute Login command ...");

      // The startup password is decrypted by a command first, and the result is passed as passwd
      // to the Login command.
      Command decrypt = CommandFactory.getInstance().get( "DecryptAutoLoginPassword");
      CommandParameter decryptParams = decrypt.getParameter();
      decryptParams.setParameter( "login", getStartupParameter( USERNAME, "" ) );
      decryptParams.setParameter( "password", getStartupParameter( PASSWORD, "" ) );
      decryptParams.setParameter( "role", role );
      decryptParams.setParameter( "language", getStartupParameter( LANGUAGE, Locale.getDefault().toString()) );

      try {
        String decryptedPassword = (String) decrypt.execute().getValue();

        Command login = CommandFactory.getInstance().get( "Login");
        CommandParameter params = login.getParameter();
        params.setParameter( "login", getStartupParameter( USERNAME, "" ) );
        params.setParameter( "passwd", decryptedPassword );
        params.setParameter( "role", role );
        params.setParameter( "language", getStartupParameter( LANGUAGE, Locale.getDefault().toString()) );
        login.execute().getValue();
        // finished
        return;
      } catch( AbortException e ) {
        log.error( e.getMessage(), e );
      } catch( FailedException e ) {
        log.error( e.getMessage(), e );
      }
    } else {
      Application.execute( Application.getCommands( "login", "onstart" ) );
      // The login view is shown between the onstart and onshowlogin command lists, which run in
      // that order.
      desktopFrame.showLogin(false);
      Application.execute( Application.getCommands( "login", "onshowlogin" ) );
    }
  }
  /**
   * Start the application.
   *
   * Initializes desktop, perspectives, etc. and shows the desktop.
   *
   * @throws CfgException
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws CommandException
   * @throws InterruptedException
   */
  public void start(ProceedHint[] loginHints, String language, final String loginRole) throws CfgException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, CommandException, InterruptedException
  {
    // Runs after a successful login: it verifies the directories, resolves roles, builds the
    // desktop, shows it, starts the start perspective, then handles the command file and execute
    // parameter.
    String startupPerspectiveParameter = getStartupParameter(PERSPECTIVE, "");
    log.debug( "start application" );
    IClientSessionData data = ServerApi.getClient().getClientSessionData();
    // Stored as the string "true" or "false".
    data.setClientParameter( "${development}", "" + isDevelopment() );
    // Verifying caches the resulting path, so later getViewDirectory calls return the verified
    // directory.
    ensureWritableDirectory("view directory", OS_VIEW_DIRECTORY, VIEW_DIRECTORY, getViewDirectory(),
                            commandLineProperties, defaultSettingsCache);
    File currentEdit = getEditDirectory();
    File newEdit = new File(ensureWritableDirectory("edit directory", OS_EDIT_DIRECTORY, EDIT_DIRECTORY, currentEdit,
                                                    commandLineProperties, defaultSettingsCache));
    // When the configured edit directory was unusable and a fallback was chosen, the user is told
    // both paths in a modal dialog before startup continues.
    if (!currentEdit.equals(newEdit)) {
      String title = Translations.get("text.application.editdirchanged.title");
      String message = Translations.get("text.application.editdirchanged.message", currentEdit.toString(),
                                        newEdit.toString());
      OptionDialog dialog = new OptionDialog(getFrame(), title, message, 2);
      OptionDialog.Button ok = new OptionDialog.Button(Translations.get("OK"), null);
      dialog.setOptions(new OptionDialog.Button[]{ok});
      dialog.setCloseOption(ok);
      dialog.setInitialOption(ok);
      dialog.showCentered();
      dialog.dispose();
    }

    // The role must be resolved before initDesktop, because it also stores the ${role} session
    // parameter.
    this.language = language;
    IRole role = determineGUIRole(loginRole);

    String serverRoleName = getServerRole();
    // Without a server-preferred role, the first role in the server's role list is used to pick
    // the start perspective.
    if (serverRoleName == null && !ServerApi.getClient().getAllRoles().isEmpty()) {
      serverRoleName = (String) ServerApi.getClient().getAllRoles().get(0);
    }

    desktop = initDesktop( language );

    // create the panel of the start perspective in advance
    PerspectiveManager pm = instance().getPerspectiveManager();
    // Asking for the panel builds the start perspective's panel before the desktop is shown.
    if (pm.getPerspective( role.getStartPerspectiveName(startupPerspectiveParameter, pm, serverRoleName)) != null) {
      pm.getPerspective( role.getStartPerspectiveName(startupPerspectiveParameter, pm, serverRoleName)).getPanel();
    }

    loggedIn = true;

    log.debug("show desktop");
    desktopFrame.showDesktop( desktop );

    log.debug("enable commands");
    // Commands are enabled only after the desktop is visible.
    getCommandFactory().enableCommands( null );

    desktop.setLoginHints(loginHints);
    log.debug("start desktop");
    desktop.start( role, role.getStartPerspectiveName(startupPerspectiveParameter, pm, serverRoleName));

    // execute the command file, if given
    if (commandfile !=null) {
      executeCommandFile( commandfile );
    }
    checkExecuteMessage( commandLineProperties );
    log.info( Translations.get( "application.name" ) + " started." );

    // Defaults to 1000 entries for the log viewer.
    statusContext.setMaximumEntries(getIntegerSetting("log-viewer-entry-count", 1000));

    log.debug("activate application");
    activate();
  }

  private IRole determineGUIRole(String loginRole) throws AbortException, FailedException {
    String serverPreferredRole = getServerRole();
    // A server-preferred role replaces the login role. Example: with no server role and login role
    // "user" unknown to the role manager, the "*" role is used; if "*" is missing too, an
    // IllegalArgumentException is thrown.
    String rolename = serverPreferredRole != null ? serverPreferredRole : loginRole;
    if (serverPreferredRole != null && !serverPreferredRole.isEmpty() ) {
      rolename = serverPreferredRole;
    }

    // find role by name
    IRoleManager roleManager = getRoleManager();
    IRole role = roleManager.getRole( rolename );
    if ( role == null) {
      role = roleManager.getRole( "*" );
    }
    if ( role == null) {
      throw new IllegalArgumentException("Role " + serverPreferredRole  + " or '*' not defined" );
    }
    // The chosen role receives the server's role list, and its name is stored as the ${role}
    // session parameter that getCurrentRole and reloadDesktopConfiguration read.
    role.setServerPerspectives((String[])ServerApi.getClient().getAllRoles().toArray(new String[0]));
    getClientSessionData().setSessionParameter("${role}", role.getName());
    return role;
  }

  private String getServerRole() throws AbortException, FailedException {
    Command c = CommandFactory.getInstance().get( "GetServerRole" );
    // Runs the GetServerRole command and waits for its value.
    return (String) c.execute().getValue();
  }

  private void handleNoPerspectiveFound( final IllegalStateException ise ) {
    log.error( ise.getMessage(), ise );
    try
    {
      // The session is logged out first; a failure here is logged, and the error report below
      // still runs.
      getCommandFactory().get( "Logout" ).execute().getValue();
    }
    catch ( Exception e )
    {
      log.error( e.getMessage(), e );
    }
    getStatusContext().error( ise.getMessage(), ise );
    final Runnable runnable = new Runnable() {
      @Override
      public void run()
      {
        AdapterExceptionDialog.getInstance().appendException( ise );
        AdapterExceptionDialog.getInstance().toFront();
        AdapterExceptionDialog.getInstance().setVisible( true );
      }
    };
    // The exception dialog is shown later on the Swing thread, after the status context has
    // received the error.
    SwingThreadRunner.invokeDelayed( runnable );
  }

  /**
   * Activate the application.
   *
   * Shows the application frame, deiconifies it and brings it to front.
   *
   */
  public void activate()
  {
    if (desktopFrame != null) {
      // A background thread waits one second, then on the Swing thread shows the frame, clears the
      // iconified bit and toggles always-on-top to bring it to the front. Example: a state of
      // ICONIFIED|MAXIMIZED_BOTH (7) becomes MAXIMIZED_BOTH (6).
      new Thread() {
        @Override
        public void run() {
          try {
            Thread.sleep(1000);
            SwingThreadRunner.invokeLater(new Runnable(){
              @Override
              public void run() {
                desktopFrame.setVisible(true);
                int currentState = desktopFrame.getExtendedState();
                if ((currentState & JFrame.ICONIFIED) != 0) {
                  int newState = currentState & ~JFrame.ICONIFIED;
                  desktopFrame.setExtendedState(newState);
                }

                desktopFrame.setAlwaysOnTop(true);
                desktopFrame.setAlwaysOnTop(false);
              }
            });
          } catch (InterruptedException e) {
            // An interrupted wait only prints the stack trace, and the frame is not activated.
            e.printStackTrace();
          }
        }
      }.start();
    }
  }

  /**
   * Stop the application.
   *
   * Hides the application frame and resets the perspective manager.
   *
   */
  public void stop() {
    // Hiding is queued on the Swing thread, while the perspective manager is reset at once on the
    // calling thread, so the reset may run before the frame disappears.
    SwingThreadRunner.invokeLater( new Runnable() {
      @Override
      public void run() {
        if (desktopFrame != null) {
          try {
            desktopFrame.setVisible(false);
          } catch( NullPointerException e ) {
            if ( log.isDebugEnabled() ) {
              log.debug("Error hiding desktopframe", e );
            }
          }
        }
      }
    });
    if (perspectiveManager != null) {
      perspectiveManager.reset();
    }
  }

  /**
   * Retrieve the configuration root node.
   *
   * @return the root node
   */
  public static RootNode getConfiguration()
  {
    // Also throws through instance() when the application is not initialized.
    if (instance().configurationRoot == null) {
      throw new IllegalStateException("Configuration is not initialized");
    }
    return instance().configurationRoot;
  }

  /**
   * Retrieve a pointer to the desktop.
   *
   * @return the desktop
   */
  public Desktop getDesktop()
  {
    return desktop;
  }

  /**
   * Retrieve a pointer to the application frame
   *
   * @return the application frame
   */
  public DesktopFrame getFrame()
  {
    return desktopFrame;
  }

  /**
   * Retrieve the status context of the application.
   *
   * @return the status context
   */
  public StatusContext getStatusContext()
  {
    return statusContext;
  }

  /**
   * Retrieve the current perspective.
   *
   * @return the name of the current perspective
   */
  public String getCurrentPerspectiveName()
  {
    // Falls back to the login perspective's name before login, and to an empty string when neither
    // exists.
    if (getDesktop() != null && getDesktop().getCurrentPerspective() !=null) {
      return getDesktop().getCurrentPerspective().getPerspectiveName();
    } else if (desktopFrame != null && desktopFrame.getLoginPerspective() != null) {
      return desktopFrame.getLoginPerspective().getPerspectiveName();
    }
    return "";
  }

  public IPerspective getCurrentPerspective()
  {
    // Once a desktop exists, its current perspective is returned even when that is null.
    if (getDesktop() != null) {
      return getDesktop().getCurrentPerspective();
    } else if (desktopFrame != null ) {
      return desktopFrame.getLoginPerspective();
    }
    return null;
  }

  /**
   * Get startup parameter.
   *
   * @param key name of parameter
   * @return the value of the parameter
   */
  public String getStartupParameter(String key, String defaultValue)
  {
    // The startup properties must have been stored by initializeApplication first.
    if (commandLineProperties == null) {
      throw new IllegalStateException("Set init properties first!");
    }
    return commandLineProperties.getProperty(key, defaultValue);
  }

  /**
   *
   * @param props
   * @param translations
   * @param moduleManager
   * @throws CfgException
   */
  public static void setResourceProperties( Properties props, Translations translations, ModuleManager moduleManager ) throws CfgException
  {
    // Initializes translations with client_bundle so the messages below can be translated, then
    // validates the local module path. Each MODULES entry is loaded from disk when it is a valid
    // local module, or otherwise named for its client-module jar. For example, "C:\mods\sales"
    // that is not a valid local module gives "sales", loaded from sales_clientmodule.jar.
    translations.init( new String[] { "client_bundle" }, props.getProperty( LANGUAGE, Locale.getDefault().toString() ) );

    String localModulePath = props.getProperty( LOCAL_MODULE_PATH, "." );
    if ( !FileUtils.isReadableDirectory( new File( localModulePath ) ) ) {
      throw new IllegalArgumentException(LOCAL_MODULE_PATH + "=" + localModulePath + " is no readable directory");
    }
    if ( log.isDebugEnabled() ) {
      log.debug( translations.translate( "modules.info.localModulePath", new String[] { localModulePath } ) );
    }
    if ( !props.getProperty( MODULES, "" ).isEmpty() )
    {
      String modulePaths = props.getProperty( MODULES );
      ArrayList<String> modulesToLoad = new ArrayList<String>();
      String[] localModulePaths = StringUtils.parseString( modulePaths );
      for ( String modulePath : localModulePaths )
      {
        if ( isValidLocalModule( localModulePath, modulePath ) )
        {
          com.valrotra.tools.modules.Module module = ModuleManager.getModule( localModulePath, modulePath );
          log.info( "local module " + modulePath + " will be loaded from " + module.getPath() );
          moduleManager.add( module, false );
          modulesToLoad.add( module.getName() );
        }
        else
        {
          String moduleName = getModuleNameFromPath( modulePath );
          log.debug( "module " + modulePath + " will be loaded from " + moduleName + "_clientmodule.jar" );
          modulesToLoad.add( moduleName );
        }
      }
      // Reachable only when MODULES parses to no entries; with entries, MODULES_TO_LOAD is
      // rewritten and translations are reinitialized with the modules' bundle names.
      if ( modulesToLoad.isEmpty() )
      {
        throw new IllegalArgumentException("No modules specified");
      } else {
        props.put( MODULES_TO_LOAD, StringUtils.getReadableList(modulesToLoad, ";"));
        ModuleProperties moduleProperties = new ModuleProperties();
        moduleProperties.initialize( modulesToLoad.toArray( new String[0] ) );
        translations.init( moduleProperties.getTranslationBundleNames(), props.getProperty( LANGUAGE, Locale.getDefault().toString() ) );
      }
    }
    // When MODULES is empty, MODULES_TO_LOAD keeps its earlier value.
    log.info( "modules to load = " + props.get( MODULES_TO_LOAD ) );
  }

  private static String getModuleNameFromPath( String modulePath )
  {
    String moduleName = modulePath;
    // A backslash takes precedence over a slash; a path with neither is used as the name
    // unchanged.
    if ( modulePath.contains("\\") )
    {
      moduleName = StringUtils.getLastComponent( modulePath, "\\" );
    }
    else if ( modulePath.contains("/") )
    {
      moduleName = StringUtils.getLastComponent( modulePath, "/" );
    }
    return moduleName;
  }

  private static boolean isValidLocalModule( String localModulePath, String modulePath )
  {
    // The module path is resolved relative to the local module directory.
    File file = new File( localModulePath, modulePath );
    return com.valrotra.tools.modules.Module.isValidModulePath( file.getPath(), false );
  }

  public String getSetting(final String setting, final String defaultValue)
  {
    // Settings are resolved in this order: server properties, cached user preferences, the
    // settings cache, then getConfigurationDefaultSetting, whose result is cached. Because the
    // cache stores the first answer, getSetting("x","a") followed by getSetting("x","b") returns
    // "a" until the cache is cleared.
    if (setting.startsWith("password")) {
      // password entries are never looked up
      return defaultValue;
    }

    // Server properties are consulted only once the server API is initialized, and they override
    // every other source.
    if ( ServerApi.isInitialized() && ServerApi.getServerProperties() != null) {
      if ( ServerApi.getServerProperties().containsKey( setting ) ) {
        String result = (String) ServerApi.getServerProperties().get( setting );
        return result;
      }
    }

    try {
      if ( getCachedPreferences().containsKey( setting) ) {
        String result = getCachedPreferences().get( setting );
        return  result;
      }
    } catch (BackingStoreException e) {
      log.error(e.getMessage(), e);
    }

    if (defaultSettingsCache.containsKey(setting) ) {
      Object result = defaultSettingsCache.get(setting);
      if ( result.equals(NULL_PROPERTY))
         return null;
      else
         return result.toString() ;
    }

    String result = getConfigurationDefaultSetting( setting, defaultValue );
    // A null result is cached as the marker, so a missing setting is not looked up again.
    defaultSettingsCache.put( setting, (result == null) ? NULL_PROPERTY : result );
    return result;
  }

  /**
   * The empty map serves as a "not loaded" marker and is compared by identity; setLocalSetting and
   * removeLocalSetting reset it to force a reread.
   */
  static Map<String, String> cachedPreferences = Collections.EMPTY_MAP;

  /**
   * Reads every key of the preference node into a new map and keeps it until a local setting is
   * written or removed.
   */
  private static Map<String, String> getCachedPreferences() throws BackingStoreException
  {
    if (cachedPreferences != Collections.EMPTY_MAP) {
      return cachedPreferences;
    }
    Map<String, String> prefs = new HashMap<>();
    for (String key : getPrefs().keys()) {
        prefs.put(key, getPrefs().get(key, null));
        cachedPreferences = prefs;
    }
    return cachedPreferences;
  }

  /**
   * Checks preferences, startup properties, the configuration settings node and built-in defaults;
   * server properties and the settings cache are not consulted here.
   */
  public boolean hasSetting(final String setting)
  {
    if (setting.startsWith("password")) {
      // password entries are never looked up
      return false;
    }
    try {
      if ( getCachedPreferences().containsKey( setting) ) {
        return true;
      }
    } catch (BackingStoreException e) {
      log.error(e.getMessage(), e);
    }

    if (commandLineProperties.containsKey(setting)) {
      return true;
    }

    if (configurationRoot == null) {
      return configurationDefaultProperties.containsKey(setting);
    }

    if (!getConfiguration().canResolve( SETTINGSPATH)) {
      return configurationDefaultProperties.containsKey(setting);
    }
    if (getConfiguration().get( SETTINGSPATH).hasChild(setting)) {
      return true;
    }
    return configurationDefaultProperties.containsKey(setting);
  }

  public File getIrisHome()
  {
    // The one-argument getSetting throws when the home key is undefined; the directory is created
    // if missing.
    File irisHome = new File(getSetting(OS_HOME_DIRECTORY));
    irisHome.mkdirs();
    return irisHome;
  }

  public File getEditDirectory() {
    // Returns the cached verified directory once start has run, unless server properties or
    // preferences define the key.
    File dir = new File(getSetting(OS_EDIT_DIRECTORY));
    dir.mkdirs();
    return dir;
  }

  @Deprecated
  public String getUserEditDirectory( boolean testDirectory ) throws CommandException
  {
    // The per-OS profile folder wins when it is non-blank. With testDirectory false, it is
    // returned unchecked; with true, it must exist, be a writable directory, and is returned as
    // its canonical path.
    String defaultEditDir = (String)Application.instance().getRuntimeParameter("ProfileSetting.DefaultEditFolder." + Starter.OS);
    if ((defaultEditDir == null ) ||defaultEditDir.trim().isEmpty()) {
      try {
        return Application.instance().getEditDirectory()
            .getCanonicalPath();
      } catch( IOException e ) {
        log.error( e.getMessage(), e );
        // Without testDirectory, an IOException is only logged and the blank or null profile value
        // is returned.
        if (testDirectory) {
          throw new CommandException(e.getMessage(), e);
        }
      }
    } else {
      if (testDirectory) {
        File test = new File(defaultEditDir);
        if (!test.exists()) {
          throw new CommandException("The user configured edit directory " + defaultEditDir + " does not exist.");
        }
        if (!test.isDirectory()) {
          throw new CommandException("The user configured edit directory setting does not point to a directory.");
        }
        if (!test.canWrite()) {
          throw new CommandException("The user configured edit directory is not writeable.");
        }
        else {
          try
          {
            return test.getCanonicalPath();
          }
          catch (IOException e)
          {
            throw new CommandException(e.getMessage(), e);
          }
        }
      }
    }
    return defaultEditDir;
  }

  public File getViewDirectory() {
    File dir = new File(getSetting(OS_VIEW_DIRECTORY));
    dir.mkdirs();
    return dir;
  }

  public File getSystemDirectory() {
    File dir = new File(getSetting(OS_SYSTEM_DIRECTORY));
    dir.mkdirs();
    return dir;
  }

  public File createTempViewFile(String filename) throws IOException
  {
    File dir = getViewDirectory();
    // The file is not created here, only named inside a fresh "view_" directory. deleteOnExit
    // removes entries in the reverse order of registration, so the file goes before its directory.
    File newDir = FileTransferClient.createUniqueTempDir( dir, "view_" );
    newDir.deleteOnExit();
    File newFile = new File( newDir, filename);
    log.debug("Create Temp View File " + newFile.getAbsolutePath() );
    newFile.deleteOnExit();
    return newFile;
  }

  @Deprecated
  public File createUniqueEditFile(String filename, String prefix) throws IOException {
    return FileUtils.createUniqueEditFile(instance().getEditDirectory(), filename, prefix);
  }

  public void executeHintCommand(ProceedHint hint) {
   // Waits for each command and passes no extra parameters.
   executeHintCommand( hint, null, true);
  }

  /**
   * Execute the command that is configured for the given hint.
   *
   * @param hint
   * @param additionalParameters additional parameter map
   * @param synchronous true if waiting for the command to be finished
   */
  public void executeHintCommand( ProceedHint hint, final Map<String,Object> additionalParameters, final boolean synchronous )
  {
    // Every hint node whose name attribute matches runs its own command, built for the current
    // perspective; additional parameters are copied into that command's parameters. A
    // CommandException is logged and does not stop the other matching nodes.
    final CfgNode connection = getConfiguration().get( "clientdefinition/clientdefinition" ).getChild( "serverhints" );
    connection.visitChildren( new AttributeFilter( "hint", "name", hint.getName() ), new NodeVisitor(){
      public void visit( CfgNode node )
      {
        CfgNode commandNode = node.getChild( "command" );
        Command command = CommandElementLoader.getCommand( commandNode, false, Application.this.getCurrentPerspectiveName() );
        CommandParameter parameter = command.getParameter();
        if (additionalParameters != null) {
          Set<String> keys = additionalParameters.keySet();
          for( String key : keys ) {
            parameter.setParameter( key, additionalParameters.get(key) );
          }
        }
        try {
          Future future = command.execute();
          if (synchronous) {
            future.getValue();
          }
        } catch( CommandException e ) {
          log.error( e.getMessage(), e );
        }
      }
    } );
  }

  @Override
  public void hintsReceived( IProceedHintListener.CallData callData )
  {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put( CALL_DATA_PARAMETER, callData );
    ProceedHint[] proceedHints = callData.getResult().getProceedHint();
    for ( ProceedHint proceedHint : proceedHints ) {
      map.put( PROCEED_HINT_PARAMETER, proceedHint );
      executeHintCommand( proceedHint, map, false );
    }
  }

  public static final String CALL_DATA_PARAMETER = "callData";

  public static final String PROCEED_HINT_PARAMETER = "proceedHint";

  /**
   * Create the singleton instance of the client
   *
   * @param parameter
   * @param commandfile
   * @param lmThread
   * @throws CfgException
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws ClassNotFoundException
   * @throws InstantiationException
   */
  static void initializeInstance( Properties parameter, String commandfile, Thread lmThread  ) throws CfgException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException
  {
    // The field is assigned before initialization, so static accessors such as getConfiguration
    // work while initializeApplication runs.
    instance = new Application();
    instance.initializeApplication( parameter, commandfile, lmThread );
  }

  public String getSetting(final String setting)
  {
    // Example: a key found in no source throws CfgRuntimeException instead of returning null.
    if (!hasSetting(setting)) {
      throw new CfgRuntimeException("Missing iris settings entry " + setting);
    }
    return getSetting(setting, null);
  }

  public static String getLocalHostName() throws UnknownHostException
  {
    return InetAddress.getLocalHost().getHostName();
  }

  // =============================================================
  // configuration
  // =============================================================

  /**
   * Init preloader for xml-configuration.
   */
  protected void initCfgProperties() {

    // set suppress merger output false to get more info in error messages
    CfgProperties.setSuppressMergerOutput( getBooleanSetting("suppress_merger_output", true) );
    // Attribute order, origins and merge information are recorded only in development mode.
    CfgProperties.setStoreAttributeOrder( isDevelopment());
    CfgProperties.setStoreOrigins( isDevelopment());
    CfgProperties.setStoreMergeInfo( isDevelopment() );
    CfgProperties.setAdjustTopLayer(false);
    CfgProperties.setAutoValidate( false );
    CfgProperties.setStoreLayers(false);
    // The current library value is used when the setting is absent.
    boolean useReferences = getBooleanSetting("use_repository_references", CfgProperties.isUseRepositoryReferences());
    CfgProperties.setUseRepositoryReferences( useReferences );
    CfgProperties.logStatus( ToolsLogLevel.TRACE );
  }

  public static void shutdown() {

    // Shutdown order: background services, server logout, onexit commands, saving the frame size
    // and state, clearing the view and edit directories, then stop. Each failure inside the try is
    // logged so the file lock release and exit still run.
    instance().getBackgroundServiceHelper().stop();

    try {
      if ( ServerApi.isInitialized() ) {
        if(log.isDebugEnabled())
          log.debug("Logging out ... ");
        ServerApi.getClient().logout();
        if(log.isDebugEnabled())
          log.debug("Logged out.");
      }
      if ( instance != null) {
        execute( getCommands( "login", "onexit" ) );
        // save last size and state
        DesktopFrame frame = instance().getFrame();
        if (frame != null) {
          frame.storeSizeAndState(true);
        }
        try {
          instance.clearViewDirectory();
        } catch( Exception e ) {
          log.error( e.getMessage(), e );
        }
        try {
          instance.clearEditDirectory();
        } catch( Exception e ) {
          log.error( e.getMessage(), e );
        }
        instance.stop();
      }
    }
    catch ( Throwable e ) {
      log.error( e.getMessage(), e );
    }
    Starter.releaseFileLock();
    // Exit is queued on the event queue, so events already queued, such as the frame hide posted
    // by stop, run first.
    EventQueue.invokeLater(new Runnable(){
      @Override
      public void run() {
        System.exit( 0 );
      }
    });
  }

  public static boolean isInitialized() {
    return instance != null;
  }

  public static String getDefaultLanguage() {
    // Throws when the language is defined nowhere; initializeApplication adds a default language
    // before calling this.
    return instance.getSetting(LANGUAGE);
  }

  private static Preferences getPrefs() {
    if (prefs == null) {
      // A single preferences object under the user root is created lazily and reused for all local
      // settings.
      prefs = new FlushingPreferences(
          Preferences.userRoot().node( "ecenter" ).node( "client" ));

    }
    return prefs;
  }

  public static ComponentFactory getComponentFactory() {
    // Built lazily on first use and again after reloadDesktopConfiguration clears the field.
    if ( instance.componentFactory == null) {
      instance.componentFactory = new ComponentFactory( new AttributeTypeConfiguration(getConfiguration()), Translations.getTranslator() );
      instance.componentFactory.setGuiManager( instance.getGuiManager() );
    }
    return instance.componentFactory;
  }

  public void setLocalSetting(String setting, String value) {
    // Invalidating the snapshot lets the next getSetting see the new value, since preferences are
    // consulted before the settings cache.
    getPrefs().put( setting, value );
    cachedPreferences = Collections.EMPTY_MAP;
  }

  public void removeLocalSetting(String setting) {
    getPrefs().remove( setting );
    cachedPreferences = Collections.EMPTY_MAP;
  }

  public String getConfigurationDefaultSetting(String setting, String defaultValue) {
    // Order: startup properties, then the configuration settings node, then built-in defaults,
    // then defaultValue. With several children of the same name, the last one's value attribute
    // wins; for example, theme values "a" then "b" give "b".
    if (setting.startsWith("password")) {
      // password entries are never looked up
      return defaultValue;
    }

    if (commandLineProperties.containsKey(setting)) {
      return (String) commandLineProperties.get(setting);
    }

    if (configurationRoot == null) {
      return getFromConfigurationDefaultProperties( setting, defaultValue );
    }

    if (!getConfiguration().canResolve(SETTINGSPATH)) {
      return getFromConfigurationDefaultProperties( setting, defaultValue );
    }
    CfgNode settingsNode = getConfiguration().get(SETTINGSPATH);
    if (!settingsNode.hasChild(setting)) {
      return getFromConfigurationDefaultProperties( setting, defaultValue );
    }
    CfgNode[] settings = settingsNode.getChildren(setting);
    String value = settings[settings.length - 1].getAttribute("value");

    // replace placeholders in edit and view directory paths
    if (OS_EDIT_DIRECTORY.equals(setting)||OS_VIEW_DIRECTORY.equals(setting)) {
      return replacePlaceholders(value);
    }

    return value;
  }

  /**
   * Determine name of logged in user on operating system.
   *
   * @return operating system user name
   */
  protected static String getOsUser() {
    return System.getProperty("user.name");
  }

  /**
   * Get connection properties:<ul>
   * <li> read the configuration directly
   * <li> collect all properties with the prefix <code>webserviceclient</code>
   * <li> make copies of the value attributes
   * </ul>
   *
   * @return the properties requesting webservice connection
   */
  public Properties getConnectionProperties()
  {
    // Only settings that have a value attribute and a key beginning with webserviceclient are
    // copied; the result is empty before the configuration exists or without a settings node.
    Properties properties = new Properties();

    if (configurationRoot == null) {
      return properties;
    }

    if (!getConfiguration().canResolve(SETTINGSPATH)) {
      return properties;
    }
    CfgNode settingsNode = getConfiguration().get(SETTINGSPATH);
    Collection<CfgNode> settings = settingsNode.getChildren();
    for (CfgNode setting : settings)
    {
      if (setting.hasAttribute("value") && setting.getKey().startsWith("webserviceclient"))
      {
        properties.put(setting.getKey(), setting.getAttribute("value"));
      }
    }
    return properties;
  }

  private String getFromConfigurationDefaultProperties( String setting, String defaultValue )
  {
    return (configurationDefaultProperties.containsKey(setting)) ? configurationDefaultProperties.getProperty( setting) : defaultValue;
  }


  /**
   * Created lazily by getGuiManager and reused across reloads, with reset calls between them.
   */
  private GuiManager guiManager;

  public IGuiManager getGuiManager() {
    if ( guiManager == null) {
      guiManager = new GuiManager();
    }
    return guiManager;
  }

  private ScalingData initGuiManager(String defaultFontUISetting) throws CfgException {
    // Works in two passes: first with the detected initial font and no resize, then with the
    // configured font and a resize that includes the scaling offset. Font families are listed
    // before and after, so families loaded by the first pass can be reported.
    getGuiManager();

    // detect loaded font families
    String[] availableFontFamilyNamesPre = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    // determine basis font for all other
    Font initialDefaultFont = getInitialDefaultFont(defaultFontUISetting);

    // reset guimanager so that the default font and default font resize are set to initial value
    initGuiManager(initialDefaultFont, 0);

    // detect loaded font families
    String[] availableFontFamilyNamesPost = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    // Both lists are sorted and walked together. Example: pre [A, C] and post [A, B, C] report B
    // as newly loaded.
    if (getBooleanSetting("show-loaded-fontfamilies", false) && (availableFontFamilyNamesPre.length != availableFontFamilyNamesPost.length)  ) {
      Arrays.sort(availableFontFamilyNamesPre);
      Arrays.sort(availableFontFamilyNamesPost);

      ArrayList<String> newFamilies = new ArrayList<String>(availableFontFamilyNamesPost.length - availableFontFamilyNamesPre.length);
      int postPos = 0;
      for (String anAvailableFontFamilyNamesPre : availableFontFamilyNamesPre) {
        while (!anAvailableFontFamilyNamesPre.equals(availableFontFamilyNamesPost[postPos])) {
          newFamilies.add(availableFontFamilyNamesPost[postPos++]);
        }
        postPos++;
      }
      OptionDialog.showInfo("Loaded Font Families", StringUtils.getReadableList(newFamilies, "\n") );
      log.info("Loaded Font Families:\n  " + StringUtils.getReadableList(newFamilies, "  \n"));
    }
    // client-default-font is parsed with Font.decode; without it, the font from the first pass is
    // kept.
    Font defaultFont =
        !hasSetting("client-default-font") ? guiManager.getDefaultFont() : Font.decode(getSetting("client-default-font"));

    int defaultResize = !hasSetting("client-default-font-resize") ? guiManager.getDefaultResize() : Integer.parseInt(getSetting("client-default-font-resize"));

    int baseFontSize = initialDefaultFont.getSize();
    ScalingData data = ScalingData.get(baseFontSize);

    // The configured resize is added to the scaling offset for the initial font size. Example: a
    // resize of 1 with a hypothetical offset of 2 enlarges a 14-point font to 17 in the second
    // pass.
    int totalResize = defaultResize + data.getFontSizeOffset();

    // reinitialize guimanager with parameters from initial constructor parameter and configuration
    initGuiManager(defaultFont, totalResize);

    // The theme is chosen after the second initialization, from the GUI manager that is now in
    // use.
    initTheme();

    log.info("=================================================");
    log.info("default font: " + defaultFont);
    log.info("scaling data: " + data );

    if (log.isDebugEnabled()) {
      log.debug("=================================================");
      log.debug(ScalingData.get(ScalingDataType.DEFAULT, baseFontSize));
      log.debug(ScalingData.get(ScalingDataType.MEDIUM, baseFontSize));
      log.debug(ScalingData.get(ScalingDataType.LARGE, baseFontSize));
      log.debug(ScalingData.get(ScalingDataType.XLARGE, baseFontSize));
      log.debug(ScalingData.get(ScalingDataType.CUSTOM, baseFontSize));
      log.debug("=================================================");
    }
    log.info("=================================================");

    // The default context is created from the final GUI manager; the global local is loaded only
    // when a settings node exists.
    defaultContext = guiManager.createDefaultContext();
    if ( configuration.canResolve( SETTINGSPATH ) ) {
      globalLocal = guiManager.loadLocal( configuration.getRoot().get( SETTINGSPATH ), true );
    }

    return data;
  }

  private void initTheme()
  {
    // The theme setting is tried first, including a startup theme placed among the defaults; then
    // client-default-theme, default "gray". If neither is available, the current theme stays and
    // is logged.
    String startupTheme = getSetting( "theme", null );
    String clientDefaultTheme = getSetting( "client-default-theme", "gray" );
    if (checkAndSetTheme(startupTheme, "--theme=...")) {
      // finished
      return;
    }
    if (checkAndSetTheme(clientDefaultTheme, "<client-default-theme value=\"...\">")) {
      // finished
      return;
    }
    log.info("Client theme: " + guiManager.getTheme().getName());
  }

  private Font getInitialDefaultFont(String defaultFontUISetting) {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    // The desktop property named by fontuisetting supplies the base font; when it is missing, the
    // plain label font of the look and feel is used.
    Font guiFont = (Font) toolkit.getDesktopProperty(defaultFontUISetting);
    if (guiFont == null) {
      log.warn(defaultFontUISetting + " not found in default toolkit, using default label font instead");
      // the look and feel's own label font, not the one already resized by the client size, plain
      // as in the client's look and feel, which at start is not installed yet
      guiFont = UIManager.getLookAndFeelDefaults().getFont("Label.font").deriveFont(Font.PLAIN);
    }
    Integer baseFontHeight;
    // In development, a local client-default-font-size overrides detection. Otherwise the toolkit
    // font height or the font's own size is used, with a minimum of 12; for example, 11 becomes
    // 12.
    if ( isDevelopment() && ScalingData.hasLocal("client-default-font-size")) {
      // manually set the font size during development
      baseFontHeight = Integer.parseInt(ScalingData.getLocal("client-default-font-size"));
    } else {
      Integer fontHeight = (Integer) toolkit.getDesktopProperty("win.icon.font.height");
      if (fontHeight == null) {
        log.warn("win.icon.font.height not found in default toolkit, using default label font size instead");
        fontHeight = guiFont.getSize();
      }

      baseFontHeight = Math.max(12, (fontHeight).intValue());
    }

    Font initialDefaultFont = guiFont.deriveFont(guiFont.getStyle(), baseFontHeight.intValue());
    return initialDefaultFont;
  }

  private void initGuiManager(Font defaultFont, int defaultFontResize) throws CfgException {
    // Reset first, then the base size, the default font enlarged by defaultFontResize and the
    // resize are set before initialize reads the configuration. Example: a 12-point font with
    // resize 0 stays 12.
    guiManager.reset();
    guiManager.setBaseFontSize(defaultFont.getSize());
    guiManager.setDefaultFont(defaultFont.deriveFont(defaultFont.getStyle(), defaultFont.getSize() + defaultFontResize));
    guiManager.setDefaultResize(defaultFontResize);

    guiManager.initialize( getConfiguration() );
  }

  private boolean checkAndSetTheme(String name, String origin)
  {
    // Returns false for a null or unknown name so the caller can try the next candidate.
    if (name == null) {
      // fast exit
      return false;
    }
    ITheme theme = guiManager.getTheme(name);
    if (theme == null) {
      log.warn("Client theme: " + name + " not available (" + origin + ")");
      return false;
    }
    log.info("Client theme: " + theme.getName() + " ("+origin+")");
    guiManager.setTheme(theme);
    return true;
  }

  private IGuiContext getDefaultContext()
  {
    return defaultContext;
  }

  private ILocal getGlobalLocal()
  {
    return globalLocal;
  }

  public static IGuiContext getContext() {
    return instance().getDefaultContext();
  }

  public static ILocal getLocal() {
    return instance().getGlobalLocal();
  }

  public String getDesktopIconPath() {
    final String defaultIconPath = "icons/16x16/compass_plain.png";
    // The default icon path is used when there is no display node or it has no icon attribute.
    CfgNode displayNode = CfgTools.getChild(desktopConfiguration, "display");
    return displayNode == null ? defaultIconPath : displayNode.getAttribute( "icon", defaultIconPath );
  }

  public TypeConfigurationLoader getTypeConfigurationLoader() {
    return typeConfigurationLoader;
  }

  public JIDEFilterManager getFilterManager() {
    return filterManager;
  }

  public String getLanguage() {
    return language;
  }

  // if a command is executed when the login role is active, this default role should be used
  private static final Role LOGIN = new Role("login", "login", null, new String[] {"login"}, null, new String[0], null, null ) ;

  public IRole getCurrentRole() {
    String rolename = (String) getClientSessionData().getSessionParameter("${role}", null);
    // Before login there is no ${role} session parameter and the built-in login role is returned;
    // a stored name unknown to the role manager gives whatever getRole returns.
    return rolename == null ? LOGIN : getRoleManager().getRole( rolename );

  }

  public static Command[] getCommands( String perspective, String key ) {
    // A missing node gives an empty array; legacy <execute> children are rejected, and each
    // <command> child becomes one command for the given perspective.
    String path = CLIENTDEFINITIONPATH+ '/' + key;

    if (!getConfiguration().canResolve(path)) {
      return new Command[0];
    }

    CfgNode node = getConfiguration().get( path );
    if ( node.hasChild( "execute" ) ) {
      throw new CfgRuntimeException( "<execute> child elements are no longer supported in <" + key + ">, use <command> child elements instead.");
    }
    ArrayList<Command> commands = new ArrayList<Command>();

    CfgNode[] execs = node.getChildren( new KeyFilter( "command" ) );
    for ( CfgNode subnode : execs ) {
      Command c = CommandElementLoader.getCommand(subnode, false, perspective);
      commands.add(c);
    }
    return commands.toArray(new Command[0]);
  }

  public static void execute( final Command[] commands) {
    // Commands run one after another, each waited for; a CommandException is logged and the next
    // command still runs.
    for ( Command command : commands ) {
      command.getParameter( null );
      try
      {
        command.execute().getValue();
      }
      catch ( CommandException ex )
      {
        log.error( ex.getMessage(), ex );
      }
    }
  }


  /**
   * Clear view directory (recursive).
   * Errors are logged.
   */
  public void clearViewDirectory()
  {
    // Each entry is deleted recursively, and a failure on one entry is logged without stopping the
    // others.
    File viewDir = getViewDirectory();
    File[] files = viewDir.listFiles();
    for (File file : files) {
      try {
        FileUtils.deleteRecursive( file );
      }
      catch ( Exception e ) {
        log.error( e.getMessage(), e );
      }
    }
  }

  /**
   * Clear edit directory: if unique edit directories are used, their empty directories are deleted.
   */
  public void clearEditDirectory()
  {
    // Only empty subdirectories whose names start with the unique-directory prefix are removed;
    // files and non-empty directories stay.
    if (isCreateUniqueEditDirectories()) {
      File viewDir = getEditDirectory();
      File[] files = viewDir.listFiles();
      for ( File file : files ) {
        if ( file.isDirectory() && file.getName().startsWith( getSetting( UNIQUE_EDIT_DIR_PREFIX_SETTING, UNIQUE_EDIT_DIR_PREFIX_SETTING_DEFAULT ) ) && (file.listFiles().length == 0) ) {
            file.delete();
        }
      }
    }
  }

  /**
   * does this file represent a unique edit directory?
   *
   * @return
   */
  public boolean isUniqueEditDir( File file)
  {
    // True only for a directory directly inside the edit directory whose name starts with the
    // configured prefix, and only while unique edit directories are enabled.
    if (!isCreateUniqueEditDirectories()) {
      return false;
    }
    if (!file.isDirectory()) {
      return false;
    }
    File parent = file.getParentFile();
    return (parent!=null) && (parent.equals(Application.instance().getEditDirectory())) && file.getName().startsWith( getSetting( "create-unique-edit-directories-prefix", "edit_" ) );
  }

  public File createUniqueEditFile( String filename ) throws IOException {
    // With unique directories, the file is only named inside a new directory and not created;
    // otherwise FileUtils creates a unique name in the edit directory with the prefix "edit".
    if (isCreateUniqueEditDirectories()) {
      return new File(createUniqueEditDirectory(), filename);
    }
    return FileUtils.createUniqueEditFile( instance().getEditDirectory(), filename, "edit" );
  }

  public boolean isCreateUniqueEditDirectories() {
    return getBooleanSetting( UNIQUE_EDIT_DIR_SETTING, false );
  }

  public File createUniqueEditDirectory() {
    return FileTransferClient.createUniqueTempDir( getEditDirectory(), getSetting( UNIQUE_EDIT_DIR_PREFIX_SETTING, UNIQUE_EDIT_DIR_PREFIX_SETTING_DEFAULT ) );
  }

  public Object getRuntimeParameter(String name)
  {
    // Lookup order: session parameter, then the user profile setting with the profile default from
    // getProfileDefaults, then the normal setting chain.
    if ( getClientSessionData().hasSessionParameter( name ) ) {
      return getClientSessionData().getSessionParameter( name, null );
    }
    if ( ServerApi.isInitialized() ) {
      Object parameter = ServerApi.getClient().getUserProfileSetting(name,(Serializable)getProfileDefaults().get(name));
      if ( parameter != null) {
        return parameter;
      }
    }
    return getSetting(name, null);
  }

  public static boolean isDevelopment() {
    return development;
  }

  public void resetCommandFactoryForLanguageChange() throws InvocationTargetException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException {
    // Rebuilds commands for the current translator and reloads the command classes from the loaded
    // configuration.
    CommandFactory.getInstance().reset( ResourceLoader.getInstance(), Translations.getTranslator() );
    CommandFactory.getInstance().loadCommandClasses( configuration, configurationRoot.get( COMMANDSPATH ) );
  }

  public static boolean showProgressMessage() {
    // Progress messages are shown unless the current perspective's status bar hides itself
    // automatically.
    return !(GenericPerspective.getStatusBar((Application.instance().getCurrentPerspective())) instanceof AutoHideStatusbar);
  }

  public BackgroundServiceHelper getBackgroundServiceHelper() {
    return backgroundServiceHelper;
  }

  /**
   * Determine the height of the default font.
   *
   * @return icon size (i.e. height of default font)
   */
  public int getDefaultFontIconSize() {
    // The icon size equals the line height of the default font as given by its font metrics.
    FontMetrics m = GuiTools.getFontMetrics(getGuiManager().getDefaultFont());
    return m.getHeight();
  }

  public String getUrl(String adapter) {
    // Returns the URL of the first adapter whose name matches, or null when none does.
    return getUrls().stream()
        .filter(it -> it.getName()
            .equals(adapter))
        .findFirst()
        .map(ConnectionUrlParser.AdapterUrl::getUrl)
        .orElse(null);
  }

  public List<ConnectionUrlParser.AdapterUrl> getUrls() {
    // The web service URL property is split on semicolons; if the first entry is blank,
    // ConnectionUrlParser.configError is called with the raw value before the adapter URLs are
    // parsed.
    final String[] connectionUrls = initParameter.getProperty(ServerApi.WEBSERVICE_URL)
        .split(";");
    if (connectionUrls.length < 1 || connectionUrls[0].trim()
        .isEmpty()) {
      ConnectionUrlParser.configError(initParameter.getProperty(ServerApi.WEBSERVICE_URL));
    }
    return ConnectionUrlParser.getAdapterUrls(initParameter.getProperty(ServerApi.WEBSERVICE_URL));
  }

  public static boolean isLoggedIn() {
    // Becomes true in start and can be changed through setLoggedIn.
    return loggedIn;
  }
}
