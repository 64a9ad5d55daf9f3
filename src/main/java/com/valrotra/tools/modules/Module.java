/*
 * Describes one module, known by name alone or by a path to a jar file or a directory, and checks
 * that path when it is built. The jar file name must start with the client or server prefix, and
 * the module name is what follows it. A directory must hold readable resources and client
 * subdirectories, and its own name is the module name. A given name must equal the derived one.
 * getConfiguration picks the loader from the path: a nested jar inside a local jar, a client or
 * server subdirectory, or a jar resource found by name.
 */
package com.valrotra.tools.modules;

import com.valrotra.tools.FileUtils;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ConfigurationFactory;
import com.valrotra.tools.configuration.IConfiguration;
import com.valrotra.tools.configuration.RootNode;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Module {
	private static final Logger log = LoggerFactory.getLogger(Module.class);

	private String name;
	private final String path;
	/**
	 * Guards configureResourceLoader, so a module adds its paths to a loader at most once per
	 * instance.
	 */
	private boolean resourceLoaderConfigured = false;

	public static final String CLIENTMODULE_PREFIX = "clientmodule_";
	public static final String SERVERMODULE_PREFIX = "servermodule_";

	/**
	 * Set only by validateLocalJar from the file name prefix; it stays false for directory and
	 * name-only modules.
	 */
	private boolean isClientJar = false;

	public Module(CfgNode node) throws CfgException {
		// Both attributes default to null, and validate decides whether that combination is
		// allowed.
		this(node.getAttribute("name", null), node.getAttribute("path", null));
	}

	public Module(String name, String path) throws CfgException {
		this.name = name;
		this.path = path;
		validate(path, name);
	}

	/**
	 * Example: path "/mods/clientmodule_sales.jar" with a null name gives jarName
	 * "clientmodule_sales" and module name "sales", sets isClientJar, and fills this.name with
	 * "sales". A given name "billing" fails with a name mismatch.
	 */
	private void validate(String path, String name) throws CfgException {
		if (name == null && path == null) {
			throw new CfgException(Translations.get("modules.exception.modulesMustHaveNameOrPath"));
		} else if (path == null) {
			// With a name and no path, no filesystem checks run.
			return;
		}

		File base = new File(path);
		String moduleName;

		// The jar branch needs both a readable file and the ".jar" suffix; any other path must be
		// a readable directory.
		if (!FileUtils.isReadableFile(base) || !path.endsWith(".jar")) {
			if (FileUtils.isReadableDirectory(base)) {
				moduleName = validateDirectory(path);
			} else {
				throw new CfgException(Translations.get("modules.exception.invalidOrUnreadableSource", path) + ":" + path);
			}
		} else {
			moduleName = validateLocalJar(path);
		}

		if (name == null) {
			this.name = moduleName;
		}

		// this.name is non-null here, because a missing name was filled just above.
		if (!this.name.equals(moduleName)) {
			throw new CfgException(Translations.get("modules.exception.nameMismatch", this.name, moduleName));
		}
	}

	private String validateLocalJar(String path) throws CfgException {
		File jarFile = new File(path);
		// Cutting off four characters is correct because validate only calls this for paths that
		// end in ".jar".
		String jarName = jarFile.getName().substring(0, jarFile.getName().length() - ".jar".length());
		String moduleName;

		if (jarName.startsWith(CLIENTMODULE_PREFIX)) {
			moduleName = jarName.substring(CLIENTMODULE_PREFIX.length());
			isClientJar = true;
		} else if (jarName.startsWith(SERVERMODULE_PREFIX)) {
			moduleName = jarName.substring(SERVERMODULE_PREFIX.length());
			isClientJar = false;
		} else {
			throw new CfgException(Translations.get("modules.exception.invalidOrUnreadableJar", path));
		}

		return moduleName;
	}

	/**
	 * The module name is the last path element, so "/mods/sales" gives "sales". Only the resources
	 * and client subdirectories are checked.
	 */
	private String validateDirectory(String path) throws CfgException {
		File base = new File(path);

		checkForAccess(path, "resources");
		checkForAccess(path, "client");

		return base.getName();
	}

	private static void checkForAccess(String path, String child) throws CfgException {
		File file = new File(path, child);

		if (!FileUtils.isReadableDirectory(file)) {
			throw new CfgException(Translations.get("modules.exception.invalidOrUnreadableDirectory", file.getPath()));
		}
	}

	@Override
    public String toString() {
		if (isJar()) {
			return "Module[name = " + name + ", jar = " + path + (isClientJar ? ", client" : ", server") + "]";
		} else if (isLocal()) {
			return "Module[name = " + name + ", path = " + path + "]";
		} else {
			return "Module[name = " + name + "]";
		}
	}

	public String getName() {
		return name;
	}

	public String getName(boolean client) {
		// For example, "sales ::: client".
		return getName() + " ::: " + (client ? "client" : "server");
	}

	public String getPath() {
		return path;
	}

	/**
	 * The prefix of the jar must match the requested side. Then the outer jar is added to a fresh
	 * loader, and the nested jar is read from it, for example "server_sales.jar" for the server
	 * side of "sales".
	 */
	private IConfiguration loadConfigurationFromLocalJar(boolean forClient, boolean useJDom) throws CfgException {
		if (forClient && !isClientJar) {
			throw new CfgException(Translations.get("modules.exception.unableToLoadClientConfigFromJar", path));
		}
		if (!forClient && isClientJar) {
			throw new CfgException(Translations.get("modules.exception.unableToLoadServerConfigFromJar", path));
		}

		ResourceLoader loader = new ResourceLoader();

		FileUtils.addToResourceLoader(loader, new File(path));

		String jarName = (forClient ? "" : "server_") + name + ".jar";
		InputStream jarInputStream = loader.getResourceLoader().getResourceAsStream(jarName);

		if (jarInputStream == null) {
			throw new CfgException(Translations.get("modules.exception.unableToAccessConfigJar", jarName, path));
		} else {
			return ConfigurationFactory.load(jarInputStream, path + ":" + jarName, useJDom);
		}

	}

	private IConfiguration loadConfigurationFromJar(boolean forClient, boolean useJDom) throws CfgException {
		// Name-only modules resolve the same nested jar name, "<name>.jar" or "server_<name>.jar",
		// through ConfigurationFactory without any specific file.
		return ConfigurationFactory.load((forClient ? "" : "server_") + name + ".jar", useJDom);
	}

	private IConfiguration loadConfigurationFromDir(boolean forClient, boolean useJDom) throws CfgException {
		try {
			return ConfigurationFactory
					.load(new File(path, forClient ? "client" : "server")
							.getCanonicalPath(), useJDom);
		} catch (IOException e) {
			String mode = forClient ? "client" : "server";
			throw new CfgException(Translations.get("modules.exception.unableToLoadLocalConfiguration", mode), e);
		}
	}

	public boolean isLocal() {
		return path != null;
	}

	public boolean isJar() {
		// Only the suffix is checked, so every jar module is also local.
		return isLocal() && path.endsWith(".jar");
	}

	public RootNode getRoot(boolean forClient, boolean useJDom) throws CfgException {
		return getConfiguration(forClient, useJDom).getRoot();
	}

	public IConfiguration getConfiguration(boolean forClient, boolean useJDom) throws CfgException {
		// isJar must be tested before isLocal, since a jar path also satisfies isLocal.
		if (isJar()) {
			return loadConfigurationFromLocalJar(forClient, useJDom);
		}
		if (isLocal()) {
			return loadConfigurationFromDir(forClient, useJDom);
		} else {
			return loadConfigurationFromJar(forClient, useJDom);
		}
	}

	/**
	 * A jar is added as one file. A directory adds its own path, with the true flag, and its
	 * resources subdirectory. Name-only modules add nothing but are still marked as configured.
	 */
	public void configureResourceLoader(ResourceLoader resourceLoader) {
		if (!resourceLoaderConfigured) {
			if (isJar()) {
				FileUtils.addToResourceLoader(resourceLoader, new File(path));
			} else if (isLocal()) {
				FileUtils.addToResourceLoader(resourceLoader, path, true);
				FileUtils.addToResourceLoader(resourceLoader, new File(path, "resources"));
			}

			resourceLoaderConfigured = true;
		}
	}

	/**
	 * A null path returns false without building anything. Otherwise a throwaway Module with a
	 * null name runs the full validation, and any CfgException means the path is invalid.
	 */
	public static boolean isValidModulePath(String path, boolean logException) {
		if (path == null) {
			return false;
		}

		try {
			// ignore return-value
			new Module(null, path);

			return true;
		} catch (CfgException e) {
			if (logException) {
				log.warn("{} is no valid module path", path, e);
			}

			return false;
		}
	}
}
