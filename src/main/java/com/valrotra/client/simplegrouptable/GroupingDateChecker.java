/*
 * Static predicates that test whether a timestamp in milliseconds falls inside one named date
 * range, with every bound read from DateGroupingConstants. The methods keep no state and do not
 * call each other, so callers may test ranges in any order, and nothing here picks one range when
 * a timestamp matches several. Bounds differ: the single-day ranges, next week and week after next
 * include their end, while this week, last week, week before last and the weekday ranges exclude
 * it.
 */
package com.valrotra.client.simplegrouptable;

public class GroupingDateChecker {
	
	
	/**
	 * Both bounds are inclusive: with start 1000 and end 2000, both 1000 and 2000 return true and
	 * 2001 returns false.
	 */
	public static boolean checkTodayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_TODAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_TODAY>=millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkYesterdayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_YESTERDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_YESTERDAY>=millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkDayBeforeYesterdayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_DAYBEFOREYESTERDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_DAYBEFOREYESTERDAY>=millisOfMeeting)) {
				return true;
		}
		return false;
	}

	public static boolean checkTomorrowGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_TOMORROW<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_TOMORROW>=millisOfMeeting)) {
				return true;
		}
		return false;
	}

	public static boolean checkDayAfterTomorrowGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_DAYAFTERTOMORROW<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_DAYAFTERTOMORROW>=millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	/**
	 * The end is exclusive here: with start 1000 and end 2000, 1999 returns true but 2000 returns
	 * false.
	 */
	public static boolean checkThisWeekGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_THISWEEK<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_THISWEEK>millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	
	/**
	 * Half-open like this week, with the start included and the end excluded.
	 */
	public static boolean checkLastWeekGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_LASTWEEK<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_LASTWEEK>millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	
	/**
	 * Unlike this week and last week, the end of next week is inclusive.
	 */
	public static boolean checkNextWeekGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_NEXTWEEK<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_NEXTWEEK >=millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkWeekBeforeLastWeekGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_WEEKBEFORELASTWEEK<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_WEEKBEFORELASTWEEK>millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkWeekAfterNextWeekGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_WEEKAFTERNEXTWEEK<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_WEEKAFTERNEXTWEEK>=millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	/**
	 * Open below: any timestamp at or before the end bound matches, including zero and negative
	 * values.
	 */
	public static boolean checkOlderGroup(long millisOfMeeting) {
		if (DateGroupingConstants.TIMEEND_GROUP_OLDER>=millisOfMeeting)
			return true;
		return false;
	}
	
	/**
	 * Open above: any timestamp at or after the start bound matches, with no upper limit.
	 */
	public static boolean checkNewerGroup(long millisOfMeeting) {
		if (DateGroupingConstants.TIMESTART_GROUP_NEWER<=millisOfMeeting)
			return true;
		return false;
	}
	
	/**
	 * Each weekday range includes its start and excludes its end, so if one day's end equals the
	 * next day's start, a timestamp on that boundary matches only the later day.
	 */
	public static boolean checkMondayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_MONDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_MONDAY >millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkTuesdayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_TUESDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_TUESDAY >millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkWednesdayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_WEDNESDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_WEDNESDAY >millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkThursdayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_THURSDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_THURSDAY >millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkFridayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_FRIDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_FRIDAY>millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	public static boolean checkSaturdayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_SATURDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_SATURDAY>millisOfMeeting)) {
				return true;
		}
		return false;
	}
	
	/**
	 * Same half-open test as the other weekdays, against the Sunday bounds.
	 */
	public static boolean checkSundayGroup(long millisOfMeeting) {
		if ((DateGroupingConstants.TIMESTART_GROUP_SUNDAY<=millisOfMeeting &&
				DateGroupingConstants.TIMEEND_GROUP_SUNDAY>millisOfMeeting)) {
				return true;
		}
		return false;
	}
}
