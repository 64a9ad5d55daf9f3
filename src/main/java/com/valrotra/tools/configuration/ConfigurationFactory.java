package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration.Configuration;
import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A factory to create {@link Configuration}s.
 */
public class ConfigurationFactory {
  /**
   * Only static factory methods create configurations, so instances are never built from this
   * class.
   */
  private ConfigurationFactory() {}
  /**
   * Private subclass that only forwards to Configuration, so every configuration handed out by
   * this factory is also an IConfiguration and Serializable.
   */
  private static class _Configuration extends Configuration implements IConfiguration, Serializable {
    public _Configuration(RootNode rootNode, String origin, boolean taskForcingReferenceResolvement) throws CfgException {
      super(rootNode, origin, taskForcingReferenceResolvement);
    }
  }

  /**
   * Creates a configuration from a given {@link File file}.
   * Known file endings are {@link IConfiguration#FILE .xml},
   * {@link IConfiguration#JAR .jar} and
   * {@link IConfiguration#DIRECTORY directory}.
   *
   * @param cfgFile The file to load.
   * @param useJDom If <code>true</code> {@link JDomReader} will read the file(s)
   *                otherwise {@link Reader} will do.
   * @return An {@link IConfiguration}.
   * @throws CfgException In case of an error during reading, i.e. if no file
   *                      with a known ending was given.
   */
  public static IConfiguration load(File cfgFile, boolean useJDom) throws CfgException {
    // Readable files are checked before directories; a readable file that ends in neither .xml nor
    // .jar falls through to the exception below.
    if (FileUtils.isReadableFile(cfgFile)) {
      if (cfgFile.getName().endsWith(".xml")) {
        // The origin is built as type, ":::", then the file, for example "file:::cfg/app.xml";
        // loaded configurations pass false for forcing reference resolution.
        return new _Configuration(useJDom ? JDomReader.readFile(cfgFile.getPath()) : Reader.readFile(cfgFile.getPath()),
                IConfiguration.FILE + ":::" + cfgFile, false);
      } else if (cfgFile.getName().endsWith(".jar")) {
        return new _Configuration(useJDom ? JDomReader.readJar(cfgFile.getPath()) : Reader.readJar(cfgFile.getPath()),
                IConfiguration.JAR + ":::" + cfgFile, false);
      }
    } else if (FileUtils.isReadableDirectory(cfgFile)) {
      // Directories are accepted whatever their name; the origin prefix is
      // IConfiguration.DIRECTORY.
      return new _Configuration(useJDom ? JDomReader.readDirectory(cfgFile.getPath()) : Reader.readDirectory(cfgFile.getPath()),
              IConfiguration.DIRECTORY + ":::" + cfgFile, false);
    }
    // Also reached for paths that are neither a readable file nor a readable directory, so a
    // missing path ends here as well.
    throw new CfgException("Unknown file to load : " + cfgFile.getPath());
  }

  /**
   * Creates a configuration from a given file name.
   * See {@link #load(File, boolean)} and {@link IConfiguration} for details.
   * If no readable file exists for the name, it is read as a jar.
   *
   * @param cfgFileName Valid file name to load.
   * @return An {@link IConfiguration}.
   * @throws CfgException In case of an error during reading, i.e. if no file
   *                      with a known ending was given.
   */
  public static IConfiguration load(String cfgFileName, boolean useJDom) throws CfgException {
    // Only names that exist and are readable go through load(File, boolean); any other name is
    // handed to readJar unchanged.
    File cfg = new File(cfgFileName);
    if (cfg.exists() && cfg.canRead()) return load(cfg, useJDom);
    // Fallback for names with no readable file, so a name that cannot be loaded fails inside
    // readJar rather than with "Unknown file to load".
    return new _Configuration(useJDom ? JDomReader.readJar(cfgFileName) : Reader.readJar(cfgFileName),
            IConfiguration.JAR + ":::" + cfgFileName, false);
  }

  /**
   * Reads a jar from a stream; jarName is used both by the reader and in the origin "jar:::" +
   * jarName.
   */
  public static IConfiguration load(InputStream jar, String jarName, boolean useJDom) throws CfgException {
    return new _Configuration(useJDom ? JDomReader.readJar(jar, jarName) : Reader.readJar(jar, jarName),
            IConfiguration.JAR + ":::" + jarName, false);
  }

  /**
   * Creates a configuration for the given root node.
   *
   * @param rootNode The rootNode this configuration is part of.
   * @param origin See {@link IConfiguration}.
   * @return An {@link IConfiguration}.
   * @throws CfgException If the configuration cannot be created.
   */
  public static IConfiguration get(RootNode rootNode, String origin) throws CfgException {
    // Configurations built from nodes in memory pass true for forcing reference resolution, unlike
    // those loaded from files.
    return new _Configuration(rootNode, origin, true);
  }

  /**
   * See {@link #get(RootNode, String)} for details.
   *
   * @param rootNode The rootNode this configuration is part of.
   * @return An {@link IConfiguration}.
   * @throws CfgException If the configuration cannot be created.
   */
  public static IConfiguration get(RootNode rootNode) throws CfgException {
    // Uses the fixed origin "RootNode".
    return get(rootNode, "RootNode");
  }

  /**
   * Returns an empty configuration.
   *
   * @param origin See {@link IConfiguration}
   * @return An {@link IConfiguration}.
   * @throws CfgException If the configuration cannot be created.
   */
  public static IConfiguration get(String origin) throws CfgException {
    // Builds an empty tree whose meta node already holds a "_directory_" child, matching the meta
    // layout the other get methods create.
    RootNode rootNode= new RootNode("root");
    MetaNode meta = new MetaNode("_meta_", rootNode);
    _CfgTools.getOrCreateChild(meta, "_directory_");
    rootNode.setMeta(meta);
    return new _Configuration(rootNode, origin, true);
  }

  /**
   * Creates a configuration from a name-tagged xml-structure.
   * See {@link #get(RootNode , String)} for details.
   *
   * @param cfgAsXml The content.
   * @param origin See {@link IConfiguration#getOrigin()}.
   * @return An {@link IConfiguration}.
   * @throws CfgException If the content cannot be read or the configuration
   *                      cannot be created.
   */
  public static IConfiguration get(String cfgAsXml, String origin) throws CfgException {
    RootNode rootNode = CfgTools.rootFromString(cfgAsXml);
    // The parsed content may already carry a meta node; it is reused, and "_directory_" is added
    // only if it is missing.
    MetaNode meta = _CfgTools.getOrCreateMeta(rootNode);
    _CfgTools.getOrCreateChild(meta, "_directory_");

    return new _Configuration(rootNode, origin, true);
  }

  /**
   * Creates a configuration from an array of name-tagged xml-structures.
   * See {@link #get(RootNode , String)} for details.
   *
   * @param template The array of contents.
   * @param origin See {@link IConfiguration#getOrigin()}.
   * @return An {@link IConfiguration}.
   * @throws CfgException If a content cannot be read or the configuration
   *                      cannot be created.
   */
  public static IConfiguration get(String[] template, String origin) throws CfgException {
    // The first entry creates the root and each later entry is merged into it, so array order
    // decides what each later entry is merged onto.
    RootNode rootNode = null;
    for (String cfgAsXml: template) {
      if (rootNode == null) {
        rootNode = CfgTools.rootFromString(cfgAsXml);
      } else {
        CfgTools.toRootFromString(rootNode, cfgAsXml);
      }
    }

    // An empty template leaves rootNode null at this point.
    MetaNode meta = _CfgTools.getOrCreateMeta(rootNode);
    _CfgTools.getOrCreateChild(meta, "_directory_");

    return new _Configuration(rootNode, origin, true);
  }

}
