package com.valrotra.client.customfilter;

import com.jidesoft.filter.FilterFactoryManager;

/**
 * Registers sets of filter factories on JIDE's shared default FilterFactoryManager for a given
 * column class, with one static method per value kind. Each method builds a fresh factory for each
 * condition name and registers what getFilterFactory returns; for BooleanFilterFactory that is the
 * factory itself. The names must be ones the chosen factory recognizes, since
 * BooleanFilterFactory, for example, maps an unknown name to its true filter. Every method starts
 * with the blank condition. Nothing guards against repeats, so calling a method twice for the same
 * class registers its factories again.
 */
public class CustomFilterFactoryManager {

	/**
	 * Registers StringFilterFactory with default conditions for given column class.
	 *
	 * @param columnClass the column class.
	 */
	public static void registerStringFilter(Class columnClass) {
		// Seven string conditions in all. Each line is an independent registration, and the
		// registrations share no state besides the default manager.
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("blank").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("string equals").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("string not equals").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("string contains").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("string not contains").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("string starts with").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new StringFilterFactory("string ends with").getFilterFactory());
	}
	
	/**
	 * Registers NumberFilterFactory with default conditions for given column class.
	 *
	 * @param columnClass the column class.
	 */
	public static void registerNumberFilter(Class columnClass) {
		// Six number conditions, starting with blank, each passed as a plain name to
		// NumberFilterFactory.
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new NumberFilterFactory("blank").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new NumberFilterFactory("num equals").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new NumberFilterFactory("num not equals").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new NumberFilterFactory("num between").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new NumberFilterFactory("num at least").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new NumberFilterFactory("num at most").getFilterFactory());
	}
	
	/**
	 * Registers DateFilterFactory with default conditions for given column class.
	 *
	 * @param columnClass the column class.
	 */
	public static void registerDateFilter(Class columnClass) {
		// Ten date conditions. registerShortDateFilter passes the same ten names, so the two
		// methods differ only in the factory class that interprets them.
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("blank").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is on").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is on or after").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is on or before").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is today").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is yesterday").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is tomorrow").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is this week").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is in month").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new DateFilterFactory("date is in year").getFilterFactory());
	}
	
	/**
	 * Registers ShortDateFilterFactory with default conditions for given column class.
	 *
	 * @param columnClass the column class.
	 */
	public static void registerShortDateFilter(Class columnClass) {
		// Same list as registerDateFilter, so a name added to one must be added to the other to
		// keep the two lists equal.
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("blank").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is on").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is on or after").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is on or before").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is today").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is yesterday").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is tomorrow").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is this week").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is in month").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new ShortDateFilterFactory("date is in year").getFilterFactory());
	}
	
	/**
	 * Registers BooleanFilterFactory with default conditions for given column class.
	 *
	 * @param columnClass the column class.
	 */
	public static void registerBooleanFilter(Class columnClass) {
		// These three strings are exactly the names the BooleanFilterFactory constructor matches,
		// giving filterNumber -1, 0 and 1 in that order.
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new BooleanFilterFactory("blank").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new BooleanFilterFactory("bool true").getFilterFactory());
		FilterFactoryManager.getDefaultInstance().registerFilterFactory(columnClass, new BooleanFilterFactory("bool false").getFilterFactory());
	}
}
