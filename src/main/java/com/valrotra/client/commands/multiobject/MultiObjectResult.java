/*
 * Collects one SingleObjectResult per entity handle, keeping insertion order in a Vector and
 * lookup in a Hashtable keyed by handle. Each result is counted as aborted, failed or successful
 * when it is added, so its outcome must already be set at that point and later changes are not
 * reflected in the counts.
 */
package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.tools.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A result of multiple object commands.
 */

public class MultiObjectResult
{
	private Vector<EntityHandle> objects;
	private Hashtable<EntityHandle, SingleObjectResult> results;
	private Object globalResult;

	private int successful;
	private int aborted;
	private int failed;

	public MultiObjectResult()
	{
		objects = new Vector<EntityHandle>();
		results = new Hashtable<EntityHandle, SingleObjectResult>();
		successful = 0;
		aborted = 0;
		failed = 0;
	}

	private SingleObjectResult getResult(EntityHandle object)
	{
		return results.get(object);
	}

	public boolean contains(EntityHandle object)
	{
		return results.get(object) != null;
	}

	/**
	 * Rejects a second result for the same handle and any result that is not initialized. Aborted
	 * is checked before failed, and every other result, including a finished one, counts as
	 * successful.
	 */
	public void add(SingleObjectResult result)
	{
		EntityHandle object = result.getObject();
		if(contains(object))
		{
			throw new IllegalStateException("result for " + object + " already contained");
		}
		if(!result.isInitialized())
		{
			throw new IllegalStateException("result for " + object + " not initialized");
		}
		results.put(object, result);
		objects.add(object);
		if(result.isAborted())
		{
			aborted++;
		}
		else if(result.isFailed())
		{
			failed++;
		}
		else
		{
			successful++;
		}
	}

	public int getSuccessful()
	{
		return successful;
	}

	public int getAborted()
	{
		return aborted;
	}

	public int getFailed()
	{
		return failed;
	}

	public int size()
	{
		return objects.size();
	}

	public boolean isSingle()
	{
		return size() == 1;
	}

	@Override
	public String toString()
	{
		return "MultiObjectResult (" + globalResult + ")\n" + StringUtils.getReadableList(objects, "\n",
				object -> getResult((EntityHandle)object).toString());
	}

	public SingleObjectResult[] getSuccessfulResults()
	{
		ArrayList<SingleObjectResult> results = new ArrayList<SingleObjectResult>();
		// Walks the results in insertion order, so the array matches the order in which they were
		// added.
		for(int i = 0;i < objects.size();i++)
		{
			SingleObjectResult singleObjectResult = getResult(objects.elementAt(i));
			if(singleObjectResult.isFinished())
			{
				results.add(singleObjectResult);
			}
		}
		return results.toArray(new SingleObjectResult[0]);
	}

	public SingleObjectResult[] getResults()
	{
		ArrayList<SingleObjectResult> results = new ArrayList<SingleObjectResult>();
		for(int i = 0;i < objects.size();i++)
		{
			SingleObjectResult singleObjectResult = getResult(objects.elementAt(i));
			results.add(singleObjectResult);
		}
		return results.toArray(new SingleObjectResult[0]);
	}

	public Object getGlobalResult()
	{
		return globalResult;
	}

	public void setGlobalResult(Object globalResult)
	{
		this.globalResult = globalResult;
	}

	public SingleObjectResult getFirstSuccessfulResult()
	{
		// The counter avoids building the array when nothing succeeded.
		return successful == 0 ? null : getSuccessfulResults()[0];
	}

	public SingleObjectResult getFirstResult()
	{
		return objects.isEmpty() ? null : getResult(objects.elementAt(0));
	}

	public SingleObjectResult getLastResult()
	{
		return objects.isEmpty() ? null : getResult(objects.elementAt(objects.size() - 1));
	}

	/**
	 * Example: 2 successes only gives true; 1 success and 1 abort give false; 0 successes with 1
	 * failure and 1 abort give false. With no results every count is zero, and the method returns
	 * true.
	 */
	public boolean isHomogenous()
	{
		// homogenous if at most one of successful, failed and aborted is non-zero
		if(successful != 0 && (failed != 0 || aborted != 0))
		{
			return false;
		}
		return failed == 0 || aborted == 0;
	}
}
