/*
 * Callbacks for the login dialog. Each one looks up a named command ("RecoverPassword",
 * "EnterRecoveryKey", "CreateNewUser") and executes it, without reading its field or dialog
 * arguments.
 */
package com.valrotra.client.base.validator;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;

public class LoginScripts {

	public void recoverPassword(IValueField userNameField, IDialogInfo dialog) {
	
		Command c = CommandFactory.getInstance().get("RecoverPassword");
		c.execute();
	}
	
	public void changePassword(IValueField userNameField, IDialogInfo dialog) {
		
		Command c = CommandFactory.getInstance().get("EnterRecoveryKey");
		c.execute();
	}
	
	public void newUser(IValueField userNameField, IDialogInfo dialog) {
		
		Command c = CommandFactory.getInstance().get("CreateNewUser");
		c.execute();
	}
}
