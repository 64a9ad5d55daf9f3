/*
 * Shows a single OK/Cancel "Login" dialog that gathers answers for every JAAS callback in one
 * pass. Each callback gets its own grid row: text output as a two-column label, and name and
 * password callbacks as a label with an input field. Writing each answer back is deferred as a
 * Runnable that runs only when the user presses OK. The dialog icon is raised to warning or error
 * by the most severe text output message.
 */
package com.valrotra.client.commands;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * JAAS callback handler that asks the user in one OK/Cancel dialog: messages for text output
 * callbacks and fields for name and password callbacks. Answers are filled in only when the
 * dialog is confirmed.
 */
public class SunDialogCallbackHandler implements CallbackHandler
{
	private final Component parentComponent;

	public SunDialogCallbackHandler(Component parentComponent)
	{
		this.parentComponent = parentComponent;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.anchor = GridBagConstraints.WEST;
		// Answers are held here and not written during the loop, so Cancel leaves every callback
		// untouched.
		List<Runnable> answers = new ArrayList<Runnable>();
		int messageType = JOptionPane.QUESTION_MESSAGE;
		int row = 0;

		for (Callback callback : callbacks)
		{
			constraints.gridy = row++;
			// gridx and gridwidth are reset because the previous callback may have left them at 1
			// or 2.
			constraints.gridx = 0;
			constraints.gridwidth = 1;
			if (callback instanceof TextOutputCallback)
			{
				TextOutputCallback output = (TextOutputCallback) callback;
				constraints.gridwidth = 2;
				panel.add(new JLabel(output.getMessage()), constraints);
				// An error always wins and a warning never replaces it, so both WARNING, ERROR and
				// ERROR, WARNING end with the error icon; information messages keep the question
				// icon.
				if (output.getMessageType() == TextOutputCallback.ERROR)
				{
					messageType = JOptionPane.ERROR_MESSAGE;
				}
				else if (output.getMessageType() == TextOutputCallback.WARNING && messageType != JOptionPane.ERROR_MESSAGE)
				{
					messageType = JOptionPane.WARNING_MESSAGE;
				}
			}
			else if (callback instanceof NameCallback)
			{
				final NameCallback nameCallback = (NameCallback) callback;
				final JTextField nameField = new JTextField(nameCallback.getDefaultName(), 20);
				panel.add(new JLabel(nameCallback.getPrompt()), constraints);
				constraints.gridx = 1;
				panel.add(nameField, constraints);
				answers.add(new Runnable()
				{
					@Override
					public void run()
					{
						nameCallback.setName(nameField.getText());
					}
				});
			}
			else if (callback instanceof PasswordCallback)
			{
				final PasswordCallback passwordCallback = (PasswordCallback) callback;
				// With echo off, a JPasswordField hides the typed characters.
				final JTextField passwordField = passwordCallback.isEchoOn() ? new JTextField(20) : new JPasswordField(20);
				panel.add(new JLabel(passwordCallback.getPrompt()), constraints);
				constraints.gridx = 1;
				panel.add(passwordField, constraints);
				answers.add(new Runnable()
				{
					@Override
					public void run()
					{
						// The hidden field's characters are read as a char array; the echoing
						// field's text is converted to one.
						passwordCallback.setPassword(passwordField instanceof JPasswordField
								? ((JPasswordField) passwordField).getPassword() : passwordField.getText().toCharArray());
					}
				});
			}
			else
			{
				// Thrown before the dialog appears, so one unsupported callback means no dialog
				// and no answers.
				throw new UnsupportedCallbackException(callback, "Unrecognized Callback");
			}
		}

		// Cancel or closing the window gives a result other than OK_OPTION, and the callbacks keep
		// their unset values.
		if (JOptionPane.showConfirmDialog(parentComponent, panel, "Login", JOptionPane.OK_CANCEL_OPTION, messageType) == JOptionPane.OK_OPTION) //$NON-NLS-1$
		{
			for (Runnable answer : answers)
			{
				answer.run();
			}
		}
	}
}
