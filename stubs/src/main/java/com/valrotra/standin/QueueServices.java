/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queues: a queue (QueueConfiguration) is started or stopped, and suspended or resumed; its
 * entries (QueueEntry) that failed are restarted.
 */
public class QueueServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final String QUEUE = "QueueConfiguration"; //$NON-NLS-1$
	static final String ENTRY = "QueueEntry"; //$NON-NLS-1$

	@Override
	public void defineModel(StandinModel model)
	{
		StandinModel.Type queue = model.type(BASE, QUEUE, "Root"); //$NON-NLS-1$
		queue.attr("Name").key(); //$NON-NLS-1$
		queue.attr("Description"); //$NON-NLS-1$
		queue.attr("Status").values("Started", "Stopped").defaultValue("Stopped").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		queue.attr("Suspended", "boolean").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		queue.displayAttribute("Name"); //$NON-NLS-1$
		StandinModel.Type entry = model.type(BASE, ENTRY, "Root"); //$NON-NLS-1$
		entry.attr("Name").required(); //$NON-NLS-1$
		entry.attr("Queue"); //$NON-NLS-1$
		entry.attr("Status").values("Waiting", "Done", "Failed").defaultValue("Waiting").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		entry.attr("Attempts", "long").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		entry.attr("Error").readOnly(); //$NON-NLS-1$
		entry.displayAttribute("Name"); //$NON-NLS-1$
		model.role(BASE, "QueueEntries", QUEUE, ENTRY, null, "QueueOf"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		r.add(EntityType.getInstance(BASE, QUEUE), "QueueConfigurationActions.start", req -> set(req, "Status", "Started")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		r.add(EntityType.getInstance(BASE, QUEUE), "QueueConfigurationActions.stop", req -> set(req, "Status", "Stopped")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		r.add(EntityType.getInstance(BASE, QUEUE), "QueueService.suspendResume", //$NON-NLS-1$
				req -> set(req, "Suspended", !Boolean.TRUE.equals(req.getStore().get(req.getId()).get("Suspended")))); //$NON-NLS-1$ //$NON-NLS-2$
		r.add(EntityType.getInstance(BASE, ENTRY), "QueueService.restart", this::restart); //$NON-NLS-1$
	}

	@Override
	public void seed(StandinServer server)
	{
		Store store = server.getStore();
		Store.StoredObject mail = store.create(EntityType.getInstance(BASE, QUEUE), Map.of("Name", "Mail", "Description", "Sends the mails of the workflows", "Status", "Started")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		store.create(EntityType.getInstance(BASE, QUEUE), Map.of("Name", "Import", "Description", "Imports files dropped on the server", "Status", "Stopped")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String[][] entries = {{"Mail 1", "Done", ""}, {"Mail 2", "Failed", "Mail server not reachable"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		for (String[] e : entries)
		{
			Map<String, Object> values = new LinkedHashMap<>(Map.of("Name", e[0], "Queue", "Mail", "Status", e[1], "Attempts", 1L, "Error", e[2])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			store.relate(mail, store.create(EntityType.getInstance(BASE, ENTRY), values), "QueueEntries", null, null); //$NON-NLS-1$
		}
	}

	/** Object service on a queue: sets the value, which must change. */
	private Result set(ServiceRequest request, String name, Object value)
	{
		Store.StoredObject queue = request.getStore().get(request.getId());
		if (value.equals(queue.get(name)) || (Boolean.FALSE.equals(value) && queue.get(name) == null))
		{
			throw new AdapterException("Queue " + queue.get("Name") + ": " + name + " is " + value + " already", Response.Status.CONFLICT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		request.getStore().update(queue, Map.of(name, value, "LastModified", new Date())); //$NON-NLS-1$
		return new EntityResult(request.getStore().toEntity(queue));
	}

	/** Object service on an entry: a failed entry waits again, one attempt more. */
	private Result restart(ServiceRequest request)
	{
		Store.StoredObject entry = request.getStore().get(request.getId());
		if (!"Failed".equals(entry.get("Status"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			throw new AdapterException(entry.get("Name") + " has not failed: " + entry.get("Status"), Response.Status.CONFLICT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Status", "Waiting"); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("Attempts", entry.get("Attempts") == null ? 1L : ((Number) entry.get("Attempts")).longValue() + 1); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("Error", null); //$NON-NLS-1$
		request.getStore().update(entry, values);
		return new EntityResult(request.getStore().toEntity(entry));
	}
}
