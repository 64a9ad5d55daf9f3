/*
 * Turns each row's attribute value into milliseconds and sorts it into a relative period. The
 * periods are tested against bounds that DateGroupingConstants computes once, when that class is
 * loaded. Rows are collected per key in a map, and every group key carries a padded start value
 * next to its translated label. Rows whose value is missing, empty or of an unsupported type share
 * one "-" key.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Groups rows of a date or short date attribute into relative periods: the days around today, the
 * other days of this week, the weeks around this week, and older or newer dates. Each group sorts
 * by the start of its period; rows without a date are grouped under "-".
 */
@SuppressWarnings("rawtypes")
public class DateGrouper implements IGrouper {

	@Override
	public Map<ValidValueObject, List<RowWrapper>> groupRows(AttributeKey group, List<RowWrapper> toGroup) {
		// A HashMap, so iterating the returned groups follows no period order.
		Map<ValidValueObject, List<RowWrapper>> sortedWrapper = new HashMap<ValidValueObject, List<RowWrapper>>();
		for (RowWrapper wrapper : toGroup) {
			Attribute current = wrapper.getTreeNode().getEntityHandle().getAttribute(group);
			// A missing attribute, an attribute without a value, and a value type getMillis does
			// not handle all yield null, and so the "-" group.
			Long millis = current != null && current.hasValue() ? getMillis(current.getValue()) : null;
			ValidValueObject key = millis != null ? getGroup(millis.longValue()) : new ValidValueObject<String>("-", "-");
			// Keys are built anew for each row, so rows only share a list when ValidValueObject's
			// equals and hashCode treat two keys for the same period as equal.
			if (!sortedWrapper.containsKey(key)) {
				sortedWrapper.put(key, new ArrayList<RowWrapper>());
			}
			sortedWrapper.get(key).add(wrapper);
		}
		return sortedWrapper;
	}

	private static Long getMillis(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof ShortDate) {
			// Interpreted in the default time zone, the same zone as the GregorianCalendar the
			// bounds are computed from.
			return ((ShortDate) value).getInterpretedDate(TimeZone.getDefault()).getTime();
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTimeInMillis();
		}
		return null;
	}

	/**
	 * The single days around today are checked first, then the other days of this week, then the
	 * weeks around it; everything before or after those weeks falls into the older or newer group.
	 */
	private static ValidValueObject getGroup(long millis) {
		// The order decides overlapping periods: today also lies in this week and on one of its
		// weekdays. A date falling today is therefore grouped as "today", never under its weekday
		// or "thisweek".
		if (GroupingDateChecker.checkTodayGroup(millis))
			return group("today", DateGroupingConstants.TIMESTART_GROUP_TODAY);
		if (GroupingDateChecker.checkYesterdayGroup(millis))
			return group("yesterday", DateGroupingConstants.TIMESTART_GROUP_YESTERDAY);
		if (GroupingDateChecker.checkDayBeforeYesterdayGroup(millis))
			return group("daybeforeyesterday", DateGroupingConstants.TIMESTART_GROUP_DAYBEFOREYESTERDAY);
		if (GroupingDateChecker.checkTomorrowGroup(millis))
			return group("tomorrow", DateGroupingConstants.TIMESTART_GROUP_TOMORROW);
		if (GroupingDateChecker.checkDayAfterTomorrowGroup(millis))
			return group("dayaftertomorrow", DateGroupingConstants.TIMESTART_GROUP_DAYAFTERTOMORROW);
		if (GroupingDateChecker.checkMondayGroup(millis))
			return group("monday", DateGroupingConstants.TIMESTART_GROUP_MONDAY);
		if (GroupingDateChecker.checkTuesdayGroup(millis))
			return group("tuesday", DateGroupingConstants.TIMESTART_GROUP_TUESDAY);
		if (GroupingDateChecker.checkWednesdayGroup(millis))
			return group("wednesday", DateGroupingConstants.TIMESTART_GROUP_WEDNESDAY);
		if (GroupingDateChecker.checkThursdayGroup(millis))
			return group("thursday", DateGroupingConstants.TIMESTART_GROUP_THURSDAY);
		if (GroupingDateChecker.checkFridayGroup(millis))
			return group("friday", DateGroupingConstants.TIMESTART_GROUP_FRIDAY);
		if (GroupingDateChecker.checkSaturdayGroup(millis))
			return group("saturday", DateGroupingConstants.TIMESTART_GROUP_SATURDAY);
		if (GroupingDateChecker.checkSundayGroup(millis))
			return group("sunday", DateGroupingConstants.TIMESTART_GROUP_SUNDAY);
		if (GroupingDateChecker.checkThisWeekGroup(millis))
			return group("thisweek", DateGroupingConstants.TIMESTART_GROUP_THISWEEK);
		if (GroupingDateChecker.checkLastWeekGroup(millis))
			return group("lastweek", DateGroupingConstants.TIMESTART_GROUP_LASTWEEK);
		if (GroupingDateChecker.checkNextWeekGroup(millis))
			return group("nextweek", DateGroupingConstants.TIMESTART_GROUP_NEXTWEEK);
		if (GroupingDateChecker.checkWeekBeforeLastWeekGroup(millis))
			return group("weekbeforelastweek", DateGroupingConstants.TIMESTART_GROUP_WEEKBEFORELASTWEEK);
		if (GroupingDateChecker.checkWeekAfterNextWeekGroup(millis))
			return group("weekafternextweek", DateGroupingConstants.TIMESTART_GROUP_WEEKAFTERNEXTWEEK);
		// The older period has no lower bound, so its key gets 0 as its start.
		if (GroupingDateChecker.checkOlderGroup(millis))
			return group("older", 0);
		// Everything not matched above, which lies after the week after next, falls here.
		return group("newer", DateGroupingConstants.TIMESTART_GROUP_NEWER);
	}

	private static ValidValueObject group(String name, long start) {
		// The label is translated from the key text.grouptable.group.date. followed by the name,
		// and the name is kept as the value. The padded start is stored last.
		return new ValidValueObject<String>(Translations.get("text.grouptable.group.date." + name), name, null, null, //$NON-NLS-1$
				ValidValueObject.paddedNumber(start));
	}
}
