/*
 * Wraps a dialog field's component in a panel with one button per command configured under the
 * field's "button" parameter, and runs that command when its button is clicked. The constructor
 * loads each command, gives it the dialog and the field as parameters, and builds a button from
 * its configuration. It then lays the buttons out in a row or a column beside the component. A
 * click wraps the command in a ButtonExecutable, which runs a copy of it and hands the result to
 * the optional callback. The enabled state last passed to setButtonEnabled is kept in a shared
 * field, and the buttons return to it after each run.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ButtonDecorator
{
    /**
     * Receives the value returned by a button's command once it has run, unless that command sets
     * "disableCallback".
     */
    public interface ICommandCallback
    {
        void commandExecuted(Object result);
    }

    private WeakReference<AttributeField> field;

    private JPanel panel;

    /**
     * Held weakly so the decorator does not keep the callback alive; getCallback yields null once
     * it has been collected.
     */
    private WeakReference<ICommandCallback> callback;

    /**
     * A LinkedHashMap keeps the buttons in the order of the command nodes, which is the order the
     * layout methods place them in.
     */
    private Map<JButton, Command> buttonsCommands = new LinkedHashMap<>();

    /**
     * The state last passed to setButtonEnabled, given back to the buttons after a run.
     */
    private boolean buttonsEditable;

    /**
     * Returns null when the field has no "button" parameter with a "command" child, so callers can
     * skip decoration entirely.
     */
    public static ButtonDecorator create(AttributeField field,
                                         JComponent component,
                                         IDialogInfo dialog,
                                         IGuiContext context,
                                         ILocal local,
                                         ICommandCallback callback)
    {
        if (!hasCommandInParameter(field))
        {
            return null;
        }
        return new ButtonDecorator(field, component, dialog, context, local, callback);
    }

    private static boolean hasCommandInParameter(AttributeField field)
    {
        CfgNode buttonParameter = field.getAttributeComponent().getParameter("button");
        return buttonParameter != null && buttonParameter.hasChild("command");
    }

    public ButtonDecorator(AttributeField field,
                           JComponent component,
                           IDialogInfo dialog,
                           IGuiContext context,
                           ILocal local,
                           ICommandCallback callback)
    {
        // The constructor is public, so it checks again; without commands it leaves the panel null
        // and getComponent returns null.
        if (!hasCommandInParameter(field))
        {
            return;
        }

        this.callback = callback == null ? null : new
                WeakReference<ICommandCallback>(callback);

        CfgNode buttonParameter = field.getAttributeComponent().getParameter("button");
        // A missing "layout" node is replaced by an empty one, so every layout attribute below
        // falls back to its default.
        CfgNode layoutNode = buttonParameter.hasChild("layout") ? buttonParameter.getChild("layout") :
            new ListNode("layout");

        boolean vertical = Getter.getBooleanAttribute(layoutNode, "vertical", false);
        String spacing = layoutNode.getAttribute("spacing", "0");

        for (CfgNode commandNode : buttonParameter.getChildren("command"))
        {
            final Command buttonCommand = CommandElementLoader.getCommand(commandNode, false,
                Application.instance().getCurrentPerspectiveName());
            // The dialog and the field are added to the command's parameters under "IDialogInfo"
            // and "IValueField", so the command can reach both when it runs.
            CommandParameter parameter = buttonCommand.getParameter(dialog.getSelectedHandle());
            parameter.setParameter("IDialogInfo", dialog);
            parameter.setParameter("IValueField", field);
            final JButton button = ComponentFactory.BUTTON.create(context, local);
            AbstractAction action = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Each click creates a new command around a ButtonExecutable, so the run goes
                    // through performAction with its button handling and callback.
                    Command actionCommand = CommandFactory.createCommand(Translations.get("text.buttondecorator.ButtonAction"),
                            new ButtonExecutable(button, buttonCommand));
                    actionCommand.execute();
                }
            };
            button.setAction(action);
            button.setText(buttonCommand.getConfiguration().getDisplay());
            button.setIcon(buttonCommand.getConfiguration().getIcon(button.getFont(), ComponentFactory.isDarkTheme(button)));
            button.setToolTipText(ComponentFactory.getCleanToolTip(buttonCommand.getConfiguration().getDescription()));
            // Pinning the minimum to the preferred size stops the layout from shrinking the
            // button, and the panel builders read this minimum.
            button.setMinimumSize(button.getPreferredSize());

            if (!buttonCommand.isAvailable())
            {
                button.setEnabled(false);
            }

            buttonsCommands.put(button, buttonCommand);
        }

        // Without buttons no panel is built and getComponent returns null.
        if (buttonsCommands.isEmpty())
        {
            return;
        }

        // The component's column grows and the buttons' column keeps its preferred width; the
        // single row fills the height.
        FormLayout layout = new FormLayout("p:g, p", "f:p:g");
        panel = ComponentFactory.PANEL.create(context, local, layout);
        CellConstraints cc = new CellConstraints();

        String componentAlignment = "d, " + layoutNode.getAttribute("fieldVerticalAlignment", "f");
        // The "d" part keeps the default horizontal alignment; vertically, buttons stacked in a
        // column default to top ("t") and buttons in a row default to fill ("f").
        String buttonsAlignment = "d, " + layoutNode.getAttribute("buttonVerticalAlignment", vertical ? "t" : "f");
        JPanel buttonsPanel = vertical ? createVerticalButtonsPanel(context, local, spacing, cc) :
            createHorizontalButtonsPanel(context, local, spacing, cc);
        panel.add(component, cc.xy(1, 1, componentAlignment));
        panel.add(buttonsPanel, cc.xy(2, 1, buttonsAlignment));

        // Applies the attribute's editability at once; commands that are not available stay
        // disabled because setButtonEnabled also checks isAvailable.
        setButtonEnabled(field.getAttributeType().isEditable());
    }

    private JPanel createVerticalButtonsPanel(IGuiContext context, ILocal local, String spacing, CellConstraints cc)
    {
        Set<Entry<JButton, Command>> entries = buttonsCommands.entrySet();

        // The column is at least as wide as the widest button minimum; for minimum widths 80 and
        // 110 the spec is "max(p;110px)".
        int minWidth = 0;
        for (Entry<JButton, Command> entry : entries)
        {
            minWidth = Math.max(minWidth, entry.getKey().getMinimumSize().width);
        }

        // Builds one "p" row per button with the spacing between them, which is why buttons go
        // into the odd rows 1, 3, 5.
        String rows = StringUtils.getReadableList(entries, ", " + spacing + ", ", entry -> "p");

        JPanel panel = ComponentFactory.PANEL.create(context, local,
                new FormLayout("max(p;" + minWidth + "px)", rows));

        int row = 1;
        for (Entry<JButton, Command> entry : entries)
        {
            JButton button = entry.getKey();
            panel.add(button, cc.xy(1, row++ * 2 - 1));
        }

        return panel;
    }

    private JPanel createHorizontalButtonsPanel(IGuiContext context, ILocal local, String spacing, CellConstraints cc)
    {
        Set<Entry<JButton, Command>> entries = buttonsCommands.entrySet();

        // The row is at least as tall as the tallest button minimum, fills its height and grows.
        int minHeight = 0;
        for (Entry<JButton, Command> entry : entries)
        {
            minHeight = Math.max(minHeight, entry.getKey().getMinimumSize().height);
        }

        String columns = StringUtils.getReadableList(entries, ", " + spacing + ", ", entry -> "p");

        JPanel panel = ComponentFactory.PANEL.create(context, local,
                new FormLayout(columns, "f:max(p;" + minHeight + "px):g"));

        int column = 1;
        for (Entry<JButton, Command> entry : entries)
        {
            JButton button = entry.getKey();
            // Buttons take the odd columns 1, 3, 5; the even columns hold the spacing.
            panel.add(button, cc.xy(column++ * 2 - 1, 1));
        }

        return panel;
    }

    private ICommandCallback getCallback()
    {
        return callback == null ? null : callback.get();
    }

    public JComponent getComponent()
    {
        return panel;
    }

    /**
     * A button is enabled when (editable or its "disableWithAttribute" is false) and its command
     * is available; for example, a read-only field with "disableWithAttribute" false still leaves
     * an available button enabled.
     */
    public void setButtonEnabled(boolean editable)
    {
        buttonsEditable = editable;
        for (Entry<JButton, Command> entry : buttonsCommands.entrySet())
        {
            Command buttonCommand = entry.getValue();
            boolean disableWithAttribute = buttonCommand.getParameter().getBooleanParameter("disableWithAttribute", true);
            entry.getKey().setEnabled((editable || !disableWithAttribute) && buttonCommand.isAvailable());
        }
    }

    public class ButtonExecutable extends DefaultExecutable
    {
        private JButton button;

        private Command buttonCommand;

        public ButtonExecutable(JButton button, Command buttonCommand)
        {
            this.button = button;
            this.buttonCommand = buttonCommand;
        }

        @Override
        public boolean isShowWaitCursor(CommandContext context, String commandName)
        {
            return false;
        }

        @Override
        public void performAction(Command command, CommandContext context) throws CommandException
        {
            try
            {
                // With "disableButton" at its default of true the clicked button is disabled while
                // its command runs.
                this.button.setEnabled(!this.buttonCommand.getParameter().getBooleanParameter("disableButton", true));
                // Runs a copy made by cloneCommand(false), not the configured command itself, and
                // takes the value of the result.
                Object value = buttonCommand.cloneCommand(false).execute().getValue();

                boolean disabledCallback = buttonCommand.getParameter().getBooleanParameter("disableCallback", false);
                if (disabledCallback)
                {
                    return;
                }

                ICommandCallback callback = ButtonDecorator.this.getCallback();
                if (callback == null)
                {
                    return;
                }
                callback.commandExecuted(value);
            }
            finally
            {
                // The buttons get back the state last set by the field after any run.
                ButtonDecorator.this.setButtonEnabled(ButtonDecorator.this.buttonsEditable);
                // Closes the wrapping command's context after the buttons are restored, on success
                // and on failure alike.
                context.commandFinished();
            }
        }
    }
}
