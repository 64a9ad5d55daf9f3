/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.ShortDate;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * How the stand-in compares, fills in and shows values.
 */
public final class Values
{
	private Values()
	{
	}

	/**
	 * Whether the object passes every criterion. A criterion without value (null, "", empty list)
	 * is no filter. Strings with * or ? are wildcards (any text, one character), other values
	 * match when equal (text ignoring case). A list criterion matches if one of its values does; a
	 * stored list matches if one of its values does.
	 */
	public static boolean matches(Store.StoredObject o, Map<String, Object> criteria)
	{
		for (Map.Entry<String, Object> criterion : criteria.entrySet())
		{
			if (isBlank(criterion.getValue()))
			{
				continue;
			}
			if (!matchesValue(o.get(criterion.getKey()), criterion.getValue()))
			{
				return false;
			}
		}
		return true;
	}

	static boolean isBlank(Object value)
	{
		Object plain = Store.plain(value);
		if (plain == null || (plain instanceof String && ((String) plain).trim().isEmpty()))
		{
			return true;
		}
		if (plain instanceof List || (plain != null && plain.getClass().isArray()))
		{
			for (Object element : ServiceRequest.toList(plain))
			{
				if (!isBlank(element))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	static boolean matchesValue(Object stored, Object criterion)
	{
		Object plainCriterion = Store.plain(criterion);
		if (plainCriterion instanceof List || plainCriterion.getClass().isArray())
		{
			for (Object element : ServiceRequest.toList(plainCriterion))
			{
				if (!isBlank(element) && matchesValue(stored, element))
				{
					return true;
				}
			}
			return false;
		}
		Object plainStored = Store.plain(stored);
		if (plainStored instanceof List)
		{
			for (Object element : (List<?>) plainStored)
			{
				if (matchesValue(element, criterion))
				{
					return true;
				}
			}
			return false;
		}
		if (plainStored == null)
		{
			return false;
		}
		String wanted = text(plainCriterion);
		String have = text(plainStored);
		if (plainCriterion instanceof String && (wanted.contains("*") || wanted.contains("?"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return wildcard(wanted).matcher(have).matches();
		}
		return have.equalsIgnoreCase(wanted);
	}

	/**
	 * The text of a value as the stand-in compares it (dates as yyyy-MM-dd).
	 */
	static String text(Object value)
	{
		if (value instanceof Date)
		{
			return ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
		}
		if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue()))
		{
			return Long.toString(((Number) value).longValue());
		}
		return String.valueOf(value);
	}

	static Pattern wildcard(String glob)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray())
		{
			if (c == '*')
			{
				regex.append(".*"); //$NON-NLS-1$
			}
			else if (c == '?')
			{
				regex.append('.');
			}
			else
			{
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * The value of a default of the model: ${user}, ${now}, ${today}, or the text itself.
	 */
	static Object resolveDefault(String defaultValue, String type, ServiceRequest request)
	{
		if (defaultValue == null)
		{
			return null;
		}
		switch (defaultValue)
		{
			case "${user}": //$NON-NLS-1$
				return request.getUser();
			case "${now}": //$NON-NLS-1$
				return new Date();
			case "${today}": //$NON-NLS-1$
				return "shortdate".equals(type.toLowerCase(Locale.ENGLISH)) ? new ShortDate(LocalDate.now()) : new Date(); //$NON-NLS-1$
			default:
				return defaultValue;
		}
	}
}
