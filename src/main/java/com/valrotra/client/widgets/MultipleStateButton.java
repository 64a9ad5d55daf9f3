/*
 * Swing button that cycles through an ordered list of commands read from the "commandlist" child
 * of its configuration. Each click executes the active command, advances a wrapping index to the
 * next command and relabels the button with that command's icon, display text and description.
 * configure must run before getComponent, which returns null until then.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class MultipleStateButton extends AbstractWidget {

    private List<Command> commandList;
    private Command activeCommand;
    private int index;
    private JButton button;

    
    public MultipleStateButton() {
	commandList = new ArrayList<Command>();
	activeCommand = null;
	index = 0;
    }

    public JComponent getComponent() {
	return button;
    }

    public void configure(IView view, CfgNode node) throws CfgException {
	super.configure(view, node);
	button = ComponentFactory.BUTTON.create(view, view.getLocal());
	button.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// With an empty command list no command was ever made active, so clicks do nothing.
		if (activeCommand == null) {
		    return;
		}
		activeCommand.execute();
		int size = commandList.size();
		// Wraps after the last command: with three commands the index runs 0, 1, 2, 0.
		index++;
		if (index >= size) {
		    index = 0;
		}
		activeCommand = commandList.get(index);
		configureButton(activeCommand);
	    }
	});
	CfgNode commandListNode = CfgTools.getChild(node, "commandlist");
	for (CfgNode commandNode : commandListNode.getChildren("command")) {
	    Command cmd = CommandElementLoader.getCommand(commandNode, true, view.getPerspective().getPerspectiveName(), new String[0]);
	    commandList.add(cmd);
	}
	// Starts on the first command, matching the index of 0 set in the constructor.
	if (!commandList.isEmpty()) {
	    activeCommand = commandList.get(0);
	    configureButton(activeCommand);
	}
    }

    private void configureButton(Command cmd) {
	Icon icon = cmd.getConfiguration().getIcon(button.getFont());
	// Only replaces the icon when the command supplies one.
	if ( icon != null ) {
	    button.setIcon(icon);
	}
	button.setText(cmd.getConfiguration().getDisplay());
	button.setToolTipText(cmd.getConfiguration().getDescription());
    }

}
