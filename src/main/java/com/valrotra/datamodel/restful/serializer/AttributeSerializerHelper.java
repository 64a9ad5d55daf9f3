package com.valrotra.datamodel.restful.serializer;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Text form of points in time on the wire: ISO-8601 in UTC with milliseconds, e.g.
 * 2024-03-05T09:15:30.000Z. All such strings have the same length, so they also sort by time.
 */
public class AttributeSerializerHelper {

	/**
	 * XXX writes offset zero as Z. withZone is needed because an Instant alone has no date or time
	 * fields to format.
	 */
	private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

	/**
	 * Null gives null.
	 */
	public static String fromCalendar(Date date) {
		if (date == null) {
			return null;
		}
		return UTC_FORMAT.format(date.toInstant());
	}

	/**
	 * Reads any ISO-8601 time with offset; a time without offset is taken as UTC. Null gives null.
	 */
	public static Date toCalendar(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Only a DateTimeParseException falls through to the local parse. If that parse also
			// fails, its own exception propagates.
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
		}
	}
}
