package com.valrotra.client.kernel;

/**
 * Observe the abort action of Jobs
 */
public interface IJobAbortListener {
	public void abort();

}
