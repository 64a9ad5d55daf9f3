/*
 * Carries a ShortDate as an ISO-8601 yyyy-MM-dd string, produced by LocalDate.toString and read
 * back with LocalDate.parse.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ShortDate;

import java.time.LocalDate;

public class RShortDate implements IRUnmarshallable {

	String _t = "ShortDate";
	private String value;

	public RShortDate() {
		super();
	}

	public RShortDate(int year, int normalizedMonth, int day) {
		// The month runs from 1 to 12 and the day must exist in that month; otherwise LocalDate.of
		// throws DateTimeException.
		LocalDate localDate = LocalDate.of(year, normalizedMonth, day);
		value = localDate.toString();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object unmarshal() {
		LocalDate localDate = LocalDate.parse(getValue());
		return new ShortDate(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth());
	}
	
	public static RShortDate marshal(ShortDate d){
		return new RShortDate(d.getYear(), d.getMonth(), d.getDay());
	}

}
