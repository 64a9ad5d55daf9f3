/*
 * Writes a configuration tree to disk as XML, either the whole tree into one file or spread over a
 * directory tree. In directory mode each node writes its meta as _meta_.xml and its repositories
 * as separate files. Each child is then handled by the structure key in its meta: _directory_
 * children recurse into a subdirectory, and _file_ children become one XML file. All output goes
 * through a JAXP Transformer in UTF-8 with indentation, and failures are wrapped in CfgException.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Writer {
	private static final Logger log =
			LoggerFactory.getLogger(Writer.class);
	
	private Writer() {
	}


	private static void write(Document doc, OutputStream out)
			throws TransformerException {
		Properties outputProperties = new Properties();
		outputProperties.setProperty(OutputKeys.ENCODING, "UTF-8");
		outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		outputProperties.setProperty(OutputKeys.METHOD, "xml");
		outputProperties.setProperty(OutputKeys.INDENT, "yes");
		// Indent amount uses the Xalan-specific output property key.
		outputProperties.setProperty(
				"{http://xml.apache.org/xalan}indent-amount", "2");
		write(doc, out, outputProperties);
	}
	
	
	private static void writeFileNode(CfgNode node, File file)
			throws CfgException {
		OutputStream destination = null;
		try {
			destination = new FileOutputStream(file);
			BufferedOutputStream outputBuffer =
				new BufferedOutputStream(
					destination);
			Document document =
				CfgToXmlConverter.getXmlDocument(node, true);
			write(document, outputBuffer);
			// Closing the buffer flushes it; the finally block closes the underlying stream again
			// in case the conversion or write failed first.
			outputBuffer.close();
		}
		catch (Exception e) {
			throw new CfgException(node, "Unable to write node to file.", e);
		}
		finally {
			try {
				if (destination != null) {
					destination.close();
				}
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Returns the key of the meta child in the structure group, which writeDirectoryNode expects
	 * to be _directory_ or _file_; a child without meta or without such an entry throws.
	 */
	private static String getStructureInfo(CfgNode child) throws CfgException {
		if (child.getMeta() == null ||
				!CfgTools.hasChildFromGroup(child.getMeta(),
						_CfgTools.STRUCTURE_GROUP)) {
			throw new CfgException(child,
					"Is tagged neither as file nor as directory");
		}
		return
			_CfgTools.getChildFromGroup(child.getMeta(),
					_CfgTools.STRUCTURE_GROUP).getKey();
	}
	
	
	/**
	 * Returns the subdirectory named by the child's key and creates one level with mkdir if it is
	 * absent; an existing plain file with that name is an error.
	 */
	private static File descend(File directory, CfgNode child)
			throws CfgException {
		File subdirectory = new File(directory, child.getKey());
		if (FileUtils.isDirectory(subdirectory)) {
			return subdirectory;
		}
		else if (FileUtils.isFile(subdirectory)) {
			throw new CfgException(child, subdirectory +
					" is not a directory");
		}
		else {
			if (!subdirectory.mkdir()) {
				throw new CfgException(child, "Unable to create directory: " + 
						subdirectory);
			}
			return subdirectory;
		}
	}
	
	
	/**
	 * Each local repository entry is written from the global repository's child with the same key,
	 * preceded by its comments. The file name is the local repository's filekey attribute plus
	 * .xml.
	 */
	private static void writeRepository(File directory,
			RepositoryNode globalRepository, CfgNode localRepository)
					throws ParserConfigurationException, IOException,
					TransformerException {
		Document document = XmlUtils.buildDocument();
		Collection<CfgNode> entries = localRepository.getChildren();
		Element repositoryElement = document.createElement("repository");
		document.appendChild(repositoryElement);
		for (CfgNode e : entries) {
			CfgNode entry = globalRepository.getChild(e.getKey());
			CfgToXmlConverter.addComments(entry, document,
					repositoryElement, "_comments_");
			repositoryElement.appendChild(
				CfgToXmlConverter.get(entry, document));
		}
		CfgToXmlConverter.addComments(
				localRepository,
				document,
				repositoryElement,
				"_trailing_comments_");
		try (OutputStream out = new FileOutputStream(
				new File(directory, localRepository.getAttribute("filekey") +
						".xml"))) {
			write(document, out);
		}
	}
	
	
	private static void writeRepositories(File directory, CfgNode node)
			throws CfgException {
		CfgNode[] repositories = _CfgTools.getRepositories(node);
		RepositoryNode globalRepository = node.getRoot().getRepository();
		// The first failing repository aborts the rest, and the error is reported against the
		// directory node.
		for (CfgNode repository : repositories) {
			try {
				writeRepository(directory, globalRepository, repository);
			} catch (Exception e) {
				throw new CfgException(node, "Unable to write repository", e);
			}
		}
	}

	
	private static void writeDirectoryNode(File directory, CfgNode node)
			throws CfgException {
		if (node.getMeta() != null) {
			writeFileNode(node.getMeta(),
					new File(directory, "_meta_.xml"));
		}
		writeRepositories(directory, node);
		Collection<CfgNode> children = node.getChildren();
		for (CfgNode child : children) {
			String structureInfo = getStructureInfo(child);
			if (structureInfo.equals("_directory_")) {
				writeDirectoryNode(descend(directory, child), child);
			} else if (structureInfo.equals("_file_")){
				// A _remove_ meta child writes the shared removal node in place of the content.
				if (CfgTools.hasMetaChild(child, "_remove_")) {
					writeFileNode(
						_CfgTools.getFileRemovalNode(),
						new File(directory, child.getKey() + ".xml"));
				}
				else if (_CfgTools.getNonDynamicChildCount(child) == 1) {
					writeFileNode(
						_CfgTools.getFirstNonDynamicChild(child),
						new File(directory, child.getKey() + ".xml"));
				}
				else {
					throw new CfgException(child,
							"Node has wrong number of children for _file_");
				}
			} else {
				throw new CfgException(child,
						"Structure Key is invalid: " +
						structureInfo);
			}
		}
	}


	public static void write(CfgNode root, File destination)
			throws CfgException {
		// File mode is chosen first; a writable directory or any other destination is written as a
		// directory tree.
		if (writeToFile(destination)) {
			if (log.isDebugEnabled()) {
				log.debug("writing configuration tree to file {}", destination);
			}
			writeFileNode(root, destination);
		}
		else if (FileUtils.isWritableDirectory(destination)) {
			if (log.isDebugEnabled()) {
				log.debug("writing configuration tree to directory {}", 
						destination);
			}
			writeDirectoryNode(destination, root);
		} 
		else {
			writeDirectoryNode(destination, root);
		}

	}
	
	private static boolean writeToFile(File destination) {
	    // True for an existing writable file, or for a path that is not a writable directory but
	    // whose parent is one. So a not-yet-existing out/config.xml inside a writable out/ is
	    // written as a single file.
	    return (FileUtils.isWritableFile(destination)
	            || (!FileUtils.isWritableDirectory(destination)
	                && FileUtils.isWritableDirectory(destination.getParentFile())));
    }

    private static void write(Document doc, OutputStream out, 
			Properties outputProperties) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer xformer = factory.newTransformer();
		// Properties are applied only when present, otherwise the transformer's defaults are used.
		if (outputProperties != null && !outputProperties.isEmpty()) {
			xformer.setOutputProperties(outputProperties);
		}
		xformer.transform(new DOMSource(doc), new StreamResult(out));
	}
	
}
