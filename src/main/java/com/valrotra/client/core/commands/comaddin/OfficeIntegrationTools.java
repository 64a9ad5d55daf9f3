package com.valrotra.client.core.commands.comaddin;

import com.valrotra.client.Application;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.FileListResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes and removes XML sidecar files that hold entity attributes next to a downloaded file,
 * named as that file's name plus ".xml". The createPropertiesFile overloads all lead to the
 * four-argument variant. It builds a "properties" root with a docID, an "attributes" element for
 * the checked-out entity and, if given, a "dataAttributes" element for a related data entity, then
 * replaces any existing sidecar. The deleteProperties overloads lead to the File variant, which
 * deletes the sidecar and reports the outcome in the status context. Example: "report.docx" gets
 * "report.docx.xml" in the same folder.
 */
public class OfficeIntegrationTools {
	private static Logger log = Logger.getLogger(OfficeIntegrationTools.class);
	
	public static void deleteProperties(final FileListResult fileListResult) {
		deleteProperties(fileListResult.getValue());
	}
	
	public static void deleteProperties(TransferableFile[] fileListResult) {
		// The sidecar is derived from each transferred file's full path.
		for(TransferableFile file : fileListResult) {
			File transferFile = new File(file.getFullPath());
			deleteProperties(transferFile);
		}
	}

	public static void deleteProperties(File transferFile) {
		File parent = transferFile.getParentFile();
		String transferFileName = transferFile.getName();
		String attFileName = transferFileName + ".xml";
		File attFile = new File(parent,attFileName);
		// A missing sidecar is skipped without any status message.
		if (attFile.exists()) {
			boolean succeeded = attFile.delete();
			if (succeeded) {
				Application.instance().getStatusContext().info(attFileName + " deleted");
			} else {
				// On a failed delete, deletion is retried when the JVM exits, and an error is
				// reported now.
				attFile.deleteOnExit();
				Application.instance().getStatusContext().error(attFileName + " can't be deleted");
			}
		}
	}

	public static void createPropertiesFile(
			Entity checkedOut, String filename
			) throws IOException, FileNotFoundException, CommandException {
		createPropertiesFile(checkedOut, null, new File(filename));
	}

	public static void createPropertiesFile(
			Entity checkedOut, File downloadedFile
			) throws IOException, FileNotFoundException, CommandException {
		createPropertiesFile(checkedOut, null, downloadedFile);
	}
	public static void createPropertiesFile(
			Entity checkedOut, Entity relatedDataFile, String filename
			) throws IOException, FileNotFoundException, CommandException {
				createPropertiesFile(checkedOut, relatedDataFile, new File(filename));
		}

	public static void createPropertiesFile(
			Entity checkedOut, Entity relatedDataFile, File downloadedFile
			) throws IOException, FileNotFoundException, CommandException {
				// Keys default to short attribute names.
				createPropertiesFile(checkedOut, relatedDataFile, downloadedFile, false);
		}


	public static void createPropertiesFile(
			Entity checkedOut, Entity relatedDataFile, File downloadedFile, boolean useFullKeys
			) throws IOException, FileNotFoundException, CommandException {
		Element properties = new Element("properties");
		Element docID = new Element("docID");
		docID.setText(checkedOut.getID().getShortRepresentation());
		properties.addContent(docID);
		
		Element attributes = createAttributesElement("attributes", checkedOut, useFullKeys);
		properties.addContent(attributes);
		if (relatedDataFile!=null) {
		properties.addContent(createAttributesElement("dataAttributes", relatedDataFile, useFullKeys));
		}

		String fileName = downloadedFile.getName();
		File attributesFile = new File(downloadedFile.getParentFile(), fileName + ".xml");
		boolean isDeleted = true;
		// If an old sidecar cannot be deleted, isDeleted turns false and no new file is written,
		// with no error raised.
		if (attributesFile.exists()) {
			isDeleted = attributesFile.delete();
		}
		if (isDeleted) {
			FileOutputStream stream = new FileOutputStream(attributesFile);
			new XMLOutputter(Format.getPrettyFormat()).output(properties, stream);
			stream.close();
		}

	}

	private static Element createAttributesElement(String key, Entity entity, boolean useFullKeys) {
		Element element = new Element(key);
		Attribute[] attributes = entity.getAttributes();
		// Keys are compared in lowercase with the English locale, so attributes that differ only
		// in case produce one element. The first one wins and later ones are logged and skipped;
		// for example, "Title" then "TITLE" writes only "Title".
		ArrayList<String> alreadyContained = new ArrayList<String>(attributes.length);
		for (Attribute att : attributes) {
			String lowerKey = getKey(att, useFullKeys).toLowerCase(Locale.ENGLISH);
			if (alreadyContained.contains(lowerKey)) {
				log.warn("skipping " + att + ", key (ignoring case) already used");
			} else {
				alreadyContained.add(lowerKey);
				element.addContent(createElement(att, useFullKeys));
			}
		}
		return element;
	}

	private static Element createElement(Attribute att, boolean useFullKeys) {
		Element e = new Element(getKey(att, useFullKeys));
		if (att.getValue()!=null) {
			// Records the value's simple class name, for example "String" or "Date".
			e.setAttribute("type", att.getValue().getClass().getSimpleName());
			if (att.getValue() instanceof Date) {
				Date date = (Date) att.getValue();
				// The date is split into fields using the default time zone of
				// Calendar.getInstance.
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				e.setAttribute("year", String.valueOf(c.get(Calendar.YEAR)));	
				// Calendar months are zero-based, so January is written as "1".
				e.setAttribute("month", String.valueOf(1+c.get(Calendar.MONTH)));	
				e.setAttribute("day", String.valueOf(c.get(Calendar.DAY_OF_MONTH)));	
				e.setAttribute("hour", String.valueOf(c.get(Calendar.HOUR_OF_DAY)));	
				e.setAttribute("minute", String.valueOf(c.get(Calendar.MINUTE)));	
				e.setAttribute("second", String.valueOf(c.get(Calendar.SECOND)));	
			}
			e.setText(att.getStringValue());
		} else {
			// A null value gives an empty element with no type attribute.
			e.setText("");
		}		
		return e;
	}

	private static String getKey(Attribute att, boolean useFullKeys) {
		// With full keys the key's string form is used as the element name, otherwise the
		// attribute name.
		return useFullKeys ? att.getKey().toString() : att.getName();
	}

}
