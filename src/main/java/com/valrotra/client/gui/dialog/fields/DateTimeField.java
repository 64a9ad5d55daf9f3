/*
 * Edits a date-time attribute as a date combo, a time combo or both inside one panel, and merges
 * the two parts into one value. createComponent reads the attribute's parameters, creates the
 * requested parts, then lays them out and wires each one. The configure methods return early when
 * their field is absent. Key and one-shot focus listeners move focus between the parts: typing at
 * the end of the date jumps to the start of the time, and Backspace or Left at the start of the
 * time jumps back to the end of the date. Change listeners report to the dialog unless
 * eventsDisabled is set, which setValue does while it fills both parts.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.gui.tools.TimeField;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DateTimeField extends AttributeField implements IFocusOwner
{
	protected JPanel layoutComponent = new JPanel();
	protected DateField dateField;
	protected TimeField timeField;
	protected Translations translations;
	protected IView parenView;
	protected IGuiContext context;
	protected ILocal local;
	/**
	 * Kept in a field so getValue can detach and reattach it around reading the date.
	 */
	protected ActionListener dateFieldActionListener;
	/**
	 * This listener and dateFieldFocusListener below are one-shot. Each is added just before a
	 * focus jump and removes itself once it has placed the caret.
	 */
	protected FocusListener timeFieldFocusListener;
	protected FocusListener dateFieldFocusListener;


	public void createComponent(Translations translations, IView parentView, IGuiContext context)
	{
		super.createComponent(translations, parentView, context);

		this.translations = translations;
		this.parenView = parentView;
		this.context = context;

		// The locale settings come from the attribute's node and are passed to both factory calls,
		// so they must be loaded before the fields are created.
		local = context.getManager().loadLocal(
			attributeComponent.getNode())
		;

		boolean showDateField = getAttributeComponent().getBooleanParameter("showDateField", true);
		boolean showTimeField = getAttributeComponent().getBooleanParameter("showTimeField", true);
		// useShortDate suppresses the time part even when showTimeField is true. For example,
		// showTimeField true with useShortDate true gives a date-only field.
		boolean useShortDate = getAttributeComponent().getBooleanParameter("useShortDate", false);
		boolean hoursOnly = getAttributeComponent().getBooleanParameter("hoursOnly", false);

		if(showDateField)
		{
			dateField = createDateField();
		}
		if(showTimeField && !useShortDate)
		{
			timeField = createTimeField(hoursOnly);
		}

		configureComponent(layoutComponent);
		configureDateField(dateField);
		configureTimeField(timeField);
	}


	protected DateField createDateField()
	{
		// Read as a string and enabled only on an exact match with "true".
		String useShortDate = getAttributeComponent().getParameter("useShortDate", "false");
		return
		(
			ComponentFactory.COMBO.createForDate(context, local, useShortDate.equals("true"))
		);
	}

	protected TimeField createTimeField(boolean hoursOnly)
	{
		return
		(
			ComponentFactory.COMBO.createForTime(context, local, hoursOnly)
		);
	}

	protected void configureComponent(JPanel component)
	{
		component.setOpaque(false);
		component.setBackground(null);
		if(dateField != null && timeField != null)
		{
			// One row with a 5 pixel horizontal gap. With the row count fixed at 1, GridLayout
			// derives the columns from the two children, giving two equal cells.
			component.setLayout(new GridLayout(1,-1,5,0));
			component.add(dateField);
			component.add(timeField);
		}
		else if((dateField == null && timeField != null) || (dateField != null && timeField == null))
		{
			component.setLayout(new BorderLayout());
			JComponent field = dateField != null ? dateField : timeField;
			component.add(field, BorderLayout.CENTER);
		}
	}


	protected void configureTimeField(final TimeField timeField)
	{
		if(timeField == null)
		{
			return;
		}

		timeField.addFocusListener(uiSettingsProvider);
		timeField.getEditor().getEditorComponent().addFocusListener(uiSettingsProvider);

		timeField.addPropertyChangeListener("Time", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if(eventsDisabled) return;
				// A time change marks the field modified and notifies the dialog in the same step.
				setModified(true);
				dialog.valueModified(DateTimeField.this);
			}
		});

		timeField.setEditable(attributeComponent.getAttributeType().isEditable());
		timeField.setEnabled(attributeComponent.getAttributeType().isEditable());

		if(dateField != null)
		{
			timeField.getEditor().getEditorComponent().addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					if(dateField == null) return;

					// Only Backspace or Left triggers a jump, and only while the time popup is
					// closed.
					if(e.getKeyCode() != KeyEvent.VK_BACK_SPACE && e.getKeyCode() != KeyEvent.VK_LEFT) return;
					if(timeField.isPopupVisible()) return;

					if(timeField.getEditor().getEditorComponent() instanceof JTextField)
					{
						JTextField field = (JTextField)timeField.getEditor().getEditorComponent();
						// At caret 0, the one-shot dateFieldFocusListener is armed first and focus
						// is then moved later. That listener puts the caret at the end of the date
						// text, for example position 10 for 10 characters.
						if(field.getCaretPosition() == 0)
						{
							JTextField dateFieldEditorComponent = (JTextField)dateField.getEditor().getEditorComponent();
							dateFieldEditorComponent.addFocusListener(dateFieldFocusListener);
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									// Gebe dem Datumfeld der Fokus (letzte Position)
									dateField.requestFocusInWindow();
								}
							});
						}
					}
				}
			});


			// Created once but added only on each jump from the date field. On focus gain it
			// schedules the caret to the start of the time editor and then removes itself.
			timeFieldFocusListener = new FocusAdapter()
			{
				final JTextField timeFieldEditorComponent = (JTextField)timeField.getEditor().getEditorComponent();
				public void focusGained(FocusEvent e)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Cursor an den Anfang des Zeitfelds
							timeFieldEditorComponent.setCaretPosition(0);
							timeFieldEditorComponent.removeFocusListener(timeFieldFocusListener);
						}
					});
				}
			};
		}

		if(timeField.getEditor().getEditorComponent() instanceof JComponent)
		{
			JComponent editor = (JComponent)timeField.getEditor().getEditorComponent();
			// The existing Enter binding is captured so that it still runs after the dialog
			// action.
			Object oldInput = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			Action oldAction = null;
			if(oldInput != null)
			{
				oldAction = editor.getActionMap().get(oldInput);
			}

			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"perform_ok_action");
			final Action finalOldAction = oldAction;
			editor.getActionMap().put("perform_ok_action", new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The dialog action runs only when the popup is closed and the time is valid
					// under the attribute's required flag. The previous Enter action runs in
					// either case.
					if(!timeField.isPopupVisible() && timeField.isValidTime(getAttributeType().isRequired()))
					{
						dialog.performAction(getAttributeComponent().getAction(),getAttributeComponent().isValidate(),(Component)e.getSource());
					}
					if(finalOldAction != null) finalOldAction.actionPerformed(e);
				}
			});
		}
	}

	protected void configureDateField(final DateField dateField)
	{
		if(dateField == null)
		{
			return;
		}

		if(dateField.getEditor().getEditorComponent() instanceof JComponent)
		{
			JComponent editor = (JComponent)dateField.getEditor().getEditorComponent();
		}


		// Installed through the DateField overload, so copying takes the full date text.
		CopyAndPastePopupAddon.install(dateField, getAttributeComponent(), context);

		dateField.addFocusListener(uiSettingsProvider);
		dateField.getEditor().getEditorComponent().addFocusListener(uiSettingsProvider);

		dateField.addPropertyChangeListener("Date", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if(eventsDisabled) return;
				// A "Date" property change only notifies the dialog; the modified flag is set by
				// dateFieldActionListener instead.
				dialog.valueModified(DateTimeField.this);
			}
		});

		if(timeField != null)
		{
			// The date-to-time focus handling below is wired only when a time part exists.
			dateFieldFocusListener = new FocusAdapter()
			{
				final JTextField dateFieldEditorComponent = (JTextField)dateField.getEditor().getEditorComponent();
				public void focusGained(FocusEvent e)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Gebe dem Datumfeld der Fokus (letzte Position)
							int pos = dateFieldEditorComponent.getText().length();

							dateFieldEditorComponent.setCaretPosition(pos);
							dateFieldEditorComponent.removeFocusListener(dateFieldFocusListener);
						}
					});
				}
			};


			dateField.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					if(timeField == null) return;

					// Only digits or the Right arrow can trigger the jump, and only when the caret
					// already sits at the end of the date text.
					if(!Character.isDigit(e.getKeyChar()) && e.getKeyCode()!= KeyEvent.VK_RIGHT)
					{
						return;
					}

					if(dateField.isPopupVisible()) return;

					if(dateField.getEditor().getEditorComponent() instanceof JTextField)
					{
						JTextField field = (JTextField)dateField.getEditor().getEditorComponent();

						if(field.getText().length() == field.getCaretPosition())
						{
							JTextField timeFieldEditorComponent = (JTextField)timeField.getEditor().getEditorComponent();
							timeFieldEditorComponent.addFocusListener(timeFieldFocusListener);
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									// Gebe dem Zeitfeld der Fokus
									timeField.requestFocusInWindow();
								}
							});
						}
					}
				}
			});
		}

		dateFieldActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(eventsDisabled) return;
				setModified(true);
				// A date change always marks the field modified. When a time part exists but is
				// empty, the dialog is not notified until a time is entered.
				if(timeField == null || timeField.getValue() != null) dialog.valueModified(DateTimeField.this);
			}
		};

		dateField.addActionListener(dateFieldActionListener);

		dateField.setEditable(attributeComponent.getAttributeType().isEditable());
		dateField.setEnabled(attributeComponent.getAttributeType().isEditable());

		if(dateField.getEditor().getEditorComponent() instanceof JComponent)
		{
			JComponent editor = (JComponent)dateField.getEditor().getEditorComponent();
			Object oldInput = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			Action oldAction = null;
			if(oldInput != null)
			{
				oldAction = editor.getActionMap().get(oldInput);
			}

			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"perform_ok_action");
			final Action finalOldAction = oldAction;
			editor.getActionMap().put("perform_ok_action", new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(!dateField.isPopupVisible() && dateField.isValidDate(getAttributeType().isRequired())){
						dialog.performAction(getAttributeComponent().getAction(),getAttributeComponent().isValidate(),(Component)e.getSource());
					}
					if(finalOldAction != null) finalOldAction.actionPerformed(e);
				}
			});
		}
	}


	/**
	 * Paints the combo, its editor and its popup button for each present part.
	 */
	@Override
	public void doSetComponentBackgroundColor(Color color)
	{
		if(dateField != null)
		{
			dateField.setBackground(color);
			dateField.getEditor().getEditorComponent().setBackground(color);
			dateField.getPopupButton().setBackground(color);
		}
		if(timeField != null)
		{
			timeField.setBackground(color);
			timeField.getEditor().getEditorComponent().setBackground(color);
			timeField.getPopupButton().setBackground(color);
		}
	}

	@Override
	public void setComponentBackgroundColor(Color color)
	{
		// When a UI settings provider exists, the colour goes through it instead of being applied
		// directly.
		if(uiSettingsProvider != null)
		{
			uiSettingsProvider.setComponentBackground(color);
		}
		else
		{
			doSetComponentBackgroundColor(color);
		}
	}


	public boolean indicateFocus()
	{
		// Returns false when neither part exists or neither is enabled.
		boolean timeFieldEnabled = timeField == null ? false : timeField.isEnabled();
		boolean dateFieldEnabled = dateField == null ? false : dateField.isEnabled();

		return timeFieldEnabled || dateFieldEnabled;
	}

	public boolean ownsFocus()
	{
		boolean timeFieldFocus = timeField == null ? false : timeField.hasFocus();
		boolean dateFieldFocus = dateField == null ? false : dateField.hasFocus();

		return timeFieldFocus || dateFieldFocus;
	}

	public void clear()
	{
		// The parts are reset only when a value exists, so clearing an already empty field fires
		// no time or date change.
		if(getValue() != null)
		{
			if(timeField != null)
			{
				timeField.setTime(null);
			}
			if(dateField != null)
			{
				dateField.setDate(null);
			}
		}
	}

	public JComponent getComponent()
	{
		return layoutComponent;
	}

	public JComponent getLayoutComponent()
	{
		return layoutComponent;
	}

	public Object getValue()
	{
		Object dateFieldValue = null;
		Date timeFieldValue = null;

		if(dateField != null)
		{
			// Detached while reading, so any action event raised during getValue does not mark the
			// field modified.
			dateField.removeActionListener(dateFieldActionListener);
			dateFieldValue = dateField.getValue();
			dateField.addActionListener(dateFieldActionListener);
		}
		if(timeField != null)
		{
			timeFieldValue = timeField.getValue();
		}

		// A ShortDate is returned as is, and any time value is ignored.
		if(dateFieldValue != null && dateFieldValue instanceof ShortDate)
		{
			return dateFieldValue;
		}
		else if(dateFieldValue != null && dateFieldValue instanceof Date)
		{
			Date date = (Date)dateFieldValue;

			// Takes year, month and day from the date and hour and minute from the time. Seconds
			// and milliseconds stay as in the date value: a date at 00:00:07 with time 14:30 gives
			// that day at 14:30:07.
			if(timeFieldValue != null && timeFieldValue instanceof Date)
			{
				Date time = (Date)timeFieldValue;
				Calendar timeCalendar = Calendar.getInstance();
				timeCalendar.setTime(time);

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				cal.set(cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH),
						timeCalendar.get(Calendar.HOUR_OF_DAY),
						timeCalendar.get(Calendar.MINUTE)
				);
				return cal.getTime();
			}
			else
			{
				// With no time entered, the date value is returned unchanged.
				return date;
			}
		}
		else if(timeFieldValue != null)
		{
			// Reached only when there is no date value, so a time alone becomes the value.
			return timeFieldValue;
		}

		return null;
	}

	public void setValue(Attribute attribute)
	{
		// The previous flag is saved and restored, so a caller that already disabled events keeps
		// them disabled.
		boolean eventsDisabledOld = eventsDisabled;
		eventsDisabled = true;

		try
		{
			if(dateField != null)
			{
				// Both parts receive the same attribute value and each takes its own portion.
				dateField.setValue(attribute.getValue());
			}
			if(timeField != null)
			{
				timeField.setValue(attribute.getValue());
			}
		}
		finally
		{
			eventsDisabled = eventsDisabledOld;
		}

		// After the flag is restored, the dialog is notified once rather than once per part, and
		// not at all if the caller had events disabled.
		if(!eventsDisabled) dialog.valueModified(DateTimeField.this);
	}

	public void setEditable(boolean editable)
	{
		if(dateField != null)
		{
			// The date part is toggled through setEnabled, while the time part uses setEditable.
			dateField.setEnabled(editable);
		}
		if(timeField != null)
		{
			timeField.setEditable(editable);
		}
	}

	public void setDateEditable(boolean editable)
	{
		if(dateField != null)
		{
			dateField.setEnabled(editable);
		}
	}

	public void setTimeEditable(boolean editable)
	{
		if(timeField != null)
		{
			timeField.setEditable(editable);
		}
	}

	public boolean validate(IDialogInfo dialogInfo)
	{
		// A missing part counts as valid, so a field is valid whenever each shown part is valid.
		// Beside a date the time may stay empty, as a date alone is a value.
		boolean dateFieldValid = dateField == null ? true  : dateField.isValidDate(getAttributeType().isRequired());
		boolean timeFieldValid = timeField == null ? true  : timeField.isValidTime(getAttributeType().isRequired() && dateField == null);

		// Every shown part must be valid for the whole field to pass.
		return dateFieldValid && timeFieldValid;
	}

	public boolean isModified()
	{
		return super.isModified();
	}
}
