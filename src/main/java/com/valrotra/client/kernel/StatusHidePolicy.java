/*
 * Conditions under which a job-linked status message is hidden; NONE never hides it.
 */
package com.valrotra.client.kernel;

public enum StatusHidePolicy {
	JOB_REMOVED,
	JOB_SUCCESSFUL,
	JOB_INACTIVE,
	NONE
}
