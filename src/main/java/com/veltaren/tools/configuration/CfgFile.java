/*
 * Builds an in-memory tree of configuration files and directories. An object made with only a name
 * is a directory that takes children; one made with bytes is a file. A file's content is parsed on
 * first use into either a W3C DOM element or a JDOM document, and each result is cached
 * separately. Adding a child sets the child's path from the parent's current path.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class CfgFile {

    private static final Logger log = LoggerFactory.getLogger(CfgFile.class);

    private final String name;

    /**
     * True unless the byte-content constructor was used; add() does nothing on a file.
     */
    private boolean isDirectory = true;

    private byte[] content = null;

    private Element document = null;

    private Document doc = null;

    /**
     * Keeps child names in insertion order, which the Hashtable below does not; add() updates both
     * together.
     */
    private final Vector<String> filenames = new Vector<String>();

    private final Hashtable<String, CfgFile> files = new Hashtable<String, CfgFile>();

    private String path;

    public CfgFile(String name) {
        this.name = name;
        this.path = name;
    }

    public CfgFile(String name, byte[] content) {
        this.name = name;
        isDirectory = false;
        this.content = content;
        this.path = name;
    }

    public String toString() {
        return this.name;
    }

    public void add(CfgFile file) {
        if (!isDirectory) {
            return;
        }
        // A duplicate name replaces the earlier child in the map but is listed a second time in
        // filenames.
        this.files.put(file.name, file);
        this.filenames.add(file.name);
        // The path is fixed when the child is added: with parent path "conf" and child "a.xml" it
        // becomes "conf/a.xml". Grandchildren added to the child earlier keep their old paths.
        file.path = path + "/" + file.name;
    }

    public boolean contains(String name) {
        return this.files.containsKey(name);
    }

    public CfgFile get(String name) {
        return this.files.get(name);
    }

    public Collection<String> getFilenames() {
        return this.filenames;
    }

    public String getKey() {
        // Only files lose the .xml suffix, so "db.xml" gives "db", while a directory named
        // "db.xml" keeps its full name.
        if (!isDirectory && this.name.endsWith(".xml")) {
            return this.name.substring(0, this.name.length() - 4);
        }
        return this.name;
    }

    public Element getDocument() throws TransformerException {
        // Needs file content: on a directory the content is null, and the ByteArrayInputStream
        // constructor then throws NullPointerException.
        if (this.document == null) {
            try {
                this.document = XmlUtils.read(new ByteArrayInputStream(this.content));
            } catch (TransformerException e) {
                // Logs the path before rethrowing so the failing file can be found; the cache
                // stays null, so a later call tries to parse again.
                log.error("Failed to read file {}", getPath());
                throw e;
            }
        }
        return this.document;
    }

    public Document getJDomDocument() throws JDOMException, IOException {
        if (this.doc == null) {
            SAXBuilder builder = new SAXBuilder();
            try {
                this.doc = builder.build(new ByteArrayInputStream(this.content));
            } catch (JDOMException | IOException e) {
                log.error("Failed to read file {}", getPath());
                throw e;
            }
        }
        return this.doc;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isDirectory() {
        return this.isDirectory;
    }

    public String getName() {
        return this.name;
    }
}
