/*
 * Widget combining a history-enabled text field with a button that runs a configured command.
 * configure requires a command child element and builds the command with the text field attached
 * as its "textfield" parameter. It then wires the button to the command's action and places both
 * in a TextFieldPanel. A focus-aware UI settings provider is attached to the text field, and the
 * IFocusOwner methods report focus from the text field alone.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class TextFieldWithButton extends AbstractWidget implements IFocusOwner{

	private TextFieldPanel component;
	public static final String DISABLE_BUTTON_IF_EMPTY = "disableButtonIfEmpty";
	HistoryJText text;
	private IInputUISettingsProvider uiSettingsProvider;

	public TextFieldWithButton() {
		super();
	}

	@Override
	public void configure(final IView view, final CfgNode node) throws CfgException  {

		super.configure(view, node);		
		ILocal local = view.getManager().loadLocal(node);
		// The field width defaults to 20 columns.
		text = ComponentFactory.TEXT.createWithHistory(
				view,
				local,
				Getter.getIntAttribute(node, "columns", 20),
				AttributeKey.getInstance("toolbar", "common"),
				"",
				"",
				-1,
				new IParameterProvider() {
					public String getParameter(String name, String defaultValue) {
						// we resolve the command here everytime, because it
						// needs to have the actual parameter text
						Command c = getCommand(node.getChild("command"), view.getPerspective().getPerspectiveName(), text);
						return c.getParameter().getParameter(name, defaultValue);
					}
				}
				);
		text.setPropagateHistoryListAction(true);		
		
		// The old command attribute is rejected and the command child element is mandatory; both
		// failures surface as CfgException from configure, after the text field has already been
		// created.
		if (node.hasAttribute("command")){
			throw new CfgException(node, "command attribute is no longer supported, use <command command=.../> child element instead.");
		}
		if (!node.hasChild("command")){
			throw new CfgException(node, "Missing <command command=.../> child element.");
		}
		
		Command command = getCommand(node.getChild("command"), view.getPerspective().getPerspectiveName(), text);

		JButton button = getButton(view, local, command);

		// The button is disabled on blank text unless disableButtonIfEmpty is set to false.
		this.component = new TextFieldPanel(text, button, Getter.getBooleanAttribute(node, DISABLE_BUTTON_IF_EMPTY, true));
		ComponentFactory.PANEL.configure(component, view, local);
		
		uiSettingsProvider = ComponentFactory.createUISettingsProvider(view, local, this);
		// The provider listens for focus changes and is also handed to the field; when a provider
		// exists, the field's current background is recorded with it.
		text.addFocusListener(uiSettingsProvider);
    	 text.setUISettingsProvider(uiSettingsProvider);
		 if(uiSettingsProvider != null){
		    	uiSettingsProvider.storeComponentBackground(text.getBackground());
		 }	
	}
	
	 public void doSetComponentBackgroundColor(Color color) {
		 text.setBackground(color);		
	 }
	 
	 /**
	  * Focus is indicated only while the text field is enabled.
	  */
	 public boolean indicateFocus()
	    {
	        return text.isEnabled();
	    }

	    public boolean ownsFocus()
	    {
	        return text.hasFocus();
	    }

	    /**
	     * This widget never reports a validation error and is never marked required.
	     */
	    public boolean isValidationError(){
	    	return false;
	    }

	    public boolean isRequired(){
	    	return false;
	    }


	/**
	 * setEnabled(true) after setAction turns the button on even if the action is disabled;
	 * TextFieldPanel may change the state again.
	 */
	private JButton getButton(IGuiContext context, ILocal local, Command c) {
		JButton button = new HoverButton(context, local);
		ComponentFactory.BUTTON.configure(button, context, local);
		button.setBorderPainted(false);
		button.setAction(c.getAction());
		button.setEnabled(true);
		return button;
	}

	/**
	 * Loads the command for this perspective and stores the text field as its textfield parameter,
	 * so the command's action can read the field.
	 */
	private Command getCommand(CfgNode commandNode, String perspectiveName, JTextField text) {
		Command c = CommandElementLoader.getCommand(commandNode, true, perspectiveName);
		c.getParameter(null).setParameter("textfield", text);
		return c;
	}

	public JComponent getComponent() {
		return component;
	}

}
