/*
 * Builds configuration node trees from XML parsed with JDOM, taking a directory, a jar given by
 * path or stream, a single file, a string or a stream. The jar-based entry points all end in the
 * private readJar, which builds a RootNode from the jar's root entry and records its origin;
 * strings and streams go straight to read(Document, CfgNode). Directories recurse through
 * readDirectory and getNode, and each file's Document is walked element by element, each element
 * becoming a node through getNode(Element, CfgNode). Elements whose names are wrapped in single
 * underscores go into the node's MetaNode instead of its children, and surrounding comments and
 * blank lines are kept as meta entries. Files or embedded file nodes that hold a "repository"
 * child have that child's entries moved into the root's global repository, with reference nodes
 * left under a "_repositories_" meta child.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration.CfgFile;
import com.veltaren.tools.configuration.CfgJar;
import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.jdom2.Attribute;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Parent;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liest Konfigurationsbäume aus XML-Dateien, Verzeichnissen, Jars,
 * Strings und Streams mittels JDOM ein.
 */
public class JDomReader {
	private static final Logger log = LoggerFactory.getLogger(JDomReader.class);
	
	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private JDomReader() {
	}

	/**
	 * Copies the directory's contents into a CfgJar through _CfgTools.fillJar and then reads it
	 * like any jar, tagging the origin type "directory".
	 */
	public static RootNode readDirectory(String path) throws CfgException {
		if (log.isDebugEnabled()) log.debug("reading configuration info from directory {}", path);

		File file = new File(path);
		CfgJar jar = new CfgJar(path);
		_CfgTools.fillJar(jar, file, path);
		return readJar(jar, "directory", path);
	}

	/**
	 * The content comes from the stream; path only names the CfgJar and the recorded origin.
	 */
	public static RootNode readJar(InputStream in, String path) throws CfgException {
		if (log.isDebugEnabled()) log.debug("reading configuration info from {} (stream)", path);

		CfgJar jar = new CfgJar(path);
		_CfgTools.fillJar(jar, in);
		return readJar(jar, "jar", path);
	}

	public static RootNode readJar(String path) throws CfgException {
		if (log.isDebugEnabled()) log.debug("reading configuration info from {}", path);

		try {
			CfgJar jar = new CfgJar(path);
			// The jar is looked up as a resource URL through ResourceLoader, so path is a resource
			// path; a missing resource raises the unchecked CfgRuntimeException, not CfgException.
			URL jarUrl = ResourceLoader.getInstance().getResourceUrl(path);
			if(jarUrl == null)
				throw new CfgRuntimeException("Module " + path + " doesn't exist!");

			_CfgTools.fillJar(jar, jarUrl);
			return readJar(jar, "jar", path);
		}
		catch (MalformedURLException e) {
			throw new CfgException(Translations.get("configuration.reader.read_jar.exception"), e);
		}
}

	/**
	 * _CfgTools.getJar wraps the single file in a CfgJar so it follows the same route as jars,
	 * with origin type "file".
	 */
	public static RootNode readFile(String filename) throws CfgException {
		return readJar(_CfgTools.getJar(filename), "file", filename);
	}

	/**
	 * Shared tail of every jar-based reader: getRoot builds the whole tree from the jar's root
	 * entry, then recordOrigin stamps originType and origin on the root.
	 */
	private static RootNode readJar(CfgJar jar, String originType, String origin) throws CfgException {
		RootNode root = getRoot(origin, jar.getRoot());
		_CfgTools.recordOrigin(root, originType, origin);
		return root;
	}

	
	/**
	 * Parses into an existing root, so new nodes are added beside whatever the root already holds;
	 * every failure, CfgException included, is rewrapped under one fixed message.
	 */
	public static RootNode readString(RootNode root, String data) throws CfgException {
		try {			
			SAXBuilder builder = newSafeBuilder();
			JDomReader.read(builder.build(new StringReader(data)), root);
			return root;
		} catch (Exception e) {
			throw new CfgException("ERROR DURING XML PARSE", e);
		}
	}
	
	public static RootNode readString(String data) throws CfgException {
		return readString(data, null);
	}
	
	/**
	 * Starts from a fresh root keyed "root"; the repository is attached only when one is given.
	 */
	public static RootNode readString(String data, RepositoryNode repository) throws CfgException {
		RootNode root = new RootNode("root");
		if (repository != null) root.setRepository(repository);
		return readString(root, data);
	}
	
	/**
	 * The document's root element becomes a child of root at origin index 0, and comments after
	 * the root element are stored as trailing comments of root.
	 */
	private static void read(Document document, CfgNode root) throws CfgException {
		read(document.getRootElement(), root, 0);
		addComments(getTrailingComments(document), root, true);	
	}
	
	private static void read(CfgFile file, CfgNode parent) throws CfgException {
		if (file.isDirectory()) readDirectory(file, parent);
		else readFile(file, parent);
	}
	
	/**
	 * Diese Methode liest alle Einträge des 'file' (außer _meta_.xml) ein und
	 * hängt sie unter parent als Children an. Einträge, deren Meta-Bereich das
	 * Attribut ignore setzt, werden übersprungen. Hat eine Datei ein Child mit
	 * Schlüssel repository, werden dessen Kinder ins globale Repository
	 * eingetragen und unter parent nur Verweise darauf abgelegt.
	 */
	private static void readDirectory(CfgFile file, CfgNode parent) throws CfgException {
		// Each entry goes through getNode, so subdirectories recurse through getDirectoryNode and
		// files are parsed through getFileNode.
		Collection<String> filenames = file.getFilenames();
		
		for (String filename : filenames) {
			// _meta_.xml holds the directory's own meta, read separately by getMeta(CfgFile), so
			// it must not also become a child.
			if (filename.equals("_meta_.xml")) continue;
			
			CfgFile subfile = file.get(filename);
			CfgNode node = getNode(subfile, parent);
			
			// The node was built with parent as its parent but never added; clearing the back link
			// leaves an ignored entry fully outside the tree.
			if ((node.getMeta() != null) && Getter.getBooleanAttribute(node.getMeta(), "ignore", false)) {
				node.setParent(null);
				continue;
			}
			// Only plain files are checked: for a file whose node has a "repository" child, its
			// entries go to the global repository and the file node itself is not added.
			if (!subfile.isDirectory() && node.hasChild("repository")) {
				addToRepository(subfile, node, parent);
			}
			else CfgTools.add(node, parent);
		}
	}
	
	/**
	 * Adds a new "repository" list node under parent's "_repositories_" meta child and sets its
	 * filekey to the file name minus its last four characters, so "colors.xml" gives "colors".
	 */
	private static CfgNode getNodeForRepositoryFile(CfgNode parent, CfgFile repositoryFileAsFile) throws CfgException {
		CfgNode repositoriesNode = CfgTools.getOrCreateMetaChild(parent, "_repositories_");
		CfgNode repositoryNode = new ListNode("repository", repositoriesNode);
		CfgTools.add(repositoryNode, repositoriesNode);
		
		String name = repositoryFileAsFile.getName();
		repositoryNode.setAttribute("filekey", name.substring(0, name.length() - 4));
		return repositoryNode;
	}
	
	/**
	 * Same as the CfgFile variant, but the filekey is the node's own key; used for file nodes
	 * embedded inside a document.
	 */
	private static CfgNode getNodeForRepositoryFile(CfgNode parent, CfgNode repositoryFileAsNode) throws CfgException {
		CfgNode repositoriesNode = CfgTools.getOrCreateMetaChild(parent, "_repositories_");
		CfgNode repositoryNode = new ListNode("repository", repositoriesNode);
		CfgTools.add(repositoryNode, repositoriesNode);
		
		repositoryNode.setAttribute("filekey", repositoryFileAsNode.getKey());
		return repositoryNode;
	}
	
	private static void addToRepository(CfgFile repositoryFileAsFile, CfgNode node, CfgNode parent)
		throws CfgException
	{
		CfgNode repositoryMetaNode = getNodeForRepositoryFile(parent, repositoryFileAsFile);
		addToRepositoryWithMetaNode(repositoryMetaNode, parent, node);
	}
	
	private static void addToRepository(CfgNode repositoryFileAsNode, CfgNode node, CfgNode parent)
		throws CfgException
	{
		CfgNode repositoryMetaNode = getNodeForRepositoryFile(parent, repositoryFileAsNode);
		addToRepositoryWithMetaNode(repositoryMetaNode, parent, node);
	}
	
	
	private static void addToRepositoryWithMetaNode(CfgNode repositoryMetaNode, CfgNode parent, CfgNode node)
		throws CfgException
	{
		// Takes the node's first child as the local repository, so the "repository" child is
		// expected at position 0.
		CfgNode localRepository = node.getChildAt(0);
		// The local repository's trailing comments are copied to the meta node before the
		// repository is discarded.
		_CfgTools.addComments(_CfgTools.getComments(localRepository, "_trailing_comments_"),
				repositoryMetaNode, "_trailing_comments_");

		CfgNode globalRepository = parent.getRoot().getRepository();

		// Iterates over a copy because removeChild changes the local repository's child list
		// inside the loop.
		Vector<CfgNode> children = new Vector<>(localRepository.getChildren());
		for (CfgNode child : children) {
			// Each entry leaves a reference node keyed by its repository ref id under the meta
			// node, so the file's entries stay listed in their original order.
			CfgTools.add(new ListNode(_CfgTools.getRepositoryRefId(child), repositoryMetaNode), repositoryMetaNode);
			// The origin is set while the child still sits in its original tree, before it is
			// removed and added to the global repository.
			child.setOrigin(Getter.getOrigin(child));
			localRepository.removeChild(child);
			CfgTools.add(child, globalRepository);				
		}
		// Once emptied, the repository is removed and node is detached; no caller adds it
		// afterwards.
		node.removeChild(localRepository);
		node.setParent(null);
	}
	
	
	private static void readFile(CfgFile file, CfgNode parent) throws CfgException {
		CfgTools.add(getNode(file, parent), parent);
	}
	
	/**
	 * Only Element children are returned; text and comments are left out.
	 */
	private static Element[] getElements(Element element) {
		List<Element> children = element.getChildren();
		return children.toArray(new Element[0]);
	}
	
	/*
		<abc></abc> usw. sind Nodes (Childnodes einer ListNode),
		<_abc_></_abc_> usw. sind Metaangaben, Childnodes des Metaknotens.
		Ein Element "_xyz_" wird wie ein gültiger Node eingelesen,
		aber nicht an den Parent-Node angehängt, sondern an dessen Metaknoten.
	*/
	private static boolean isMetaElement(Element element) {
		// Accepts single-underscore wrapping of length three or more: "_type_" and "_a_" qualify,
		// while "__x__", "___", "_x" and "x_" do not.
		String tag = element.getName();
		return (tag.length() >= 3) && tag.startsWith("_") && tag.endsWith("_") && !tag.startsWith("__") && !tag.endsWith("__");
	}
	
	/**
	 * Only comment text is kept; trailing comments go to "_trailing_comments_", the others to
	 * "_comments_", and null or empty arrays add nothing.
	 */
	private static void addComments(Comment[] comments, CfgNode node, boolean trailing) throws CfgException {
		if ((comments != null) && (comments.length != 0)) {
			String[] commentValues = new String[comments.length];
			for (int i = 0; i < comments.length; i++) commentValues[i] = comments[i].getValue();
			if (trailing) _CfgTools.addComments(commentValues, node, "_trailing_comments_");
			else _CfgTools.addComments(commentValues, node, "_comments_");
		}
	}
	
	
	private static void read(Element element, CfgNode parent, int index) throws CfgException {
		CfgNode node = getNode(element, parent);

		CfgTools.add(node, parent);
		// index counts all element children, meta elements included, so ordinary nodes can have
		// gaps in their recorded positions.
		node.setOrigin(".|:" + index);
		
		// Meta elements are skipped here because getNode has already read them into the node's
		// MetaNode.
		Element[] children = getElements(element);
		for (int i = 0; i < children.length; i++)
			if (!isMetaElement(children[i]))
				read(children[i], node, i);
		
		
		addComments(getTrailingComments(element), node, true);		
		// Two or more newlines in the text after the last child element, i.e. a blank line before
		// the closing tag, set the "_cnl_" marker; "\n\n  " counts 2 and sets it.
		int newLines = StringUtils.countChars(getTrailingText(element), '\n');
		if (newLines > 1) _CfgTools.setNewLine(node, "_cnl_");

		// An embedded file node holding a repository is taken out of parent again and its entries
		// moved, with the node's key as filekey.
		if (CfgTools.isFileNode(node) && node.hasChild("repository")) {
			parent.removeChild(node);			
			addToRepository(node, node, parent);
		}		
	}
	
	/**
	 * The directory meta is read before the root exists; any CfgException is rewrapped with the
	 * jar root's path.
	 */
	private static RootNode getRoot(String origin, CfgFile file) throws CfgException {
		try {
			MetaNode meta = getMeta(file);			
			RootNode root = new RootNode("root");
			root.setOrigin(origin);
			initializeDirectory(file, root, meta);
			return root;
		}
		catch(CfgException e) {
			throw new CfgException(Translations.get("configuration.nodefactory.meta.parse.exception", file.getPath()), e);
		}
	}
	
	/**
	 * An explicit type-group entry wins; otherwise a structure entry "_file_" maps to "_list_" and
	 * any other structure entry to "_map_"; no meta or neither entry gives defaultType.
	 */
	private static String getTypeInfo(MetaNode meta, String defaultType) {
		if (meta == null) {
			return defaultType;
		}
		CfgNode typeNode = _CfgTools.getChildFromGroup(meta, _CfgTools.TYPE_GROUP);
		if (typeNode != null) {
			return typeNode.getKey();
		}
		CfgNode structureNode = _CfgTools.getChildFromGroup(meta, _CfgTools.STRUCTURE_GROUP);
		if (structureNode == null) {
			return defaultType;
		}
		else {
			return structureNode.getKey().equals("_file_") ? "_list_" : "_map_";
		}
	}		
	
	private static CfgNode getNode(CfgFile file, CfgNode parent) throws CfgException {
		return file.isDirectory()
			? getDirectoryNode(file, parent)
			: getFileNode(file, parent);
	}
	
	private static CfgNode getFileNode(CfgFile file, CfgNode parent) throws CfgException {
		Document document = getDocument(file, parent);

		MetaNode meta = null;
		try {
			// With forFileNode true, only "_file_node_" elements of the document root are read;
			// their meta describes the file node itself.
			MetaNode rootMeta = getMeta(document.getRootElement(), true);
			if (rootMeta != null && rootMeta.hasChild("_file_node_")) {
				CfgNode fileNode = rootMeta.getChild("_file_node_");
				meta = fileNode.getMeta();
				// Detached so the meta has a single owner once it is attached to the new node.
				fileNode.setMeta(null);
			}
		}
		catch (CfgException e) {
			throw new CfgException(parent, Translations.get("configuration.nodefactory.meta.parse.exception", file.getPath()), e);
		}

		// A file without type information becomes a "_list_" node keyed by the file's key.
		CfgNode node = _CfgTools.getNode(getTypeInfo(meta, "_list_"), file.getKey(), parent, null);
		if (meta != null) {
			node.setMeta(meta);
			meta.setParent(node);
		}
		setStructureInformation(node, file);
		
		// Parsing comes last, after meta and structure information are in place, so the document
		// root becomes this node's child.
		read(document, node);
		return node;
	}

	private static CfgNode getDirectoryNode(CfgFile file, CfgNode parent) throws CfgException {
		try {
			MetaNode meta = getMeta(file);			
			// A directory without type information becomes a "_map_" node.
			CfgNode node = _CfgTools.getNode(getTypeInfo(meta, "_map_"), file.getKey(), parent, null);
			initializeDirectory(file, node, meta);
			return node;
		}
		catch(CfgException e) {
			throw new CfgException(parent, Translations.get("configuration.nodefactory.meta.parse.exception", file.getPath()), e);			
		}
	}
	
	/**
	 * Meta must be attached before setStructureInformation, which checks it for conflicting
	 * structure entries, and both before the children are read.
	 */
	private static void initializeDirectory(CfgFile file, CfgNode directoryNode, MetaNode meta) throws CfgException {
		if (meta != null) directoryNode.setMeta(meta);
		setStructureInformation(directoryNode, file);
		read(file, directoryNode);
	}
	
	/**
	 * Throws when the meta holds a structure-group entry other than the one matching the file
	 * kind, e.g. a directory whose _meta_.xml declares "_file_"; otherwise the matching entry is
	 * ensured.
	 */
	private static void setStructureInformation(CfgNode node, CfgFile file) throws CfgException {
		MetaNode meta = _CfgTools.getOrCreateMeta(node);
		String name = file.isDirectory()
				? "_directory_"
				: "_file_";
				
		if (!meta.hasChild(name)) {
			if (CfgTools.hasChildFromGroup(meta, _CfgTools.STRUCTURE_GROUP)) {
				throw new CfgException("configuration.nodefactory.invalid_structure_information.exception");
			}
		}					
		_CfgTools.getOrCreateChild(meta, name);
	}
	
	private static MetaNode getMeta(CfgFile file) throws CfgException {
		// Returns null when the directory has no _meta_.xml.
		if (!file.getFilenames().contains("_meta_.xml")) return null;
		CfgNode dummyParent = new MetaNode("_meta_");
		// Reads _meta_.xml as a file node under a throwaway parent; the file node's first child is
		// the node for the document root element, whose meta is taken off and returned.
		read(file.get("_meta_.xml"), dummyParent);
		CfgNode root = dummyParent.getChild("_meta_").getChildAt(0);
		
		MetaNode meta = root.getMeta();
		root.setMeta(null);
		return meta;
	}
	
	/*
		Gehört childKey zur Gruppe groupKeys und enthält node bereits ein
		Kind aus dieser Gruppe, wird eine CfgException geworfen: pro Gruppe
		ist nur ein Eintrag erlaubt.
	*/
	private static void checkGroup(CfgNode node, String childKey, String[] groupKeys) throws CfgException {		
		// The error message names both the new key and the group member already present.
		if (_CfgTools.isInGroup(childKey, groupKeys) && CfgTools.hasChildFromGroup(node, groupKeys)) {
			throw new CfgException(Translations.get("configuration.nodefactory.group.already_contained.exception", childKey, _CfgTools.getChildFromGroup(node, groupKeys).getKey()));
		}		
	}

	private static MetaNode getMeta(Element element, boolean forFileNode) throws CfgException {
		MetaNode meta = null;
		Element[] children = getElements(element);
		for (int i = 0; i < children.length; i++) {
			// The condition selects exactly the "_file_node_" elements when forFileNode is true
			// and all other meta elements when it is false.
			if (isMetaElement(children[i]) && (forFileNode || !children[i].getName().equals("_file_node_")) && (!forFileNode || children[i].getName().equals("_file_node_"))) {
				// Created lazily, so null means the element has no matching meta elements.
				if (meta == null) meta = new MetaNode("_meta_");
				
				// Group checks run before the element is read, so a second member of a group fails
				// before it is added.
				checkGroup(meta, children[i].getName(), _CfgTools.MERGER_GROUP);
				checkGroup(meta, children[i].getName(), _CfgTools.TYPE_GROUP);				
				checkGroup(meta, children[i].getName(), _CfgTools.STRUCTURE_GROUP);				
				
				read(children[i], meta, i);
			}
		}
		
		return meta;
	}
	
	private static void setAttributesForNode(CfgNode node, Element element) throws CfgException {
		List<Attribute> attributes = element.getAttributes();
		if(attributes == null)
			return;

		attributes.size();
		for (Attribute attribute : attributes) {
			// Each XML attribute is copied onto the node through _CfgTools.setAttribute.
			_CfgTools.setAttribute(node, attribute.getName(), attribute.getValue());
		}			
	}
	
	/**
	 * Testet, ob das übergebene Element lediglich ein Textknoten ist.
	 * 
	 * <p>Beispiel: <code>isTextNode('element'<b>x</b>'element')</code> ist
	 * <code>true</code> für jedes nicht völlig aus Whitespace bestehende
	 * <b>x</b>. Insbesondere ist
	 * somit <code>isTextNode('element'nur text'element')</code> <code>true</code>.
	 * 
	 * @param element das zu testende Element
	 * @return Ob das übergebene Element nur aus Text besteht.
	 */
	private static boolean isTextNode(Element element) {		
		// Mixed content, a lone comment or child element, or whitespace-only text all yield false.
		if (element.getContentSize() != 1) {
			return false;
		}
		Object content = element.getContent(0);
		if (!(content instanceof Text)) {
			return false;
		}
		return !((Text)content).getTextTrim().equals("");
	}
		
	private static final Comment[] EMPTY_COMMENTS = new Comment[0];
	
	private static Comment[] getTrailingComments(Parent element) {		
		int size = element.getContentSize();
		// Starts the backward scan from the end, so only comments after the last child element
		// count.
		return (size == 0) ? EMPTY_COMMENTS : getPrecedingComments(element, size);
	}
	
	private static Comment[] getImmediatelyPrecedingComments(Element element) {		
		Parent parent = element.getParent();
		int index = parent.indexOf(element);
		// Index 0 means the element comes first in its parent, so nothing precedes it.
		if (index < 1) return EMPTY_COMMENTS;
		return getPrecedingComments(parent, index);
	}
	
	/**
	 * Gibt alle Kommentare zurück, die dem Kindelement an der angegebenen
	 * Position <code>index</code> vorausgehen, bis zum nächsten davorliegenden
	 * Element-Knoten. Text zwischen den Kommentaren wird übersprungen.
	 * 
	 * <p>Beispiel:
	 * <code>
	 * <br/>&lt;'element'a&gt;&lt;/'element'a&gt;<br/>
	 * &lt;!--comment--&gt;<br/> 
	 * &lt;!--comment--&gt;<br/> 
	 * 'text'<br/>
	 * &lt;!--comment--&gt;<br/> 
	 * 'whitespace'<br/> 
	 * &lt;!--comment--&gt;<br/>
	 * &lt;!--comment--&gt;<br/>
	 * &lt;!--comment--&gt;<br/>
	 * &lt;'element'b&gt;&lt;/'element'b&gt;<br/>
	 * &lt;/'element'&gt;<br/>
	 * </code>
	 * 
	 * ergibt für das Element b ein Array mit allen 7 Kommentaren zwischen a
	 * und b, in Dokumentreihenfolge.
	 * 
	 */
	private static Comment[] getPrecedingComments(Parent parent, int index) {
		List<Content> content = parent.getContent();
		Vector<Comment> comments = new Vector<>();  		
		// Walks backward and inserts at the front, keeping document order; the scan stops at the
		// first Element met.
		for (int i = index - 1; i >= 0; i--) {
			Content o = content.get(i);
			if (o instanceof Comment) comments.insertElementAt((Comment)o, 0);
			if (o instanceof Element) break;
		}
		
		return comments.toArray(new Comment[0]);
	}
	
	private static CfgNode getNode(Element element, CfgNode parent) throws CfgException {
		CfgNode node;
		try {
			MetaNode meta = getMeta(element, false);
			// The node's type comes from its meta elements, defaulting to "_list_", and its key is
			// the element name.
			node = _CfgTools.getNode(getTypeInfo(meta, "_list_"), element.getName(), parent);
			if (meta != null) {
				node.setMeta(meta);
			}
			
			if (CfgTools.isFileNode(node)) {
				// For file nodes this replaces the meta attached just above.
				adjustFileNodeMeta(element, node);
			}
			
			setAttributesForNode(node, element);
			
			if (isTextNode(element)) {
				// Only pure-text elements get a value; text inside mixed content is dropped.
				node.setValue(element.getTextTrim());
			}
			
			// Quick-load mode returns here, so no comments or newline markers are recorded.
			if (CfgProperties.isDataModelQuickLoad()) {
				return node;
			}
			
			addComments(getImmediatelyPrecedingComments(element), node, false);
			
			// Two or more newlines in the text right before the element, i.e. a blank line above
			// it, set the "_onl_" marker.
			int newLines = StringUtils.countChars(getPrecedingText(element), '\n');
			if (newLines > 1) _CfgTools.setNewLine(node, "_onl_");
			
			return node;
		}
		catch (CfgException e) {
			throw new CfgException(parent, Translations.get("configuration.nodefactory.meta.parse.exception", element.getName()), e);
		}
	}
	
	private static void adjustFileNodeMeta(Element element, CfgNode node) throws CfgException {
		// The embedded file's single non-meta child is its document root, whose "_file_node_" meta
		// supplies the file node's meta.
		Element fileRootElement = getFileRootElement(element);
		if(fileRootElement == null)
			return;
		MetaNode metaFile = getMeta(fileRootElement, true);
		if(metaFile == null)
			return;
		MetaNode newMeta = metaFile.getChildAt(0).getMeta();
		// A "_file_node_" without meta of its own still yields a fresh meta, so the "_file_" entry
		// can always be inserted.
		if (newMeta == null) newMeta = new MetaNode("_meta_");
		metaFile.getChildAt(0).setMeta(null);
		newMeta.setParent(node);
		node.setMeta(newMeta);
		// "_file_" is inserted at position 0 of the new meta.
		newMeta.addChild(new ListNode("_file_", newMeta), 0);
	}	
	
	private static Element getFileRootElement(Element element) {
		List<Element> children = element.getChildren();
		Element fileRootElement = null;
		for( Element child : children) {
			if (!isMetaElement(child)) {
				if(fileRootElement == null) {
					fileRootElement = child;
				} else {
					// Unchecked, so getNode's CfgException handler does not wrap it.
					throw new IllegalStateException("AT MOST ONE FILEROOTELEMENT ALLOWED");
				}
			}
		}
		return fileRootElement;
	}
	
	private static Document getDocument(CfgFile file, CfgNode parent) throws CfgException {
		try {
			return file.getJDomDocument();
		}
		catch (IOException | JDOMException e) {
			// I/O and parse failures become a CfgException naming the file path.
			throw new CfgException(parent, Translations.get("configuration.nodefactory.get_document_from_file.exception", file.getPath()), e);
		}
	}
	
	private static String getPrecedingText(Element element) {
		Parent parent = element.getParent();
		int index = parent.indexOf(element);
		if (index < 1) return "";
		
		// Only the content item directly before the element counts; anything other than Text
		// yields "".
		return getText(parent.getContent(index - 1));
	}
	
	/**
	 * Returns the Text item directly following the last child element, e.g. "\n\n" in
	 * <a><b/>\n\n<!--c-->\n</a>; with no child element it returns "".
	 */
	private static String getTrailingText(Parent element) {
		List<Content> content = element.getContent();
		int size = content.size();
		Object text = null;
		for (int pos = size - 1; pos >= 0; pos--) {
			Content currentContent = content.get(pos); 
			if (currentContent instanceof Element) {
				return getText(text);
			}
			
			if (currentContent instanceof Text) {
				// Overwritten on each Text found while walking back, so the value kept is the one
				// nearest the last element.
				text = currentContent;
			}
		}
		
		return "";
	}
	
	private static String getText(Object o) {
		return (o instanceof Text) ? ((Text)o).getText() : "";
	}
	
	// Parser ohne Auflösung externer Entities und DTDs
	private static SAXBuilder newSafeBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Turns off loading of external DTDs in non-validating mode, alongside the two entity
		// features.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}
	
	private static Document getJDomDocument(InputStream stream) throws JDOMException, IOException {
		SAXBuilder builder = newSafeBuilder();		
		return builder.build(stream);
	}
	
	public static CfgNode readFileFromStream(InputStream stream, String rootKey) throws CfgException {
		// Builds a free-standing list node marked as a file through its "_file_" meta; rootKey
		// "colors" gives origin "_stream_:::colors.xml".
		CfgNode node = new ListNode(rootKey);		
		node.setOrigin("_stream_:::" + rootKey + ".xml");

		MetaNode meta = _CfgTools.getOrCreateMeta(node);
		_CfgTools.getOrCreateChild(meta, "_file_");

		try {				
			read(getJDomDocument(stream), node);
			return node;
		} catch (JDOMException | IOException e) {
			throw new CfgException("Error during parsing of stream", e);
		}					
	}	
}
