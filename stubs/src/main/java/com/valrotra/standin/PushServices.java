/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;

import java.util.List;

/**
 * What the server pushes: GetWorklistInfo (State) counts the work list; when a service changes
 * that count, every client gets the push event AssignmentChange ("message;count") and the result
 * of the call carries the proceed hint of the same name. The result of a call also carries the
 * server messages its user has not had yet.
 */
public class PushServices implements ServiceHandler
{
	/** Push event and proceed hint of a changed work list. */
	static final String ASSIGNMENT_CHANGE = "AssignmentChange"; //$NON-NLS-1$

	private ServiceRegistry registry;
	private int worklistSize = -1;

	@Override
	public void register(ServiceRegistry r)
	{
		registry = r;
		r.add(EntityType.getInstance(BaseTypes.BASE, "State"), "GetWorklistInfo", req -> new StringResult(Integer.toString(countWorklist(req)))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public synchronized void afterService(ServiceRequest request, Result result) throws Exception
	{
		int size = countWorklist(request);
		if (worklistSize >= 0 && size != worklistSize)
		{
			request.getServer().getPush().send(ASSIGNMENT_CHANGE, "Work list changed;" + size); //$NON-NLS-1$
			if (result != null)
			{
				result.addProceedHint(new ProceedHint(ASSIGNMENT_CHANGE, Integer.valueOf(size)));
			}
		}
		worklistSize = size;
		if (result != null)
		{
			request.getServer().getPush().deliverMessages(request.getUser(), result);
		}
	}

	/**
	 * The entries of the work list (EAService.getWorklist on BASE Root without criteria).
	 */
	private int countWorklist(ServiceRequest request) throws Exception
	{
		EntityType root = EntityType.getInstance(BaseTypes.BASE, "Root"); //$NON-NLS-1$
		ServiceRequest worklist = new ServiceRequest(request.getServer(), request.getSession(), root, "EAService.getWorklist", null, List.of(), null, null, null); //$NON-NLS-1$
		Relation[] entries = ((RelationListResult) registry.find(root, "EAService.getWorklist").call(worklist)).getValue(); //$NON-NLS-1$
		return entries.length;
	}
}
