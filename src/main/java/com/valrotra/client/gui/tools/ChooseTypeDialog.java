/*
 * A dialog that lets the user pick an entity type, using an AttributeChooser's system selector and
 * type tree, and reports the outcome through a Future. OK stores the chooser's current type in
 * that future and disposes the dialog. Cancel and the window's close button both abort the future
 * and dispose. Callers read the outcome with getResult, which casts the future's value and passes
 * on its AbortException or FailedException.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ChooseTypeDialog extends JDialog {
    /**
     * Holds the user's selection; the OK handler reads its current type.
     */
    AttributeChooser attributeChooser;
    /**
     * Completed by the OK handler with the chosen type, or aborted by cancelDialog; getResult
     * reads it.
     */
    Future result = new Future();

    public ChooseTypeDialog(EntityType type, IModelDataProvider provider) {
        // Labels go in column 1 and components in the growing column 3; row 3 also grows
        // vertically, so the type tree takes any extra height.
        PanelBuilder builder = new PanelBuilder(
		        new FormLayout("p, 3dlu, fill:d:grow, 3dlu",
					"p,3dlu,fill:d:grow, 3dlu"));

        attributeChooser = new AttributeChooser(type.getSystem(), provider);
        // Preselecting the incoming type means an immediate OK returns that type instead of
        // hitting the empty-selection guard.
        attributeChooser.setCurrentType(type);
        attributeChooser.showType(type);
        CellConstraints cc = new CellConstraints();
        builder.addLabel(Translations.get("browserconfig.editcolumn.system"), cc.xy(1, 1));
        builder.add(attributeChooser.getSystemComponent(), cc.xy(3,1));

        builder.addLabel(Translations.get("browserconfig.editcolumn.type"), cc.xy(1, 3));
		builder.add(attributeChooser.getTreeScrollerComponent(), cc.xy(3,3));

	    JPanel panel= new JPanel(new BorderLayout());
	    JPanel formPanel = builder.getPanel();
	    formPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	    panel.add(formPanel, BorderLayout.CENTER);

	    // The close button does not dispose the dialog by itself; the listener below sends it
	    // through cancelDialog so that the future is aborted.
	    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	    WindowAdapter adapter = new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent e) {
			    cancelDialog();
		    }
	    };

	    addWindowListener(adapter);
	    panel.add(createButtonPanel(), BorderLayout.SOUTH);
	    getContentPane().add(panel, BorderLayout.CENTER);
		pack();
	    // Keeps the height computed by pack but fixes the width at 600 pixels.
	    setSize(600, (int) getSize().getHeight());
    }

	JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel(new BorderLayout());
        JPanel centeredPanel = new JPanel();
		buttonPanel.add(centeredPanel, BorderLayout.CENTER);

		ButtonBarBuilder builder = new ButtonBarBuilder(centeredPanel);

		// Glue before the buttons and after them centres the OK and Cancel pair in the bar.
		builder.addGlue();

		JButton ok = new JButton(new AbstractAction(Translations.get("OK")) {
            public void actionPerformed(ActionEvent e) {

				// With nothing selected, a message is shown over the attribute component and the
				// dialog stays open with the result untouched.
				if(attributeChooser.getCurrentType() == null) {
					JOptionPane.showMessageDialog(attributeChooser.getAttributeComponent(), Translations.get("browserconfig.editcolumn.please_select_attribute"));
					return;
				}

                result.commandFinished(attributeChooser.getCurrentType());
                ChooseTypeDialog.this.dispose();
            }
        });

		JButton cancel = new JButton(new AbstractAction(Translations.get("Cancel")) {
			public void actionPerformed(ActionEvent e)
            {
                cancelDialog();
			}
		});

		builder.addGridded(ok);
		builder.addUnrelatedGap();

		builder.addGridded(cancel);
		builder.addGlue();

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 3, 1));

		return buttonPanel;
	}

	private void cancelDialog()
	{
		result.commandAbort();
		dispose();
	}

	public EntityType getResult() throws AbortException, FailedException
	{
		// The cast holds because the only value stored is getCurrentType() from the OK handler.
		return (EntityType) result.getValue();
	}

	public interface Listener
	{
		public void ok(EntityType location);
		public void cancel();
	}
}
