package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IConfigurableComponent;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.combobox.PopupPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.apache.log4j.Logger;

public class TimeField extends DateComboBox implements IConfigurableComponent
{
    private static final Logger log = Logger.getLogger(TimeField.class);

    private final static String timeFormat = "HH:mm";
    private final static String timeFormatHoursOnly = "HH";

    /**
     * Character that will be inserted into the formatted text field whenever a character has not been provided yet. For
     * example, if the allowed text input is two alphanumeric characters, "_" will be inserted into the formatted text
     * field. If only one character has been provided (the other is null), the value of the text field will be defined
     * as the letter that has been provided followed by a "_".
     */
    public static char placeHolder = '_';

    /**
     * A component that displays the Time
     */
    private final TimeSelect timeSelect;

    /**
     * The composite component that will be displayed inside the combo box.
     */
    private TimeEditorComponent timeEditorComponent;

    /**
     * Indicates whether the hours or the minutes of the time should be edited at a given moment
     */
    private int mode = 1;

    /**
     * Indicates what the client context is.
     */
    private final IGuiContext context;

    /**
     * Resource wrapper that serves resources for the current locale.
     */
    private final ILocal local;

    private Date validatedTime = null;

    private Date dateSendToListener = null;

    private Color disabledTextColor = null;

    /**
     * Indicates whether this component is allow the user to edit the hours only
     */
    private boolean hoursOnly = false;

    public TimeField(IGuiContext context, ILocal local)
    {
        this(context, local, false);
    }

    public TimeField(IGuiContext context, ILocal local, boolean hoursOnly)
    {
        // Defaults are a first shown hour of 7 and 11 visible list entries.
        this(7, 11, context, local, hoursOnly);
    }

    /**
     * Construct a new time field that provides a combo box like UI for the user to specify a time. It consists of a
     * hour select and a minute select.
     *
     * @param hourStartValue
     *   The first hour shown in the hour select
     * @param visibleValues
     *   The number of values visible in the select lists
     * @param context
     *   The client context
     * @param local
     *   The locale-specific resource wrapper
     * @param hoursOnly
     *   Whether only the hours can be edited
     */
    public TimeField(int hourStartValue, int visibleValues, IGuiContext context, ILocal local, boolean hoursOnly)
    {
        this.hoursOnly = hoursOnly;

        this.context = context;
        this.local = local;

        int format = hoursOnly ? 1 : 3;
        timeSelect = new TimeSelect(format, hourStartValue, visibleValues);

        // Width is a text field sized in columns to the format, 5 for "HH:mm" or 2 for "HH", plus
        // 20 pixels for the popup button.
        Dimension preferredSize = new JTextField((hoursOnly ? timeFormatHoursOnly : timeFormat).length())
            .getPreferredSize();
        // add the width of the little button where the popup is shown
        setPreferredSize(new Dimension(preferredSize.width + 20, preferredSize.height));

        timeSelect.addMouseListenerToMinuteList(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click with the left button confirms the choice: it closes the popup and
                // notifies listeners. A single click only updates the time via the selection
                // listener.
                if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1)
                {
                    hidePopup();
                    sendModificationEvent();
                }
            }
        });

        timeSelect.addMouseListenerToHourList(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1)
                {
                    hidePopup();
                    sendModificationEvent();
                }
            }
        });

        timeSelect.addTimeSelectionListener(new TimeSelect.ITimeSelectionListener()
        {
            @Override
            public void hourSelected(int hour)
            {
                // With no valid time yet, the epoch is the base, so its minute value is kept when
                // only the hour is chosen.
                Date time = getTime();
                if (time == null)
                    time = new Date(0);

                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                // Year 0, January, day 0 is rolled over by the lenient Calendar; only hour and
                // minute matter, since setValidatedTime compares nothing else.
                cal.set(0, 0, 0, hour, cal.get(Calendar.MINUTE));

                setTime(cal.getTime());
            }

            @Override
            public void minuteSelected(int minute)
            {
                Date time = getTime();
                if (time == null)
                    time = new Date(0);

                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                // Same fixed date as in hourSelected; the current hour is kept and only the minute
                // is replaced.
                cal.set(0, 0, 0, cal.get(Calendar.HOUR_OF_DAY), minute);

                setTime(cal.getTime());
            }

            @Override
            public void secondSelected(int second)
            {}
        });

        // Down arrow displays the popup panel
        timeEditorComponent.formattedTextfield.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
            "showTimePopup");
        timeEditorComponent.formattedTextfield.getActionMap().put("showTimePopup", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The first press only opens the popup; later presses step the active list (hours
                // or minutes, per mode).
                if (!isPopupVisible())
                {
                    showPopup();
                }
                else
                {
                    timeSelect.selectNext(mode);
                }
            }
        });

        // Up arrow displays the popup panel
        timeEditorComponent.formattedTextfield.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
            "selectPreviousTime");
        timeEditorComponent.formattedTextfield.getActionMap().put("selectPreviousTime", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (!isPopupVisible())
                {
                    showPopup();
                }
                else
                {
                    timeSelect.selectPrevious(mode);
                }
            }
        });

        // Right arrow when component has the focus changes the mode
        if (!hoursOnly)
        {
            // The existing right-arrow action is captured before it is replaced, so caret movement
            // still works while the popup is hidden.
            final Object oldRightInput = timeEditorComponent.formattedTextfield.getInputMap()
                .get(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
            final Action oldRightAction = timeEditorComponent.formattedTextfield.getActionMap().get(oldRightInput);
            timeEditorComponent.formattedTextfield.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                "nextMode");
            timeEditorComponent.formattedTextfield.getActionMap().put("nextMode", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // With the popup closed the arrow keeps its normal text behaviour; with it
                    // open the arrow switches from hours (1) to minutes (2).
                    if (!isPopupVisible())
                    {
                        oldRightAction.actionPerformed(e);
                        return;
                    }

                    switch (mode)
                    {
                        case 1:
                            mode = 2;
                            timeSelect.setActive(mode);
                            break;
                    }
                }
            });

            // left arrow when component has the focus changes the mode
            final Object oldLeftInput = timeEditorComponent.formattedTextfield.getInputMap()
                .get(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            // The previous left-arrow action is kept the same way as the right-arrow one.
            final Action oldLeftAction = timeEditorComponent.formattedTextfield.getActionMap().get(oldLeftInput);
            timeEditorComponent.formattedTextfield.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                "previousMode");
            timeEditorComponent.formattedTextfield.getActionMap().put("previousMode", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (!isPopupVisible())
                    {
                        oldLeftAction.actionPerformed(e);
                        return;
                    }

                    // Only minutes (2) moves back to hours (1); in hours mode the left arrow does
                    // nothing while the popup is open.
                    switch (mode)
                    {
                        case 2:
                            mode = 1;
                            timeSelect.setActive(mode);
                            break;
                    }
                }
            });
        }

        // CR hides the popup and sends a change event
        timeEditorComponent.formattedTextfield.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            "closePopUp");
        timeEditorComponent.formattedTextfield.getActionMap().put("closePopUp", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The change event is sent whether or not the popup was open, so Enter in the
                // plain field also notifies listeners.
                if (isPopupVisible())
                    hidePopup();

                getTime();
                sendModificationEvent();
            }
        });

        Font referenceFont = GuiGetter.getFont(context, local, "datetime-font");
        boolean darkTheme = ComponentFactory.isDarkTheme(context, local, "datetime");

        BorderManager.installBorder(context, local, _popupButton);
        ImageIcon icon = ResourceLoader.getInstance().loadImageIcon("combobox.datetime.dropdown.icon",
            (GuiTools.getFontHeight(referenceFont) - 6), darkTheme);
        _popupButton.setIcon(icon);

        // Add an hover effect on the arrow which displays the dropdown
        GUIToolkit.getInstance().installButtonHoverOnMouseOver(_popupButton);

        BorderManager.installBorder(context, local, _popupButton);
        BorderManager.installBorder(context, local, this, (JComponent) timeEditorComponent.getEditorComponent());

        // This runs again after hoursOnly is assigned. If the editor was built before that field
        // was set, its mask and format were made as "HH:mm"; rebuilding here makes them follow the
        // real hoursOnly value.
        timeEditorComponent.configureFormatter();
    }

    @Override
    public Insets getInsets()
    {
        Insets i = super.getInsets();
        // Adds 3 pixels at the bottom and right on top of the inherited insets.
        return new Insets(i.top, i.left, i.bottom + 3, i.right + 3);
    }

    private void sendModificationEvent()
    {
        // PropertyChangeSupport fires nothing when old and new are equal or both null, so repeated
        // Enter or focus loss with no change stays silent. The last sent value is recorded
        // afterwards so the next event carries it as the old value.
        firePropertyChange("Time", dateSendToListener, validatedTime);
        dateSendToListener = validatedTime;
    }

    /**
     * A composite editor component that shows a combination of a text field (to enter a time) and a button that, if
     * pressed, displays a popup panel containing a {@link TimeSelect}.
     *
     */
    private class TimeEditorComponent extends AbstractComboBox.EditorComponent implements IConfigurableComponent
    {
        /**
         * Formatter used by the JFormattedTextField
         */
        private DateFormatter timeFormatter;

        /**
         * The JFormattedTextField where Time information is edited by the user.
         */
        public JFormattedTextField formattedTextfield;

        /**
         * Construct an new time editor component.
         */
        public TimeEditorComponent()
        {
            super(TimeField.this, java.util.Date.class);

            createTextField();

            setLayout(new BorderLayout());
            add(formattedTextfield, BorderLayout.CENTER);
            setOpaque(false);
            this.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            formattedTextfield.setBorder(BorderFactory.createEmptyBorder());
            formattedTextfield.setOpaque(false);
        }

        private void createTextField()
        {
            formattedTextfield = new JFormattedTextField(timeFormatter);
            formattedTextfield.setOpaque(false);
            formattedTextfield.addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {}

                @Override
                public void focusLost(FocusEvent e)
                {
                    sendModificationEvent();
                }
            });
            GUIToolkit.getInstance().installDefaultCaret(formattedTextfield);

            configureFormatter();

            formattedTextfield.setInputVerifier(new InputVerifier()
            {
                @Override
                public boolean verify(JComponent input)
                {
                    String text = formattedTextfield.getText();
                    try
                    {
                        // A null text clears both the text and the value, and the field counts as
                        // valid.
                        if (text == null)
                        {
                            log.debug("null value in formattedTextfield.getText().");
                            formattedTextfield.setText(null);
                            formattedTextfield.setValue(null);
                            setValidatedTime(null);
                            return true;
                        }
                        Date time = (Date) timeFormatter.stringToValue(text);

                        // The parsed value is written back in canonical form before commitEdit, so
                        // partly typed input is normalised on every check.
                        formattedTextfield.setText(timeFormatter.valueToString(time));
                        formattedTextfield.commitEdit();
                        setValidatedTime(time);
                        return true;
                    }
                    catch (ParseException pe)
                    {
                        formattedTextfield.setText(null);
                        formattedTextfield.setValue(null);
                        setValidatedTime(null);
                        return true;
                    }
                }
            });

        }

        private void configureFormatter()
        {
            DateFormat timeFormat = new SimpleDateFormat(TimeField.this.hoursOnly ? timeFormatHoursOnly : TimeField.timeFormat);
            timeFormatter = new DateFormatter(timeFormat);
            try
            {
                String maskFormat = hoursOnly ? "##" : "##:##";
                MaskFormatter maskFormatter = new MaskFormatter(maskFormat);
                // Unfilled positions show the placeholder character.
                maskFormatter.setPlaceholderCharacter(TimeField.this.placeHolder);

                // The same mask formatter is used as the default, display and edit formatter, so
                // the placeholder mask is always shown.
                DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(maskFormatter, maskFormatter,
                    maskFormatter);
                formattedTextfield.setFormatterFactory(formatterFactory);
            }
            catch (ParseException e)
            {
                log.error(e.getMessage(), e);
            }
        }

        /**
         * Get the current time as a date.
         *
         * @return the currently selected date
         */
        public Date getTime()
        {
            // This runs the verifier for its side effects: it reparses the text, reformats it and
            // updates validatedTime before that value is returned.
            InputVerifier inputVerifier = formattedTextfield.getInputVerifier();
            inputVerifier.verify(formattedTextfield);
            return validatedTime;
        }

        /**
         * Set the currently selected date.
         *
         * @param time The date to be set as current date.
         */
        public void setTime(Date time)
        {
            // A null time clears the field instead of formatting.
            if (time == null)
            {
                formattedTextfield.setText(null);
                formattedTextfield.setValue(null);
                setValidatedTime(null);
                return;
            }

            try
            {
                String timeString = timeFormatter.valueToString(time);
                formattedTextfield.setText(timeString);
                formattedTextfield.commitEdit();
                setValidatedTime(time);

            }
            catch (ParseException e)
            {
                formattedTextfield.setText(null);
                formattedTextfield.setValue(null);
                setValidatedTime(null);
                log.error(e.getMessage(), e);
            }

        }

        @Override
        public String getText()
        {
            return formattedTextfield.getText();
        }

        @Override
        public boolean isEditable()
        {
            return formattedTextfield.isEditable();
        }

        @Override
        public void setEditable(boolean b)
        {
            formattedTextfield.setEditable(b);
        }

        @Override
        public void setText(String text)
        {
            formattedTextfield.setText(text);

        }

        @Override
        public void addActionListener(ActionListener l)
        {
            formattedTextfield.addActionListener(l);

        }

        @Override
        public Component getEditorComponent()
        {
            return formattedTextfield;
        }

        @Override
        public void removeActionListener(ActionListener l)
        {
            formattedTextfield.removeActionListener(l);

        }

        @Override
        public void selectAll()
        {
            formattedTextfield.selectAll();

        }

        @Override
        public Color getDisabledTextColor()
        {
            return formattedTextfield.getDisabledTextColor();
        }

        @Override
        public void setDisabledTextColor( Color color )
        {
            formattedTextfield.setDisabledTextColor(color);
        }

        public boolean isEmpty()
        {
            String text = getText();
            if (text == null)
                return true;

            if (text.equals(""))
                return true;

            // Builds the pattern from the placeholder, e.g. "_*", so text made only of
            // placeholders and the mask colon, such as "__:__", counts as empty.
            return text.replace(":", "").matches(placeHolder + "*");
        }
    }

    @Override
    public AbstractComboBox.EditorComponent createEditorComponent()
    {
        // The disabled color is carried over from the old editor, so recreating the editor does
        // not lose a color set earlier.
        if (timeEditorComponent != null)
            disabledTextColor = timeEditorComponent.getDisabledTextColor();

        timeEditorComponent = new TimeEditorComponent();

        if (disabledTextColor != null)
        {
            timeEditorComponent.setDisabledTextColor(disabledTextColor);
        }

        return timeEditorComponent;
    }

    @Override
    public PopupPanel createPopupComponent()
    {
        // Reading the time runs the verifier; a valid time then positions both select lists and is
        // written back to the field before the popup is built.
        Date time = timeEditorComponent.getTime();
        if (time != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            timeSelect.setHours(hour);
            timeSelect.setMinute(minute);

            timeEditorComponent.setTime(time);
        }

        // The popup opens with whichever list, hours or minutes, was last made active.
        timeSelect.setActive(mode);

        PopupPanel popup = new PopupPanel(new BorderLayout());
        Font font = GuiGetter.getFont(context, local, "datetime-timeselect-font");
        popup.add(timeSelect, BorderLayout.CENTER);
        timeSelect.setFont(font);
        popup.setBackground(Color.WHITE);
        popup.setBorder(BorderManager.createDefaultBorder(context, local, popup));
        popup.revalidate();
        popup.setSize(popup.getPreferredSize());
        return popup;
    }

    /**
     * Create the button that opens the combo box popup. In this case, it will be a button with an arrow icon.
     */
    @Override
    public AbstractButton createButtonComponent()
    {
        ImageIcon icon = ResourceLoader.getInstance().loadImageIcon("#icons/other/dropdown.png");
        JButton button = new JButton(icon);
        // The button never takes focus, so the text field keeps it while the popup is used and its
        // focus-lost event stays meaningful.
        button.setFocusable(false);
        return button;
    }

    /**
     * Indicates whether the current state of the hours and the minutes' array lists represents a valid time. If it is
     * not required, it will return true even if the state of the lists is not valid, as they might be in their initial
     * state.
     *
     * @param required Indicates whether this time input field is required.
     * @return Returns whether the current state of the list(s) it represents a valid time.
     */
    public boolean isValidTime(boolean required)
    {
        // An optional field left empty or showing only placeholders is accepted; otherwise the
        // text must parse to a time.
        if (!required && timeEditorComponent.isEmpty())
            return true;
        else
            return getTime() != null;
    }

    /**
     * Set the currently selected date.
     *
     * @param time The date to be set as current date.
     */
    public void setTime(Date time)
    {
        timeEditorComponent.setTime(time);
    }

    /**
     * Get the current time as a date.
     *
     * @return the currently selected date
     */
    public Date getTime()
    {
        return timeEditorComponent.getTime();
    }

    @Override
    public void setValue(Object value)
    {
        // Values that are neither Date nor Integer are ignored, and the field keeps its current
        // time.
        if (value instanceof Date)
            setTime((Date) value);
        if (value instanceof Integer)
        {
            try
            {
                DateFormat timeFormat = new SimpleDateFormat(this.hoursOnly ? timeFormatHoursOnly : TimeField.timeFormat);
                // An Integer is parsed from its decimal text with the active format. In hours-only
                // mode 9 gives 09:00; with "HH:mm" the text needs a colon, so a plain number fails
                // and is only logged.
                setTime(timeFormat.parse(value.toString()));
            }
            catch (ParseException e)
            {
                log.error("Unable to convert " + value + " to valid time");
            }
        }
    }

    @Override
    public Date getValue()
    {
        return getTime();
    }

    /**
     * The stored Date is replaced only when hour or minute differs, so a new instance with the
     * same time keeps the earlier object. A null argument always clears the stored time.
     */
    public void setValidatedTime(Date newTime)
    {
        Date oldTime = validatedTime;
        if (validatedTime == null && newTime == null)
            return;

        if (newTime == null)
        {
            validatedTime = null;
            return;
        }

        if (validatedTime == null && newTime != null)
            validatedTime = newTime;

        if (validatedTime != null && newTime != null)
        {
            Calendar validatedCal = Calendar.getInstance();
            validatedCal.setTime(validatedTime);
            Calendar newTimeCal = Calendar.getInstance();
            newTimeCal.setTime(newTime);

            if (validatedCal.get(Calendar.HOUR_OF_DAY) != newTimeCal.get(Calendar.HOUR_OF_DAY)
                || validatedCal.get(Calendar.MINUTE) != newTimeCal.get(Calendar.MINUTE))
            {
                validatedTime = newTime;
            }
        }
    }

    /**
     * Returns the color used by the time combo box when displaying a disabled UI.
     *
     * @return
     */
    @Override
    public Color getDisabledTextColor()
    {
        return timeEditorComponent.getDisabledTextColor();
    }

    /**
     * Sets the color used by the time combo box when displaying a disabled UI.
     *
     * @param color The color to use in the disabled UI.
     */
    @Override
    public void setDisabledTextColor(final Color color)
    {
        timeEditorComponent.setDisabledTextColor(color);
        // The color is also kept here so that a newly created editor can be given it again.
        disabledTextColor = color;
    }

    @Override
    protected DateChooserPanel createDateChooserPanel()
    {
        return new ECSDateChooserPanel(context, local, getDateModel(), isShowTodayButton(), isShowNoneButton(),
            isShowWeekNumbers(), getLocale());
    }

}
