/*
 * Replacement for the commercial JIDE interface com.jidesoft.combobox.DateModel, written from its
 * callers in this project: the range of dates a date combo box accepts (either end may be null).
 */
package com.jidesoft.combobox;

import java.util.Calendar;

public interface DateModel {

	Calendar getMinDate();

	Calendar getMaxDate();
}
