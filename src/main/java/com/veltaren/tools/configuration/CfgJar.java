package com.veltaren.tools.configuration;

/**
 * In-memory image of a configuration jar: a tree of {@link CfgFile}s below one root directory.
 * Directories, streams and jar files are all packed into a CfgJar first (see
 * {@link _CfgTools#fillJar(CfgJar, java.io.InputStream)}), so the readers handle them the same way.
 */
public class CfgJar {

    private final String name;

    private final CfgFile root;

    public CfgJar(String name) {
        this.name = name;
        // The root directory carries the jar's name and has no content of its own; entries are
        // added below it.
        this.root = new CfgFile(name);
    }

    /**
     * @return the root directory; its children are the top level entries of the jar
     */
    public CfgFile getRoot() {
        return this.root;
    }

    public String getName() {
        return this.name;
    }
}
