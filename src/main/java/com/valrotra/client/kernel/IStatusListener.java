package com.valrotra.client.kernel;

/**
 * StatusListener zum Empfang von Fortschritts- und Statusnachrichten zum
 * momentan ausgeführten Job und der Liste aller Jobs
 */
public interface IStatusListener {
	public void messageChanged(StatusInformation statusInfo);

	public void messageRemoved(StatusInformation statusInfo);

	public void clearHistory();

	public void jobRemoved(Job currentJob, Job[] allJobs);

	public void jobAdded(Job currentJob, Job[] allJobs);

	public void jobStateChanged(Job currentJob);
}
