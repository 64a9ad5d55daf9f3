/*
 * Replacement for the commercial JIDE class com.jidesoft.combobox.DateChooserPanel, written from
 * its callers in this project: the popup of a DateComboBox, a month calendar (previous and next
 * month, a grid of the days with optional week numbers) with Today and None buttons made by the
 * createButton hook. Days outside the DateModel's range (exclusive bounds) cannot be picked;
 * picking a day (or Today, or None for no date) reports it to the combo box.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import com.jidesoft.utils.DateUtils;

public class DateChooserPanel extends PopupPanel {

	private static final long serialVersionUID = 1L;

	private final DateModel dateModel;
	private final boolean showWeekNumbers;
	private final Locale locale;
	private final Calendar month;
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final JPanel days = new JPanel();
	private Calendar selected;
	private Consumer<Calendar> dateListener;

	public DateChooserPanel(DateModel dateModel, boolean showTodayButton, boolean showNoneButton, boolean showWeekNumbers, Locale locale) {
		super(new BorderLayout(2, 2));
		this.dateModel = dateModel;
		this.showWeekNumbers = showWeekNumbers;
		this.locale = locale == null ? Locale.getDefault() : locale;
		month = startOfDay(new GregorianCalendar(this.locale));
		month.set(Calendar.DAY_OF_MONTH, 1);
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		JButton previous = new JButton("<");
		JButton next = new JButton(">");
		for (JButton button : new JButton[] {previous, next}) {
			button.setFocusable(false);
			button.setMargin(new Insets(0, 4, 0, 4));
		}
		previous.addActionListener(e -> {
			month.add(Calendar.MONTH, -1);
			update();
		});
		next.addActionListener(e -> {
			month.add(Calendar.MONTH, 1);
			update();
		});
		header.add(previous, BorderLayout.WEST);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(next, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);

		days.setOpaque(false);
		add(days, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		buttons.setOpaque(false);
		String todayText = UIManager.getString("DateChooserPanel.todayButtonText") != null ? UIManager.getString("DateChooserPanel.todayButtonText") : "Today";
		String noneText = UIManager.getString("DateChooserPanel.noneButtonText") != null ? UIManager.getString("DateChooserPanel.noneButtonText") : "None";
		if (showTodayButton) {
			AbstractButton today = createButton(todayText, todayText);
			today.addActionListener(e -> pick(startOfDay(new GregorianCalendar(this.locale))));
			buttons.add(today);
		}
		if (showNoneButton) {
			AbstractButton none = createButton(noneText, noneText);
			none.addActionListener(e -> pick(null));
			buttons.add(none);
		}
		if (buttons.getComponentCount() > 0) {
			add(buttons, BorderLayout.SOUTH);
		}
		update();
	}

	/**
	 * Creates the Today and None buttons.
	 */
	protected AbstractButton createButton(String text, String tooltip) {
		JButton button = new JButton(text);
		button.setToolTipText(tooltip);
		button.setFocusable(false);
		button.setMargin(new Insets(1, 4, 1, 4));
		return button;
	}

	void setSelectedCalendar(Calendar calendar) {
		selected = calendar;
		if (calendar != null) {
			month.setTime(calendar.getTime());
			startOfDay(month);
			month.set(Calendar.DAY_OF_MONTH, 1);
		}
		update();
	}

	void setDateListener(Consumer<Calendar> dateListener) {
		this.dateListener = dateListener;
	}

	private void pick(Calendar day) {
		if (day != null && !isSelectable(day)) {
			return;
		}
		selected = day;
		if (dateListener != null) {
			dateListener.accept(day == null ? null : (Calendar) day.clone());
		}
	}

	private boolean isSelectable(Calendar day) {
		Calendar min = dateModel == null ? null : dateModel.getMinDate();
		Calendar max = dateModel == null ? null : dateModel.getMaxDate();
		return (min == null || day.getTime().after(min.getTime())) && (max == null || day.getTime().before(max.getTime()));
	}

	private void update() {
		monthLabel.setText(new SimpleDateFormat("MMMM yyyy", locale).format(month.getTime()));
		days.removeAll();
		int columns = showWeekNumbers ? 8 : 7;
		days.setLayout(new GridLayout(0, columns, 1, 1));
		int firstDay = month.getFirstDayOfWeek();
		String[] names = DateFormatSymbols.getInstance(locale).getShortWeekdays();
		if (showWeekNumbers) {
			days.add(new JLabel(""));
		}
		for (int i = 0; i < 7; i++) {
			int weekday = (firstDay - 1 + i) % 7 + 1;
			days.add(new JLabel(names[weekday], SwingConstants.CENTER));
		}
		Calendar day = (Calendar) month.clone();
		int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
		day.add(Calendar.DAY_OF_MONTH, -offset);
		for (int week = 0; week < 6; week++) {
			if (showWeekNumbers) {
				JLabel number = new JLabel(String.valueOf(day.get(Calendar.WEEK_OF_YEAR)), SwingConstants.CENTER);
				number.setForeground(Color.GRAY);
				days.add(number);
			}
			for (int i = 0; i < 7; i++) {
				final Calendar thisDay = (Calendar) day.clone();
				JButton button = new JButton(String.valueOf(thisDay.get(Calendar.DAY_OF_MONTH)));
				button.setMargin(new Insets(1, 1, 1, 1));
				button.setFocusable(false);
				button.setBorderPainted(sameDay(thisDay, selected));
				button.setContentAreaFilled(sameDay(thisDay, selected));
				if (thisDay.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
					button.setForeground(Color.GRAY);
				}
				if (DateUtils.isToday(thisDay)) {
					button.setFont(button.getFont().deriveFont(Font.BOLD));
				}
				button.setEnabled(isSelectable(thisDay));
				button.addActionListener(e -> pick(thisDay));
				days.add(button);
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		days.revalidate();
		days.repaint();
	}

	private static Calendar startOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
