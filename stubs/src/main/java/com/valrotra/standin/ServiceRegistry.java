/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of the stand-in by name. A service is found by its full name (e.g.
 * "EAService.getDialogValues|Query") or by the part before "|", each first for the called type and
 * its parents, then for every type.
 */
public class ServiceRegistry
{
	/** A service: computes its result from the request. */
	@FunctionalInterface
	public interface Service
	{
		Result call(ServiceRequest request) throws Exception;
	}

	/** An endpoint under download/{service}/{type}: the content for the request. */
	@FunctionalInterface
	public interface Download
	{
		Store.FileContent call(ServiceRequest request) throws Exception;
	}

	/** An endpoint under upload/{service}/{type}: the result for the request and the sent bytes. */
	@FunctionalInterface
	public interface Upload
	{
		Result call(ServiceRequest request, byte[] content) throws Exception;
	}

	private static final String ANY_TYPE = "";

	private final StandinModel model;
	private final Map<String, Service> services = new ConcurrentHashMap<>();
	private final Map<String, Download> downloads = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	public ServiceRegistry(StandinModel model)
	{
		this.model = model;
	}

	/**
	 * Registers a service for every type.
	 */
	public void add(String service, Service implementation)
	{
		services.put(ANY_TYPE + "/" + service, implementation); //$NON-NLS-1$
	}

	/**
	 * Registers a service for one type (given as system and type) and its subtypes.
	 */
	public void add(EntityType type, String service, Service implementation)
	{
		services.put(type.getSystem() + "*" + type.getType() + "/" + service, implementation); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void addDownload(String service, Download implementation)
	{
		downloads.put(service, implementation);
	}

	public void addUpload(String service, Upload implementation)
	{
		uploads.put(service, implementation);
	}

	/**
	 * The service for the called type and name; a name the stand-in does not hold is the error the
	 * client handles.
	 */
	public Service find(EntityType type, String service)
	{
		int bar = service.indexOf('|');
		String[] names = bar < 0 ? new String[] {service} : new String[] {service, service.substring(0, bar)};
		for (String name : names)
		{
			for (StandinModel.Type t : model.getParents(type))
			{
				Service s = services.get(t.getSystem() + "*" + t.getName() + "/" + name); //$NON-NLS-1$ //$NON-NLS-2$
				if (s != null)
				{
					return s;
				}
			}
			Service s = services.get(ANY_TYPE + "/" + name); //$NON-NLS-1$
			if (s != null)
			{
				return s;
			}
		}
		throw noService(service);
	}

	public Download findDownload(String service)
	{
		Download d = downloads.get(service);
		if (d == null)
		{
			throw noService(service);
		}
		return d;
	}

	public Upload findUpload(String service)
	{
		Upload u = uploads.get(service);
		if (u == null)
		{
			throw noService(service);
		}
		return u;
	}

	private static AdapterException noService(String service)
	{
		return new AdapterException("No matching service found: " + service, Response.Status.BAD_REQUEST); //$NON-NLS-1$
	}
}
