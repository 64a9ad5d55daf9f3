package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration.CfgFile;
import com.veltaren.tools.configuration.CfgJar;
import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.XmlUtils;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Reader is responsible to translate XML, which could be either contained in files or contained in a String, into a configuration tree.
 */
public class Reader
{

	private static final Logger log = LoggerFactory.getLogger(Reader.class);

	/**
	 * Default private constructor which prevents instantiation of this class.
	 */
	private Reader()
	{
	}



	/**
	 * Reads configuration information from the specified directory.
	 *
	 * @param path the path of the directory
	 * @throws CfgException if reading the configuration information failed
	 * @return a new configuration tree containing the configuration information
	 */
	public static RootNode readDirectory(String path) throws CfgException
	{
		// The guard skips the logging call entirely when debug output is disabled.
		if(log.isDebugEnabled()) { log.debug("reading configuration info from directory {}", path); }

		File file = new File(path);

		CfgJar jar = new CfgJar(path);
		// The directory is first packed into an in-memory CfgJar, so directories, streams and jar
		// files all go through the same readJar path.
		_CfgTools.fillJar(jar, file, path);
		return readJar(jar, "directory", path);
	}



	/**
	 * Reads a configuration jar from the specified input stream.
	 *
	 * @param istream the input stream
	 * @param name the name of the jar
	 * @throws CfgException if reading the configuration information failed
	 * @return a new configuration tree containing the configuration information
	 */
	public static RootNode readJar(InputStream istream, String name) throws CfgException
	{
		if(log.isDebugEnabled()) { log.debug("reading configuration info from {} (stream)", name); }

		CfgJar jar = new CfgJar(name);
		_CfgTools.fillJar(jar, istream);
		return readJar(jar, "jar", name);
	}



	/**
	 * Reads a configuration jar from the specified file.
	 *
	 * @param filename the name of the jar file
	 * @throws CfgException if reading the configuration information failed
	 * @return a new configuration tree containing the configuration information
	 */
	public static RootNode readJar(String filename) throws CfgException
	{
		if(log.isDebugEnabled()) { log.debug("reading configuration info from {}", filename); }

		CfgJar jar = new CfgJar(filename);
		URL url;
		try {
			// The name is resolved through ResourceLoader, so it may point to a classpath resource
			// as well as a file.
			url = ResourceLoader.getInstance().getResourceUrl(filename);
		} catch(MalformedURLException e) {
			throw new CfgException(Translations.get("configuration.reader.read_jar.exception"), e);
		}

		_CfgTools.fillJar(jar, url);
		return readJar(jar, "jar", filename);
	}



	/**
	 * Reads XML data from a file.
	 *
	 * @param filename the name of the file
	 * @throws CfgException if reading the contents of the file failed
	 * @return a new configuration tree containing the data
	 */
	public static RootNode readFile(String filename) throws CfgException
	{
		// A single file is wrapped in a jar as well, so it gets the same root node and origin
		// recording as a directory.
		return readJar(_CfgTools.getJar(filename), "file", filename);
	}



	/**
	 * Reads a jar into a config node tree.
	 *
	 * @param cfgJar the jar to be read
	 * @param originType the origin type
	 * @param origin the origin
	 * @return the root node of the new configuration tree
	 * @throws CfgException if reading the jar failed
	 */
	private static RootNode readJar(CfgJar cfgJar, String originType, String origin) throws CfgException
	{
		RootNode rootNode = getRoot(origin, cfgJar.getRoot());
		// The origin is recorded after the whole tree is built, so it covers the complete result.
		_CfgTools.recordOrigin(rootNode, originType, origin);
		return rootNode;
	}



	/**
	 * Reads XML which is contained in a String.
	 *
	 * @param contents the XML string
	 * @throws CfgException if reading the data failed
	 * @return a new configuration tree containing the data
	 */
	public static RootNode readString(String contents) throws CfgException
	{
		Element element;
		try {
			element = XmlUtils.read(new StringReader(contents));
		} catch(TransformerException e) {
			// The original TransformerException is kept as the cause.
			throw new CfgException("ERROR DURING XML PARSE", e);
		}
		// A string has no file structure, so no "_directory_" or "_file_" structure information is
		// set on this root.
		RootNode root = new RootNode("root");

		// Index 0 becomes the origin suffix of the top element, ".|:0".
		read(element, root, 0);
		return root;
	}



	/**
	 * Reads XML data from a {@link CfgFile}.
	 *
	 * @param cfgFile the given <code>CfgFile</code>
	 * @param parent a CfgNode
	 * @throws CfgException if reading the contents of the <code>CfgFile</code> failed
	 */
	private static void read(CfgFile cfgFile, CfgNode parent) throws CfgException
	{
		if(cfgFile.isDirectory()) {
			readDirectory(cfgFile, parent);
		} else {
			readFile(cfgFile, parent);
		}
	}



	/**
	 * Reads XML data from a {@link CfgFile} that represents a directory.
	 *
	 * @param cfgFile the <code>CfgFile</code>
	 * @param parent a CfgNode
	 * @throws CfgException if reading the contents of the <code>CfgFile</code> failed
	 */
	private static void readDirectory(CfgFile cfgFile, CfgNode parent) throws CfgException
	{
		Collection<String> filenames = cfgFile.getFilenames();
		for(String filename : filenames) {
			// "_meta_.xml" holds the directory's meta information, which getMeta(CfgFile) reads
			// separately, so it must not become a child node.
			if(filename.equals("_meta_.xml")) { continue; }
			CfgFile subfile = cfgFile.get(filename);
			CfgNode node = getNode(subfile, parent);
			// An ignored node has already been built with this parent; clearing the parent
			// detaches it so it never enters the tree.
			if(node.getMeta() != null && Getter.getBooleanAttribute(node.getMeta(), "ignore", false)) {
				node.setParent(null);
			} else {
				// Only files with a "repository" child are repository files; their contents go to
				// the global repository instead of this directory.
				if(!subfile.isDirectory() && node.hasChild("repository")) {
					addToRepository(subfile, node, parent);
				} else {
					CfgTools.add(node, parent);
				}
			}
		}
	}



	/**
	 * Assuming that the given file is from the repository, a new {@link CfgNode node} for the repository is constructed and added to its parent
	 * node <code>parent</code>.
	 *
	 * @param parent the parent node
	 * @param repositoryFile the repository file
	 * @return the result node
	 * @throws CfgException if creating the repository node failed
	 */
	private static CfgNode getNodeForRepositoryFile(CfgNode parent, CfgFile repositoryFile) throws CfgException
	{
		// One "_repositories_" meta child is shared per parent, and each repository file adds its
		// own "repository" entry to it.
		CfgNode repositoriesNode = CfgTools.getOrCreateMetaChild(parent, "_repositories_");
		CfgNode repositoryNode = new ListNode("repository", repositoriesNode);
		CfgTools.add(repositoryNode, repositoriesNode);
		String name = repositoryFile.getName();
		/* Remove ".xml" */
		repositoryNode.setAttribute("filekey", name.substring(0, name.length() - 4));
		return repositoryNode;
	}



	/**
	 * Adds the given repository nodes form the given repository file to the global repository.
	 *
	 * @param repositoryFile the repository file
	 * @param node the repository node of the file
	 * @param parent the parent of the node
	 * @throws CfgException if adding the nodes to the global repository failed
	 */
	private static void addToRepository(CfgFile repositoryFile, CfgNode node, CfgNode parent) throws CfgException
	{
		CfgNode repositoryMetaNode = getNodeForRepositoryFile(parent, repositoryFile);

		// The repository content is taken to be the file node's first child.
		CfgNode localRepository = node.getChildAt(0);

		// Move trailing comments from the local repository to the "_meta_" information above
		_CfgTools.addComments(_CfgTools.getComments(localRepository, "_trailing_comments_"), repositoryMetaNode, "_trailing_comments_");

		CfgNode globalRepository = parent.getRoot().getRepository();
		// The children are copied first because removing them from localRepository while iterating
		// over its live list would break the loop.
		Vector<CfgNode> children = new Vector<>(localRepository.getChildren());
		for(CfgNode child : children) {

			/* Meta node referencing the moved node:
			 *
			 *    repository {
			 *        <refid1>
			 *        ...
			 *    }
			 */

			CfgTools.add(new ListNode(_CfgTools.getRepositoryRefId(child), repositoryMetaNode), repositoryMetaNode);

			/* The origin is set explicitly before the node is moved into the global repository. */
			child.setOrigin(Getter.getOrigin(child));

			// The child is removed before it is added, so it never has two parents.
			localRepository.removeChild(child);

			CfgTools.add(child, globalRepository);
		}

		node.removeChild(localRepository);
		// The emptied file node is detached and never added to the directory.
		node.setParent(null);
	}



	/**
	 * adds a node from cfgFile to its parent
	 *
	 * @param cfgFile CfgFile the file for making a node
	 * @param parent the Parent node
	 * @throws CfgException if adding the node to its parent failed
	 */
	private static void readFile(CfgFile cfgFile, CfgNode parent) throws CfgException
	{
		CfgTools.add(getNode(cfgFile, parent), parent);
	}



	/**
	 * Reads XML data from an {@link Element}.
	 *
	 * @param element the XML element
	 * @param parent a CfgNode
	 * @param index the position of the element among its sibling elements
	 * @throws CfgException if reading the contents of the XML element failed
	 */
	private static void read(Element element, CfgNode parent, int index) throws CfgException
	{
		CfgNode node = getNode(element, parent);
		CfgTools.add(node, parent);
		// The origin records the element's position among its element siblings, for example ".|:2"
		// for the third child element.
		node.setOrigin(".|:" + index);

		Element[] children = getElements(element);

		for(int i = 0; i < children.length; i++) {

			// Meta elements were already read into the node's meta by getNode, so they are skipped
			// here to avoid treating them twice. The index i still counts them.
			if(!isMetaElement(children[i])) {
				read(children[i], node, i);
			}
		}

		// trailing comments are added after the children
		addComments(getTrailingComments(element), node, true);
	}



	/**
	 * Constructs the root node of the new tree whose content is given in <code>file</code>.
	 *
	 * @param origin the origin
	 * @param file the CfgFile
	 * @return the new root node
	 * @throws CfgException if reading the CfgFile failed
	 */
	private static RootNode getRoot(String origin, CfgFile file) throws CfgException
	{
		// A meta parse failure is rethrown with the path so the failing directory can be
		// identified.
		MetaNode meta;
		try {
			meta = getMeta(file);
		} catch(CfgException e) {
			throw new CfgException(Translations.get("configuration.nodefactory.meta.parse.exception", file.getPath()), e);
		}
		RootNode rootNode = new RootNode("root");
		rootNode.setOrigin(origin);
		initializeDirectory(file, rootNode, meta);
		return rootNode;
	}



	/**
	 * Returns the type of the specified meta node. If no type information is
	 * provided, the specified default type is returned.
	 *
	 * @param meta the meta node or <code>null</code>
	 * @param defaultType the type to use when no type information is contained
	 *   in the specified meta node
	 * @return the type
	 */
	private static String getTypeInfo(MetaNode meta, String defaultType)
	{
		// A null meta, meaning there is no meta information, falls back to the caller's default
		// type.
		if(meta == null) { return defaultType; }

		// Try to use type information to create appropriate node
		CfgNode typeInfo = _CfgTools.getChildFromGroup(meta, _CfgTools.TYPE_GROUP);
		// An explicit type wins over structure: the type's key itself is used as the node type.
		if(typeInfo != null) { return typeInfo.getKey(); }

		// Use structure information as a fallback
		CfgNode structureInfo = _CfgTools.getChildFromGroup(meta, _CfgTools.STRUCTURE_GROUP);
		if(structureInfo == null) { return defaultType; }

		// Structure "_file_" maps to "_list_"; any other structure, "_directory_" for example,
		// maps to "_map_".
		return structureInfo.getKey().equals("_file_") ? "_list_" : "_map_";
	}



	/**
	 * Reads a CfgNode-tree from <code>cfgFile</code>
	 *
	 * @param cfgFile the file to read from
	 * @param parent a CfgNode
	 * @throws CfgException if the file could not be read or the node could not be created
	 * @return a CfgNode
	 */
	private static CfgNode getNode(CfgFile cfgFile, CfgNode parent) throws CfgException
	{
		CfgNode result;
		if(cfgFile.isDirectory()) {
			MetaNode meta;
			try {
				meta = getMeta(cfgFile);
			} catch(CfgException e) {
				throw new CfgException(parent, Translations.get("configuration.nodefactory.meta.parse.exception", cfgFile.getPath()), e);
			}
			// A directory defaults to a map node and a file defaults to a list node; the meta can
			// override both.
			result = _CfgTools.getNode(getTypeInfo(meta, "_map_"), cfgFile.getKey(), parent, null);
			initializeDirectory(cfgFile, result, meta);
		} else {
			Element document = getDocument(cfgFile, parent);
			MetaNode meta = null;
			try {
				MetaNode rootMeta = getMeta(document, true);
				// In a file, only the meta inside "_file_node_" describes the file node itself;
				// other root meta is left out here.
				if(rootMeta != null && rootMeta.hasChild("_file_node_")) {
					CfgNode fileNode = rootMeta.getChild("_file_node_");
					meta = fileNode.getMeta();
					// The meta is detached from "_file_node_" before being reattached, so it is
					// never owned by two nodes.
					fileNode.setMeta(null);
				}
			} catch(CfgException e) {
				throw new CfgException(parent, Translations.get("configuration.nodefactory.meta.parse.exception", cfgFile.getPath()), e);
			}
			result = _CfgTools.getNode(getTypeInfo(meta, "_list_"), cfgFile.getKey(), parent, null);
			if(meta != null) {
				result.setMeta(meta);
				// The meta's parent is set by hand here; initializeDirectory only calls setMeta
				// and does not set the parent.
				meta.setParent(result);
			}

			// Structure information must be set before reading, so a conflicting structure group
			// fails before any children are added.
			setStructureInformation(result, cfgFile);

			read(document, result, 0);
		}
		return result;
	}



	/**
	 * Sets the necessary structure information and reads children and properties
	 * from <code>cfgFile</code> into directoryNode.
	 *
	 * @param directoryNode a CfgNode
	 * @param cfgFile the <code>CfgFile</code> to read from
	 * @param meta a MetaNode
	 * @throws CfgException if the <code>cfgFile</code> could not be read
	 */
	private static void initializeDirectory(CfgFile cfgFile, CfgNode directoryNode, MetaNode meta) throws CfgException
	{
		if(meta != null) {
			directoryNode.setMeta(meta);
		}

		// Any meta given is attached first, so conflicting structure information in it raises an
		// exception here.
		setStructureInformation(directoryNode, cfgFile);

		read(cfgFile, directoryNode);
	}



	/**
	 * Stores the structure information of the node in its meta node.<br>
	 * If the node already has the necessary structure information, it is not
	 * overwritten.
	 *
	 * @param node a {@link CfgNode}
	 * @param cfgFile a {@link CfgFile}
	 * @throws CfgException if a node already has structure information
	 */
	private static void setStructureInformation(CfgNode node, CfgFile cfgFile) throws CfgException
	{
		// An existing matching structure key is left as it is, so running this twice is harmless.
		MetaNode meta = _CfgTools.getOrCreateMeta(node);
		String structureKey = cfgFile.isDirectory() ? "_directory_" : "_file_";
		if(!meta.hasChild(structureKey) && CfgTools.hasChildFromGroup(meta, _CfgTools.STRUCTURE_GROUP)) {
			// The message here is the translation key itself; it is not passed through
			// Translations.get.
			throw new CfgException("configuration.nodefactory.invalid_structure_information.exception");
		}
		_CfgTools.getOrCreateChild(meta, structureKey);
	}



	/**
	 * Extracts meta node from {@link CfgFile}.
	 *
	 * @param cfgFile a {@link CfgFile}
	 * @throws CfgException if extracting the meta node failed
	 * @return the extracted meta node or <code>null</code> if the {@link CfgFile} contains no meta node
	 */
	private static MetaNode getMeta(CfgFile cfgFile) throws CfgException
	{
		Collection<String> filenames = cfgFile.getFilenames();
		if(!filenames.contains("_meta_.xml")) { return null; }
		// The parse needs some parent; a throw-away MetaNode is used, and the result is found
		// under its "_meta_" child.
		CfgNode dummyParent = new MetaNode("_meta_");
		read(cfgFile.get("_meta_.xml"), dummyParent);
		// The file's root node sits at index 0 under "_meta_"; its meta is the directory's meta
		// information.
		CfgNode root = dummyParent.getChild("_meta_").getChildAt(0);
		MetaNode meta = root.getMeta();
		// The meta is detached from the throw-away tree so it can be attached to the real node.
		root.setMeta(null);
		return meta;
	}



	/**
	 * Checks, if <code>node</code> is allowed to get another child from a particular group.
	 * Throws an exception if the new child belongs to a particular group and
	 * there is already a child from this group.
	 *
	 * @param node the node to check
	 * @param childKey the key of a new child
	 * @param groupKeys the keys for the group
	 * @throws CfgException if the new child should not be attached
	 */
	private static void checkGroup(CfgNode node, String childKey, String[] groupKeys) throws CfgException
	{
		// A second key from the same group (merger, type or structure) is rejected, so each group
		// holds at most one entry.
		if(_CfgTools.isInGroup(childKey, groupKeys) && CfgTools.hasChildFromGroup(node, groupKeys)) {
			throw new CfgException(Translations.get("configuration.nodefactory.group.already_contained.exception", childKey, _CfgTools.getChildFromGroup(node, groupKeys).getKey()));
		}
	}



	/**
	 * returns the meta information contained in the meta child elements of an {@link Element}
	 *
	 * @param cfgElement the XML element
	 * @param forFileNode a boolean; if <code>true</code> only <i>_file_node_</i> meta elements are read,
	 *            otherwise all meta elements except <i>_file_node_</i>
	 * @throws CfgException if reading result from the extracted MetaNode failed
	 * @return MetaNode, or <code>null</code> if no matching meta element was found
	 */
	private static MetaNode getMeta(Element cfgElement, boolean forFileNode) throws CfgException
	{
		MetaNode meta = null;

		Element[] children = getElements(cfgElement);
		for(int i = 0; i < children.length; i++) {
			if(isMetaElement(children[i])) {
				if(!forFileNode && children[i].getNodeName().equals("_file_node_")) {
					// _FILE_NODE_ CONSTRUCTS ARE ONLY READ WHEN LOOKING FOR FILE NODE META INFORMATION
					continue;
				}
				if(forFileNode && !children[i].getNodeName().equals("_file_node_")) {
					// WHEN LOOKING FOR FILE NODE CONSTRUCTS, ONLY _FILE_NODE_ META ELEMENTS QUALIFY
					continue;
				}
				// The MetaNode is created only on the first match, so null means no matching meta
				// element was found.
				if(meta == null) { meta = new MetaNode("_meta_"); }
				// PERFORM CHECKS FOR CORRECTNESS OF THE META SYNTAX
				checkGroup(meta, children[i].getNodeName(), _CfgTools.MERGER_GROUP);
				checkGroup(meta, children[i].getNodeName(), _CfgTools.TYPE_GROUP);
				checkGroup(meta, children[i].getNodeName(), _CfgTools.STRUCTURE_GROUP);
				// The element index i keeps counting skipped meta elements, so the origin indexes
				// match those used by read().
				read(children[i], meta, i);
			}
		}

		return meta;
	}



	/**
	 * Reads a CfgNode-tree from an {@link Element}
	 *
	 * @param cfgElement the XML element from which the reading process starts
	 * @param parent a CfgNode
	 * @throws CfgException if reading meta nodes failed or the node could not be created
	 * @return a CfgNode
	 */
	private static CfgNode getNode(Element cfgElement, CfgNode parent) throws CfgException
	{
		MetaNode meta;
		try {
			meta = getMeta(cfgElement, false);
		} catch(CfgException e) {
			throw new CfgException(parent, Translations.get("configuration.nodefactory.meta.parse.exception", cfgElement.getNodeName()), e);
		}

		CfgNode result;

		result = _CfgTools.getNode(getTypeInfo(meta, "_list_"), cfgElement.getNodeName(), parent);

		if(meta != null) { result.setMeta(meta); }

		// For a file node, the meta of its root element replaces any meta set just above.
		if(CfgTools.isFileNode(result)) {

			adjustFileNodeMeta(cfgElement, result);

		}

		setAttributesForNode(result, cfgElement);

		if(XmlUtils.isTextNode(cfgElement)) {

			String value = getNodeText(cfgElement);

			// An empty trimmed text leaves the value unset instead of setting it to "".
			if(!value.isEmpty()) { result.setValue(value); }
		}

		// Only comments directly above the element are attached as "_comments_"; the search stops
		// at the previous element.
		addComments(getImmediatelyPrecedingComments(cfgElement), result, false);

		return result;
	}



	/**
	 * Transfer the meta node, which is assumed to be at the top level of the top Element, directly to the meta node of the resultNode. If no meta node is
	 * found, it is assumed, that no such is present.
	 *
	 * @param cfgElement an Element
	 * @param resultNode a CfgNode
	 * @throws CfgException if reading the file root element from the extracted XML element failed
	 */
	private static void adjustFileNodeMeta(Element cfgElement, CfgNode resultNode) throws CfgException
	{

		Element fileRootElement = getFileRootElement(cfgElement);

		// IF THERE IS NO 'FILE ROOT ELEMENT' IT IS ASSUMED THAT THERE IS NO META NODE PRESENT

		if(fileRootElement == null) { return; }

		MetaNode metaFile = getMeta(fileRootElement, true);

		if(metaFile == null) { return; }

		// Takes the meta of the first node read from "_file_node_"; if that node has no meta, an
		// empty one is used.
		MetaNode newMeta = metaFile.getChildAt(0).getMeta();
		if(newMeta == null) { newMeta = new MetaNode("_meta_"); }

		metaFile.getChildAt(0).setMeta(null);
		newMeta.setParent(resultNode);
		resultNode.setMeta(newMeta);
		// "_file_" is inserted at index 0 as the structure marker of this file node.
		newMeta.addChild(new ListNode("_file_", newMeta), 0);
	}



	/**
	 * Return the Element that is in the top level of the file node and not referencing a META Element.
	 *
	 * @param cfgElement an Element
	 * @return the found element or <code>null</code> when no Element was found
	 */
	private static Element getFileRootElement(Element cfgElement)
	{
		NodeList children = cfgElement.getChildNodes();
		Element fileRootElement = null;

		for(int i = 0; i < children.getLength(); i++) {

			Object childNode = children.item(i);
			if(childNode instanceof Element) {
				Element child = (Element) children.item(i);
				if(!isMetaElement(child)) {
					// More than one non-meta element at the top level of a file is an error; meta
					// elements may appear any number of times.
					if(fileRootElement != null) {
						throw new IllegalStateException("AT MOST ONE FILEROOTELEMENT ALLOWED");
					} else {
						fileRootElement = child;
					}
				}
			}
		}

		return fileRootElement;
	}



	/**
	 * Extracts the {@link Element} from <code>cfgFile</code>.
	 *
	 * @param cfgFile a {@link CfgFile}
	 * @param parent a CfgNode
	 * @throws CfgException if extracting the {@link Element} from <code>cfgFile</code> failed
	 * @return the extracted <code>Element</code>
	 */
	private static Element getDocument(CfgFile cfgFile, CfgNode parent) throws CfgException
	{
		try {
			return cfgFile.getDocument();
		} catch(TransformerException exception) {
			throw new CfgException(parent, Translations.get("configuration.nodefactory.get_document_from_file.exception", cfgFile.getPath()), exception);
		}
	}



	/**
	 * return all {@link Element Elements} below the entered one
	 *
	 * @param element to be searched through
	 * @return all children of the entered {@link Element}
	 */
	private static Element[] getElements(Element element)
	{
		List<Element> elements = new ArrayList<>();
		NodeList list = element.getChildNodes();
		for(int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if(n instanceof Element) { elements.add((Element) n); }
		}
		// Only Element children are returned, in document order; text and comments are dropped.
		return elements.toArray(new Element[] {});
	}



	/**
	 * return all {@link Comment Comments} above the entered one
	 *
	 * @param element to be searched through
	 * @return all <code>Comments</code> above the entered {@link Element}
	 */
	private static Comment[] getImmediatelyPrecedingComments(Element element)
	{
		List<Comment> comments = new ArrayList<>();
		Node node = element;
		while((node = node.getPreviousSibling()) != null) {
			// THE COMMENT BLOCK MUST BE DIRECTLY ABOVE THE NODE
			if(node instanceof Element) { break; }

			// Inserting at index 0 restores document order while walking backwards; for example,
			// comments c1, c2 give [c1, c2].
			if(node instanceof Comment) { comments.add(0, (Comment) node); }
		}
		return comments.toArray(new Comment[] {});
	}



	/**
	 * return all {@link Comment Comments} below the entered element
	 *
	 * @param element the XML element which contains the comments
	 * @return all <code>Comments</code> below the entered {@link Element}
	 */
	private static Comment[] getTrailingComments(Element element)
	{
		List<Comment> comments = new ArrayList<>();
		Node node = element.getLastChild();

		// An element with no child nodes has no trailing comments.
		if(node == null) { return new Comment[] {}; }

		for(; node != null; node = node.getPreviousSibling()) {

			// THE COMMENT BLOCK MUST FOLLOW THE LAST CHILD ELEMENT
			if(node instanceof Element) { break; }

			// Walking back from the last child collects only the comments after the last child
			// element, still in document order.
			if(node instanceof Comment) { comments.add(0, (Comment) node); }
		}
		return comments.toArray(new Comment[] {});
	}



	/***
	 *	extracts the Text out of a node
	 *	(First child node is supposed to be a text node)
	 *
	 * @param node the XML node
	 * @return the trimmed text of the node
	 */
	static String getNodeText(Node node)
	{
		if(XmlUtils.isTextNode(node)) {
			// Text is trimmed, so whitespace-only content becomes "" and is later not set as a
			// value.
			return node.getChildNodes().item(0).getNodeValue().trim();
		} else {
			throw new RuntimeException("Node " + node + " is not a 'text node'.");
		}
	}



	/**
	 * checks if an XML element is meta-node or not
	 *
	 * @param element the XML element which is to be checked
	 * @return true or false
	 */
	private static boolean isMetaElement(Element element)
	{
		String tag = element.getNodeName();
		// A single underscore at each end marks a meta tag, for example "_meta_". "__x__" and the
		// two-character "__" are ordinary elements.
		return tag.length() >= 3 && tag.startsWith("_") && tag.endsWith("_") && !tag.startsWith("__") && !tag.endsWith("__");
	}



	/**
	 * configures a {@link CfgNode} with the contents of an {@link Element}.
	 *
	 * @param node the node to be configured
	 * @param element the XML element to extracted from
	 * @throws CfgException if setting the attributes for the node failed
	 */
	private static void setAttributesForNode(CfgNode node, Element element) throws CfgException
	{
		NamedNodeMap attributesNodes = element.getAttributes();
		// Only elements have attributes; getAttributes may return null for other node types.
		if(attributesNodes == null) { return; }
		for(int i = 0; i < attributesNodes.getLength(); ++i) {
			Node attributeNode = attributesNodes.item(i);
			_CfgTools.setAttribute(node, attributeNode.getNodeName(), attributeNode.getNodeValue());
		}
	}



	/**
	 * sets comments as sub-nodes of a {@link CfgNode}.
	 *
	 * @param commentNodes list of XML comment nodes.
	 * @param node a {@link CfgNode}-Object
	 * @param trailing define when to put comment nodes
	 * @throws CfgException if adding the comments to the node failed
	 */
	private static void addComments(Comment[] commentNodes, CfgNode node, boolean trailing) throws CfgException
	{
		// Null or empty input adds nothing, so no empty comment entry is created.
		if(commentNodes == null || commentNodes.length == 0) { return; }
		String[] comments = new String[commentNodes.length];
		for(int i = 0; i < commentNodes.length; i++) {
			comments[i] = commentNodes[i].getNodeValue();
		}
		// Trailing comments are stored apart from leading ones so they can be written back after
		// the children.
		if(trailing) {
			_CfgTools.addComments(comments, node, "_trailing_comments_");
		} else {
			_CfgTools.addComments(comments, node, "_comments_");
		}
	}
}
