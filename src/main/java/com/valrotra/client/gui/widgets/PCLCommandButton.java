/*
 * Provides the PCL's command button: a bordered button that notifies the PCL on click and
 * registers itself with the PCL, exposing setters for its icon, tooltip and enabled state plus
 * error and default icons. Its options come from node attributes, with the field values as
 * defaults. A popup trigger builds a menu of the current entry's extended and help commands, each
 * parametrised with the PCL's parameter text. Choosing an item validates that text again before
 * executing.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class PCLCommandButton extends AbstractPCLWidget {
	private HoverButton button;
	/**
	 * False unless the disableIfParameterFieldEmpty attribute sets it.
	 */
	private boolean disableIfParameterFieldEmpty;
	private IPCL pcl;
	private ILocal local;
	
	private ImageIcon errorIcon;
	private ImageIcon defaultIcon; 
	
	private boolean useCommandIcon = true;
	private boolean showIcon = true;
	
	private String label = null;

	@Override
	public void configure(IView view, CfgNode node, final IPCL pcl)
			throws CfgException {
		this.pcl = pcl;

		super.configure(view, node, pcl);

		button = WidgetTools.getButton(view, node);
		button.setShowBorder(true);

		// Reused for the popup menu and every item built in handleMouseEvent.
		local = getMergedLocal(node);	// calculate only once

		errorIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/error.png",
				button.getFont());

		defaultIcon = ResourceLoader.getInstance().loadImageIcon(
				node.getAttribute("icon", "icons/16x16/empty.png"),
				button.getFont());

		// Each option keeps its field value when its attribute is missing, e.g. useCommandIcon and
		// showIcon stay true.
		disableIfParameterFieldEmpty = Getter.getBooleanAttribute( node, "disableIfParameterFieldEmpty",isDisableIfParameterFieldEmpty());
		useCommandIcon = Getter.getBooleanAttribute(node, "useCommandIcon", useCommandIcon);
		showIcon = Getter.getBooleanAttribute(node, "showIcon", showIcon);
		label = Translations.get(node.getAttribute("display", label));
		
		// When the translated display is null, the text set by WidgetTools.getButton is kept.
		if (label != null) {
			button.setText(label);
		}
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pcl.buttonClicked();
			}
		});

		// Both pressed and released are checked because Swing platforms differ in which event
		// reports isPopupTrigger.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				handleMouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				handleMouseEvent(e);
			}
		});

		// Registered last, so the PCL receives a fully configured button.
		pcl.setCommandButton(this);
	}
	
	@Override
	public JComponent getComponent() {
		return button;
	}
	
	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}
	
	public boolean isDisableIfParameterFieldEmpty() {
		return disableIfParameterFieldEmpty;
	}

	public boolean isUseCommandIcon() {
		return useCommandIcon;
	}

	public boolean isShowIcon() {
		return showIcon;
	}

	public void setToolTipText(String text) {
		button.setToolTipText(text);
	}

	public void setIcon(Icon icon) {
		button.setIcon(icon);
	}

	public Icon getErrorIcon() {
		return errorIcon;
	}

	public Icon getDefaultIcon() {
		return defaultIcon;
	}

	protected void handleMouseEvent(MouseEvent event) {
		// Non-popup events are ignored; the menu reflects the PCL's current entry at the moment of
		// the click.
		if (!event.isPopupTrigger()) {
			return;
		}

		PCLEntry e = pcl.getCurrentEntry();

		CfgNode extCommandNode = e.getExtendedCommandNode();
		CfgNode helpCommandNode = e.getHelpCommandNode();

		// The PCL combines the entry's transformer and validator with the command-specific ones;
		// the parameter text used below is unvalidated and only builds the commands that label the
		// menu.
		ITransformer extTransformer = pcl.getTransformer(e.getTransformer(), e.getExtendedTransformer());
		IValidator extValidator = pcl.getValidator(e.getValidator(), e.getExtendedValidator());
		ITransformer helpTransformer = pcl.getTransformer(e.getTransformer(), e.getHelpTransformer());
		IValidator helpValidator = pcl.getValidator(e.getValidator(), e.getHelpValidator());

		Command extended = pcl.createParametrizedCommand(
				extCommandNode,
				pcl.getParameterText(extTransformer, false, null, null));

		Command help = pcl.createParametrizedCommand(
				helpCommandNode,
				pcl.getParameterText(helpTransformer, false, null, null));

		// check if there is anything to show
		if (extended == null && help == null) {
			return;
		}

		JPopupMenu popupMenu = ComponentFactory.MENU.createPopupMenu( getView(), local, "");
		addCommand(popupMenu, extended, extCommandNode, extTransformer, extValidator);
		addCommand(popupMenu, help, helpCommandNode, helpTransformer, helpValidator);
		popupMenu.show(button, event.getX(), event.getY());
	}

	private void addCommand(JPopupMenu popupMenu, Command command, final CfgNode node, final ITransformer transformer, final IValidator validator) {
		// A missing command is skipped, so the menu holds one or both items.
		if (command == null) {
			return;
		}

		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On activation the command is recreated with validated text, so input changed
				// after the menu opened is used; a null text means validation failed and the
				// buffer holds the messages.
				StringBuffer validationMessageBuffer = new StringBuffer();
				String content = pcl.getParameterText(transformer, true, validator, validationMessageBuffer);

				if (content == null) {
					pcl.showValidationMessage(validationMessageBuffer);
					return;
				}

				Command help = pcl.createParametrizedCommand(node, content);
				help.execute();
			}
		};


		HtmlAbleMenuItem item = ComponentFactory.MENU.createViewMenuItem(getView(), local, action);

 		// Label, icon and enabled state come from the command built when the menu opened.
 		item.setText(command.getConfiguration().getDisplay());
		item.setIcon(command.getConfiguration().getIcon(item.getFont()));
		item.setEnabled(command.isAvailable());

		popupMenu.add(item);
	}
	
    public Font getFont() {
       return button.getFont();
    }	
}
