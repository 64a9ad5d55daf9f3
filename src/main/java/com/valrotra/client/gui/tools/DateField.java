/*
 * Provides a date entry combo box whose editor is a masked text field, with a drop-down chooser
 * panel styled from the GUI context and local settings. The date pattern, the mask and the
 * placeholder come from translations through initDateSettings. When those are missing or invalid,
 * it uses the dd/MM/yyyy pattern paired with the ##/##/#### mask. Typed text goes through a
 * MaskFormatter for editing, a strict DateFormatter for conversion, and an input verifier that
 * records validity without ever blocking focus. DateEditorComponent hands the result to the combo
 * box as a GregorianCalendar, while getValue and setValue convert to and from Date or ShortDate
 * depending on the shortDate flag fixed at construction.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IConfigurableComponent;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.combobox.PopupPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.apache.log4j.Logger;

/**
 * Combo box for a single date; the fields below hold the active formats, the editor instance and
 * the styling inputs used when popups and editors are built.
 */
public class DateField extends DateComboBox implements IFieldHelpSupporter, IConfigurableComponent {

    /**
     * The special characters a MaskFormatter mask may contain; the input verifier replaces each of
     * them with the placeholder to rebuild the text of an untouched field.
     */
    private final static char[] dateMaskCharacters = {'#', '\'', 'U', 'L', 'A', '?', '*', 'H'};
    private final static char defaultDatePlaceHolderChar = '_';
    /**
     * Default pattern and mask are kept as a pair: each mask digit slot lines up with one pattern
     * letter, both 10 characters long.
     */
    private final static String defaultDateValueFormat = "dd/MM/yyyy";
    private final static String defaultDateMaskFormat = "##/##/####";
    /**
     * Active pattern and mask, set together by initDateSettings so they never come from different
     * sources.
     */
    private String dateValueFormat;
    private String dateMaskFormat;
    private char datePlaceHolderChar;

    private DateEditorComponent dateEditorComponent;
    private static final Logger log = Logger.getLogger(DateField.class);
    private final boolean shortDate;
    /**
     * The mask with each '#' turned into '_', e.g. "##/##/####" becomes "__/__/____"; paint
     * compares the text against it to decide whether to show the help text.
     */
    private String dateEmptyText;
    /** Needed to initialize the chooser panel */
    private final IGuiContext context;
    private final ILocal local;

    /**
     * Carries the disabled text color from an old editor to its replacement when
     * createEditorComponent runs again.
     */
    private Color disabledTextColor = null;

    public DateField(IGuiContext context, ILocal local) {
        this(false, context, local);
    }

    /**
     * Styles the popup button with a theme-aware icon sized to the datetime font, installs borders
     * on the combo and its editor, then loads the date settings. The constructor needs them next
     * to size the field.
     */
    public DateField(boolean shortDate, IGuiContext context, ILocal local) {
        this.shortDate = shortDate;
        this.context = context;
        this.local = local;
        Font referenceFont = GuiGetter.getFont(context, local, "datetime-font");
        final boolean darkTheme = ComponentFactory.isDarkTheme(context, local, "datetime");
        BorderManager.installBorder(context, local, _popupButton);
        // The icon is 6 pixels shorter than the font height, so it scales with the configured
        // datetime font.
        ImageIcon icon =
            ResourceLoader.getInstance().loadImageIcon("combobox.datetime.dropdown.icon", GuiTools.getFontHeight(referenceFont) - 6,
                darkTheme);
        _popupButton.setIcon(icon);
        GUIToolkit.getInstance().installButtonHoverOnMouseOver(_popupButton);

        BorderManager.installBorder(context, local, this, (JComponent) getEditor().getEditorComponent());

        initDateSettings();

        // Width comes from a text field with one column per pattern character, e.g. 10 columns for
        // dd/MM/yyyy.
        setPreferredSize(new JTextField(dateValueFormat.length()).getPreferredSize());
    }

    @Override
    public Insets getInsets() {
        Insets i = super.getInsets();
        // Adds 3 pixels of room below and to the right of whatever insets the superclass reports.
        return new Insets(i.top, i.left, i.bottom + 3, i.right + 3);
    }

    @Override
    public AbstractButton createButtonComponent() {
        ImageIcon icon = ResourceLoader.getInstance().loadImageIcon("#icons/other/dropdown.png");
        JButton button = new JButton(icon);
        // Not focusable, so clicking the drop-down keeps keyboard focus in the date text field.
        button.setFocusable(false);

        return button;
    }

    @Override
    public PopupPanel createPopupComponent() {
        // The cast assumes the superclass popup is a DateChooserPanel.
        DateChooserPanel popup = (DateChooserPanel) super.createPopupComponent();

        // Uses the same datetime font key as the constructor, so the calendar popup matches the
        // field.
        Font font = GuiGetter.getFont(context, local, "datetime-font");
        popup.setFont(font);
        popup.setBorder(BorderManager.createDefaultBorder(context, local, popup));

        // force relayout of the component internals (otherwise the setSize()
        // below might not do much)
        popup.revalidate();
        popup.setSize(popup.getPreferredSize());

        return popup;
    }

    /**
     * Reads the placeholder, then accepts the translated pattern and mask only when both keys
     * exist and both pass validation; otherwise both fall back to the defaults together. For
     * example, a translation giving only DateField.dateValueFormat logs an error and yields
     * dd/MM/yyyy with ##/##/####.
     */
    private void initDateSettings() {

        datePlaceHolderChar = getDatePlaceHolderChar();

        // test if we have defined the date format
        if(!Translations.getTranslator().hasTranslation("DateField.dateValueFormat") || !Translations.getTranslator().hasTranslation("DateField.dateMaskFormat")) {
            // we do not have info about date format
            if(Translations.getTranslator().hasTranslation("DateField.dateValueFormat") || Translations.getTranslator().hasTranslation("DateField.dateMaskFormat")) {
                // we have only one part of values
                log.error("invalid date format translation: you have to specify DateField.dateValueFormat AND DateField.dateMaskFormat");
                log.info("--> taking default date format");
            }
            // take default
            dateValueFormat = defaultDateValueFormat;
            dateMaskFormat = defaultDateMaskFormat;
        } else {
            // A failure validating either value discards both, keeping pattern and mask consistent
            // with each other.
            try {
                dateValueFormat = getDateValueFormat();
                dateMaskFormat = createDateMaskFormat();
            } catch(Exception e) {
                // we have a problem
                log.error(e.getMessage(), e);
                log.info("--> taking default date format");
                // take default
                dateValueFormat = defaultDateValueFormat;
                dateMaskFormat = defaultDateMaskFormat;                
            }
        }
        
        dateEmptyText = dateMaskFormat.replace('#', '_');
    }

    /**
     * Accepts the translation only if it is exactly one character, e.g. "*" gives '*', while "" or
     * "--" give the default '_'.
     */
    private static char getDatePlaceHolderChar() {
        // test if we have defined the date place holder char
        if(Translations.getTranslator().hasTranslation("DateField.datePlaceholderChar")) {
            String result = Translations.get("DateField.datePlaceholderChar");
            if(result == null) return defaultDatePlaceHolderChar;
            if(result.isEmpty()) return defaultDatePlaceHolderChar;
            if(result.length() > 1) return defaultDatePlaceHolderChar;
            return result.charAt(0);
        }
        return defaultDatePlaceHolderChar;
    }

    /**
     * Returns the translated pattern only if SimpleDateFormat accepts it; a malformed pattern
     * makes that constructor throw, and the error is rethrown with a message for initDateSettings
     * to log.
     */
    private static String getDateValueFormat() throws Exception {
        String result = Translations.get("DateField.dateValueFormat");
        if(result == null) throw new Exception("no date value format (null)");
        if(result.isEmpty()) throw new Exception("invalid length of date value format (0)");
        try {
            new SimpleDateFormat(result);
            return result;
        } catch(Exception e) {
            throw new Exception("invalid date value format specified", e);
        }
    }

    /**
     * Returns the translated mask only if MaskFormatter accepts it; its constructor throws
     * ParseException on a malformed mask, which is rethrown wrapped.
     */
    private static String createDateMaskFormat() throws Exception {
        String result = Translations.get("DateField.dateMaskFormat");
        if(result == null) throw new Exception("no date mask format (null)");
        if(result.isEmpty()) throw new Exception("invalid length of date mask format (0)");
        try {
            new MaskFormatter(result);
            return result;
        } catch(Exception e) {
            throw new Exception("invalid date mask format specified", e);
        }
    }

    /**
     * Text field that edits through the mask and converts through the date pattern; the input
     * verifier updates validDate, and the help renderer is painted instead of the field while it
     * is empty.
     */
    class DateFormattedTextField extends JFormattedTextField implements IFieldHelpSupporter {

        /**
         * Converts between text and Date using the strict pattern, separate from the MaskFormatter
         * that controls typing.
         */
        DateFormatter dateFormatter;
        /**
         * Starts true and is set by the input verifier each time focus leaves the field.
         */
        boolean validDate = true;

        private JFormattedTextField helpRenderer;

        public DateFormattedTextField() {
            // Re-reads the translated settings so dateValueFormat, dateMaskFormat and the
            // placeholder are set before they are used below, whenever this field is built.
            initDateSettings();
            GUIToolkit.getInstance().installDefaultCaret(this);

            DateFormat dateFormat = new SimpleDateFormat(dateValueFormat);
            // Non-lenient parsing rejects impossible dates such as 31/02/2020 instead of rolling
            // them into March.
            dateFormat.setLenient(false);
            MaskFormatter maskFormatter = null;
            try {
                maskFormatter = new MaskFormatter(dateMaskFormat);
                maskFormatter.setPlaceholderCharacter(datePlaceHolderChar);
            } catch(ParseException e) {
                // A malformed mask is only logged here, leaving maskFormatter null for the factory
                // below.
                log.error(e.getMessage(), e);
            }
            dateFormatter = new DateFormatter(dateFormat);
            // One MaskFormatter serves as the default, display and edit formatter, so the field's
            // committed value is the masked text; dates are produced by dateFormatter.
            DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(maskFormatter, maskFormatter, maskFormatter);
            setFormatterFactory(formatterFactory);

            // The verifier returns true on every path, so focus can always leave the field; the
            // outcome is stored with setValidDate instead.
            setInputVerifier(new InputVerifier() {

                @Override
                public boolean verify(JComponent input) {
                    if(input instanceof JFormattedTextField) {
                        DateFormattedTextField dateTextfield = (DateFormattedTextField)input;
                        String inputDateStr = dateTextfield.getText();

                        // valid date
                        // test it
                        // get entered date
                        Date date;
                        try {
                            // Both a parse failure and a failing commitEdit land in the catch
                            // below, which clears the field.
                            date = (Date)dateFormatter.stringToValue(inputDateStr);
                            // Reformatting the parsed date normalises the text before commit.
                            dateTextfield.setText(dateFormatter.valueToString(date));
                            dateTextfield.commitEdit();
                        } catch(ParseException e) {
                            // maybe this is an empty date
                            // test it
                            dateTextfield.setText(null);
                            dateTextfield.setValue(null);

                            String replaced = dateMaskFormat;
                            for(char dateMaskCharacter: dateMaskCharacters) {
                                replaced = replaced.replace(dateMaskCharacter, datePlaceHolderChar);
                            }
                            dateTextfield.setValidDate(inputDateStr.equals(replaced));
                            return true;
                        }

                        // check the date model limits
                        Calendar minDate = getDateModel().getMinDate();
                        Calendar maxDate = getDateModel().getMaxDate();
                        // Both limits are exclusive: the date must be strictly after minDate and
                        // strictly before maxDate, matching the check in getItem.
                        dateTextfield.setValidDate((minDate == null || date.after(minDate.getTime())) && (maxDate == null || date.before(maxDate.getTime())));
                    }
                    return true;
                }
            });
        }

        /**
         * Returns null while any placeholder character remains, e.g. "12/0_/2020", or when the
         * text does not parse under the strict pattern.
         */
        public Date getFormattedDate() {
            String text = getText();
            if (text == null) {
                return null;
            }
            try {
                if (text.indexOf(datePlaceHolderChar) != -1) { return null; }
                return (Date)dateFormatter.stringToValue(text);
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * Null clears both text and value; otherwise the date is formatted with the pattern and
         * committed through the mask, and a commit the mask rejects clears the field.
         */
        public void setFormattedDate(Date date) {
            if (date == null) {
                setText(null);
                setValue(null);

            } else {
                try {
                    setText(dateFormatter.valueToString(date));
                    commitEdit();
                } catch (ParseException e) {
                    log.error("cannot set date (maybe date mask format and date value format are inconsistent)", e);
                    setText(null);
                    setValue(null);
                }
            }

        }

        public boolean isValidDate() {
            return validDate;
        }

        public void setValidDate(boolean validDate) {
            this.validDate = validDate;
        }

        @Override
        public void configureFieldHelp(String helpText, Color helpColor, boolean italic) {
            helpRenderer = null;

            if (helpText == null) {
                return;
            }

            helpRenderer = new JFormattedTextField(helpText);

            helpRenderer.setOpaque(true);
            helpRenderer.setForeground(helpColor);
            helpRenderer.setFont(italic ? getFont().deriveFont(Font.ITALIC) : getFont());
            helpRenderer.setBorder(getBorder());
        }

        @Override
        public void paint(Graphics g) {
            // Help is drawn only while the text is null or still equals dateEmptyText; it is
            // resized and given this field's background on every paint.
            if (helpRenderer != null &&
                    (getText() == null || getText().equals(dateEmptyText))) {

                helpRenderer.setSize(this.getWidth(), this.getHeight());
                helpRenderer.setBackground(this.getBackground());
                helpRenderer.paint(g);
                // The caret is painted over the help text so the cursor stays visible in an empty
                // field.
                this.getCaret().paint(g);
            } else {
                super.paint(g);
            }
        }
    }

    /**
     * Editor the combo box uses: it hosts the date text field with small side margins and forwards
     * text, editability, selection, action listeners and disabled color to it.
     */
    class DateEditorComponent extends AbstractComboBox.EditorComponent implements IConfigurableComponent {

        DateFormattedTextField dateFormattedTextField;

        public DateEditorComponent() {
            super(DateField.this, Date.class);
            setLayout(new BorderLayout(2, 2));
            setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

            dateFormattedTextField = new DateFormattedTextField();

            // take over editor field keys to drop-down button
            registerKeys(dateFormattedTextField);

            dateFormattedTextField.setBorder(BorderFactory.createEmptyBorder());
            add(dateFormattedTextField, BorderLayout.CENTER);
            // Both the text field and its container are non-opaque so the combo's own background
            // shows through.
            dateFormattedTextField.setOpaque(false);

            setOpaque(false);

        }

        @Override
        public String getText() {
            return dateFormattedTextField.getText();
        }

        @Override
        public void setText(String s) {
            dateFormattedTextField.setText(s);
        }

        @Override
        public void setEditable(boolean b) {
            dateFormattedTextField.setEditable(b);
        }

        @Override
        public boolean isEditable() {
            return dateFormattedTextField.isEditable();
        }

        @Override
        public void selectAll() {
            dateFormattedTextField.selectAll();
        }

        @Override
        public Component getEditorComponent() {
            return dateFormattedTextField;
        }

        @Override
        public void addActionListener(ActionListener actionListener) {
            dateFormattedTextField.addActionListener(actionListener);
        }

        @Override
        public void removeActionListener(ActionListener actionListener) {
            dateFormattedTextField.removeActionListener(actionListener);
        }

        @Override
        public Object getItem() {
            Date date = dateFormattedTextField.getFormattedDate();
            if (date == null) {
                return null;
            }
            Calendar minDate = getDateModel().getMinDate();
            Calendar maxDate = getDateModel().getMaxDate();
            if ((minDate != null && !date.after(minDate.getTime())) || (maxDate != null && !date.before(maxDate.getTime()))) { return null; }
            GregorianCalendar gCalendar = new GregorianCalendar();
            gCalendar.setTime(date);
            return gCalendar;
        }

        @Override
        public void setItem(Object gCalendar) {
            Date date = null;

            if (gCalendar instanceof Date) {
                date = (Date)gCalendar;
            } else {

                GregorianCalendar gregorianCalendar = (GregorianCalendar)gCalendar;
                if (gregorianCalendar != null) {
                    date = gregorianCalendar.getTime();
                }
            }

            dateFormattedTextField.setFormattedDate(date);
        }

        @Override
        public Color getDisabledTextColor() {
            return dateFormattedTextField.getDisabledTextColor();
        }

        @Override
        public void setDisabledTextColor(Color disabledTextColor) {
            dateFormattedTextField.setDisabledTextColor(disabledTextColor);
        }

    }

    @Override
    public AbstractComboBox.EditorComponent createEditorComponent() {

        if (dateEditorComponent != null) {
            disabledTextColor = dateEditorComponent.getDisabledTextColor();

        }

        dateEditorComponent = new DateEditorComponent();

        if (disabledTextColor != null) {
            dateEditorComponent.setDisabledTextColor(disabledTextColor);
        }

        return dateEditorComponent;
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        dateEditorComponent.dateFormattedTextField.addKeyListener(l);
    }

    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        dateEditorComponent.dateFormattedTextField.removeKeyListener(l);
    }

    /**
     * With required set, an empty date fails; otherwise the result is the verifier's last verdict,
     * so an untouched empty field counts as valid.
     */
    public boolean isValidDate(boolean required) {
        // check null (if necessary)
        if (required && getDate() == null) {
            return false;
        }
        return dateEditorComponent.dateFormattedTextField.isValidDate();
    }

    @Override
    public void requestFocus() {
        dateEditorComponent.dateFormattedTextField.requestFocus();
    }

    public Date getFormattedDate() {
        // Reads the date straight from the editor text, independent of the combo's committed date.
        return ((DateFormattedTextField)dateEditorComponent.getEditorComponent()).getFormattedDate();
    }

    public String getDateMaskFormat() {
        return dateMaskFormat;
    }

    @Override
    public void configureFieldHelp(String helpText, Color helpColor, boolean italic) {
        dateEditorComponent.dateFormattedTextField.configureFieldHelp(helpText, helpColor, italic);
    }

    /**
     * shortDate, fixed at construction, selects whether callers get a ShortDate or a Date.
     */
    public Object getValue() {
        return shortDate ? getShortDateValue() : getDateValue();
    }

    /**
     * Uses the combo's calendar when it is a GregorianCalendar, otherwise falls back to getDate.
     */
    private Object getDateValue() {
        if (getCalendar() instanceof GregorianCalendar) {
            GregorianCalendar gcal = (GregorianCalendar)getCalendar();
            return gcal.getTime();
        } else {
            return getDate();
        }
    }

    private Object getShortDateValue() {
        if (getCalendar() instanceof GregorianCalendar) {
            GregorianCalendar calendar = (GregorianCalendar)getCalendar();
            // Calendar.MONTH is zero-based, so 1 is added: January (0) becomes month 1 of the
            // ShortDate.
            return new ShortDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            Date date = getDate();
            if (date == null) {
                return null;
            } else {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                return new ShortDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    /**
     * Both setters accept Date, ShortDate, calendar objects and null; any other type is logged and
     * ignored, leaving the current date in place.
     */
    public void setValue(Object value) {
        if (shortDate) {
            setShortDateValue(value);
        } else {
            setDateValue(value);
        }
    }

    private void setDateValue(Object value) {
        Date date;
        if (value instanceof Date) {
            date = (Date)value;
        } else if (value instanceof ShortDate) {
            // A ShortDate has no time of day, so it is turned into a Date in the JVM's default
            // time zone.
            date = ((ShortDate)value).getInterpretedDate(TimeZone.getDefault());
        } else if (value instanceof GregorianCalendar) {
            date = ((GregorianCalendar)value).getTime();
        } else if (value == null) {
            date = null;
        } else {
            log.error("attribute value is not a valid date object");
            return;
        }

        // Exceptions from setDate are logged rather than passed on to the caller.
        try {
            setDate(date);
            repaint();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void setShortDateValue(Object value) {
        Date date;
        if (value instanceof ShortDate) {
            date = ((ShortDate)value).getInterpretedDate(TimeZone.getDefault());
        } else if (value instanceof Calendar) {
            date = ((Calendar)value).getTime();
        } else if (value instanceof Date) {
            date = (Date)value;
        } else if (value == null) {
            date = null;
        } else {
            log.error("attribute value is not a valid short date object");
            return;
        }

        try {
            setDate(date);
            repaint();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the raw editor text, placeholders included, when the editor component is a
     * JTextField (the date field is one), otherwise null.
     */
    public String getText() {
        Component editorComponent = this.getEditor().getEditorComponent();
        if(editorComponent instanceof JTextField) {
            JTextField editor = (JTextField)editorComponent;
            return editor.getText();
        } else {
            return null;
        }
    }

    @Override
    public Color getDisabledTextColor() {
        return dateEditorComponent.getDisabledTextColor();

    }

    @Override
    public void setDisabledTextColor(Color disabledTextColor) {
        dateEditorComponent.setDisabledTextColor(disabledTextColor);
    }

    @Override
    protected DateChooserPanel createDateChooserPanel() {
        // Builds the chooser with the GUI context and local settings plus this combo's model and
        // its today, none and week-number options.
        return new ECSDateChooserPanel(context, local, getDateModel(), isShowTodayButton(), isShowNoneButton(), isShowWeekNumbers(), getLocale());
    }

}
