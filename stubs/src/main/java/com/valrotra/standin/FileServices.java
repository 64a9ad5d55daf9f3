/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Files: an object's file content lies on the file server under a secret. addFile attaches an
 * uploaded file as new File object, downloadFile / downloadPipedFile hand the content out; plus
 * the download/DownloadFile and upload/AddAttachment.addAttachment endpoints.
 */
public class FileServices implements ServiceHandler
{
	/** Type of the objects addFile creates. */
	public static final String FILE_TYPE = "File"; //$NON-NLS-1$
	/** Role from an object to its attached files. */
	public static final String ATTACHMENTS = "Attachments"; //$NON-NLS-1$
	/** Checksum algorithm of the file server. */
	static final String MD5 = "MD5"; //$NON-NLS-1$

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.addFile", this::addFile); //$NON-NLS-1$
		registry.add("EAService.downloadFile", this::downloadFile); //$NON-NLS-1$
		registry.add("EAService.downloadPipedFile", this::downloadPipedFile); //$NON-NLS-1$
		registry.add("EAService.getFilesForItem", this::getFilesForItem); //$NON-NLS-1$
		registry.addDownload("DownloadFile", this::downloadEndpoint); //$NON-NLS-1$
		registry.addUpload("AddAttachment.addAttachment", this::addAttachmentEndpoint); //$NON-NLS-1$
	}

	/**
	 * The content of an uploaded file; the checksum the client computed must be the one of the
	 * content the file server holds.
	 */
	static Store.FileContent uploaded(ServiceRequest request, TransferableFile file)
	{
		Store.FileContent content = file == null ? null : request.getStore().getFile(file.getFileSecret());
		if (content == null)
		{
			throw new AdapterException("File not on the file server", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		if (file.getChecksum() != null && !file.getChecksum().equals(StandinServer.checksum(MD5, content.getData())))
		{
			throw new AdapterException("Checksum invalid", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return content;
	}

	/**
	 * A new File object for the content, attached to the object.
	 */
	private static Store.StoredObject attach(ServiceRequest request, Store.StoredObject o, String name, String secret, Dialog dialog)
	{
		EntityType fileType = EntityType.getInstance(o.getType().getSystem(), FILE_TYPE);
		if (!request.getModel().containsType(fileType))
		{
			throw new AdapterException("No file type in " + fileType.getSystem(), Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		Map<String, Object> values = ObjectServices.values(request, fileType, dialog, true);
		values.putIfAbsent("Name", name); //$NON-NLS-1$
		values.put("PathTail", name); //$NON-NLS-1$
		Store store = request.getStore();
		Store.StoredObject file = store.create(fileType, values);
		setContent(store, file, secret);
		StandinModel.Role role = request.getModel().getRole(o.getType().getSystem(), ATTACHMENTS);
		store.relate(o, file, ATTACHMENTS, role == null ? null : role.getRelationClass(), new LinkedHashMap<>());
		return file;
	}

	static void setContent(Store store, Store.StoredObject file, String secret)
	{
		Store.FileContent content = store.getFile(secret);
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("FileSize", Long.valueOf(content.getData().length)); //$NON-NLS-1$
		values.put("Checksum", StandinServer.checksum(MD5, content.getData())); //$NON-NLS-1$
		synchronized (store)
		{
			if (file.getFileSecret() != null && !file.getFileSecret().equals(secret))
			{
				store.removeFile(file.getFileSecret());
			}
			file.setFileSecret(secret);
			file.getValues().putAll(values);
		}
	}

	/**
	 * Object service, parameters: the uploaded file [, dialog]. Attaches it as new File object and
	 * answers that.
	 */
	private Result addFile(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().get(request.getId());
		TransferableFile file = request.find(TransferableFile.class);
		uploaded(request, file);
		Store.StoredObject attached = attach(request, o, file.getFileName(), file.getFileSecret(), request.getDialog());
		return new EntityResult(request.getStore().toEntity(attached));
	}

	/**
	 * The objects whose content an object stands for: itself when it has content, else its
	 * attached files that have.
	 */
	private static List<Store.StoredObject> filesOf(ServiceRequest request, Store.StoredObject o)
	{
		List<Store.StoredObject> files = new ArrayList<>();
		if (o.getFileSecret() != null)
		{
			files.add(o);
			return files;
		}
		for (Store.StoredRelation r : request.getStore().getRelations(o, ATTACHMENTS, null))
		{
			Store.StoredObject other = r.getLeft() == o ? r.getRight() : r.getLeft();
			if (other.getFileSecret() != null)
			{
				files.add(other);
			}
		}
		return files;
	}

	private static List<Store.StoredObject> existingFilesOf(ServiceRequest request, Store.StoredObject o)
	{
		List<Store.StoredObject> files = filesOf(request, o);
		if (files.isEmpty())
		{
			throw new AdapterException("No file for " + request.getStore().getDisplay(o), Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return files;
	}

	static String fileName(Store.StoredObject file)
	{
		Object name = file.get("PathTail") != null ? file.get("PathTail") : file.get("Name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return name == null ? file.getId().getValue() : String.valueOf(name);
	}

	private static TransferableFile transferable(Store store, Store.StoredObject file, FileServerInfo fileServer)
	{
		Store.FileContent content = store.getFile(file.getFileSecret());
		TransferableFile result = new TransferableFile(fileName(file));
		result.setFileSecret(file.getFileSecret());
		result.setFileSize(content.getData().length);
		result.setChecksum(StandinServer.checksum(MD5, content.getData()));
		result.setFileServer(fileServer);
		result.setID(file.getId());
		return result;
	}

	/**
	 * Object service, parameter: the file server. The files of the object, to be fetched from the
	 * file server with their secrets; none for an object without a file.
	 */
	private Result downloadFile(ServiceRequest request)
	{
		Store store = request.getStore();
		List<TransferableFile> result = new ArrayList<>();
		for (Store.StoredObject file : filesOf(request, store.get(request.getId())))
		{
			result.add(transferable(store, file, request.find(FileServerInfo.class)));
		}
		return new FileListResult(result.toArray(new TransferableFile[0]));
	}

	/**
	 * Object service, parameters: pipe ID, file server. Sends the object's file into the pipe the
	 * client opened.
	 */
	private Result downloadPipedFile(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject file = existingFilesOf(request, store.get(request.getId())).get(0);
		TransferableFile result = transferable(store, file, request.find(FileServerInfo.class));
		Store.FileContent content = store.getFile(file.getFileSecret());
		request.getServer().getFileServer().pushToPipe(request.getString(0), new Store.FileContent(fileName(file), content.getData(), System.currentTimeMillis()));
		return new FileListResult(new TransferableFile[] {result});
	}

	/**
	 * Object service: the file objects of the object.
	 */
	private Result getFilesForItem(ServiceRequest request)
	{
		Store store = request.getStore();
		List<Entity> result = new ArrayList<>();
		for (Store.StoredObject file : filesOf(request, store.get(request.getId())))
		{
			result.add(store.toEntity(file));
		}
		return new EntityListResult(result.toArray(new Entity[0]));
	}

	/**
	 * download/DownloadFile/{Type}?id=SYSTEM*Type*version***value: the content of the object's
	 * file.
	 */
	private Store.FileContent downloadEndpoint(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject file = existingFilesOf(request, store.get(StandinServer.parseId(request.getQueryParameter("id")))).get(0); //$NON-NLS-1$
		return new Store.FileContent(fileName(file), store.getFile(file.getFileSecret()).getData(), System.currentTimeMillis());
	}

	/**
	 * upload/AddAttachment.addAttachment/{Type}?id=...&amp;name=...: attaches the sent content as
	 * new File object.
	 */
	private Result addAttachmentEndpoint(ServiceRequest request, byte[] content)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(StandinServer.parseId(request.getQueryParameter("id"))); //$NON-NLS-1$
		String name = request.getQueryParameter("name") != null ? request.getQueryParameter("name") : "file"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String secret = store.putFile(name, content, System.currentTimeMillis());
		return new EntityResult(store.toEntity(attach(request, o, name, secret, new Dialog())));
	}
}
