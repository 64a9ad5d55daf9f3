/*
 * Replacement for the commercial JIDE class com.jidesoft.combobox.DateComboBox, written from its
 * callers in this project: a combo box for a date. Its popup is a DateChooserPanel
 * (createDateChooserPanel); picking a day there sets the date and closes the popup. Setting a
 * different date shows it in the editor (EditorComponent.setItem with a Calendar), fires a
 * property change named "Date" and an ActionEvent; a date typed into the editor (its text differs
 * from the text shown for the date) is taken over when the date is read, Enter is pressed or the
 * editor loses focus.
 */
package com.jidesoft.combobox;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

public class DateComboBox extends AbstractComboBox {

	private static final long serialVersionUID = 1L;

	private Calendar calendar;
	private String calendarText;
	private DateModel dateModel;
	private boolean committing;

	public DateComboBox() {
		super();
		getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					commitEditor();
				}
			}
		});
	}

	/**
	 * A text field editor for dates in the default format of jide-oss's DateConverter.
	 */
	@Override
	public EditorComponent createEditorComponent() {
		TextFieldEditorComponent editorComponent = new TextFieldEditorComponent(this, Date.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public Object getItem() {
				Object item = super.getItem();
				if (item instanceof Date) {
					Calendar c = new GregorianCalendar();
					c.setTime((Date) item);
					return c;
				}
				return item;
			}

			@Override
			public void setItem(Object item) {
				super.setItem(item instanceof Calendar ? ((Calendar) item).getTime() : item);
			}
		};
		registerKeys(editorComponent.field);
		return editorComponent;
	}

	@Override
	public PopupPanel createPopupComponent() {
		DateChooserPanel panel = createDateChooserPanel();
		panel.setSelectedCalendar(getCalendar());
		panel.setDateListener(picked -> {
			hidePopup();
			setCalendar(picked);
		});
		return panel;
	}

	protected DateChooserPanel createDateChooserPanel() {
		return new DateChooserPanel(getDateModel(), isShowTodayButton(), isShowNoneButton(), isShowWeekNumbers(), getLocale());
	}

	public DateModel getDateModel() {
		if (dateModel == null) {
			dateModel = new DateModel() {
				public Calendar getMinDate() {
					return null;
				}

				public Calendar getMaxDate() {
					return null;
				}
			};
		}
		return dateModel;
	}

	public boolean isShowTodayButton() {
		return true;
	}

	public boolean isShowNoneButton() {
		return true;
	}

	public boolean isShowWeekNumbers() {
		return false;
	}

	// ------------------------------------------------------------------ the date

	public Date getDate() {
		Calendar c = getCalendar();
		return c == null ? null : c.getTime();
	}

	public void setDate(Date date) {
		Calendar c = null;
		if (date != null) {
			c = new GregorianCalendar();
			c.setTime(date);
		}
		setCalendar(c);
	}

	public Calendar getCalendar() {
		commitEditor();
		return calendar;
	}

	public void setCalendar(Calendar newCalendar) {
		Date old = calendar == null ? null : calendar.getTime();
		calendar = newCalendar;
		getEditor().setItem(newCalendar);
		calendarText = getEditor().getText();
		Date now = newCalendar == null ? null : newCalendar.getTime();
		if (!Objects.equals(old, now)) {
			firePropertyChange("Date", old, now);
			fireActionEvent();
		}
	}

	@Override
	void editorActionPerformed() {
		commitEditor();
	}

	/**
	 * Takes over a date typed into the editor.
	 */
	private void commitEditor() {
		if (committing || getEditor() == null || !isEditable() || Objects.equals(calendarText, getEditor().getText())) {
			return;
		}
		committing = true;
		try {
			Object item = getEditor().getItem();
			Calendar typed = item instanceof Calendar ? (Calendar) item : null;
			if (item instanceof Date) {
				typed = new GregorianCalendar();
				typed.setTime((Date) item);
			}
			Date old = calendar == null ? null : calendar.getTime();
			Date now = typed == null ? null : typed.getTime();
			calendarText = getEditor().getText();
			if (!Objects.equals(old, now)) {
				calendar = typed;
				firePropertyChange("Date", old, now);
				fireActionEvent();
			}
		} finally {
			committing = false;
		}
	}

	@Override
	public Object getSelectedItem() {
		return getCalendar();
	}

	@Override
	public void setSelectedItem(Object item) {
		if (item instanceof Date) {
			setDate((Date) item);
		} else {
			setCalendar((Calendar) item);
		}
	}
}
