/*
 * Combines a JComboBox with a HistoryAddon attached to its editor text field, to offer
 * auto-completion from earlier input. A popup listener turns the addon off while the combo's own
 * list is open and turns it back on afterwards. Inner editor classes draw a help text when the
 * field is empty and trim pasted text. setPickboxItems replaces the list, tries to keep the
 * current selection and reports value changes to the HistoryDocumentListener. Action events are
 * raised only through fireEnterKey. getSize can report a width widened to the popup's preferred
 * width.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.fields.CheckboxSelectionListField;
import com.valrotra.client.gui.dialog.fields.HistoryDocumentListener;
import com.valrotra.client.gui.tools.ECSComboBoxUI;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.IComboPopupProvider;
import com.valrotra.client.gui.tools.IFieldHelpSupporter;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * Combobox with a history addon for auto-completion.
 *
 *
 */
public class HistoryComboBox extends JComboBox implements HistoryAddon.SettableTextField, IFieldHelpSupporter {

    private static Logger          log        = Logger.getLogger(HistoryComboBox.class);

    private HistoryAddon history;

    /**
     * A user-level switch; the popup listener re-enables the addon only while this is true.
     */
    private boolean                history_enabled = true;

    private boolean                sort            = true;

    /**
     * An upper bound on visible rows; setPickboxItems lowers the row count for short lists.
     */
    private int                    preferredRowCount  = 5;

    private boolean                required             = false;

    private boolean                enableEmptyValue = true;

    private          HelpSupportingBasicComboBoxEditor comboboxEditor;

    private HistoryDocumentListener documentListener;
    private final AttributeKey key;
    /**
     * When true, getSize widens the combo to fit its popup; a maxWidth of -1 means no cap.
     */
    private boolean adjustWidth;
    private int maxWidth;
    /**
     * Held weakly, so the combo does not keep the provider alive; painting falls back to the
     * field's own background once it is gone.
     */
    private WeakReference<IInputUISettingsProvider> uiSettingsProvider;

    public HistoryComboBox(AttributeKey key, final String historyContext, final String historyLanguage) {
        // Defaults to no width adjustment, no width cap and no parameter provider.
        this(key, historyContext, historyLanguage, false, -1, null);
    }

    public HistoryComboBox(AttributeKey key, final String historyContext, final String historyLanguage, boolean adjustWidth, int maxWidth, IParameterProvider attributeParameter) {
        super();
        this.key = key;
        this.adjustWidth = adjustWidth;
        this.maxWidth = maxWidth;
        // setPickboxItems casts the model to DefaultComboBoxModel, so this model type has to stay.
        setModel(new DefaultComboBoxModel());
        setMaximumRowCount(preferredRowCount);
        // The addon is disabled while the list popup is showing, so its suggestions do not appear
        // at the same time; closing or cancelling re-enables it only when history_enabled is set.
        addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {

                if (history_enabled) {
                    history.setEnabled(true);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

                if (history_enabled) {
                    history.setEnabled(true);
                }
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                history.setEnabled(false);
            }
        });
        // The editor must be installed before the addon is created, because the addon is built on
        // the editor component, cast to HelpSupportingComboBoxEditorTextField.
        comboboxEditor = new HelpSupportingBasicComboBoxEditor();
        setEditor(comboboxEditor);
        history = new HistoryAddon((HelpSupportingComboBoxEditorTextField)getEditor().getEditorComponent(), key, this, historyContext, historyLanguage, attributeParameter);

        history.setLayoutComponent(this, true);

        history.setEnabled(true);

    }
     

    /**
     * setPickboxItems calls fireValueModified on this listener without a null check whenever the
     * value changes, so it has to be set before then.
     */
    public void setHistoryDocumentListener(HistoryDocumentListener listener) {

        documentListener = listener;
    }

    /**
     * The editor text field; it overlays a help text when it is empty.
     */
    public class HelpSupportingComboBoxEditorTextField extends JTextField implements IFieldHelpSupporter {

        private JTextField helpRenderer;
        private String helpText;

        public HelpSupportingComboBoxEditorTextField(boolean forTable) {

            // The column count comes from the look-and-feel defaults; forTable also applies the
            // table editor insets.
            super("", UIManager.getInt("ComboBox.editorColumns"));

            if (forTable) {
                setMargin(UIManager.getInsets("ComboBox.tableEditorInsets"));
            }

            setBorder(UIManager.getBorder("ComboBox.editorBorder"));

            GUIToolkit.getInstance().installDefaultCaret(this);
            
        }

        @Override
        public void setText(String text) {
            // Identical text is skipped, so no document remove/insert events fire and listeners,
            // including the history addon, are not triggered without a real change.
            if (getText().equals(text)) {
                return;
            }
            super.setText(text);
        }

        /**
         * Builds a separate JTextField that is used only as a painter for the help text; a null
         * helpText turns the overlay off.
         */
        @Override
        public void configureFieldHelp(String helpText, Color color, boolean italic) {

            this.helpRenderer = null;
            this.helpText = helpText;
            if (helpText == null) {
                return;
            }
            this.helpRenderer = new JTextField(helpText);
            // In editable mode the painter is drawn inside this field, so it needs no border.
            // Otherwise the field's border insets are copied as an empty border, so the help text
            // lines up with the field's own text.
            if (HistoryComboBox.this.isEditable) {
                this.helpRenderer.setBorder(BorderFactory.createEmptyBorder());
            }
            else {
                this.helpRenderer.setBorder(getBorder());
                if (this.helpRenderer.getBorder() != null) {
                    Insets insets = this.helpRenderer.getInsets();
                    this.helpRenderer.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
                }
            }
            this.helpRenderer.setOpaque(false);
            this.helpRenderer.setForeground(color);
            this.helpRenderer.setFont(italic ? getFont().deriveFont(Font.ITALIC) : getFont());
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            String text = getText();
            // The help text is painted over the normal rendering only when the field's text is
            // null or empty.
            paintHelpRenderer(g, text == null || text.equals(""), getWidth(), getHeight());
        }

        public void paintHelpRenderer(Graphics g, boolean isEmpty, int width, int height) {
            if (this.helpRenderer == null) {
                return;
            }

            boolean editable = HistoryComboBox.this.isEditable();
            // When the field is not empty, the painter is given empty text, so no help text
            // appears.
            this.helpRenderer.setText(isEmpty ? this.helpText : "");
            if (editable) {
                // Caret position 0 keeps the start of the help text visible.
                this.helpRenderer.setCaretPosition(0);
                IInputUISettingsProvider uiSettingsProvider = HistoryComboBox.this.uiSettingsProvider == null ? null : HistoryComboBox.this.uiSettingsProvider.get();
                this.helpRenderer.setBackground(uiSettingsProvider != null ? uiSettingsProvider.getComponentBackground() : getBackground());
            }
            // The painter is sized to the area given and drawn into the same Graphics, at the
            // caller's origin.
            this.helpRenderer.setSize(width, height);
            this.helpRenderer.paint(g);
        }

        @Override
        public void replaceSelection(String content) {
            if (content == null) {
                super.replaceSelection(content);
                return;
            }

            // Content is trimmed when it fills an empty field or replaces the whole text, e.g. "
            // abc " pasted into an empty field becomes "abc". Partial inserts and null are passed
            // on unchanged.
            if(getText() == null || getText().isEmpty()){
                super.replaceSelection(content.trim());
                return;
            }

            if(getSelectionEnd() - getSelectionStart() == getText().length()){
                super.replaceSelection(content.trim());
                return;
            }

            super.replaceSelection(content);
                
        }
    }

    public class HelpSupportingBasicComboBoxEditor extends BasicComboBoxEditor {

        HelpSupportingComboBoxEditorTextField editorComponent;

        public HelpSupportingBasicComboBoxEditor() {
            super();
            // Assigns the inherited editor field, so BasicComboBoxEditor works on the
            // help-supporting text field.
            editor = editorComponent = new HelpSupportingComboBoxEditorTextField(false);
        }

        /**
         * Check if null Values exists as Item (Used setValue)
         *
         * @param anObject
         */
        private boolean mustFireUpdate(Object anObject) {

            // True for null, or for a ValidValueObject whose getValue is null; false for every
            // other object.
            if (anObject == null) {
                return true;
            }
            if (!(anObject instanceof ValidValueObject)) {
                return false;
            }
            ValidValueObject vvo = (ValidValueObject) anObject;
            if (vvo.getValue() == null) {
                return true;
            }
            return false;
        }

        @Override
        public void setItem(Object anObject) {

            // In non-editable mode, setting the item that is already selected is a no-op; the
            // document listener gets update() only for the null-like values tested by
            // mustFireUpdate.
            if (!isEditable()) {
                if (Objects.equals(anObject, getSelectedItem())) {
                        return;
                }

                if (documentListener != null) {
                    if (mustFireUpdate(anObject)) {
                        documentListener.update();
                    }
                }
            }

            super.setItem(anObject);

            // caret position at start
            Runnable doAssist = new Runnable() {
                @Override
                public void run() {

                    Document doc = editor.getDocument();
                    if (doc != null) {
                        editor.setCaretPosition(doc.getLength());
                        editor.moveCaretPosition(0);
                    }
                }
            };
            // Selects all text, so the next keystroke replaces the shown item.
            editor.selectAll();
        }
    }

    /**
     * Set items to combobox (Delete old items on model)
     *
     * @param elements
     */
    public void setPickboxItems(ValidValueObject[] elements) {

        // add an empty element to the user pickbox:
        if ((!isEditable) && (!required)) {
            // Copied into a mutable list, because Arrays.asList cannot grow, so the empty entry
            // can be appended.
            ArrayList<ValidValueObject> l = new ArrayList<ValidValueObject>(Arrays.asList(elements));
            if(enableEmptyValue){
                // Enable emtpy value item in ComboBox
                l.add(new ValidValueObject("", null, new ImageAttribute("icons/16x16/empty.png")));
            }
            elements = l.toArray(new ValidValueObject[0]);
        }

        if (sort) {
            CheckboxSelectionListField.sortValidValues(elements);
        }
        Object selectedItem;

        // Revert to saved properties when the selected item was changed, because
        // after putting item into list, the editor loses the old value...
        if (isEditable) {
            // The current value is captured before the model is replaced: the editor's text when
            // editable, otherwise the selected item.
            selectedItem = getEditor().getItem();
        }
        else {
            selectedItem = getSelectedItem();
        }
        if (elements != null) {
            // An empty array clears the existing model in place; a non-empty array gets a new
            // model.
            if (elements.length == 0) {
                ((DefaultComboBoxModel) getModel()).removeAllElements();
            }
            else {
                DefaultComboBoxModel newModel = new DefaultComboBoxModel(elements);
                setModel(newModel);

                // dynamic height
                int newHeight = Math.min(elements.length, preferredRowCount);
                setMaximumRowCount(newHeight);
                showPopup();

                // For a pickbox, or an editable field with empty text, only an item equal to the
                // previous one is reselected; otherwise the selection is cleared.
                if (!isEditable || selectedItem.toString().isEmpty()) {
                    if (elements.length > 0) {
                        boolean itemSet = false;
                        for (Object e : elements) {
                            if (e.equals(selectedItem)) {
                                newModel.setSelectedItem(e);
                                // break loop
                                itemSet = true;
                                break;
                            }
                        }
                        if (!itemSet) {
                            // if the item was not part of the updated list set to null.
                            newModel.setSelectedItem(null);
                        }
                    }
                    else {
                        newModel.setSelectedItem(null);
                    }
                }
                else {
                    // For editable text, an exact string match is preferred, then the first item
                    // whose lowercase text starts with the typed text, e.g. "ber" selects
                    // "Berlin". Without any match, the new DefaultComboBoxModel keeps its first
                    // element selected.
                    boolean itemSet = false;
                    for (Object element2 : elements) {
                        if (element2.toString().equals(selectedItem.toString())) {
                            newModel.setSelectedItem(element2);
                            itemSet = true;
                            break;
                        }
                    }

                    if (!itemSet) {
                        for (Object element2 : elements) {
                            if (element2.toString().toLowerCase(Locale.ENGLISH).startsWith(selectedItem.toString().toLowerCase(Locale.ENGLISH))) {
                                newModel.setSelectedItem(element2);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // check if value has been modified 
        Object newValue = getValue();
        // A change is reported when the value differs from the captured one, including a change
        // from or to null.
        if (newValue != null && !newValue.equals(selectedItem) || newValue == null && selectedItem != null) {
            documentListener.fireValueModified();
        }

        // The layout is refreshed, because the item count can change the width that getSize
        // reports.
        invalidate();
        revalidate();
        repaint();
    }

    public void fireEnterKey() {

        // Enter accepts the highlighted history entry when the history popup is open. Otherwise an
        // action event fires only while the list popup is closed.
        if (history.isVisible()) {
        	history.acceptSelectedObject();
            return;
        }
        if (!isPopupVisible()) {
            super.fireActionEvent();
        }
    }
    
    /**
     * Because of this no-op, selection changes inside JComboBox raise no action events;
     * super.fireActionEvent in fireEnterKey is the only path.
     */
    @Override
    protected void fireActionEvent() {
        // do nothing, action events are only fired through fireEnterKey()
    }
    
    /**
     * @return the text of the field
     */
    @Override
    public String getText() {
        // The editor's item as a string, or "" when there is none.
        return getEditor().getItem() == null ? "" : getEditor().getItem().toString();
    }

    @Override
    public void setValidValueText(ValidValueObject text) {
        setSelectedItem(text);
    }

    @Override
    public void setFocus() {
        this.requestFocusInWindow(true);
    }

    public void setHistoryEnabled(boolean history) {

        history_enabled = history;
        // Sets both the flag and the addon, so the popup listener stays consistent with the user's
        // choice.
        this.history.setEnabled(history);
    }

    public void setSort(boolean sort) {

        this.sort = sort;
    }

    /**
     * Returns the popup visibility of the history!
     *
     * @return
     */
    public boolean isHistoryVisible() {

        // Reports false when history is disabled, even if the addon itself still says it is
        // visible.
        if (history == null || !history_enabled) {
            return false;
        }
        return history.isVisible();
    }

    public void setPreferredRowCount(final int rows) {
        preferredRowCount = rows;
        // Also applies the new count right away, not only on the next setPickboxItems.
        setMaximumRowCount(rows);
    }

    public HistoryAddon getHistoryAddon() {

        return history;
    }

    public void setRequired(final boolean required) {

        this.required = required;
    }

   

    public void setHistoryAttributeKey(final AttributeKey key) {

        getHistoryAddon().setAttributeKey(key);
    }

    public void setEnableEmptyValue(boolean enableEmptyValue) {
        this.enableEmptyValue = enableEmptyValue;
    }
    
    @Override
    public void configureFieldHelp(String helpText, Color color, boolean italic) {
        comboboxEditor.editorComponent.configureFieldHelp(helpText, color, italic);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // A non-editable combo does not show its editor, so the help text is drawn over the combo
        // itself, 16 pixels narrower than its width.
        if (!isEditable) {
            Object item = getSelectedItem();
            comboboxEditor.editorComponent.paintHelpRenderer(g, item == null || item.toString().equals(""), getWidth() - 16, getHeight());
        }
    }

    private Object getValue() {

        Object selectedItem = getSelectedItem();
        if (isEditable()) {
            Object value = getEditor().getItem();
            // For an editable combo, typed text that differs from the selected item wins, e.g.
            // text not present in the list.
            if (!value.equals(selectedItem)) {
                selectedItem = value;
            }
        }
        return selectedItem;
    }

    /**
     * Set while layout runs, so getSize returns the real size for layout and the widened width to
     * every other caller.
     */
    private boolean layingOut = false;
    
    @Override
    public void doLayout() {
        try{
            layingOut = true;
            super.doLayout();
        }finally{
            layingOut = false;
        }
    }
    
    @Override
    public Dimension getSize(){
        Dimension dim = super.getSize();
        if(!adjustWidth || layingOut){
            return dim;
        }
        
        // widen the combobox to the preferred width of its popup
        final BasicComboPopup popup = getPopup();
        if(popup == null){
            log.debug("popup not found");
            return dim;
        }
        int prefWidth;
        // Room for a vertical scrollbar is added when the items exceed the visible rows. E.g. a
        // real width of 120, a popup width of 180 and maxWidth 150 give min(180,150)=150, then
        // max(120,150)=150, capped at the screen width.
        if (getItemCount() > getMaximumRowCount()) {
            prefWidth =  popup.getPreferredSize().width + new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;
        } else {
            prefWidth =  popup.getPreferredSize().width;
        }
        if(maxWidth != -1){
            prefWidth = Math.min(prefWidth, maxWidth);
        }
        dim.width = Math.max(dim.width, prefWidth);
        dim.width = Math.min(dim.width, Toolkit.getDefaultToolkit().getScreenSize().width);
        return dim;
    }
    
    private BasicComboPopup getPopup(){
        BasicComboPopup bcp = null; 
        ComboBoxUI ui = getUI();
        // The popup is found only when the UI implements IComboPopupProvider and returns a
        // BasicComboPopup; otherwise getSize leaves the size unchanged.
        if(ui instanceof IComboPopupProvider){
            ComboPopup popup = ((IComboPopupProvider) ui).getPopup();
            if(popup instanceof BasicComboPopup){
                bcp = (BasicComboPopup) popup;
            }
        }
        return bcp;
    }

    @Override
    public void setForeground(Color color){
        super.setForeground(color);
        // comboboxEditor is still null for calls that arrive before the constructor creates the
        // editor, such as those made during JComboBox's own construction.
        if(comboboxEditor != null){
            comboboxEditor.editorComponent.setForeground(color);
        }
    }

    public void setUISettingsProvider(IInputUISettingsProvider uiSettingsProvider) {
        // Passes the provider on to the addon and keeps a weak reference for help-text painting.
        if(history != null)
            history.setUISettingsProvider(uiSettingsProvider);
        this.uiSettingsProvider = new WeakReference<IInputUISettingsProvider>(uiSettingsProvider);
    }


    @Override
    public void setEditable(boolean editable) {
        boolean oldEditable = isEditable;
        super.setEditable(editable);
        ComboBoxUI ui = getUI();
        // Only logs a warning when editability actually changes under an ECSComboBoxUI; nothing
        // else is updated here.
        if(oldEditable != editable && ui instanceof ECSComboBoxUI){
            log.warn("setEditable ::: should now update representation for " + key);
        }
    }

}
