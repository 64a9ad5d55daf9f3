/*
 * Builds XML reports for one entity or for a list of entities and returns them as strings. The
 * root report element carries the client's username, today's date and a display name. Entity
 * elements come next, each attribute written with a translated label and with the related entity
 * nested inside. After them come an imported copy of the dialog configuration and an entry for
 * every translation key with its value.
 */
package com.valrotra.client.kernel;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.XmlUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgToXmlConverter;
import com.valrotra.tools.translator.Translations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlGenerator {

	public XmlGenerator(){
	}

	/**
	 * Static and shared by every report; it writes day and month with two digits and the year with
	 * four.
	 */
	private static SimpleDateFormat simpleFormater=new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Child order: an optional root element wrapping the main entity, one entity element per list
	 * item, translations, then the dialog. An empty array yields a report with no list entities.
	 */
	public String createEntityListReportXML(EntityHandle mainHandle, EntityHandle[] entities, String display, CfgNode dialog, boolean indent) throws ParserConfigurationException, TransformerException {
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element report=doc.createElement("report");
		doc.appendChild(report);
		report.setAttribute("user", ServerApi.getClient().getUsername());
		report.setAttribute("date", getFormatedDate(new Date(System.currentTimeMillis())));
		report.setAttribute("display", display);
		if (mainHandle != null) {
			Element root=createEntityElement(doc, mainHandle);
			Element main = doc.createElement("root");
			report.appendChild(main);
			main.appendChild(root);
		}
		// list
		for (EntityHandle entity : entities) {
			Element root=createEntityElement(doc, entity);
			report.appendChild(root);
		}
		// the translations
		Element translations = createTranslationsElement(doc);
		report.appendChild(translations);
		appendDialogXml(dialog, doc,report);
		return XmlUtils.createXMLString(doc, indent);
	}

	/**
	 * The display name comes from the DisplayedName attribute, or is empty when it is null; here
	 * the dialog is appended before the translations, the reverse of the list report.
	 */
	public String createEntityReportXML(EntityHandle entity,CfgNode dialog, boolean indent) throws ParserConfigurationException, TransformerException{
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element report=doc.createElement("report");
		doc.appendChild(report);
		String display;
		display = entity.getAttributeValue("DisplayedName") == null ? "" : entity.getAttributeValue("DisplayedName").toString();

		report.setAttribute("display", display);
		report.setAttribute("user", ServerApi.getClient().getUsername());
		report.setAttribute("date", getFormatedDate(new Date(System.currentTimeMillis())));
		Element root=createEntityElement(doc, entity);
		report.appendChild(root);
		appendDialogXml(dialog,doc,report);
		Element translations = createTranslationsElement(doc);
		report.appendChild(translations);
		return XmlUtils.createXMLString(doc, indent);
	}

	private void appendDialogXml(CfgNode dialog, Document doc, Element report) {
		// Nodes from another document cannot be appended directly, so the dialog root is
		// deep-imported into this one.
		Document cfgNodeDocument = CfgToXmlConverter.getXmlDocument(dialog, false) ;
		Element dialogXml = cfgNodeDocument.getDocumentElement();
		Node imported = doc.importNode(dialogXml, true);
		report.appendChild(imported);
	}

	private Element createEntityElement(Document doc, EntityHandle entity) {
		Element root=doc.createElement("entity");
		dumpEntity(entity.getEntity().getAttributeList(), entity, doc, root);
		if(entity.getRelation()!=null){
			Element relation=doc.createElement("relation");
			root.appendChild(relation);
			// The relation is wrapped in its own handle so its attributes are resolved against the
			// relation's types.
			dumpEntity(entity.getRelation().getAttributeList(), new EntityHandle(entity.getRelation()), doc, relation);
		}
		return root;
	}

	private Element createTranslationsElement(Document doc) {
		Element translations=doc.createElement("translations");
		Map<String, String> translationMap = Translations.getTranslator().getTranslationMap();
		// Writes one entry element per translation key, with the key and its translated value.
		for(Iterator<String> keys= translationMap.keySet().iterator(); keys.hasNext(); )
		{
			String key=keys.next();
			Element e=doc.createElement("entry");
			e.setAttribute("key", key);
			e.setAttribute("value", translationMap.get(key));
			translations.appendChild(e);
		}
		return translations;
	}


	private void dumpEntity(List<Attribute> attributes,EntityHandle entity,Document doc,Element root) {
		for(Attribute attribute : attributes){
			AttributeType attrType=entity.getAttributeType(attribute.getKey());
			// Used when the attribute has no type, since only a type supplies a label to
			// translate.
			String display=attribute.getKey().getName()+" ( Missing Type)";
			if(attrType!=null){
				display=Translations.getTranslator().translate(attrType.getLabel());
			}
			Element e=doc.createElement("attribute");
			e.setAttribute("name", attribute.getName());
			e.setAttribute("display", display);
			// A null value is written as an empty string instead of calling getStringValue.
			e.setAttribute("value", attribute.getValue()==null ? "" :	attribute.getStringValue());
			e.setAttribute("system", attribute.getSystem());
			root.appendChild(e);
		}
	}



	/**
	 * Formats with the shared day.month.year formatter.
	 */
	private static String getFormatedDate(Date date){
		return simpleFormater.format(date);
	}
}
