/*
 * Turns a CfgNode tree into a DOM Document. getXmlDocument creates the document, writes the node's
 * "_comments_" entries as top-level comments, builds the root element through the recursive get,
 * and can insert a "_file_node_" element made from the parent file node's meta children. get
 * renders one node as its attributes, text value, meta children, regular children and trailing
 * comments, in that order. addChildren recurses back into get for each child and writes that
 * child's leading comments just before its element.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.XmlUtils;

import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * to convert the xml-cfg tree to an XML document
 */
public class CfgToXmlConverter {
    /**
     * Only static methods are used; no instances are created.
     */
    private CfgToXmlConverter() {
    }

    /**
     * converts the xml-cfg to a dom XML-Docuemt
     *
     * @param node        that should converted to XML.
     * @param addFileMeta whether the underlying file-layer-node should be added or not
     * @return the XML-Document
     */
    public static Document getXmlDocument(final CfgNode node, final boolean addFileMeta) {
        try {
            final Document document = XmlUtils.buildDocument();

            // Appended before the root so these comments come first in document order, outside the
            // single root element.
            addComments(node, document, "_comments_");

            final Element root = get(node, document);
            document.appendChild(root);

            if (addFileMeta)
                addFileMeta(document, root, node);
            return document;
        } catch (final ParserConfigurationException e) {
            // Built without a node, so getMessage on this exception ends with the fixed "no
            // configuration path" text.
            throw new CfgRuntimeException("cfgapi.unable_to_create_docuemt.exception", e);
        }
    }

    private static void addFileMeta(final Document document, final Element element, final CfgNode node) {
        // File meta is only added when the parent exists and is a file node; otherwise the
        // document is left unchanged.
        final CfgNode fileNode = node.getParent();
        if (fileNode == null)
            return;

        if (!CfgTools.isFileNode(fileNode))
            return;

        final MetaNode meta = fileNode.getMeta();
        // Keeps only the meta children that mustSkipChild does not flag.
        final CfgNode[] children = meta.getChildren(c -> {
            return !_CfgTools.mustSkipChild(meta, c, false);
        });
        if (children == null || children.length == 0)
            return;
        final Element file_meta_el = document.createElement("_file_node_");
        for (final CfgNode child : children) {
            file_meta_el.appendChild(get(child, document));
        }
        // Puts the file meta element first; if the root has no children, getFirstChild is null and
        // insertBefore appends it.
        element.insertBefore(file_meta_el, element.getFirstChild());
    }

    /**
     * converts the node to an element, including its attributes, value, meta-children, children and trailing comments.
     */
    public static Element get(final CfgNode node, final Document document) {
        // The node key becomes the tag name, so it must be a valid XML element name or
        // createElement throws a DOMException.
        final Element element = document.createElement(node.getKey());

        addAttributes(node, element);

        if (node.getValue() != null)
            element.appendChild(document.createTextNode(node.getValue()));

        // Meta children are written as ordinary child elements ahead of the regular children, so
        // in the output they look the same.
        addMeta(node, document, element);

        addChildren(node, document, element);

        // Trailing comments go after all children, so they close the element's content.
        addComments(node, document, element, "_trailing_comments_");

        return element;
    }

    private static Comment[] getComments(final CfgNode node, final Document document, final String commentKey) {
        final String[] commentValues = _CfgTools.getComments(node, commentKey);
        // With no comments an empty array is returned and the callers' loops add nothing.
        if (commentValues.length == 0)
            return new Comment[0];
        final Comment[] comments = new Comment[commentValues.length];
        for (int i = 0; i < commentValues.length; i++) {
            comments[i] = document.createComment(commentValues[i]);
        }
        return comments;
    }

    private static void addAttributes(final CfgNode node, final Element element) {
        final Collection<String> attributeNames = node.getAttributeNames();
        for (final String name : attributeNames) {
            element.setAttribute(name, _CfgTools.getAttribute(node, name));
        }
    }

    private static void addMeta(final CfgNode node, final Document document, final Element element) {
        if (node.getMeta() == null)
            return;
        addChildren(node.getMeta(), document, element);
    }

    private static void addChildren(final CfgNode node, final Document document, final Element element) {
        if (node.getChildCount() == 0)
            return;
        // Dynamic children are never written out.
        final CfgNode[] nonDynamicChildren = _CfgTools.getNonDynamicChildren(node);
        for (final CfgNode child : nonDynamicChildren) {

            // Comment holder nodes are skipped because their text is emitted as DOM comments
            // instead, and repository nodes are left out of the output.
            if (child.getKey().equals("_trailing_comments_"))
                continue;

            if (child.getKey().equals("_comments_"))
                continue;

            if (child.getKey().equals("_repositories_"))
                continue;

            // Leading comments become siblings right before the child element; for example, two
            // "_comments_" values give two Comment nodes followed by the child's element.
            addComments(child, document, element, "_comments_");
            element.appendChild(get(child, document));
        }
    }

    /**
     * Appends to a given element; the overload below appends at the top level of the document.
     */
    public static void addComments(final CfgNode node, final Document document, final Element parentElement, final String commentKey) {
        final Comment[] comments = getComments(node, document, commentKey);
        for (final Comment comment : comments) {
            parentElement.appendChild(comment);
        }
    }

    public static void addComments(final CfgNode node, final Document document, final String commentKey) {
        final Comment[] comments = getComments(node, document, commentKey);
        for (final Comment comment : comments) {
            document.appendChild(comment);
        }
    }

}
