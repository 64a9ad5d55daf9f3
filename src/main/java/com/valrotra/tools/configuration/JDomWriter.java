/*
 * Writes a configuration node tree to disk as XML. Each directory node becomes a file-system
 * directory. That directory holds an optional _meta_.xml, one XML file per repository, and, for
 * each child, either a subdirectory (recursed into) or a <key>.xml file, as chosen by the child's
 * structure tag in its meta. The public tree write first checks or creates the destination, then
 * optionally zips and cleans its existing contents, and only then writes. Every document goes
 * through the stream write with pretty formatting, and failures come back as CfgException naming
 * the node involved.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDomWriter
{
    private static final Logger log = LoggerFactory.getLogger(JDomWriter.class);

    private JDomWriter() {}

    // *******************************************************************************************
    // *** write output document to stream
    // *******************************************************************************************

    static void write(Document doc, OutputStream out, boolean omitDeclaration, String encoding) throws IOException {
        // Pretty format indents the element structure, while PRESERVE text mode keeps text content
        // exactly as stored, so values with leading, trailing or repeated whitespace round-trip
        // unchanged.
        Format format = Format.getPrettyFormat();
        format.setTextMode(Format.TextMode.PRESERVE);
        format.setOmitDeclaration(omitDeclaration);
        format.setEncoding(encoding);
        // The stream is passed in, so the caller opens and closes it: writeDocument closes it in
        // its finally block, writeRepository through try-with-resources.
        XMLOutputter outputter = new XMLOutputter(format);
        outputter.output(doc, out);
    }

    // *******************************************************************************************
    // *** Writing of configuration
    // *******************************************************************************************

    private static void writeFileNode(CfgNode node, File file) throws CfgException
    {
        Document document = JDomConverter.getXmlDocument(node, true, true);
        writeDocument(node, document, file);
    }

    private static void writeDocument(CfgNode node, Document document, File file) throws CfgException
    {
        BufferedOutputStream outputBuffer = null;
        try
        {
            // FileOutputStream truncates an existing file, so rewriting a node fully replaces the
            // old file content.
            FileOutputStream destination = new FileOutputStream(file);
            outputBuffer = new BufferedOutputStream(destination);
            write(document, outputBuffer, false, "UTF-8");
        }
        catch (Exception e)
        {
            // Any failure, from opening the file or from serialising, is wrapped with the node so
            // the message identifies which part of the tree could not be written.
            throw new CfgException(node, "Unable to write node to file.", e);
        }
        finally
        {
            // Closing the buffered stream flushes it. A failure while closing is only logged, so
            // it never replaces an exception already thrown from the try block.
            try
            {
                if (outputBuffer != null)
                    outputBuffer.close();
            }
            catch (IOException e)
            {
                log.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the key of the child's meta entry in the structure group, which writeDirectoryNode
     * expects to be "_directory_" or "_file_". A child with no meta, or with no entry in that
     * group, stops the whole write with an exception.
     */
    private static String getStructureInfo(CfgNode child) throws CfgException
    {
        if ((child.getMeta() != null) && (CfgTools.hasChildFromGroup(child.getMeta(), _CfgTools.STRUCTURE_GROUP)))
            return _CfgTools.getChildFromGroup(child.getMeta(), _CfgTools.STRUCTURE_GROUP).getKey();
        throw new CfgException(child, "Is tagged neither as file nor as directory");
    }

    /**
     * Returns the subdirectory named after the child's key, creating it if it is missing. A single
     * mkdir is enough because the parent directory already exists at this point. An existing plain
     * file with that name is an error rather than being replaced.
     */
    private static File descend(File directory, CfgNode child) throws CfgException
    {
        File subdirectory = new File(directory, child.getKey());
        if (FileUtils.isDirectory(subdirectory))
            return subdirectory;
        else if (FileUtils.isFile(subdirectory))
            throw new CfgException(child, subdirectory + " is not a directory");
        else if (!subdirectory.mkdir())
            throw new CfgException(child, "Unable to create directory: " + subdirectory);
        return subdirectory;
    }

    @SuppressWarnings("boxing")
    private static void writeRepository(File directory, RepositoryNode globalRepository, CfgNode localRepository) throws IOException
    {
        // Builds one <repository> document for a local repository. Its children only name entries:
        // each one is looked up by key in the global repository, whose entry supplies the
        // comments, the optional newline marker and the element itself. For example, local
        // children a and b emit the global entries a and b, in that order.
        Document document = new Document();
        Collection<CfgNode> entries = localRepository.getChildren();
        Element repositoryElement = new Element("repository");
        document.addContent(repositoryElement);
        for (CfgNode e : entries)
        {
            CfgNode entry = globalRepository.getChild(e.getKey());
            JDomConverter.addComments(entry, repositoryElement, "_comments_", true);
            JDomConverter.addNewLine(entry, repositoryElement, "_onl_");
            repositoryElement.addContent(JDomConverter.get(entry, true));
        }
        // Trailing comments and the closing newline marker of the local repository are added after
        // all the entries.
        JDomConverter.addComments(localRepository, repositoryElement, "_trailing_comments_", !JDomConverter.addNewLine(localRepository, repositoryElement, "_cnl_"));
        // The file is named from the repository's "filekey" attribute plus ".xml" and is placed
        // inside the directory being written.
        try (FileOutputStream out = new FileOutputStream(new File(directory, localRepository.getAttribute("filekey") + ".xml")))
        {
            write(document, out, false, "UTF-8");
        }
    }

    private static void writeRepositories(File directory, CfgNode node) throws CfgException
    {
        // Repositories are written one at a time. The first failure is rethrown against the
        // directory node, so any repositories after it are not written.
        CfgNode[] repositories = _CfgTools.getRepositories(node);
        RepositoryNode globalRepository = node.getRoot().getRepository();
        for (CfgNode repository : repositories)
            try
            {
                writeRepository(directory, globalRepository, repository);
            }
            catch (Exception e)
            {
                throw new CfgException(node, "Unable to write repository", e);
            }
    }

    private static void writeDirectoryNode(File directory, CfgNode node) throws CfgException
    {
        // _meta_.xml is written only when the node has meta and that meta converts to an element;
        // a failure is reported against the meta node.
        if (node.getMeta() != null)
        {
            Element metaElement = JDomConverter.getMetaElement(node.getMeta(), "_meta_", true);
            if (metaElement != null)
                writeDocument(node.getMeta(), new Document().addContent(metaElement), new File(directory, "_meta_.xml"));
        }
        // Repository files are written before any child, so they exist even if a later child
        // fails.
        writeRepositories(directory, node);
        Collection<CfgNode> children = node.getChildren();
        for (CfgNode child : children)
        {
            // Every child must carry a structure tag; one untagged child aborts the write of this
            // directory and of everything above it.
            String structureInfo = getStructureInfo(child);
            if (structureInfo.equals("_directory_"))
                writeDirectoryNode(descend(directory, child), child);
            else if (structureInfo.equals("_file_"))
            {
                // A file child marked "_remove_" in its meta is written with the shared
                // file-removal node instead of its own content. Otherwise it must have exactly one
                // non-dynamic child, which becomes the file's document. For example, a child "db"
                // with one such child produces db.xml; with zero or two, it throws.
                if (CfgTools.hasMetaChild(child, "_remove_"))
                    writeFileNode(_CfgTools.getFileRemovalNode(), new File(directory, child.getKey() + ".xml"));
                else if (_CfgTools.getNonDynamicChildCount(child) == 1)
                    writeFileNode(_CfgTools.getFirstNonDynamicChild(child), new File(directory, child.getKey() + ".xml"));
                else
                    throw new CfgException(child, "Node has wrong number of children for _file_");
            }
            else
                throw new CfgException(child, "Structure Key is invalid: " + structureInfo);
        }
    }

    @SuppressWarnings("boxing")
    public static void write(CfgNode root, File destination, boolean zipFirst, boolean cleanUp, boolean removeXmlOnly) throws CfgException
    {
        if (log.isDebugEnabled())
            log.debug("write ::: {} ::: {} ::: {} ::: {}", destination, zipFirst, cleanUp, removeXmlOnly);
        // If the destination is not a writable directory, it is either an existing file (an error)
        // or it gets created with its parents. A fresh directory has nothing to zip or clean,
        // hence the empty branch. An existing but unwritable directory also lands here: mkdirs
        // returns false for it and the call fails.
        if (!FileUtils.isWritableDirectory(destination))
            if (FileUtils.isFile(destination))
                throw new CfgException("Can't write to file " + destination);
            else if (!destination.mkdirs())
                throw new CfgException("Unable to created directory (structure) " + destination);
            else
                ;
        else
        {
            if (zipFirst)
                if (destination.list().length == 0)
                {
                    if (log.isDebugEnabled())
                        log.debug("Nothing to zip, directory is empty.");
                }
                else
                {
                    // Zipping needs a writable parent directory. The zip directory is ensured
                    // before the archive is written from the destination's path.
                    File parent = destination.getParentFile();
                    if (!FileUtils.isWritableDirectory(parent))
                        throw new CfgException("Parent is no writable directory");
                    try
                    {
                        FileUtils.ensureWritableDirectory(new File(FileUtils.getZipDirName(destination)));
                        FileUtils.zipDirectory(destination.getPath(), FileUtils.getZipFileName(destination));
                    }
                    catch (IOException e)
                    {
                        throw new CfgException("Unable to zip content", e);
                    }
                }
            try
            {
                // Cleanup runs whether or not zipping was requested, and removeXmlOnly is passed
                // through unchanged to FileUtils.cleanUp.
                if (cleanUp)
                    FileUtils.cleanUp(destination, removeXmlOnly, true);
            }
            catch (IOException e)
            {
                throw new CfgException("Unable to clear content", e);
            }
        }
        // The root's content is written directly into the destination itself, not into a
        // subdirectory named after the root.
        writeDirectoryNode(destination, root);
    }

    public static void write(IConfiguration configuration, File destination, boolean zipFirst, boolean cleanUp, boolean removeXmlOnly) throws CfgException
    {
        write(configuration.getRoot(), destination, zipFirst, cleanUp, removeXmlOnly);
    }

    public static void write(CfgNode node, File destination) throws CfgException
    {
        // Writes a single node as one XML file at the given path, with no directory structure,
        // repository files or meta file.
        writeFileNode(node, destination);
    }
}
