/*
 * Parses a JSON string and reports a syntax error as an AdapterException with BAD_REQUEST, so
 * malformed input surfaces as a client error carrying the parser's message.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.valrotra.client.webservice.AdapterException;

import jakarta.ws.rs.core.Response;

public class GsonHelper {

	public static JsonElement parse(String bodyjson) {
		try {
			return JsonParser.parseString(bodyjson);
		} catch(JsonSyntaxException e) {
			throw new AdapterException(e.getMessage(), Response.Status.BAD_REQUEST);
		}
	}

}
