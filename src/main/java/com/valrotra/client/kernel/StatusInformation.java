package com.valrotra.client.kernel;

import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One status message with its level, detail text, client and server timestamps, and owning job.
 */
public final class StatusInformation {
	private final String icon;
	private final String message;
	private final ServerLogEntry.Status level;
	private final String additionalInfo;
	private Date clientTimestamp = new Date(System.currentTimeMillis());
	private Date serverTimestamp;	
	private String creator;
	static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private StatusHidePolicy hidePolicy = StatusHidePolicy.JOB_SUCCESSFUL;
	private Job job;
	
	/**
	 * Constructor
	 * @param message the messages
	 */
	StatusInformation(String icon, String message, ServerLogEntry.Status level, String additionalInfo, Date serverTimestamp, String creator, Job job, StatusHidePolicy hidePolicy) {
		this.icon = icon;
		this.message = message;
		this.level=level;
		this.additionalInfo=additionalInfo;
		this.serverTimestamp=serverTimestamp;
		this.creator=creator;
		this.job=job;
		// A null policy becomes NONE, so getHidePolicy never returns null from a constructed
		// instance.
		if (hidePolicy == null) hidePolicy = StatusHidePolicy.NONE;
		this.hidePolicy=hidePolicy;
	}
	
	/**
	 * Returns the icon of this status information
	 * @return the icon
	 */
	public String getIcon() {
		return this.icon;
	}
	
	/**
	 * Returns the message
	 * @return message the message
	 */
	public String getMessage() {
		if (this.message == null) return "";
		return this.message;
	}
	
	/**
	 * Returns the message
	 * @return the message
	 */
	public String toString() {
		return this.message;
	}
	
	/**
	 * The level of type <code>ServerLogEntry.Status</code>
	 * @return the level
	 */
	public ServerLogEntry.Status getLevel() {
		return this.level;
	}
	
	/**
	 * Returns the additional info, prefixed with the client and server timestamps
	 * @return the additional info
	 */
	public String getAdditionalInfo() {
		if (additionalInfo == null) {
			return null;
		}
		else {
			// The timestamp header is added only once; detail text that already starts with it is
			// returned unchanged. Example: "trace" with a server time becomes "Client
			// Timestamp:...\nServer Timestamp:...\ntrace".
			if (!additionalInfo.startsWith("Client Timestamp:")) {
				String msg = "Client Timestamp:" + dateFormat.format(clientTimestamp)+"\n"; 
				if (serverTimestamp!=null) {
					msg+="Server Timestamp:" + dateFormat.format(serverTimestamp) +"\n";
				}
				msg+=additionalInfo;
				return msg;
			}
			return  additionalInfo;
		}
 	}
	
	/**
	 * Detail exists only when the detail text, with HTML removed, differs from the short message.
	 */
	public boolean hasDetailMessage() {
		return 
			(this.additionalInfo != null) 
			&& 
			!StringUtils.removeHTML(this.additionalInfo).equals(this.message);
		
	}
	
	/**
	 * @return the clientTimestamp
	 */
	public Date getClientTimestamp() {
		return clientTimestamp;
	}
	
	/**
	 * @param clientTimestamp the clientTimestamp to set
	 */
	public void setClientTimestamp(Date clientTimestamp) {
		this.clientTimestamp = clientTimestamp;
	}
	
	/**
	 * @return the serverTimestamp
	 */
	public Date getServerTimestamp() {
		return serverTimestamp;
	}
	
	/**
	 * @param serverTimestamp the serverTimestamp to set
	 */
	public void setServerTimestamp(Date serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	
	/**
	 * @return the creator
	 */
	public String getCreator() {
		return creator;
	}
	
	/**
	 * @param creator the creator to set
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}
	
	/**
	 * @return the dateFormat
	 */
	public DateFormat getDateFormat() {
		return dateFormat;
	}
	
	/**
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(DateFormat dateFormat) {
		// Replaces the static format, so every instance is affected.
		StatusInformation.dateFormat = dateFormat;
	}

	public Job getJob() {
		return this.job;
	}

	public String getOwnerIdentifier() {
		// Without a job, the formatted client timestamp serves as the owner identifier.
		if (this.job == null) return dateFormat.format(this.clientTimestamp);
		return this.job.getOwnerIdentifier();
	}

	public StatusHidePolicy getHidePolicy() {
		return hidePolicy;
	}

	public void setHidePolicy(StatusHidePolicy hidePolicy) {
		this.hidePolicy = hidePolicy;
	}
	
	
	
	
}
