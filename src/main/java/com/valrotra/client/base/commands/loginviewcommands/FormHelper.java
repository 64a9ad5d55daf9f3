/*
 * Builds and shows a modal Swing dialog for a form described in the configuration tree, wiring the
 * given listener in as the dialog's and panel's owner and as window listener. Because the dialog
 * is modal, showForm returns only once the dialog is disposed, which lets callers read the
 * listener's result right after.
 */
package com.valrotra.client.base.commands.loginviewcommands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.FormPanel;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.RootNode;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class FormHelper
{

	public static void showForm(String dialogPath, AbstractFormListener formListener, String dialogTitle, String system)
	{
		RootNode rootNode = Application.getConfiguration().getRoot();
		CfgNode dialogNode = rootNode.get(dialogPath);

		FormComponent componentModel = new FormComponent(dialogNode);
		JDialog accountdialog = new JDialog(Application.instance().getFrame(), true);

		// The model is loaded with an empty Dialog, so the form opens with no preset values.
		componentModel.load(dialogNode, EntityType.getInstance(system, "Root"), new Dialog(), false, null);
		// The listener needs the dialog before display because performAction disposes it.
		formListener.setDialog(accountdialog);

		FormPanel uiPanel = FormPanel.get(Application.instance().getFrame().getLoginView(), componentModel, dialogNode, EntityType.getInstance(system,
				"Root"), new Dialog(), false, new AttributeTypeConfiguration(Application.getConfiguration().getRoot()), formListener, ResourceLoader
				.getInstance(), Translations.getTranslator());
		formListener.setFormPanel(uiPanel);

		uiPanel.setDialogPresets(new Dialog());

		Container contentPane = accountdialog.getContentPane();
		contentPane.add(uiPanel.getFormComponent(), BorderLayout.CENTER);
		accountdialog.addWindowListener(formListener);
		accountdialog.pack();

		accountdialog.setResizable(true);
		accountdialog.setPreferredSize(new Dimension(300, 400));
		accountdialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = accountdialog.getSize();
		// Centres on the packed size; for example a 1920x1080 screen and a 300x400 dialog give
		// location (810, 340).
		accountdialog.setLocation((dim.width - frameSize.width) / 2, (dim.height - frameSize.height) / 2);

		accountdialog.setTitle(dialogTitle);
		// Blocks here until the dialog is disposed by the listener or by closing the window.
		accountdialog.setVisible(true);
	}

}
