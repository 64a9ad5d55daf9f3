/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.google.gson.Gson;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Export and import of objects (IDataExport): objects with their values and the relations between
 * them as XML (exportObjects to the file server, exportObjectsToDisk to a path of the server),
 * their file contents into a directory (exportFilesToDisk, one file "ID_name" an object), and back
 * (importObjectStream from an uploaded XML or ZIP, importFilesFromDisk from a ZIP, an XML file or a
 * directory of the server). Imported objects keep their values; an object whose ID still exists is
 * updated instead. Also the Image objects ImportImages creates, their picture as file content.
 */
public class DataExportServices implements ServiceHandler
{
	private static final String BASE = "BASE"; //$NON-NLS-1$
	static final EntityType IMAGE = EntityType.getInstance(BASE, "Image"); //$NON-NLS-1$
	/** Form-only type of the ImportImages form. */
	private static final EntityType IMAGE_IMPORT = EntityType.getInstance(BASE, "ImageImport"); //$NON-NLS-1$
	/** File name of exported content: ID of the object, "_", its file name. */
	private static final Pattern CONTENT_NAME = Pattern.compile("(\\d+)_(.+)"); //$NON-NLS-1$

	private Gson gson;

	@Override
	public void defineModel(StandinModel m)
	{
		StandinModel.Type image = m.type(BASE, IMAGE.getType(), FileServices.FILE_TYPE);
		image.attr("FileName"); //$NON-NLS-1$
		image.displayAttribute("FileName"); //$NON-NLS-1$
		StandinModel.Type form = m.type(BASE, IMAGE_IMPORT.getType(), "Root"); //$NON-NLS-1$
		form.attr("IconDirectory").label("Directory").required(); //$NON-NLS-1$ //$NON-NLS-2$
		form.attr("RelativePath").label("Relative path"); //$NON-NLS-1$ //$NON-NLS-2$
		form.form("ImportImages", "IconDirectory", "RelativePath"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		r.add("IDataExport.exportObjects", this::exportObjects); //$NON-NLS-1$
		r.add("IDataExport.exportObjectsToDisk", this::exportObjectsToDisk); //$NON-NLS-1$
		r.add("IDataExport.exportFilesToDisk", this::exportFilesToDisk); //$NON-NLS-1$
		r.add("IDataExport.importFilesFromDisk", this::importFilesFromDisk); //$NON-NLS-1$
		r.addUpload("IDataExport.importObjectStream", (req, content) -> new BooleanResult(importContent(req, "upload", content, new LinkedHashMap<>()))); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("EAService.getDialogValues|ImportImages", req -> new DialogResult(FormServices.buildForm(req, IMAGE_IMPORT, "ImportImages", null, req.getDialog()))); //$NON-NLS-1$ //$NON-NLS-2$
		r.add(IMAGE, "EAService.create", this::createImage); //$NON-NLS-1$
	}

	@Override
	public void seed(StandinServer server)
	{
		gson = server.getMarshalHelper().getGson();
	}

	/**
	 * Type service, parameters: encoding, IDs, file server. The XML of the objects, put on the file
	 * server.
	 */
	private Result exportObjects(ServiceRequest request) throws Exception
	{
		Store store = request.getStore();
		List<Store.StoredObject> objects = new ArrayList<>();
		for (Object id : request.getList(1))
		{
			objects.add(store.get((ClientIDAttribute) id));
		}
		byte[] xml = toXml(store, objects, request.getString(0));
		return new FileListResult(ReportServices.served(request, "export.xml", xml, request.find(FileServerInfo.class))); //$NON-NLS-1$
	}

	/**
	 * Type service, parameters: encoding, path. Writes the XML of all objects of the type to the
	 * path.
	 */
	private Result exportObjectsToDisk(ServiceRequest request) throws Exception
	{
		File file = new File(request.getString(1));
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), toXml(request.getStore(), exported(request), request.getString(0)));
		return new BooleanResult(true);
	}

	/**
	 * Type service, parameter: directory. Writes the content of every object of the type that has
	 * one into the directory, named "ID_name".
	 */
	private Result exportFilesToDisk(ServiceRequest request) throws IOException
	{
		File dir = new File(request.getString(0));
		dir.mkdirs();
		Store store = request.getStore();
		for (Store.StoredObject o : exported(request))
		{
			Store.FileContent content = store.getFile(o.getFileSecret());
			if (content != null)
			{
				Files.write(new File(dir, o.id + "_" + FileServices.fileName(o)).toPath(), content.getData()); //$NON-NLS-1$
			}
		}
		return new BooleanResult(true);
	}

	/**
	 * Type service, parameter: path. A ZIP archive or an XML file is imported, a directory file by
	 * file; false when there is nothing at the path.
	 */
	private Result importFilesFromDisk(ServiceRequest request) throws Exception
	{
		File path = new File(request.getString(0));
		if (path.isFile())
		{
			return new BooleanResult(importContent(request, path.getName(), Files.readAllBytes(path.toPath()), new LinkedHashMap<>()));
		}
		File[] files = path.listFiles(File::isFile);
		if (files == null)
		{
			return new BooleanResult(false);
		}
		Map<String, byte[]> contents = new LinkedHashMap<>();
		for (File file : files)
		{
			contents.put(file.getName(), Files.readAllBytes(file.toPath()));
		}
		importAll(request, contents);
		return new BooleanResult(true);
	}

	/**
	 * The objects of the called type and its subtypes, without the objects that carry a relation
	 * (they come with their relation).
	 */
	private static List<Store.StoredObject> exported(ServiceRequest request)
	{
		Store store = request.getStore();
		return store.query(request.getType(), o -> store.getRelation(o) == null);
	}

	// XML -----------------------------------------------------------------------------------------

	/**
	 * &lt;export&gt; with one &lt;object system type id&gt; an object and one &lt;relation left right role
	 * class&gt; a relation between two of them, each holding its values as &lt;attribute&gt; in the
	 * client's JSON form.
	 */
	private byte[] toXml(Store store, List<Store.StoredObject> objects, String encoding) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element export = doc.createElement("export"); //$NON-NLS-1$
		doc.appendChild(export);
		Set<Store.StoredRelation> relations = new LinkedHashSet<>();
		for (Store.StoredObject o : objects)
		{
			Element object = doc.createElement("object"); //$NON-NLS-1$
			object.setAttribute("system", o.type.getSystem()); //$NON-NLS-1$
			object.setAttribute("type", o.type.getType()); //$NON-NLS-1$
			object.setAttribute("id", o.id); //$NON-NLS-1$
			addValues(doc, object, o);
			export.appendChild(object);
			for (Store.StoredRelation r : store.getRelations(o, null, null))
			{
				if (objects.contains(r.left) && objects.contains(r.right))
				{
					relations.add(r);
				}
			}
		}
		for (Store.StoredRelation r : relations)
		{
			Element relation = doc.createElement("relation"); //$NON-NLS-1$
			relation.setAttribute("left", r.left.id); //$NON-NLS-1$
			relation.setAttribute("right", r.right.id); //$NON-NLS-1$
			relation.setAttribute("role", r.role); //$NON-NLS-1$
			if (r.relationClass != null)
			{
				relation.setAttribute("class", r.relationClass); //$NON-NLS-1$
			}
			if (r.relationObject != null)
			{
				addValues(doc, relation, r.relationObject);
			}
			export.appendChild(relation);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private void addValues(Document doc, Element element, Store.StoredObject o)
	{
		for (Map.Entry<String, Object> value : o.values.entrySet())
		{
			Element attribute = doc.createElement("attribute"); //$NON-NLS-1$
			attribute.setAttribute("name", value.getKey()); //$NON-NLS-1$
			attribute.setTextContent(gson.toJson(new Attribute(value.getKey(), o.type.getSystem(), value.getValue(), false)));
			element.appendChild(attribute);
		}
	}

	private Map<String, Object> values(Element element)
	{
		Map<String, Object> values = new LinkedHashMap<>();
		NodeList attributes = element.getElementsByTagName("attribute"); //$NON-NLS-1$
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attribute attribute = gson.fromJson(attributes.item(i).getTextContent(), Attribute.class);
			values.put(attribute.getName(), attribute.getValue());
		}
		return values;
	}

	// import --------------------------------------------------------------------------------------

	/**
	 * Imports one file: a ZIP archive entry by entry, else an export XML. The imported objects are
	 * added to the map by their ID in the export.
	 */
	private boolean importContent(ServiceRequest request, String name, byte[] content, Map<String, Store.StoredObject> imported) throws Exception
	{
		if (content.length > 1 && content[0] == 'P' && content[1] == 'K')
		{
			Map<String, byte[]> entries = new LinkedHashMap<>();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content)))
			{
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				{
					if (!entry.isDirectory())
					{
						entries.put(new File(entry.getName()).getName(), zip.readAllBytes());
					}
				}
			}
			importAll(request, entries);
			return true;
		}
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content));
		}
		catch (org.xml.sax.SAXException e)
		{
			throw new AdapterException("No object export: " + name, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		importXml(request, doc, imported);
		return true;
	}

	/**
	 * Imports the export XML files first, then the other files as content: "ID_name" of an
	 * imported or existing object becomes its content, any other file a new File object.
	 */
	private void importAll(ServiceRequest request, Map<String, byte[]> contents) throws Exception
	{
		Map<String, Store.StoredObject> imported = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> content : contents.entrySet())
		{
			if (content.getKey().toLowerCase(Locale.ROOT).endsWith(".xml")) //$NON-NLS-1$
			{
				importContent(request, content.getKey(), content.getValue(), imported);
			}
		}
		Store store = request.getStore();
		String system = request.getType().getSystem();
		for (Map.Entry<String, byte[]> content : contents.entrySet())
		{
			if (content.getKey().toLowerCase(Locale.ROOT).endsWith(".xml")) //$NON-NLS-1$
			{
				continue;
			}
			Matcher m = CONTENT_NAME.matcher(content.getKey());
			Store.StoredObject owner = null;
			String name = content.getKey();
			if (m.matches())
			{
				owner = imported.containsKey(m.group(1)) ? imported.get(m.group(1)) : store.find(new ClientIDAttribute(EntityType.getInstance(system, "Root"), true, m.group(1))); //$NON-NLS-1$
				name = m.group(2);
			}
			if (owner == null)
			{
				EntityType fileType = request.getModel().isSubType(EntityType.getInstance(system, FileServices.FILE_TYPE), request.getType()) ? request.getType()
						: EntityType.getInstance(system, FileServices.FILE_TYPE);
				Map<String, Object> values = new LinkedHashMap<>();
				values.put("Name", name); //$NON-NLS-1$
				values.put("PathTail", name); //$NON-NLS-1$
				values.put("Creator", request.getUser()); //$NON-NLS-1$
				owner = store.create(fileType, values);
			}
			FileServices.setContent(store, owner, store.putFile(name, content.getValue(), System.currentTimeMillis()));
		}
	}

	/**
	 * Creates the objects of the export (or updates those whose ID still exists), points their
	 * references to objects of the export at the imported ones and relates them again.
	 */
	private void importXml(ServiceRequest request, Document doc, Map<String, Store.StoredObject> imported)
	{
		Store store = request.getStore();
		StandinModel model = request.getModel();
		NodeList objects = doc.getElementsByTagName("object"); //$NON-NLS-1$
		for (int i = 0; i < objects.getLength(); i++)
		{
			Element object = (Element) objects.item(i);
			EntityType type = EntityType.getInstance(object.getAttribute("system"), object.getAttribute("type")); //$NON-NLS-1$ //$NON-NLS-2$
			if (!model.containsType(type))
			{
				throw new AdapterException("Unknown type in the export: " + type, Response.Status.BAD_REQUEST); //$NON-NLS-1$
			}
			Map<String, Object> values = values(object);
			Store.StoredObject existing = store.find(new ClientIDAttribute(type, true, object.getAttribute("id"))); //$NON-NLS-1$
			if (existing != null && existing.type.equals(type))
			{
				store.update(existing, values);
			}
			else
			{
				existing = store.create(type, values);
			}
			imported.put(object.getAttribute("id"), existing); //$NON-NLS-1$
		}
		for (Store.StoredObject o : imported.values())
		{
			synchronized (store)
			{
				for (Map.Entry<String, Object> value : o.values.entrySet())
				{
					if (value.getValue() instanceof ClientIDAttribute && imported.containsKey(((ClientIDAttribute) value.getValue()).getValue()))
					{
						value.setValue(imported.get(((ClientIDAttribute) value.getValue()).getValue()).getId());
					}
				}
			}
		}
		NodeList relations = doc.getElementsByTagName("relation"); //$NON-NLS-1$
		for (int i = 0; i < relations.getLength(); i++)
		{
			Element relation = (Element) relations.item(i);
			Store.StoredObject left = imported.get(relation.getAttribute("left")); //$NON-NLS-1$
			Store.StoredObject right = imported.get(relation.getAttribute("right")); //$NON-NLS-1$
			String role = relation.getAttribute("role"); //$NON-NLS-1$
			if (left == null || right == null || store.getRelations(left, null, null).stream().anyMatch(r -> r.right == right && role.equals(r.role)))
			{
				continue;
			}
			store.relate(left, right, role, relation.hasAttribute("class") ? relation.getAttribute("class") : null, values(relation)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Parameter: dialog with FileName and Image. An Image object named after the file, the
	 * picture as its content.
	 */
	private Result createImage(ServiceRequest request)
	{
		Dialog dialog = request.getDialog();
		Map<String, Object> values = ObjectServices.values(request, IMAGE, dialog, true);
		Attribute image = dialog.getAttribute("Image", BASE); //$NON-NLS-1$
		if (image == null || !(image.getValue() instanceof ImageAttribute))
		{
			throw new AdapterException("No image", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		String name = String.valueOf(values.get("FileName")); //$NON-NLS-1$
		values.putIfAbsent("Name", name); //$NON-NLS-1$
		values.put("PathTail", new File(name).getName()); //$NON-NLS-1$
		Store store = request.getStore();
		Store.StoredObject o = store.create(IMAGE, values);
		FileServices.setContent(store, o, store.putFile(name, ((ImageAttribute) image.getValue()).getImageData(), System.currentTimeMillis()));
		return new EntityResult(store.toEntity(o));
	}
}
