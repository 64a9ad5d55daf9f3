package com.valrotra.tools;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.beans.ExceptionListener;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts objects to and from the XML of {@link XMLEncoder}/{@link XMLDecoder} (java beans
 * persistence), as text or as the value of a configuration node.
 */
public class XMLDecoderTool
{
	private static final Logger log = LoggerFactory.getLogger(XMLDecoderTool.class);

	/** Problems of single properties are logged; the rest of the object is still written/read. */
	private static final ExceptionListener LOGGING_LISTENER = e -> log.warn("XML bean persistence: {}", e.getMessage(), e);

	private XMLDecoderTool()
	{
	}

	public static String toXmlString(Object object)
	{
		return toXmlString(object, null);
	}

	/**
	 * @param delegates persistence delegates for classes that are no java beans, may be
	 *        <code>null</code>
	 * @return the object as XML
	 */
	public static String toXmlString(Object object, Map<Class, PersistenceDelegate> delegates)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes an XML declaration and no indentation.
		XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
		encoder.setExceptionListener(LOGGING_LISTENER);
		if (delegates != null)
		{
			for (Map.Entry<Class, PersistenceDelegate> entry : delegates.entrySet())
			{
				encoder.setPersistenceDelegate(entry.getKey(), entry.getValue());
			}
		}
		encoder.writeObject(object);
		// close flushes the encoder and writes the closing tags; the bytes are only complete after
		// it.
		encoder.close();
		// Decoded with the same UTF-8 the encoder declared.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the object read from the XML, <code>null</code> if it can't be read
	 */
	public static Object fromXmlString(String xml)
	{
		// Classes named in the XML are loaded through the resource loader's class loader.
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null,
				LOGGING_LISTENER, ResourceLoader.getInstance().getResourceLoader()))
		{
			return decoder.readObject();
		}
		catch (RuntimeException e)
		{
			// Logs the whole XML text.
			log.warn("Unable to decode {}", xml, e);
			return null;
		}
	}

	/**
	 * @return a node with the given key whose value is the object as XML
	 */
	public static CfgNode toBeanEncodedCfgNode(String key, Object object, Map<Class, PersistenceDelegate> delegates)
	{
		CfgNode node = new ListNode(key);
		node.setValue(toXmlString(object, delegates));
		return node;
	}

	/**
	 * Reads the object of a node made by {@link #toBeanEncodedCfgNode(String, Object, Map)}.
	 */
	public static Object fromBeanEncodedCfgNode(CfgNode node)
	{
		// A node without a value reads as null, as fromXmlString catches the failure.
		return fromXmlString(node.getValue());
	}
}
