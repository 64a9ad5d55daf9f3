/*
 * Tests for ConnectionUrlParser.getAdapterUrls, which reads a semicolon-separated list of name|url
 * entries into named adapter URLs and rejects malformed input with a ClientRuntimeException.
 */
package com.valrotra.client.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionUrlParserTest {

	@Test
	void entriesKeepTheirOrderAndEmptyEntriesAreSkipped() {
		// The blank entry between the semicolons and the empty one after the last semicolon are
		// both dropped.
		List<ConnectionUrlParser.AdapterUrl> urls = ConnectionUrlParser.getAdapterUrls("CORE|http://h/CORE; ;filetransfer|http://h/files;");

		assertEquals(List.of("CORE", "filetransfer"), urls.stream().map(ConnectionUrlParser.AdapterUrl::getName).toList());
		assertEquals("http://h/files", urls.get(1).getUrl());
	}

	@Test
	void entryWithoutNameOrUrlAndParameterWithoutEntriesAreErrors() {
		// An entry without a name part is an error, and the message quotes the whole parameter.
		ClientRuntimeException e = assertThrows(ClientRuntimeException.class, () -> ConnectionUrlParser.getAdapterUrls("CORE|http://h/CORE;http://h/BASE"));
		assertTrue(e.getMessage().contains("CORE|http://h/CORE;http://h/BASE"));
		assertThrows(ClientRuntimeException.class, () -> ConnectionUrlParser.getAdapterUrls("|http://h/CORE"));
		assertThrows(ClientRuntimeException.class, () -> ConnectionUrlParser.getAdapterUrls("CORE| "));
		// A null parameter and one with only blank entries are errors too.
		assertThrows(ClientRuntimeException.class, () -> ConnectionUrlParser.getAdapterUrls(null));
		assertThrows(ClientRuntimeException.class, () -> ConnectionUrlParser.getAdapterUrls(" ; "));
	}
}
