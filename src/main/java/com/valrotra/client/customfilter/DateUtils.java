package com.valrotra.client.customfilter;

import java.util.Calendar;

/**
 * Date helpers for the date filters.
 */
class DateUtils {

	private DateUtils() {
	}

	/**
	 * Returns the last millisecond of the day the calendar points at, in the calendar's own time
	 * zone; the calendar itself is left unchanged.
	 */
	static long getDayEndTime(Calendar calendar) {
		Calendar end = (Calendar) calendar.clone();
		// The date fields are kept. For example, 14:30 on a day gives 23:59:59.999 of that same
		// day.
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		return end.getTimeInMillis();
	}
}
