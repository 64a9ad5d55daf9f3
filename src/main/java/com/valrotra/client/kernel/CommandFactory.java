/*
 * Keeps a registry of command definitions and plugins read from configuration nodes, keyed by
 * CommandKey (name, system, type, perspective), and hands out clones found by falling back from
 * the exact key to perspective-less keys, parent types from the server client, system-wide keys
 * and name-only keys. loadCommandClasses must run before lookups can succeed: it fills both
 * tables, records each key's origin and the chain of definitions that shadow one another, and
 * registers the factory as entity listener. Commands registered for updates are refreshed on a
 * low-priority CommandEnabler thread when the selection or the selected entity changes, after
 * which state listeners are told. A static registry of running command threads, guarded by one
 * lock and condition, lets abortAllCommands abort them and waitUntilAllCommandThreadsFinished
 * block until it drains.
 */
package com.valrotra.client.kernel;

import com.veltaren.client.kernel.CommandThread;
import com.valrotra.client.Application;
import com.valrotra.client.gui.tools.plugininjection.PluginInjectors;
import com.valrotra.client.gui.tools.plugininjection.PluginPluginInjectionContext;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.IConfiguration;
import com.valrotra.tools.translator.Translations;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * <p>
 *
 * CommandFactory:</p><p>
 *
 * Factory for all common commands in this application.</p>
 */
public final class CommandFactory implements IEntityListener {

    private static Logger log = Logger.getLogger(CommandFactory.class);
    /**
     * Definitions keyed by the key they were declared under; get(CommandKey) returns clones made
     * from these through getClonedCommand, or a new InvalidCommand.
     */
    private Hashtable<CommandKey, Command> commands = new Hashtable<>();
    /**
     * Plugins keyed like commands, with the plugin class name usually in the name slot; a later
     * definition for the same key overwrites the earlier one.
     */
    private Hashtable<CommandKey, IPlugin> plugins = new Hashtable<>();
    /**
     * Created when the class loads with ResourceLoader.getInstance(); reset swaps the loader and
     * clears the tables but keeps this object.
     */
    private static CommandFactory instance = new CommandFactory(ResourceLoader.getInstance());
    /**
     * Weak keys let registered commands drop out once nothing else refers to them; the empty
     * string values carry no meaning.
     */
    private WeakHashMap<Command, String> updateableCommandList = new WeakHashMap<>();
    /**
     * Built with a null selection and not started; enableCommands starts a fresh enabler whenever
     * the current one is not alive.
     */
    private CommandEnabler enabler = new CommandEnabler(null);
    /**
     * Per key, the head of a chain of definitions: the head holds the command in the commands
     * table, and each shadows link points to a definition it overrides or replaces.
     */
    private HashMap<CommandKey, Entry> validCommandHistory = new HashMap<>();
    /**
     * Static so command threads from any caller share one registry; weak keys let finished threads
     * that are no longer referenced vanish even without deregistration.
     */
    private static Map<CommandThread, String> commandThreads = Collections.synchronizedMap(new WeakHashMap<CommandThread, String>());
    private ResourceLoader resourceLoader;
    private Translations translations;
    /**
     * Listeners held weakly, so a listener that is not referenced elsewhere stops receiving
     * updateCommandStates calls; values are dummies.
     */
    private static Map<ICommandStateListener, Object> stateListeners = Collections.synchronizedMap(new WeakHashMap<ICommandStateListener, Object>());
    /**
     * Taken around every change of commandThreads so that waiters on commandThreadsModified see
     * each registration and removal.
     */
    static final Lock lock = new ReentrantLock();
    static final Condition commandThreadsModified = lock.newCondition();

    /**
     *
     * getInstance:</p><p>
     *
     * returns the factory itself.</p>
     * @return CommandFactory
     */
    public static CommandFactory getInstance() {
        return instance;
    }

    private CommandFactory(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    
    /**
     *
     * Returns a managed command object. If no associated command definition was
     * found a invalid command object will be returned with corresponding error message.
     * @param name to receive
     * @return Command
     */
    public Command get(String name) {
        // Empty system and type mean the name-only definition, and the empty perspective is
        // resolved to the current one in get(CommandKey).
        return get(name, "", "", "");
    }
    
    /**
     *
     * Returns a managed command object. If no associated command definition was
     * found a InvalidCommand object will be returned with corresponding error message.
     * @param name to receive
     * @param system
     * @param type
     * @param perspective
     * @return Command
     */
    public Command get(String name, String system, String type, String perspective) {
        CommandKey key = CommandKey.getInstance(name, system, type, perspective);
        return get(key);
    }
    
    /**
     *
     * Return a managed command object. If no associated command definition was
     * found a InvalidCommand object will be returned with corresponding error message.
     * @param name to receive
     * @param type
     * @param perspective
     * @return Command
     */
    public Command get(String name, EntityType type, String perspective) {
        // type must not be null, since its system and type names are read directly.
        CommandKey key = CommandKey.getInstance(name, type.getSystem(), type.getType(), perspective);
        return get(key);
    }
    
    /**
     * Clones without selection state, rekeys the clone and clears source and destination handles,
     * so no entity from an earlier use of the definition leaks into the caller's command; the
     * clone's current perspective is taken from the new key.
     */
    public static Command getClonedCommand (Command command, CommandKey newKey) {
        Command c = command.cloneCommand (false);
        c.setCommandKey (newKey);
        
        c.getConfiguration().getParameter().setSourceHandles(null);
        c.getConfiguration().getParameter().setDestinationHandle(null);
        c.getConfiguration().setCurrentPerspective(newKey.getPerspective());
        
        return c;
    }
    /**
     *
     * Return a managed command object. If no associated command definition was
     * found a InvalidCommand object will be returned with corresponding error message.
     * @param key of command
     * @return Command
     */
    public Command get(CommandKey key) {
        String perspective = key.getPerspective();
        CommandKey requestedKey = key;
        // An empty perspective is replaced by the current one for every lookup below; the
        // returned command keeps the key as given.
        if ((perspective == null || perspective.isEmpty()) && Application.isInitialized()) {
            // Use always the current perspective, if Application is available
            perspective = Application.instance().getCurrentPerspectiveName();
            key = CommandKey.getInstance(key.getCommandName(), key.getSystem(), key.getTypeName(), perspective);
        }

        // Exact hit on the key, with the perspective filled in; the stored definition is cloned
        // and given the key the caller asked for.
        if (contains(key)) {
            Command c = commands.get (key);
            return getClonedCommand (c, requestedKey);
        }
        
        Command command = null;
        // Type-based search needs both system and type; a Throwable here, such as a failing server
        // call, yields an InvalidCommand carrying the message and key instead of propagating.
        if (command == null && key.getSystem() != null && !key.getSystem().isEmpty() && key.getTypeName() != null && !key.getTypeName().isEmpty()) {
            try {
                command = findCommandForSuperType(key);
                if(command!=null){
                    // Any definition found by a fallback is first passed through getContextCommand
                    // with the looked-up key and then cloned below.
                    command = command.getContextCommand(key, false);
                }
            } catch(Throwable e) {
                log.warn("CommandFactory.get(" + key + "):" + e.getMessage(), e);
                return	new InvalidCommand(key, new String(e.getMessage() + ":" + key));
            }
        }
        if (command == null) {
            // Fallback order, e.g. for ("Open","sys","doc","P"): exact key, then super types of
            // sys/doc, then ("Open","sys","",""), then ("Open","","",""), then an InvalidCommand.
            command = commands.get(CommandKey.getInstance(key.getCommandName(), key.getSystem(), "", ""));
            if(command!=null){
                command = command.getContextCommand(key, false);
            }
        }
        if (command == null) {
            command = commands.get(CommandKey.getInstance(key.getCommandName(), "", "", ""));
            if(command!=null){
                command = command.getContextCommand(key, false);
            }
        }
        if (command == null) {
            if (log.isDebugEnabled()) {
                log.debug("No command defined in commanddefinition " + key);
            }
            // An unknown command yields an InvalidCommand with a message rather than null, so
            // callers can treat every result as a Command and check its validity.
            command	= new InvalidCommand(key, new String("No command defined in commanddefinition " + key));
        }

        return getClonedCommand (command, requestedKey);
    }

    boolean contains(CommandKey key) {
        return commands.containsKey(key);
    }

    /**
     * Tries the key itself, then the key without perspective, then each parent type in the order
     * getAllParents returns them, with and without perspective; the first hit wins and an invalid
     * type stops before the server is asked.
     */
    private Command findCommandForSuperType(CommandKey commandKey) {
        if (contains(commandKey)) {
            return commands.get(commandKey);
        }
        CommandKey key = CommandKey.getInstance(commandKey.getCommandName(), commandKey.getSystem(), commandKey.getTypeName(), "");
        if (contains(key)) {
            return commands.get(key);
        }

        if (!commandKey.getType().isValid()) {
            return null;
        }
        EntityType[] results = ServerApi.getClient().getAllParents(commandKey.getType());
        for (EntityType result : results) {
            CommandKey newKey = CommandKey.getInstance(commandKey.getCommandName(), result.getSystem(), result.getType(), commandKey.getPerspective());
            if (contains(newKey)) {
                return commands.get(newKey);
            }
            newKey = CommandKey.getInstance(commandKey.getCommandName(), result.getSystem(), result.getType(), "");
            if (contains(newKey)) {
                return commands.get(newKey);
            }
        }

        return null;
    }

    /**
     * Same search order as findCommandForSuperType but over plugins, and the server is asked
     * whether it knows the type instead of checking the type's validity.
     */
    private IPlugin findPluginForSuperType(CommandKey commandKey) {
        if (plugins.containsKey(commandKey)) {
            return plugins.get(commandKey);
        }
        CommandKey key = CommandKey.getInstance(commandKey.getCommandName(), commandKey.getSystem(), commandKey.getTypeName(), "");
        if (plugins.containsKey(key)) {
            return plugins.get(key);
        }

        if (!ServerApi.getClient().containsType(commandKey.getType())) {
            return null;
        }
        EntityType[] results = ServerApi.getClient().getAllParents(commandKey.getType());
        for (EntityType result : results) {
            CommandKey newKey = CommandKey.getInstance(commandKey.getCommandName(), result.getSystem(), result.getType(), commandKey.getPerspective());
            if (plugins.containsKey(newKey)) {
                return plugins.get(newKey);
            }
            newKey = CommandKey.getInstance(commandKey.getCommandName(), result.getSystem(), result.getType(), "");
            if (plugins.containsKey(newKey)) {
                return plugins.get(newKey);
            }
        }
        return null;
    }

    /**
     *
     * loadCommandClasses:</p><p>
     *
     * load commandclasses from configuration node.</p>
     * @param configuration configuration used to resolve the origin of each command
     * @param commandsNode Cfg node with commands and plugins
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public void loadCommandClasses(IConfiguration configuration, CfgNode commandsNode) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        if(log.isDebugEnabled()){
            log.debug("Load command classes and plugins ... ");
        }
        CfgNode[]	commands	= commandsNode.getChildren("command");
        // Walks command nodes from last to first, so the last definition of a key is loaded first
        // and becomes the active one, and earlier ones are chained behind it as shadowed.
        for(int i=commands.length-1; i >= 0; i--) {
            loadAndCheckCommand(configuration, commands[i], false, false);
        }
        // Runs after all commands are in, when every shadowing chain is complete.
        logHistory();

        CfgNode[]	plugins		= commandsNode.getChildren("plugin");
        // A broken plugin definition is logged with its configuration and skipped, so the
        // remaining plugins still load.
        for(CfgNode pluginCfg : plugins) {	
            try {
                loadPlugin(pluginCfg);
            } catch(Exception e) {
                log.error("Error loading plugin definition:\n" + CfgTools.toString(pluginCfg), e);
            }
        }
        if(log.isDebugEnabled()){
            log.debug("Load command classes and plugins finished ");
        }
        // Without an initialized server client no entity change listener is added, so stateChanged
        // is not called through that client for this load.
        if (ServerApi.isInitialized()) {
            ServerApi.getClient().addEntityChangedListener(this);
        }
    }
    
    /**
     *
     * reloadCommand:</p><p>
     *
     * reload the given command from its configuration
     * @param configuration
     * @param commandNode
     * @throws IllegalStateException if command does not exist yet, or was changed in origin
     */
    public void reloadCommand(IConfiguration configuration, CfgNode commandNode) {
        // The node is parsed before the registration check, so a malformed node throws from
        // loadCommand even for unknown keys.
        CommandKey key = CommandKey.getInstance(commandNode);
        Command command = loadCommand(commandNode, key);
        if(!contains(key)) {
            throw new IllegalStateException("Command "+command+" not registered, unable to reload");
        }
        String origin = configuration.getOrigin(commandNode);
        
        Entry entry = validCommandHistory.get(key);
        // Reload is allowed only from the origin that defined the active entry; a definition from
        // another origin would belong elsewhere in the shadowing chain.
        if(!entry.origin.equals(origin)) {
            throw new IllegalStateException("Origin changed from "+entry.origin+" to "+origin+" for command "+command+", unable to reload");
        }
        // Both the table and the history head point to the new command; the chain of shadowed
        // entries below the head stays as it was.
        commands.put(key, command);
        entry.command = command;
    }

    /**
     * Logs commands which have been shadowed by other definitions, if debug logging is enabled.
     */
    private void logHistory() {
        // Only keys with at least one shadowed definition produce output, and only when debug
        // logging is on.
        for (CommandKey key : validCommandHistory.keySet()) {
            Entry entry = validCommandHistory.get(key);
            if(entry.shadows!=null && log.isDebugEnabled()) {
                logHistory(entry);
            }
        }
    }
    
    /**
     * Follows the chain to its end, producing text like "[a] overrides [b] replaces [c]", where
     * each label comes from the flag of the entry that shadows the next.
     */
    private static void logHistory(Entry entry) {
        ArrayList<Entry> history  = new ArrayList<Entry>();
        history.add(entry);
        while(entry.shadows!=null) {
            entry = entry.shadows;
            history.add(entry);
        }
        String historyText = StringUtils.getReadableList(history, " ", e -> {
            String key = "["+e.origin+ "]";
            return e.shadows==null ? key : key + (e.override ? " overrides":" replaces");
        });
        // entry now holds the last link; all entries of a chain were stored under the same key, so
        // the logged key is that of the whole chain.
        log.debug("["+entry.command.getCommandKey() + "] ::: "+historyText);
    }
    
    /**
     * The previous enabler thread is no longer reachable through this factory; the next
     * enableCommands starts a new thread because the fresh enabler is not alive.
     */
    public void releaseCommandEnabler() {
        this.enabler = new CommandEnabler(null);
    }

    private void loadAndCheckCommand(IConfiguration configuration, CfgNode node, boolean replaces, boolean reload) {
        CommandKey key = CommandKey.getInstance(node);
        Command command = loadCommand(node, key);
        
        String origin = configuration.getOrigin(node);
        if(command == null) {
            return;
        }
        // A definition from a replace-merge entry is chained as "replaces"; a repeated key from
        // the node list is chained as "overrides"; a new key becomes the active definition in both
        // tables.
        if(replaces) {
            storeShadowingCommand(command, origin, false, reload);
        } else if (contains(key)) {
            storeShadowingCommand(command, origin, true, reload);
        } else {
            if(reload) {
                // command wasn't loaded before, we didn't notice that.
                throw new IllegalStateException("Command "+key+" was not loaded before");
            }
            validCommandHistory.put(key, new Entry(command, origin));
            commands.put(key, command);
        }
        
        // Merge entries are followed only on the initial load; a reload handles just the given
        // node.
        if (!CfgTools.hasMergeEntries(node, false) || reload) {
            return;
        }
        CfgNode[] merge = CfgTools.getMergeEntries(node, false);

        // process only the first replace-merge-entry
        for(int i = merge.length - 1; i>=0; i--) {
            CfgNode mergeEntry = merge[i];
            if (!CfgTools.isReplacedMergeEntry(mergeEntry)) {
                continue;
            }
            
            // re-parent the command
            CfgNode parent = mergeEntry.getParent();
            mergeEntry.setParent(node.getParent());
            // load the replaced command
            loadAndCheckCommand(configuration, mergeEntry.getChildAt(0), true, reload);
            mergeEntry.setParent(parent);
            break;
        }
    }
    
    /**
     * The key must already have a history entry; the loop stops at the entry whose shadows link is
     * null.
     */
    private Entry getEndOfChain(CommandKey key) {
        Entry entry = validCommandHistory.get(key);
        while(entry.shadows!=null) {
            entry = entry.shadows;
        }
        return entry;
    }

    /**
     * On reload only validCommandHistory changes here: with the same origin the head's command is
     * swapped, otherwise a new head is pushed that shadows the old one.
     */
    private void storeShadowingCommand(Command command, String origin, boolean isOverride, boolean isReload) {
        CommandKey key = command.getCommandKey();
        if(isReload) {
            Entry valid = validCommandHistory.get(key);
            if(origin.equals(valid.origin)) {
                // just re-replace command
                log.info("reloaded command "+key+" replaces last definition");
                valid.command = command;
            } else {
                // need to build a shadowing history
                log.info("reloaded command "+key+" has new origin");
                Entry shadowing = new Entry(command, origin);
                shadowing.shadows = valid;
                shadowing.override = isOverride;
                validCommandHistory.put(key, shadowing);
            }
            return;
        }
        
        // On first load the shadowed definition is appended at the chain's end, so the head and
        // the commands table keep the definition loaded first.
        Entry shadowedBy = getEndOfChain(key);
        Entry shadowed = new Entry(command, origin);
        shadowedBy.shadows = shadowed;
        shadowedBy.override = isOverride;
        // A key shadowed by a definition of the same origin is reported only when origins are
        // stored, since origins are otherwise not comparable.
        if(CfgProperties.isStoreOrigins() && shadowed.origin!=null && shadowed.origin.equals(shadowedBy.origin)) {
            log.warn("["+key+"] shadowed within one module : "+shadowed.origin);
        }
    }

    private void loadPlugin(CfgNode pluginCfg) throws IllegalAccessException, InstantiationException, ClassNotFoundException, CommandException, NoSuchMethodException, InvocationTargetException {
        CommandKey key = CommandKey.getInstance(pluginCfg);
        IPlugin plugin = loadPlugin(pluginCfg, key);
        if (log.isDebugEnabled() && plugins.containsKey(key)) {
            log.debug("Overwrite plugin " + key + " with " + pluginCfg);
        }
        plugins.put(key, plugin);
    }
    
    /**
     *
     * Generate new command object.
     * @param key of command
     * @param commandCfg Cfg of a command definition
     * @return new generated Command object
     */
    public static Command loadCommand(CfgNode commandCfg, CommandKey key) {

        // Missing commandType gives a plain Command; only "DialogCommand" and "ContextCommand" are
        // accepted besides that, any other value throws.
        String commandType = commandCfg.getAttribute("commandType", "");
        Command command;
        if(commandType.equals("")) {
            command = new Command(key);
        } else if(commandType.equals("DialogCommand")) {
            command = new DialogCommand(key);
        } else if(commandType.equals("ContextCommand")) {
            command = new ContextCommand(key);
        } else {
            throw new IllegalStateException("Wrong commandType attribute for command " + key);
        }
        command.loadConfiguration(commandCfg);

        // load the specification only in development or before the application is initialized
        if (Application.isDevelopment() || !Application.isInitialized()) {
            command.loadSpecification(commandCfg.getRoot().getRepository(), CfgTools.getChild(commandCfg, "documentation"));
        }

        return command;
    }

    /**
     * Returns the plugin registered for the given type or one of its super types.
     * @param <T>
     * @param name is the plugin classname
     * @param type to receive plugin
     * @return Plugin
     */
    @Deprecated
    public <T extends IPlugin> T getPlugin(Class<T> name, EntityType type) {
        // The plugin class name takes the name slot with an empty perspective; the fallbacks
        // mirror get(CommandKey), but a miss throws CfgRuntimeException instead of returning an
        // invalid object.
        CommandKey key = CommandKey.getInstance(name.getName(), type.getSystem(), type.getType(), "");
        log.debug("Access plugin " + key);
        
        if (plugins.containsKey(key)) {
            return (T) plugins.get(key);
        }
        
        IPlugin plugin = null;
        if (plugin == null && key.getSystem() != null && !key.getSystem().isEmpty() && key.getTypeName() != null && !key.getTypeName().isEmpty()) {
            plugin = findPluginForSuperType(key);
        }
        if (plugin == null) {
            plugin = plugins.get(CommandKey.getInstance(key.getCommandName(), key.getSystem(), "", ""));
        }
        if (plugin == null) {
            plugin = plugins.get(CommandKey.getInstance(key.getCommandName(), "", "", ""));
        }
        if (plugin == null) {
            throw new CfgRuntimeException("Plugin " + name.getName() + " not found for " + type);
        }
        log.debug("Plugin " + key + ":" + plugin.getClass().getName());
        return (T) plugin;
    }

    @Deprecated
    public <T extends IPlugin,C extends PluginInjector.PluginInjectionContext> T getPlugin(Class<T> name, EntityType type, PluginInjector.PluginValueProvider<C> parameterValueProvider, C parameterContext, String parameterName) throws CommandException 
    {
        // A value under the class name wins over one under parameterName; with neither, the plugin
        // comes from the registry for type.
        Object pluginConfig = null;
        if (parameterValueProvider.getValue(parameterContext, name.getName()) != null) {
            pluginConfig = parameterValueProvider.getValue(parameterContext, name.getName());
        } else if (parameterName != null && parameterValueProvider.getValue(parameterContext, parameterName) != null) {
            pluginConfig = parameterValueProvider.getValue(parameterContext, parameterName);
        }
        if (pluginConfig != null) {
            String className = "";
            if (pluginConfig instanceof CfgNode) {
                CfgNode cfgNode = (CfgNode) pluginConfig;
                CfgNode[] pluginDefinitions = cfgNode.getChildren("plugin");
                // A configuration node must contain exactly one plugin child, which is loaded with
                // a null key and not registered.
                if (pluginDefinitions.length != 1) {
                    throw new CfgRuntimeException("Parameter " + name.getName() + " needs exactly one subelement plugin");
                }
                try {
                    return (T) loadPlugin(pluginDefinitions[0], null);
                } catch (Exception e) {
                    throw new CommandException(e.getMessage(), e);
                }
            } else {
                // Any other value is taken as a class name: the class is built with its
                // no-argument constructor and injected with a null configuration, and configure is
                // not called.
                className = pluginConfig.toString();
                try {
                    Class pluginClass = ResourceLoader.getInstance().classForName(className);
                    T plugin = (T) pluginClass.newInstance();

                    PluginInjectors.PLUGIN.execute(new PluginPluginInjectionContext(plugin, null));

                    return plugin;
                } catch (Exception e) {
                    throw new CommandException(e);
                }
            }
        } else {
            if (type == null) {
                throw new CfgRuntimeException("Plugin " + name.getName() + " can not be resolved for ");
            }
            return getPlugin(name, type);
        }
    }
    
    public <C extends PluginInjector.PluginInjectionContext> boolean hasPlugin (Class pluginClassName, EntityType type, PluginInjector.PluginValueProvider<C> parameterValueProvider, C context, String parameterName)
    {
        // A parameter under either name counts as present without checking that it names a
        // loadable plugin.
        if (parameterValueProvider.getValue(context, pluginClassName.getName()) != null) {
            return true;
        }
        if (parameterValueProvider.getValue(context, parameterName) != null) {
            return true;
        }
        if (type == null) {
            return false;
        }
        try {
            // A missing registry entry shows up as CfgRuntimeException from getPlugin and is
            // turned into false.
            return getPlugin(pluginClassName, type) != null;
        }
        catch (CfgRuntimeException e) {
            return false;
        }
    }

    /**
     *
     * loadPlugin: <br>
     *
     * create an instance of given class and initialize it.</p>
     * @param key of command
     * @param commandCfg Cfg of a command definition
     * @return IPlugin
     * @throws ClassNotFoundException if command class is not known in any loaded jar file
     * @throws IllegalAccessException if command class can not be instantiated through its default constructor
     * @throws InstantiationException if command class can not be instantiated through its default constructor
     * @throws CommandException on error in configure() method
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    private IPlugin loadPlugin(CfgNode commandCfg, CommandKey key) throws ClassNotFoundException, IllegalAccessException, InstantiationException, CommandException, NoSuchMethodException, InvocationTargetException {
        // Only the name, system, type and class attributes are accepted on a plugin node.
        commandCfg.validateAttributes(new String[]{"name", "system", "type", "class"});
        String className = commandCfg.getAttribute("class");

        // Classes come through the current resourceLoader, so plugins loaded after reset use the
        // new loader.
        IPlugin	plugin		= (IPlugin) resourceLoader.classForName(className).getConstructor().newInstance();
        
        // Injection runs before configure, so injected values are already present when the plugin
        // reads its configuration.
        PluginInjectors.PLUGIN.execute(new PluginPluginInjectionContext(plugin, commandCfg));
        
        plugin.configure(commandCfg, key);
        return plugin;
    }

    /**
     * Enable / disable commands depending on the current selected entity
     * @param selection
     */
    public void enableCommands(EntitySelection selection) {
        // A running enabler takes the newest selection and loops once more, so rapid changes
        // coalesce and only the latest selection is processed; otherwise a new thread is started.
        if (enabler.isAlive()) {
            enabler.enable(selection);
        } else {
            enabler = new CommandEnabler(selection);
            enabler.start();
        }
    }

    /**
     * Returns a configured command object.
     * @param cmd to receive
     * @param perspective
     * @param sourceEntity
     * @param showResult
     * @return Command
     */
    public Command get(String cmd, String perspective, EntityHandle[] sourceEntity, boolean showResult) {
        // The command is resolved by the type of the first handle's entity; the whole array
        // becomes the selection with that first handle as the focus.
        if(sourceEntity == null) {
            throw new IllegalArgumentException("no source entities set");
        }

        if(sourceEntity.length <= 0) {
            throw new IllegalArgumentException("no source entities set");
        }

        com.valrotra.client.kernel.Command command	= get(cmd, sourceEntity[0].getEntity().getType(), perspective);

        CommandParameter	parameter	= command.getParameter();

        parameter.setSourceHandles(new EntitySelection(sourceEntity, sourceEntity[0]));
        // The flag is stored as the text "true" or "false".
        parameter.setParameter("show", Boolean.toString(showResult));

        return command;
    }

    /**
     * Register command to update selection listener.
     * @param command
     */
    public void registerCommand(Command command) {
        updateableCommandList.put(command, "");
    }

    /**
     * Identify the command type of the given entity.
     * @param commandTypes
     * @param entities entity to identify
     */
    EntityType getMatchingCommandType(EntityType[] commandTypes, EntityType[] entities) {
        // Scans entities in the outer loop and commandTypes in the inner one, returning the first
        // element of commandTypes for which matchesType holds, or null when none does.
        EntityType type	 = null;
        for (EntityType commandType : entities) {
            for (EntityType e : commandTypes) {
                if (matchesType(commandType, e)) {
                    return e;
                }
            }
        }
        return type;
    }

    /**
     * True when the first argument's system is empty, or when systems agree and its type is empty;
     * otherwise the server client decides by isSubType.
     */
    private boolean matchesType(EntityType commandtype, EntityType entityType) {
        if (commandtype.getSystem().equals("")) {
            return true;
        }
        if (commandtype.getSystem().equals(entityType.getSystem())) {
            if (commandtype.getType().equals("")) {
                return true;
            } else {
                return ServerApi.getClient().isSubType(commandtype, entityType).getValue();
            }
        }
        return false;
    }

    /**
     *
     * reset:</p><p>
     *
     * reset the whole command service.</p>
     * @param loader
     * @param translations
     */
    public void reset(ResourceLoader loader, Translations translations) {
        // The old loader loses its translations before the new one gets them; listeners, enabler
        // and command threads are not touched.
        if (resourceLoader != null) {
            resourceLoader.setTranslations(null);
        }
        commands = new Hashtable<>();
        plugins = new Hashtable<>();
        validCommandHistory = new HashMap<>();
        updateableCommandList = new WeakHashMap<>();
        resourceLoader = loader;
        resourceLoader.setTranslations(translations);
        this.translations = translations;
    }

    @Override
    public void stateChanged(Entity[] entity) {
        // Commands are re-enabled only when the entity currently in focus is among the changed
        // ones.
        if (SelectionContext.getInstance().getSelectedEntity() != null && Arrays.asList(entity).contains(SelectionContext.getInstance().getSelection().getSelection().getEntity())) {
            enableCommands(SelectionContext.getInstance().getSelection());
        }
    }

    @Override
    public void structureChanged(Entity[] entity) {
        // Structural changes are handled exactly like state changes.
        stateChanged(entity);
    }

    @Override
    public void entityRemoved(Entity iHandle) {
    }

    /**
     * One link of a shadowing chain: origin names where the definition came from, and override is
     * true when this entry shadows the next one as a repeated definition rather than through a
     * replace-merge entry.
     */
    private static class Entry {
    
        Command command;
        String origin;
        Entry shadows;
        boolean override;
        
        public Entry(Command command, String origin) {
            this.command = command;
            this.origin = origin;
        }
        
        public Entry(Command command, String origin, Entry shadows, boolean override) {
            this.command = command;
            this.override = override;
            this.origin = origin;
            this.shadows = shadows;
        }
    }

    /**
     * The thread is registered before it starts, so a waiter sees it from the moment it can run
     * and a removal by the thread cannot come before the put.
     */
    static void execute(CommandThread thread) {
        lock.lock();
        try{
            commandThreads.put(thread, "");
        }finally{
            lock.unlock();
        }
        thread.start();
    }

    /**
     * Runs at minimum priority; each pass refreshes command states and passes repeat while enable
     * keeps being called.
     */
    private class CommandEnabler extends Thread {

        EntitySelection selection = new EntitySelection();
        volatile boolean enableAgain = false;

        public CommandEnabler(EntitySelection selection) {
            this.selection = selection;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            do {
                // Stops once the user is logged out, without processing the pending selection.
                if (!Application.isLoggedIn()) {
                    return;
                }
                enableAgain = false;
                enableSelection(selection);

                try {
                    // The pause gives further selection changes time to arrive before deciding
                    // whether another pass is needed; an interrupt is only logged.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }

            } while (enableAgain);
        }

        /**
         * Called while the thread is alive; the volatile flag makes the run loop see the request
         * after its pause.
         */
        public void enable(EntitySelection selection) {
            this.selection = selection;
            this.enableAgain = true;
        }
    }

    private void enableSelection(EntitySelection selection) {
        // Locks the singleton, so passes started from different enabler threads do not interleave.
        synchronized (instance) {

            if (selection == null) {
                selection = new EntitySelection();
            }

            // Keys are copied first; if the weak map changes while iterating, the copy restarts
            // from scratch until one full pass succeeds.
            Iterator<Command> commandIterator = updateableCommandList.keySet().iterator();
            int i = 0;
            List<Command> commands = new ArrayList<Command>();
            while (commandIterator.hasNext()) {

                try {
                    commands.add(commandIterator.next());
                } catch (ConcurrentModificationException e) {
                    commands = new ArrayList<Command>();
                    commandIterator = updateableCommandList.keySet().iterator();
                }
            }
            commandIterator = commands.iterator();

            while (commandIterator.hasNext()) {
                Command command = commandIterator.next();
                try {
                    // The selection is handed to every command, including those skipped below for
                    // another perspective.
                    command.getMultiSelectionParameter(selection);
                    // Nur Commands, die in der aktuellen Perspective aktiv sind updaten!
                    if (!command.getCommandKey().getPerspective().isEmpty() && !command.getCommandKey().getPerspective().equals(Application.instance().getCurrentPerspectiveName())) {
                        continue;
                    }
                    command.updateAction();
                    // Counts only commands whose action was updated, for the debug message.
                    i++;
                } catch (Throwable e) {
                    // FIXME Weiter machen!!!
                    // Ursache finden und Fehler abfangen!!
                    log.error(e.getMessage(), e);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Command states updated (currently configured commands:" + i + ")");
            }
            // Listeners are copied so they may add or remove listeners while being notified.
            ArrayList<ICommandStateListener> list = new ArrayList<ICommandStateListener>(stateListeners.keySet());
            for (ICommandStateListener listener : list) {
                listener.updateCommandStates();
            }
        }
    }

    public static void addStateListener(ICommandStateListener listener) {
        stateListeners.put(listener, new Object());
    }

    public static void removeStateListener(ICommandStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Jobs and command threads are aborted except those of the calling thread, so a command may
     * abort all others without stopping itself.
     */
    public static void abortAllCommands() {

        // Cancel all running jobs except the one of the current thread
        Job[] jobs = Application.instance().getStatusContext().getJobsRunning();
        for (Job job : jobs) {
            try {
            	if(job.getThread()!=Thread.currentThread()){
            		log.info("Cancel Job " + job.getProgressMessage());
                    job.cancel();
            	}else{
            		if(log.isDebugEnabled()){
            			log.debug("Ignoring current Job " + job.getProgressMessage());
            		}
            	}

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        log.debug("Aborting "+commandThreads.keySet().size()+" pending command threads");

        // Works on a copy, so threads removing themselves during the abort do not disturb
        // iteration.
        Map<CommandThread,String> commandThreads = Collections.synchronizedMap(new HashMap<>(CommandFactory.commandThreads));
        Iterator<CommandThread> it = new HashSet<CommandThread>(commandThreads.keySet()).iterator();

        while (it.hasNext()) {
            try {
                CommandThread commandThread = it.next();

                if (!Thread.currentThread().equals(commandThread)) {
                    log.info("Aborting CommandThread "+commandThread.getCommand().getConfiguration().getDisplay());
                    // Each abort is requested through the command's context; an error for one
                    // thread is logged and the rest are still aborted.
                    commandThread.getCommand().getCommandContext().commandAbortExternal();
                } else {
                     if(log.isDebugEnabled()){
                    log.debug("Ignoring " + commandThread.getCommand().getConfiguration().getDisplay());
                     }
                }
            } catch (Throwable e) {
                log.error(e.getMessage(),  e);
            }
        }

        lock.lock();

        try{
        // The registry is replaced with an empty map and every waiter is woken, so
        // waitUntilAllCommandThreadsFinished returns without waiting for the aborted threads to
        // deregister.
        CommandFactory.commandThreads = Collections.synchronizedMap(new WeakHashMap<CommandThread,String>());
        commandThreadsModified.signalAll();
        }finally{
            lock.unlock();
        }

        // Running jobs are cleared from the status context after the abort requests were sent.
        Application.instance().getStatusContext().clearJobs();

        log.info("All commands aborted.");
    }

    public static Command createCommand(String name, Executable executable) {
        // The command gets a generic name-only key and is not stored in the commands table.
        return new Command(CommandKey.getInstance("Command", "", "", ""), name, executable);
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public Translations getTranslations() {
        // Without translations from reset, the global translator is used.
        return translations == null ? Translations.getTranslator() : translations;
    }

    /**
     * Wakes all waiters so each rechecks whether the registry has drained.
     */
    public static void removeFromCommandThreadList(CommandThread thread) {
        lock.lock();

        try{
            commandThreads.remove(thread);
            commandThreadsModified.signalAll();
        }finally{
            lock.unlock();
        }
    }

    public static void waitUntilAllCommandThreadsFinished() throws InterruptedException {
        lock.lock();

        boolean empty = false;

        try{

            while(!empty){
                // A command thread that waits is not counted, so it does not wait for itself: one
                // entry equal to the caller counts as empty.
                empty = commandThreads.isEmpty() || (commandThreads.size()==1 && commandThreads.containsKey(Thread.currentThread()));

                if(empty){
                    return;
                }else{
                    // Each deregistration wakes every waiter, so each one rechecks the registry.
                    commandThreadsModified.await();
                }
            }

        }finally{
            lock.unlock();
        }

    }
}
