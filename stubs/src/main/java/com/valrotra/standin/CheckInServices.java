/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.Result;

import java.util.Map;

/**
 * Check-in of a new version of a file object in two steps: EAService.prepareCheckIn names the file
 * the server wants (with host and path of a check-out, if the object has one), the client puts it
 * on the file server, and EAService.finishCheckIn makes it the content of the object in place of
 * the old one.
 */
public class CheckInServices implements ServiceHandler
{
	/** Host and local file of a checked out object; the client reads them. */
	static final String CHECK_OUT_HOSTNAME = "CheckOutHostname"; //$NON-NLS-1$
	static final String CHECK_OUT_FILE_NAME = "CheckOutFileName"; //$NON-NLS-1$
	/** Host of a file the server knows no place of, as the client names it. */
	static final String UNKNOWN_HOST = "unknown"; //$NON-NLS-1$

	@Override
	public void defineModel(StandinModel model)
	{
		StandinModel.Type file = model.type(BaseTypes.BASE, FileServices.FILE_TYPE, "Root"); //$NON-NLS-1$
		file.attr(CHECK_OUT_HOSTNAME).hidden().readOnly();
		file.attr(CHECK_OUT_FILE_NAME).hidden().readOnly();
	}

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.prepareCheckIn", this::prepareCheckIn); //$NON-NLS-1$
		registry.add("EAService.finishCheckIn", this::finishCheckIn); //$NON-NLS-1$
	}

	/**
	 * Object service, parameter: the check-in dialog. The file to upload for the object: where it
	 * was checked out to, else just its name on an unknown host (the client then asks for it).
	 */
	private Result prepareCheckIn(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().get(request.getId());
		TransferableFile file = new TransferableFile(FileServices.fileName(o));
		file.setID(o.getId());
		boolean checkedOut = o.get(CHECK_OUT_HOSTNAME) != null;
		file.setHostName(checkedOut ? (String) o.get(CHECK_OUT_HOSTNAME) : UNKNOWN_HOST);
		file.setFullPath(checkedOut ? (String) o.get(CHECK_OUT_FILE_NAME) : file.getFileName());
		return new FileListResult(new TransferableFile[] {file});
	}

	/**
	 * Object service, parameters: the uploaded files, the check-in dialog. The uploaded file
	 * replaces the content of the object, the changed values of the dialog are taken over and the
	 * check-out ends.
	 */
	private Result finishCheckIn(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		Map<String, Object> values = ObjectServices.values(request, o.getType(), request.getDialog(), false);
		values.put(CHECK_OUT_HOSTNAME, null);
		values.put(CHECK_OUT_FILE_NAME, null);
		for (Object uploaded : request.getList(0))
		{
			TransferableFile file = (TransferableFile) uploaded;
			FileServices.uploaded(request, file);
			FileServices.setContent(store, o, file.getFileSecret());
		}
		store.update(o, values);
		return new EntityResult(store.toEntity(o));
	}
}
