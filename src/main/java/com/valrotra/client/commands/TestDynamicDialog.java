/*
 * Builds a small form entirely in code and shows it. The form has one tab named TEST, a nested
 * row, group and column grid holding a single string attribute field and a Load button, and a
 * button bar with an OK button. FormConfiguration displays the form with server fetching switched
 * off. The button labels are paired with the names of the handlers below: mePressed closes the
 * dialog and finishes the command, and loadPressed only writes a debug line. Every component is
 * created from the same configuration node of the command.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonBarComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.dialog.model.grid.GridColumnComponent;
import com.valrotra.client.gui.dialog.model.grid.GridGroupComponent;
import com.valrotra.client.gui.dialog.model.grid.GridRowComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.configuration.CfgNode;

import org.apache.log4j.Logger;

public final class TestDynamicDialog extends DefaultExecutable {
    private static Logger log = Logger.getLogger(TestDynamicDialog.class);

    public TestDynamicDialog() {
        super();
    }
    
    /**
     * Command starting method. Builds and shows a test dialog.
     * 
     * @param command
     *            the command
     * @param commandContext
     *            command context for callbacks from the command
     * @throws CommandException
     */
    public void performAction(Command command, CommandContext commandContext)
            throws CommandException {
        
        // Every component below is built from this one configuration node, so they all read the
        // command's configuration.
        CfgNode cfg = command.getConfiguration().getCfgNode();

        FormComponent formComponent = new FormComponent(cfg, "");

        TabComponent tab = new TabComponent(cfg, true);
        
        // The tab gets its container before it is added to the form, which ties the tab to
        // formComponent in both directions.
        tab.setContainer(formComponent);
        tab.setName("TEST");
        formComponent.addTab(tab);

        GridRowComponent grid = new GridRowComponent(tab, cfg);
        // add grid with attributes, and a group that actually shows nothing
        grid.setHasOwnNode(false);
        tab.addGrid(grid);

        com.valrotra.client.gui.dialog.model.grid.GridGroupComponent gridGroup = new GridGroupComponent(grid, cfg);
        // The group and the column get null names and setHasOwnNode(false), like the grid. They
        // serve only as the chain the attribute and button are placed in.
        gridGroup.setName(null);
        gridGroup.setHasOwnNode(false);
        grid.addGroup(gridGroup);

        GridColumnComponent gridColumn = new GridColumnComponent(gridGroup, cfg);
        gridColumn.setName(null);
        gridColumn.setHasOwnNode(false);
        gridGroup.addColumn(gridColumn);
        
        // The key and the type share the same first argument "Bla". The second argument of the
        // type ("string") matches the string field described above.
        AttributeKey key = AttributeKey.getInstance("Bla", "blobb");
        AttributeType type = new AttributeType("Bla", "string", "hurray", "100", false, true);
        
        AttributeComponent attribComponent = new AttributeComponent(key, type, cfg);
        gridColumn.add(attribComponent);

        // The Load button sits inside the grid column next to the attribute, not in the button
        // bar. "loadPressed" is the name of the handler method below.
        gridColumn.add(new ButtonComponent("Load", "loadPressed", cfg));
        
        ButtonBarComponent okBar = new ButtonBarComponent(cfg);
        // "mePressed" is the name of the handler that closes the dialog, so OK is the way this
        // form ends the command.
        okBar.addField(new ButtonComponent("OK", "mePressed", cfg));
        formComponent.setButtonBar(okBar);
        
        FormConfiguration config = new FormConfiguration(command, commandContext, this);
        config.setFormComponent(formComponent);
        // Server fetching is switched off, so the dialog is shown from the component tree
        // assembled above.
        config.setFetchServerDialog(false);
        config.show();
    }

    /**
     * Closes the dialog and finishes the command.
     * 
     */
    public void mePressed(Command command, CommandContext commandContext)
            throws CommandException {
        // No result value is handed back when the dialog closes.
        commandContext.closeDialogAndFinish(null);
    }

    /**
     * a load command implementation, that has no use.
     * 
     */
    public void loadPressed(Command command, CommandContext commandContext)
            throws CommandException {
        // Pressing Load changes nothing in the form; it only logs, and only at debug level.
        if (log.isDebugEnabled()) {
            log.debug("HURRA load");
        }
    }
}
