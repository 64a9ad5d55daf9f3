package com.valrotra.tools;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes DOM documents.
 */
public class XmlUtils
{
	private XmlUtils()
	{
	}

	/**
	 * Parser without resolving of external entities and DTDs; comments and whitespace are kept.
	 */
	private static DocumentBuilder newBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the factory cannot support a feature,
		// so newBuilder fails instead of returning a parser without these settings.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name belongs to the Apache Xerces parser, which the JDK's default parser is
		// based on; a factory that doesn't know it fails here.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	/**
	 * @return a new, empty document
	 */
	public static Document buildDocument() throws ParserConfigurationException
	{
		return newBuilder().newDocument();
	}

	/**
	 * @return the document element of the XML
	 * @throws TransformerException if the XML can't be parsed
	 */
	public static Element read(Reader reader) throws TransformerException
	{
		return read(new InputSource(reader));
	}

	/**
	 * @return the document element of the XML
	 * @throws TransformerException if the XML can't be parsed
	 */
	public static Element read(InputStream in) throws TransformerException
	{
		return read(new InputSource(in));
	}

	private static Element read(InputSource source) throws TransformerException
	{
		try
		{
			// Each call gets its own builder, because a DocumentBuilder is not meant to be shared
			// between threads.
			return newBuilder().parse(source).getDocumentElement();
		}
		catch (Exception e)
		{
			// Every failure, including parser setup and I/O errors, becomes a
			// TransformerException, with the original kept as cause.
			throw new TransformerException("Unable to parse XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Tells whether the node holds nothing but one text, e.g. <code>&lt;a&gt;text&lt;/a&gt;</code>.
	 */
	public static boolean isTextNode(Node node)
	{
		NodeList children = node.getChildNodes();
		// An empty element has no children and gives false, as does text mixed with a comment or a
		// child element, or text followed by a CDATA section.
		if (children.getLength() != 1)
		{
			return false;
		}
		short type = children.item(0).getNodeType();
		return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
	}

	/**
	 * @param indent <code>true</code> to indent nested elements
	 * @return the document as XML
	 */
	public static String createXMLString(Document document, boolean indent) throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The writer receives characters, so this only sets the encoding named in the XML
		// declaration.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		if (indent)
		{
			// This output property belongs to the Apache XSLT processor the JDK transformer is
			// based on; it indents each nesting level by two spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
