/*
 * Changes the primary password in two steps. performAction shows a three-field password dialog
 * without an entity. okButtonPressed is called after the user confirms: it checks that both new
 * entries match, decides which entity type the change applies to, sends the old and new password
 * to the server and closes the dialog. Mismatched entries throw a CommandException before any
 * server call.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;

public final class ChangePrimaryPassword extends DefaultExecutable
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
        if (!newpassword.equals(newpasswordagain))
            throw new CommandException(Translations.get("text.changepassword.passwordmismatch"));
        // The command's configured entity type is passed to changePrimaryPassword; only when it is
        // not valid does the code replace it.
        EntityType primaryType = command.getCommandEntityType();
        // if no valid type is available here, take the first adapter name as system of the type
        if (!primaryType.isValid())
        {
            // The replacement type uses the first name from getClientAdapterNames as its system,
            // with type name "Root".
            String adaptername = (String)ServerApi.getClient().getClientAdapterNames().get(0);
            primaryType = EntityType.getInstance(adaptername, "Root");
        }
        // the role parameter is not used any more to change the password
        ServerApi.getClient().changePrimaryPassword("<role parameter not supported any more>", oldpassword, newpassword, primaryType);
        context.closeDialogAndFinish(null);
    }
}
