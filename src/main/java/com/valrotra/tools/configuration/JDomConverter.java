package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;

import java.util.Collection;

import org.jdom2.Comment;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;

/**
 * Converting the data held within a {@link CfgNode} into a XML structure.
 * All comments are added as {@link Comment} objects as they are stored.
 * Attributes are those from {@link CfgNode#getAttributeNames()}.
 */
class JDomConverter {
  /**
   * Converts the given node into a {@link Document}.
   *
   * @param node The {@link CfgNode} to convert to a {@link Document}.
   * @param includeFileNode If {@code true} the meta data of the parent file node
   *                        will be added to the root element.
   * @param skipStructureInfo Passed on to the skipping of meta children.
   * @return A document containing all data of the given {@link CfgNode} ready to
   *         be printed out.
   */
  public static Document getXmlDocument(CfgNode node, boolean includeFileNode, boolean skipStructureInfo) {
    // Comment order matters: root comments come before the root element, trailing comments after
    // it.
    Document d = new Document();

    addComments(node, d, "_comments_"); // Root comments to top of document
    d.addContent(get(node, skipStructureInfo));
    if (includeFileNode) {
      // File metadata is inserted at index 0, so it comes before all other content of the root
      // element.
      addFileMeta(d.getRootElement(), node, skipStructureInfo);
    }
    // Trailing comments belong to the parent, so they are written only once, after its last child.
    if (CfgTools.isLastChildNode(node)) // After the last child also add the parent's trailing comments
      addComments(node.getParent(), d, "_trailing_comments_");

    return d;
  }

  private static void addFileMeta(Element e, CfgNode node, boolean skipStructureInfo) {
    CfgNode fileNode = node.getParent(); // can be a file node as well
    // A node without parent has no file metadata to add.
    if (fileNode == null) return;

    if (CfgTools.isFileNode(fileNode) || _CfgTools.isTemplateNode(fileNode)) {
      Element meta = getMetaElement(fileNode.getMeta(), "_file_node_", skipStructureInfo);
      if (meta != null) e.addContent(0, meta);
    }
  }

  static public Element getMetaElement(final MetaNode node, String rootNodeName, boolean skipStructureInfo) {
    // Skipping is always checked with true here, whatever skipStructureInfo says; it is passed on
    // only when the kept children are converted.
    CfgNode[] children = node.getChildren(child -> !_CfgTools.mustSkipChild(node, child, true));
    // Returns null rather than an empty element, so callers add nothing when no child is kept.
    if ((children == null) || (children.length == 0)) return null;
    Element e = new Element(rootNodeName);
    for (CfgNode child: children)
      e.addContent(get(child, skipStructureInfo));
    return e;
  }

  /**
   * Converts the data of the given {@link CfgNode} into a structure.
   *
   * @param node The node to convert.
   * @param skipStructureInfo See {@link #getXmlDocument(CfgNode, boolean, boolean)}.
   *
   * @return The structure build from the given {@link CfgNode}.
   */
  public static Element get(CfgNode node, boolean skipStructureInfo) {
    // The order is attributes, text, meta children, children, then trailing comments, which gives
    // the element content order in the output.
    Element main = new Element(node.getKey());
    addAttributes(node, main);
    if (node.getValue() != null) main.setText(node.getValue());
    addMeta(node, main, skipStructureInfo);
    addChildren(node, main, skipStructureInfo);

    // Trailing comments get an extra blank line only if no "_cnl_" new line was already added, so
    // two blank lines never appear together.
    addComments(node, main, "_trailing_comments_"
            , !addNewLine(node, main, "_cnl_"));

    return main;
  }

  private static org.jdom2.Comment[] getComments(CfgNode node, String trailingComments) {
    final String[] cmnts = _CfgTools.getComments(node, trailingComments);
    // Returns an empty array instead of null, so callers can loop over the result without a check.
    if (cmnts.length == 0) return new Comment[0];
    final org.jdom2.Comment[] ct = new org.jdom2.Comment[cmnts.length];
    for (int i = 0; i < cmnts.length; i++) ct[i] = new org.jdom2.Comment(cmnts[i]);
    return ct;
  }

  /**
   * Sets the attributes of the node at the element.
   *
   * @param node    The {@link CfgNode} to copy all element attributes from.
   * @param element The element to set the attributes at.
   */
  private static void addAttributes(CfgNode node, Element element) {
    final Collection<String> attrNames = node.getAttributeNames();
    for (String attr: attrNames)
      element.setAttribute(attr, _CfgTools.getAttribute(node, attr));
  }

  /**
   * @param node A not <code>null</code> {@link CfgNode}.
   * @param element The element to add child elements to.
   * @param skipStructureInfo See {@link #getXmlDocument(CfgNode, boolean, boolean)}.
   */
  private static void addMeta(CfgNode node, Element element, boolean skipStructureInfo) {
    if (node.getMeta() == null) return;
    addChildren(node.getMeta(), element, skipStructureInfo);
  }

  /**
   * Adds the non-dynamic children of the node, together with their comments
   * and new lines, to the element. Children of a meta node that must be
   * skipped are left out.
   *
   * @param node The node to get the children from.
   * @param element The element to add the children to.
   * @param skipStructureInfo See {@link #getXmlDocument(CfgNode, boolean, boolean)}.
   */
  private static void addChildren(CfgNode node, Element element, boolean skipStructureInfo) {
    // Meta children are emitted as ordinary child elements of the element, ahead of the node's own
    // children.
    if (node.getChildCount() == 0) return;
    final boolean isMetaNode = node instanceof MetaNode;
    // Dynamic children are never written out.
    final CfgNode[] dynLesschilds = _CfgTools.getNonDynamicChildren(node);
    for (CfgNode child: dynLesschilds) {
      // add comments first as they directly belong to that child
      addComments(child, element, "_comments_", true);
      addNewLine(child, element, "_onl_");
      if (!isMetaNode || !_CfgTools.mustSkipChild((MetaNode)node, child, skipStructureInfo))
        element.addContent(get(child, skipStructureInfo));
    }
  }

  private static void addNewLine(Element element) {
    // An empty Text node stands for a new line in the output.
    element.addContent(new Text(""));
  }

  /**
   * Appends all comments of a node stored under the given key to the element.
   *
   * @param node The node to get the comments from.
   * @param element The element to add the comments to.
   * @param commentsKey The key the comments are stored under.
   * @param implicitNewLine If {@code true} a new line is added before the
   *        comments, provided there are any.
   */
  public static void addComments(CfgNode node, Element element, String commentsKey, boolean implicitNewLine) {
    org.jdom2.Comment[] cmnts = getComments(node, commentsKey);
    // The new line is added only when there are comments, so nodes without comments get no blank
    // line.
    if (cmnts.length != 0 && implicitNewLine) addNewLine(element);
    for (org.jdom2.Comment cmnt: cmnts)
      element.addContent(cmnt);
  }

  /**
   * Appends all comments of a node stored under the given key to the document.
   *
   * @see #addComments(CfgNode, Element, String, boolean)
   */
  private static void addComments(CfgNode node, Document document, String rootComments) {
    org.jdom2.Comment[] cmnts = getComments(node, rootComments);
    for (org.jdom2.Comment cmnt : cmnts)
      document.addContent(cmnt);
  }

  /**
   * Adds a new line (empty text element) to the given element if stated by
   * the node's meta information.
   *
   * @param node The node to retrieve the meta information from.
   * @param element The element to add the new line to.
   * @param newLineProperty The key of the new line information.
   * @return {@code true} if a new line has been added.
   */
  public static boolean addNewLine(CfgNode node, Element element, String newLineProperty) {
    // The returned flag tells get whether a blank line is already present.
    boolean nln = _CfgTools.hasNewLine(node, newLineProperty);
    if (nln) addNewLine(element);
    return nln;
  }
}
