/*
 * Wraps a Swing text field with a HistoryAddon, which shows a popup of history entries and writes
 * a chosen entry back through setValidValueText. Enter is routed through postActionEvent, so an
 * open popup can consume it. The field can also limit its text length. When it is empty, it paints
 * a grey-style help text from a hidden JTextField. It shows a tooltip only when the text is too
 * wide to fit, and it trims pasted text that replaces the whole content.
 */
package com.valrotra.client.gui.dialog;

import com.veltaren.client.gui.dialog.LimitedLengthDocument;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.IFieldHelpSupporter;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class extends the JTextField to add History functionality
 */
public class HistoryJText extends JTextField implements HistoryAddon.SettableTextField,IFieldHelpSupporter {

  private static Logger log = Logger.getLogger(HistoryJText.class);
  
	/**
	 * Assigned only after super(columns) returns, so overrides reachable from the superclass
	 * constructor must tolerate null here.
	 */
	private HistoryAddon history;
	/**
	 * Never shown itself; it is used only as a painter in paint, and null means no help text is
	 * configured.
	 */
	private JTextField helpRenderer;
	/**
	 * Basic constructor initializing needed fields
	 */
	public HistoryJText(final AttributeKey key, final int columns, final String historyContext, final String historyLanguage) {
		// A maxLength of -1 keeps the default document without a length limit, and no parameter
		// provider is passed.
		this(key, columns, historyContext, historyLanguage, -1, null);
	}
  
  /**
	 * Basic constructor initializing needed fields
	 */
	public HistoryJText(final AttributeKey key, final int columns, final String historyContext, final String historyLanguage,int maxLength, IParameterProvider parameterMap) {
		super(columns);
		// This field is passed twice, once as the component the addon works on and once as the
		// SettableTextField that receives chosen values.
		history=new HistoryAddon(this, key, this, historyContext, historyLanguage, parameterMap);
    // Only a positive limit installs a LimitedLengthDocument; zero or a negative value leaves the
    // default document.
    if(maxLength>0){
      this.setDocument( new LimitedLengthDocument(maxLength));
    }
    GUIToolkit.getInstance().installDefaultCaret(this);
	}
	

	public void setHistory(final AttributeKey key, final String historyContext, final String historyLanguage,IParameterProvider parameterMap) {
    // The old addon's popup is closed and its listeners removed before replacement, so the old
    // addon stops reacting to this field's events.
    if(history.isVisible())
      history.hidePopup(false);
    history.uninstallListeners();
		history=new HistoryAddon(this, key, this, historyContext, historyLanguage, parameterMap);
	}
	
	@Override
	public void postActionEvent() {
		// While the popup is open, Enter accepts the selected entry, and action listeners are
		// notified only if the propagate flag is set; otherwise the popup is closed and the event
		// fires normally.
		if(history.isVisible()){
			history.acceptSelectedObject();
			if(history.isPropergateListToTexfieldAction())
			  super.postActionEvent();
		}
		else{
			history.hidePopup(false);
			super.postActionEvent();
		}
	}

	@Override
	public void setEnabled( boolean enabled ) {
		super.setEnabled(enabled);
		if(history!=null)
			history.hidePopup(false);
	}
	
	@Override
	public void setEditable( boolean b ) {
		super.setEditable(b);
		if(history!=null)
			history.hidePopup(false);
	}

	/**
	 * enables or disables the history functionality
	 * @param historyEnabled
	 */
	public void setHistoryEnabled(final boolean historyEnabled){
		history.setEnabled(historyEnabled);
	}
	
	/**
	 * This should close the Popup that lists the History entries
	 */
	public void stopEditing(){
		history.hidePopup(false);
	}
	
	@Override
	public void setFocus() {
		requestFocusInWindow();
  }

	/**
	 * @return the history addon
	 */
	public HistoryAddon getHistoryAddon() {
		return history;
  }

  @Override
  public void configureFieldHelp( String helpText, Color helpColor, boolean italic ) {
    // Cleared first so that a null helpText removes any previously configured help.
    helpRenderer=null;
    if(helpText==null)
      return;
    helpRenderer=new JTextField(helpText);
    helpRenderer.setOpaque(false);
    helpRenderer.setForeground(helpColor);
    // The font is derived from this field's font at configuration time, so a later setFont on this
    // field does not reach the help text.
    helpRenderer.setFont(italic?this.getFont().deriveFont(Font.ITALIC):this.getFont());
    helpRenderer.setBorder(BorderFactory.createEmptyBorder());
  }

  @Override
  public void paint( Graphics g ) {
    super.paint(g);
    // The caret is set to 0 so the start of the help text is visible, and the graphics are shifted
    // by the insets so the help aligns with where typed text would appear.
    if(helpRenderer!=null && (getText()==null || getText().equals(""))){
      helpRenderer.setCaretPosition(0);
      helpRenderer.setSize(this.getWidth(), this.getHeight());
      g.translate(this.getInsets().left, this.getInsets().top);
      helpRenderer.paint(g);
    }
  }
  
	/**
	 * Replaces the tool tip with the value
	 */
	@Override
	public String getToolTipText() {
		String text = super.getToolTipText();
		// Only the "<dynamic>" marker triggers the computed tooltip; any other tooltip, including
		// null, is returned unchanged.
		if(! "<dynamic>".equals(text))
			return text;
		// do not show tooltip if text can be displayed completely
		String ttt = ComponentFactory.getCleanToolTip(getText());
		if(ttt==null)
			return null;
		
	    FontMetrics metrics = getFontMetrics(getFont());
	    int textWidth = SwingUtilities.computeStringWidth(metrics, ttt);
	    // With a field width of 100 the limit is 95, so text 90 pixels wide gives no tooltip,
	    // while text 120 pixels wide returns the cleaned text.
	    return (textWidth<=getWidth()-5) ? null : ttt;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension d=super.getPreferredSize();
		// With zero columns the superclass size is kept; otherwise, for example, 10 columns of
		// width 7 with insets 2 and 2 give 10*7+2+2+1 = 75.
		if(getColumns()!=0){
			Insets insets=getInsets();
			d.width=getColumns()*getColumnWidth()+insets.left+insets.right+1;
		}
		return d;
	}

	public void setPropagateHistoryListAction(boolean propagateHistoryAction) {
		if(history!=null)
			history.setPropergateListToTexfieldAction(propagateHistoryAction);
	}

	public void setUISettingsProvider(IInputUISettingsProvider uiSettingsProvider) {
		if (history != null) {
			history.setUISettingsProvider(uiSettingsProvider);
		}
	}

	@Override
	public void setValidValueText(ValidValueObject text) {
		// String concatenation turns a null value into the text "null".
		this.setText(""+text.getValue());
	}

  @Override
  public void replaceSelection( String content ) {
    // Content is trimmed when the field is empty or all of its text is selected; for example, with
    // "abc" fully selected (3-0 = 3), pasting " x " leaves "x", while a partial replacement keeps
    // the spaces.
    if(content==null || (this.getText()==null || this.getText().isEmpty())){
      super.replaceSelection(content==null?null:content.trim());
      return;
    }
    if(this.getSelectionEnd()-this.getSelectionStart()==this.getText().length()){
      super.replaceSelection(content.trim());
    }else{
      super.replaceSelection(content);
    }
  }

  @Override
  public void setBackground( Color bg ) {
    super.setBackground( bg );
  }

}
