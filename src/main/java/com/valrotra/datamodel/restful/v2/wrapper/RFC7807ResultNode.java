package com.valrotra.datamodel.restful.v2.wrapper;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * Result wrapper of an error, carrying the members of an RFC 7807 problem (type, title, status,
 * detail, instance) next to "result" and "details". The further problem properties are added as
 * members of their own by ErrorResultSerializer.
 */
@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class RFC7807ResultNode extends ResultNode {

	/**
	 * These field names are the member names of an RFC 7807 problem.
	 */
	String type;
	String title;
	Integer status;
	String detail;
	String instance;

	/**
	 * A missing type becomes "about:blank" as RFC 7807 has it; a missing status is left out.
	 */
	public RFC7807ResultNode(String message, Response.Status httpStatus, String type, String title, String instance, Map<String, Object> problemProperties) {
		this.type = type == null ? "about:blank" : type;
		this.title = title;
		// e.g. Response.Status.NOT_FOUND gives 404.
		this.status = httpStatus == null ? null : httpStatus.getStatusCode();
		// The message becomes "detail", not "title"; the title is only the one passed in.
		this.detail = message;
		this.instance = instance;
	}
}
