/*
 * Base for the login-view form listeners: it routes the form's OK actions to the subclass's
 * okButtonPressed and records whether the user finished the form. FormHelper.showForm injects the
 * dialog and panel before display, since performAction disposes the dialog and error handling
 * reads the panel. A true result clears userAbort and closes the dialog; false or an exception
 * leaves it open.
 */
package com.valrotra.client.base.commands.loginviewcommands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.FormActionListener;
import com.valrotra.client.gui.dialog.FormPanel;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JDialog;

public abstract class AbstractFormListener extends WindowAdapter implements FormActionListener
{
	/**
	 * Stays true unless okButtonPressed succeeds, so window closing and other actions count as a
	 * cancel.
	 */
	public boolean userAbort = true;
	public JDialog dialog = null;
	public FormPanel panel = null;

	public void setFormPanel(FormPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public void performAction(String method, Component originator, FormPanel formInfo)
	{
		try
		{
			// Other action names skip this block and reach dispose with userAbort still true.
			if (method.equals("okButtonPressed") || method.equals("okAndCloneButtonPressed"))
			{
				if (!okButtonPressed())
					return;
				else
					userAbort = false;
			}
		}
		catch (Exception t)
		{
			// Errors are reported to the status context and the dialog stays open for a retry.
			if (t instanceof ArgumentValidationFailed)
			{
				handleArgumentValidationFailed((ArgumentValidationFailed) t);
			}
			else if(t instanceof CommandException)
			{
				CommandException e = (CommandException) t;
				// Report the wrapped cause if there is one, otherwise the exception itself
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				Application.instance().getStatusContext().error(cause.getMessage(), cause);
			}
			else
			{
				Application.instance().getStatusContext().error(t.getMessage(), t);
			}
			return;
		}

		dialog.dispose();
	}

	@Override
	public Future getComboboxItems(EntityType agent, IDialogInfo entity, AttributeKey key) {
		return null;
	}
	
	@Override
	public void valueModified(IValueField field) {
	}
	
	@Override
	public void actionPerformed(IValueField comp) {
	}
	
	@Override
	public void focusLost(IValueField comp) {
	}
	
	@Override
	public void validateField(IValueField comp, Object value) {
	}
	
	@Override
	public void customizeScriptEnvironment(Map<String, Object> map) {
	}

	public boolean isUserAbort() {
		return userAbort;
	}

	/**
	 * Return false to keep the dialog open silently; throw to report an error.
	 */
	public abstract boolean okButtonPressed() throws Exception;

	public void handleArgumentValidationFailed(ArgumentValidationFailed e)
	{
		Application.instance().getStatusContext().error(e.getMessage(), e);
		if (e.getAttributeKey() != null)
		{
			// Only the first field registered for the key is flagged; an unknown key just gets the
			// status message.
			if (panel.get(e.getAttributeKey()) != null)
				panel.get(e.getAttributeKey()).getFirst().setValidationError(true);
		}
	}
	
	@Override
	public void windowClosing(WindowEvent e)
	{
	}
	
	public void setDialog(JDialog accountdialog)
	{
		this.dialog = accountdialog;
	}

}
