/*
 * Base for a widget that shows one integer session parameter in a text field, with optional
 * command buttons, and writes edits back. configure builds the field inside an AddonButtonPanel,
 * attaches the commit listeners, fills the text through update and registers for session data
 * changes; dismiss removes the listeners and that registration. Pressing Enter or leaving the
 * field parses the text, checks it against getMin and getMax, stores it as a client parameter and,
 * when getProfileSetting is non-null, also saves it to the user profile. Subclasses supply the
 * key, limits and display flags through the abstract getters.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.client.webservice.IClientSessionDataListener;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

abstract class AbstractEditableNumericSessionParameter extends AbstractWidget implements IClientSessionDataListener, IFocusOwner
{
	private static Logger log = Logger.getLogger(AbstractEditableNumericSessionParameter.class);

	public abstract boolean isShowSeparator();
	public abstract boolean isShowFocus();
	public abstract boolean isShowBorder();
	public abstract String getKey();
	public abstract String getProfileSetting();
	public abstract int getMin();
	public abstract int getMax();
	public abstract String getDescription();
	
	/**
	 * Wraps historyField together with the command buttons; it is the component returned by
	 * getComponent and is read lazily by the field's parameter provider.
	 */
	protected AddonButtonPanel<HistoryJText> parameterText;
	protected HistoryJText historyField = null;

	/**
	 * Commits the typed value whenever the field loses focus, so an edit takes effect without
	 * pressing Enter.
	 */
	protected FocusListener focusListener = new FocusListener() {

		public void focusGained(FocusEvent e)
		{
		}

		public void focusLost(FocusEvent e) { setValueFromInput(); }

	};

	/**
	 * Fires when Enter is pressed in the field and commits the same way as losing focus.
	 */
	protected ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			setValueFromInput();
		}
		
	};
	
	/**
	 * Created only when isShowFocus is true; otherwise it stays null.
	 */
	protected IInputUISettingsProvider uiSettingsProvider;

	public void configure(IView view, CfgNode node) throws CfgException
	{
		super.configure(view, node);
		
		ViewUtils.getTranslations(view);
		ILocal local = getMergedLocal(node);
		
		// The column count comes from the node's columns attribute, 3 when absent, and the field
		// is keyed by getKey in the CORE system.
		historyField = ComponentFactory.TEXT.createWithHistory(
				view,
				local,
				Getter.getIntAttribute(node, "columns", 3),
				AttributeKey.getInstance(getKey(), "CORE"),
				"",
				"",
				-1,
				new IParameterProvider(){

					public String getParameter(String name, String defaultValue) {
						String p = getP(name, defaultValue);
						return p;
					}
					
					// Parameters come from the panel's active command when one is set, else from
					// the caller's default; parameterText is assigned only after this provider is
					// created, so the lookup must stay lazy.
					private String getP(String name, String defaultValue){
						if(parameterText.getActiveCommand() == null){
							return defaultValue;
						}
						return parameterText.getActiveCommand().getParameter().getParameter(name, defaultValue);						
					}
				});
		
		historyField.setHistoryEnabled(false);
		
		historyField.setToolTipText( ComponentFactory.getCleanToolTip( getDescription() ) );
		
		parameterText = new AddonButtonPanel<HistoryJText>(historyField, view, local);
		parameterText.setClearComponent(false);
		parameterText.setShowRightSeparator(isShowSeparator() );
		
		// Runs after parameterText exists, because added buttons are placed on that panel and take
		// their font from it.
		configureAdditionalComponents(view, local, node);
		
		historyField.addFocusListener(focusListener);
		historyField.addActionListener(actionListener);
		
		// The settings provider listens for focus on the field and is given its starting
		// background colour.
		if ( isShowFocus() )
		{
			 uiSettingsProvider =
			    	ComponentFactory.createUISettingsProvider(
			    			view, 
			    			local,
			    			this);
			    	
		        historyField.addFocusListener(uiSettingsProvider);
		        historyField.setUISettingsProvider(uiSettingsProvider);
		        uiSettingsProvider.storeComponentBackground(historyField.getBackground());
		}
		
		// Fills the field before the change listener is registered, so the first text shows the
		// current session value.
		update();
		
		ServerApi.getClient().addChangeListener(this);
	}
	
	/**
	 * Each command child of a buttonlist child becomes an icon button on the panel that runs its
	 * command when pressed; a node without buttonlist adds nothing.
	 */
	protected void configureAdditionalComponents(final IView view, ILocal local, CfgNode node){
		if(node.hasChild("buttonlist")){
			CfgNode buttonListNode = node.getChild("buttonlist");
			for(CfgNode commandNode : buttonListNode.getChildren("command")){
				final Command command = CommandElementLoader.getCommand(commandNode, true, view.getPerspective().getPerspectiveName(), new String[0] );
				JButton button = new JButton(command.getConfiguration().getIcon(parameterText.getFont(), ComponentFactory.isDarkTheme(historyField)));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						command.execute();
					}
				});
				button.setToolTipText(command.getConfiguration().getDescription());
				parameterText.addButton(button, isShowBorder(), command);
			}
		}
	}

	public JComponent getComponent()
	{
		return parameterText;
	}

	protected final void doUpdate()
	{
		IClientSessionData data = ServerApi.getClient().getClientSessionData();
		Object value = data.getSessionParameter(getKey(), null);
		// Three cases: a key absent from the session goes to doUpdateNotSet, a key present with
		// null goes to doUpdateNull, and anything else goes to doUpdate(value); the null lookup
		// default cannot tell the first two apart, hence the separate hasSessionParameter check.
		if (!data.hasSessionParameter(getKey()))
		{
			doUpdateNotSet();
		}
		else if (value == null)
		{
			doUpdateNull();
		}
		else
		{
			doUpdate(value);
		}
	}

	/**
	 * Subclasses may override these three to format the value; by default both empty cases clear
	 * the field.
	 */
	protected void doUpdate(Object value)
	{
		historyField.setText(value.toString());
	}

	protected void doUpdateNull()
	{
		historyField.setText("");
	}

	protected void doUpdateNotSet()
	{
		historyField.setText("");
	}


	/**
	 * Detaches the commit listeners and the session change registration before the base class
	 * cleans up.
	 */
	public void dismiss()
	{
		historyField.removeFocusListener(focusListener);
		historyField.removeActionListener(actionListener);

		ServerApi.getClient().removeChangeListener(this);
		super.dismiss();
	}

	/**
	 * Refreshes only when the changed keys include this widget's key, so changes to other
	 * parameters leave the text alone; the raw Collection parameter is why unchecked warnings are
	 * suppressed.
	 */
	@SuppressWarnings("unchecked")
	public void sessionDataChanged(Collection keys)
	{
		if (keys.contains(getKey()))
		{
			update();
		}
	}
	
	/**
	 * Example with getMin 1 and getMax 10: text 12 is rejected with "Value must be <= 10", and
	 * text abc fails in parseInt; both show the message on the status context and store nothing.
	 * Integer.MIN_VALUE and Integer.MAX_VALUE mean no bound. update runs in every case, so a
	 * rejected entry is replaced by the stored session value.
	 */
	private void setValueFromInput(){
		
		try {
			
			String text = historyField.getText();
			int value = Integer.parseInt( text );
			
			if ( this.getMin() != Integer.MIN_VALUE && value < getMin())
				throw new NumberFormatException( "Value must be >= " + getMin() );
			
			if ( this.getMax() != Integer.MAX_VALUE && value > getMax())
				throw new NumberFormatException( "Value must be <= " + getMax() );
			
			// The session gets the parsed int, while the profile gets the raw text.
			ServerApi.getClient().getClientSessionData().setClientParameter( getKey(), value );
			
			if ( this.getProfileSetting() != null )
				persistProfileSetting(text);

		   
		} catch (NumberFormatException e) {
			Application.instance().getStatusContext().info( e.getMessage() );
		}
		
		update();
		
	}
	
	/**
	 * Saves the value under ProfileSetting.<name> as a single CORE attribute; a CommandException
	 * is shown on the status context instead of propagating, and the session value already set
	 * stays in place.
	 */
	private void persistProfileSetting(Object value)
	{
		String setting = "ProfileSetting." + getProfileSetting();
		try
		{
			log.debug("persisting profile setting: " + setting + " = " + value );
			
			Dialog attributes = new Dialog();
			attributes.addAttribute( new Attribute(setting, "CORE", value, true) );
			ServerApi.getClient().setUserProfileSetting(attributes);
		}
		catch( CommandException e )
		{
			Application.instance().getStatusContext().info( e.getMessage() );
		}		
	}  

	/**
	 * Focus indication is always requested, while validation errors and required input are never
	 * reported.
	 */
	public boolean indicateFocus()
	{
		return true;
	}
	
	public boolean ownsFocus(){
		return historyField.hasFocus();
	}
	
	public boolean isValidationError()
	{
		return false;
	}
	
	public boolean isRequired()
	{
		return false;
	}

	public void doSetComponentBackgroundColor(Color color)
	{
        historyField.setBackground(color);
	}	


	
	
}
