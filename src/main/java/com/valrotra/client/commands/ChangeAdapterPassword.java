/*
 * Changes an adapter password in two steps. performAction builds a dialog with three password
 * fields (old, new, new again) and shows it without an entity. okButtonPressed is called later,
 * once the user confirms: it reads the three values back, rejects a mismatch, sends the change for
 * the configured system to the server, tells the user to restart and closes the dialog. The
 * attribute names and the "common" system used to build the dialog must match the keys that
 * okButtonPressed reads back.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.translator.Translations;

import javax.swing.JOptionPane;

@Deprecated
public final class ChangeAdapterPassword extends DefaultExecutable
{
    
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        Dialog d = new Dialog();
        d.addAttributeType(AttributeKey.getInstance("OldPassword", "common"), new AttributeType("OldPassword", "password", Translations.get("text.changepassword.oldpassword"), "100", false, true));
        d.addAttributeType(AttributeKey.getInstance("NewPassword", "common"), new AttributeType("NewPassword", "password", Translations.get("text.changepassword.newpassword"), "100", false, true));
        d.addAttributeType(AttributeKey.getInstance("NewPasswordAgain", "common"), new AttributeType("NewPasswordAgain", "password", Translations.get("text.changepassword.newpasswordagain"), "100", false, true));
        this.showDialogWithoutEntity(command, context, null, d);
        // now, the InputDialog is shown, okButtonPressed gets called later
    }

    public void okButtonPressed(Command command, CommandContext context) throws CommandException
    {
        String oldpassword = context.getDialogValues().getAttribute("OldPassword", "common").getStringValue();
        String newpassword = context.getDialogValues().getAttribute("NewPassword", "common").getStringValue();
        String newpasswordagain = context.getDialogValues().getAttribute("NewPasswordAgain", "common").getStringValue();
        // A mismatch throws before any server call, so nothing changes on the server and
        // closeDialogAndFinish is not reached.
        if (!newpassword.equals(newpasswordagain))
            throw new CommandException(Translations.get("text.changepassword.passwordmismatch"));
        // The target system comes from the command's "system" parameter and falls back to "CORE"
        // when none is configured; the second argument of changeAdapterPassword is passed as null.
        String system = context.getCommandParameter().getParameter("system", "CORE");
        ServerApi.getClient().changeAdapterPassword(system, null, oldpassword, newpassword);
        // showMessageDialog is modal, so the dialog is closed only after the user has acknowledged
        // the restart notice.
        JOptionPane.showMessageDialog(null, Translations.get("text.changepassword.restart"), Translations.get("application.name"), JOptionPane.INFORMATION_MESSAGE);
        context.closeDialogAndFinish(null);
    }
}
