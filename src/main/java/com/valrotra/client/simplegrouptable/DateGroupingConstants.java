package com.valrotra.client.simplegrouptable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Bounds in milliseconds of the date groups, taken from the current day when the class is
 * loaded. Day groups and the two weeks ahead end on their last millisecond; this week, the two
 * weeks before and the single weekdays of this week end on the first millisecond of the following
 * period.
 */
class DateGroupingConstants {

	static final long TIMESTART_GROUP_TODAY;
	static final long TIMEEND_GROUP_TODAY;
	static final long TIMESTART_GROUP_YESTERDAY;
	static final long TIMEEND_GROUP_YESTERDAY;
	static final long TIMESTART_GROUP_DAYBEFOREYESTERDAY;
	static final long TIMEEND_GROUP_DAYBEFOREYESTERDAY;
	static final long TIMESTART_GROUP_TOMORROW;
	static final long TIMEEND_GROUP_TOMORROW;
	static final long TIMESTART_GROUP_DAYAFTERTOMORROW;
	static final long TIMEEND_GROUP_DAYAFTERTOMORROW;

	static final long TIMESTART_GROUP_THISWEEK;
	static final long TIMEEND_GROUP_THISWEEK;
	static final long TIMESTART_GROUP_LASTWEEK;
	static final long TIMEEND_GROUP_LASTWEEK;
	static final long TIMESTART_GROUP_WEEKBEFORELASTWEEK;
	static final long TIMEEND_GROUP_WEEKBEFORELASTWEEK;
	static final long TIMESTART_GROUP_NEXTWEEK;
	static final long TIMEEND_GROUP_NEXTWEEK;
	static final long TIMESTART_GROUP_WEEKAFTERNEXTWEEK;
	static final long TIMEEND_GROUP_WEEKAFTERNEXTWEEK;

	static final long TIMEEND_GROUP_OLDER;
	static final long TIMESTART_GROUP_NEWER;

	static final long TIMESTART_GROUP_MONDAY;
	static final long TIMEEND_GROUP_MONDAY;
	static final long TIMESTART_GROUP_TUESDAY;
	static final long TIMEEND_GROUP_TUESDAY;
	static final long TIMESTART_GROUP_WEDNESDAY;
	static final long TIMEEND_GROUP_WEDNESDAY;
	static final long TIMESTART_GROUP_THURSDAY;
	static final long TIMEEND_GROUP_THURSDAY;
	static final long TIMESTART_GROUP_FRIDAY;
	static final long TIMEEND_GROUP_FRIDAY;
	static final long TIMESTART_GROUP_SATURDAY;
	static final long TIMEEND_GROUP_SATURDAY;
	static final long TIMESTART_GROUP_SUNDAY;
	static final long TIMEEND_GROUP_SUNDAY;

	static {
		// Current time in the default time zone and locale, cut back to this day's midnight below.
		Calendar day = new GregorianCalendar();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		TIMESTART_GROUP_TODAY = day.getTimeInMillis();
		// Today ends on the last millisecond before tomorrow's midnight.
		TIMEEND_GROUP_TODAY = dayStart(day, 1) - 1;
		TIMESTART_GROUP_YESTERDAY = dayStart(day, -1);
		TIMEEND_GROUP_YESTERDAY = TIMESTART_GROUP_TODAY - 1;
		TIMESTART_GROUP_DAYBEFOREYESTERDAY = dayStart(day, -2);
		TIMEEND_GROUP_DAYBEFOREYESTERDAY = TIMESTART_GROUP_YESTERDAY - 1;
		// Each following day starts one millisecond after the previous day's inclusive end.
		TIMESTART_GROUP_TOMORROW = TIMEEND_GROUP_TODAY + 1;
		TIMEEND_GROUP_TOMORROW = dayStart(day, 2) - 1;
		TIMESTART_GROUP_DAYAFTERTOMORROW = TIMEEND_GROUP_TOMORROW + 1;
		TIMEEND_GROUP_DAYAFTERTOMORROW = dayStart(day, 3) - 1;

		// weeks start on Monday; Sunday belongs to the week that began six days before
		int sinceMonday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7. So sinceMonday is 0 on Monday, 5 on
		// Saturday ((7 + 5) % 7) and 6 on Sunday ((1 + 5) % 7).
		Calendar monday = (Calendar) day.clone();
		monday.add(Calendar.DAY_OF_MONTH, -sinceMonday);
		TIMESTART_GROUP_THISWEEK = monday.getTimeInMillis();
		TIMEEND_GROUP_THISWEEK = dayStart(monday, 7);
		TIMESTART_GROUP_LASTWEEK = dayStart(monday, -7);
		TIMEEND_GROUP_LASTWEEK = TIMESTART_GROUP_THISWEEK;
		TIMESTART_GROUP_WEEKBEFORELASTWEEK = dayStart(monday, -14);
		TIMEEND_GROUP_WEEKBEFORELASTWEEK = TIMESTART_GROUP_LASTWEEK;
		// Next week starts at this week's exclusive end, which is next Monday's midnight.
		TIMESTART_GROUP_NEXTWEEK = TIMEEND_GROUP_THISWEEK;
		TIMEEND_GROUP_NEXTWEEK = dayStart(monday, 14) - 1;
		TIMESTART_GROUP_WEEKAFTERNEXTWEEK = TIMEEND_GROUP_NEXTWEEK + 1;
		TIMEEND_GROUP_WEEKAFTERNEXTWEEK = dayStart(monday, 21) - 1;

		// Older ends just before the week before last, and newer starts just after the week after
		// next. The five weeks between them cover everything else.
		TIMEEND_GROUP_OLDER = TIMESTART_GROUP_WEEKBEFORELASTWEEK - 1;
		TIMESTART_GROUP_NEWER = TIMEEND_GROUP_WEEKAFTERNEXTWEEK + 1;

		TIMESTART_GROUP_MONDAY = TIMESTART_GROUP_THISWEEK;
		// Each weekday ends at the next midnight, which is also the next weekday's start. Sunday
		// ends with this week.
		TIMEEND_GROUP_MONDAY = dayStart(monday, 1);
		TIMESTART_GROUP_TUESDAY = TIMEEND_GROUP_MONDAY;
		TIMEEND_GROUP_TUESDAY = dayStart(monday, 2);
		TIMESTART_GROUP_WEDNESDAY = TIMEEND_GROUP_TUESDAY;
		TIMEEND_GROUP_WEDNESDAY = dayStart(monday, 3);
		TIMESTART_GROUP_THURSDAY = TIMEEND_GROUP_WEDNESDAY;
		TIMEEND_GROUP_THURSDAY = dayStart(monday, 4);
		TIMESTART_GROUP_FRIDAY = TIMEEND_GROUP_THURSDAY;
		TIMEEND_GROUP_FRIDAY = dayStart(monday, 5);
		TIMESTART_GROUP_SATURDAY = TIMEEND_GROUP_FRIDAY;
		TIMEEND_GROUP_SATURDAY = dayStart(monday, 6);
		TIMESTART_GROUP_SUNDAY = TIMEEND_GROUP_SATURDAY;
		TIMEEND_GROUP_SUNDAY = TIMEEND_GROUP_THISWEEK;
	}

	private DateGroupingConstants() {
	}

	/**
	 * Start of the day the given number of days after the given midnight; calendar days are
	 * counted, so a daylight saving change does not shift the bound.
	 */
	private static long dayStart(Calendar midnight, int days) {
		// A copy is moved, so the day and monday calendars stay on their midnights for all later
		// bounds.
		Calendar c = (Calendar) midnight.clone();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}
}
