package com.valrotra.tools.modules;

import com.valrotra.tools.FileUtils;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.IConfiguration;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager to handle modules. Modules must have unique names.
 */
public class ModuleManager {
	private static final Logger log = LoggerFactory.getLogger(ModuleManager.class);

	/**
	 * Lazily created; resetStaticInstance clears it so the next getInstance builds a fresh
	 * manager.
	 */
	private static ModuleManager instance;

	public static synchronized ModuleManager getInstance() {
		if (instance == null) {
			instance = new ModuleManager();
		}

		return instance;
	}

	private final Hashtable<String, Module> modules;
	private final Vector<ModulesListener> listeners;

	public ModuleManager() {
		modules = new Hashtable<String, Module>();
		listeners = new Vector<ModulesListener>();
	}

	public void add(Module module) {
		add(module, true);
	}

	/**
	 * Registers a new module. If a module with the same name is already registered, an exception is thrown.
	 *
	 * @param module the module to register
	 * @param info   if the addition should be logged
	 */
	public void add(Module module, boolean info) {
		// Names are unique; a second module with the same name is rejected, even if its path
		// differs.
		if (modules.containsKey(module.getName())) {
			throw new CfgRuntimeException(Translations.get("modules.exception.moduleAlreadyRegistered", module.toString(), modules.get(module.getName()).toString()));
		}

		if (info) {
			log.info("adding {}", module);
		}

		// Only the shared instance feeds modules into the global ResourceLoader; other managers
		// keep just their own map.
		if (this == instance) {
			module.configureResourceLoader(ResourceLoader.getInstance());
		}

		// Listeners are told only after the module is in the map, so they can look it up by name.
		modules.put(module.getName(), module);

		for (int i = 0; i < listeners.size(); i++) {
			ModulesListener listener = listeners.elementAt(i);

			listener.added(this, module);
		}
	}

	public boolean contains(String name) {
		return modules.containsKey(name);
	}

	public Module get(String name) {
		return modules.get(name);
	}

	public void remove(String name) {
		if (!contains(name)) {
			return;
		}

		// Fetched before removal so listeners still get the removed module.
		Module module = get(name);

		modules.remove(name);

		for (int i = 0; i < listeners.size(); i++) {
			ModulesListener listener = listeners.elementAt(i);

			listener.removed(this, module);
		}
	}

	public Vector<String> getModuleNames() {
		return new Vector<String>(modules.keySet());
	}

	/**
	 * Returns a configuration constructed from the requesed modules. Modules that are not registered yet are
	 * registered by name. Modules must not occur more than once in the list.
	 *
	 * @param modules                     list of modules
	 * @param forClient                   if client configurations should be loaded
	 * @param resolveRepositoryReferences resolve references to the repository
	 * @param useJDom                     if true JDom support is enabled
	 * @return The configuration
	 * @throws CfgException if a module cannot be registered or loaded
	 */
	public IConfiguration getConfiguration(String[] modules, boolean forClient, boolean resolveRepositoryReferences,
										   boolean useJDom) throws CfgException {
		return getConfiguration(modules, forClient, resolveRepositoryReferences, useJDom, true);
	}

	public IConfiguration getConfiguration(String[] modules, boolean forClient, boolean resolveRepositoryReferences,
										   boolean useJDom, boolean info) throws CfgException {
		return getConfiguration(modules, forClient, resolveRepositoryReferences, useJDom, info, null);
	}

	/**
	 * Returns a configuration constructed from the requesed modules. Modules that are not registered yet are
	 * registered by name. Modules must not occur more than once in the list.
	 *
	 * @param modules                     list of modules
	 * @param forClient                   if client configurations should be loaded
	 * @param resolveRepositoryReferences resolve references to the repository
	 * @param useJDom                     if true JDom support is enabled
	 * @param info                        if newly registered modules should be logged
	 * @param loadedConfiguration         if not null, no module configurations are loaded and this one is returned
	 * @return The configuration
	 * @throws CfgException if a module cannot be registered or loaded
	 */
	public IConfiguration getConfiguration(String[] modules, boolean forClient, boolean resolveRepositoryReferences,
										   boolean useJDom, boolean info, IConfiguration loadedConfiguration) throws CfgException {
		IConfiguration configuration = null;
		IConfiguration moduleConfiguration;

		// Tracks names from this call only, to reject a name listed twice in the array.
		ArrayList<String> loaded = new ArrayList<String>();

		for (String moduleName : modules) {
			if (loaded.contains(moduleName)) {
				throw new IllegalArgumentException("Module " + moduleName + " already registered: " + StringUtils.getReadableList(modules, ";"));
			}

			loaded.add(moduleName);

			if (!contains(moduleName)) {
				// Unknown names are registered as name-only modules, so this call changes manager
				// state even when loadedConfiguration is given.
				add(new Module(moduleName, null), info);
			}

			// With a preloaded configuration, modules are still registered but none is loaded or
			// merged.
			if (loadedConfiguration == null) {
				try {
					moduleConfiguration = get(moduleName).getConfiguration(forClient, useJDom);
				} catch (CfgRuntimeException e) {
					// A failing module is skipped and the rest still merge; only
					// CfgRuntimeException is caught, so CfgException stops the whole call.
					log.warn("adding '{}' failed (module config /main/config/...), cause: {}", moduleName, e.getMessage());

					continue;
				}

				// The first loaded configuration becomes the target and later ones merge into it,
				// so list order decides the merge order.
				if (configuration == null) {
					configuration = moduleConfiguration;
				} else {
					configuration.merge(moduleConfiguration);
				}
			}
		}

		if (loadedConfiguration != null) {
			return loadedConfiguration;
		} else {
			// Returns null when the list is empty or every module failed.
			if (resolveRepositoryReferences && configuration != null) {
				configuration.resolveReferences();
			}
			return configuration;
		}
	}

	public void reset() {
		modules.clear();

		for (int i = 0; i < listeners.size(); i++) {
			ModulesListener listener = listeners.elementAt(i);

			listener.resetted(this);
		}
	}

	public void addModulesListener(ModulesListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeModulesListener(ModulesListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sorted by name so callers see a stable order.
	 */
	public Module[] getModules() {
		Vector<String> moduleNames = getModuleNames();

		Collections.sort(moduleNames);

		Module[] modules = new Module[moduleNames.size()];

		for (int i = 0; i < moduleNames.size(); i++) {
			modules[i] = get(moduleNames.elementAt(i));
		}

		return modules;
	}

	public static void resetStaticInstance() {
		if (instance != null) {
			instance.reset();
		}

		instance = null;
	}

	/**
	 * modulePath is tried as given first, then relative to basePath; ".jar" picks file over
	 * directory checks.
	 */
	public static Module getModule(String basePath, String modulePath) throws CfgException {
		if (modulePath.endsWith(".jar")) {
			if (FileUtils.isReadableFile(new File(modulePath))) {
				return new Module(null, modulePath);
			} else {
				File file = new File(basePath, modulePath);

				if (FileUtils.isReadableFile(file)) {
					return new Module(null, file.getPath());
				}
			}
		} else {
			if (FileUtils.isReadableDirectory(new File(modulePath))) {
				return new Module(null, modulePath);
			} else {
				File file = new File(basePath, modulePath);

				if (FileUtils.isReadableDirectory(file)) {
					return new Module(null, file.getPath());
				}
			}
		}

		throw new CfgException(Translations.get("modules.exception.invalidOrUnreadableSource", modulePath));
	}
}
