/*
 * Shows a dialog for picking entity types with a MultiselectionAttributeChooser and returns the
 * picked types through a Future. getResult queues the dialog to be shown on the Swing event thread
 * and then reads the Future's value, declaring AbortException and FailedException from that read.
 * The OK action completes the Future with the chooser's selected types before closing. Cancel and
 * closing the window both go through dispose, which aborts the Future if it is still running.
 */
package com.valrotra.client.core.commands.genericformexport;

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

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MultiselectionChooseTypeDialog extends JDialog {

	MultiselectionAttributeChooser attributeChooser;
	/**
	 * Settled by OK with the selected types array, or aborted from dispose; getResult reads it.
	 */
	Future result = new Future();

	public interface Listener {
		public void ok(EntityType selectedType);

		public void cancel();
	}

	public MultiselectionChooseTypeDialog(EntityType type, IModelDataProvider modelDataProvider) {
		// Two label and component rows, each row followed by a gap; the second row grows so the
		// type tree takes any spare height.
		PanelBuilder builder = new PanelBuilder(new FormLayout("p, 3dlu, fill:d:grow, 3dlu", "p,3dlu,fill:d:grow, 3dlu"));
        attributeChooser = new MultiselectionAttributeChooser(type.getSystem(), modelDataProvider);
        // The chooser starts on the given type, so OK is accepted right away unless the current
        // type is cleared.
        attributeChooser.setCurrentType(type);
        attributeChooser.showType(type);

        CellConstraints cc = new CellConstraints();
        builder.addLabel(Translations.get("browserconfig.editcolumn.system"), cc.xy(1, 1));
        builder.add(attributeChooser.getSystemComponent(), cc.xy(3, 1));
        builder.addLabel(Translations.get("browserconfig.editcolumn.type"), cc.xy(1, 3));
        builder.add(attributeChooser.getTreeScrollerComponent(), cc.xy(3, 3));


        JPanel panel = new JPanel(new BorderLayout());
		JPanel formPanel = builder.getPanel();
		formPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(formPanel, BorderLayout.CENTER);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		getContentPane().add(panel, BorderLayout.CENTER);

		// Closing from the window frame calls dispose, which aborts a pending result the same way
		// Cancel does.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	JPanel createButtonPanel() {
		JPanel cancelOkPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		cancelOkPanel.add(buttonPanel, BorderLayout.CENTER);
		ButtonBarBuilder bb = new ButtonBarBuilder(buttonPanel);
		bb.addGlue();

		final JButton ok = new JButton(new AbstractAction(Translations.get("OK")) {
			public void actionPerformed(ActionEvent e) {
				// The check is on the current type, but the returned value is getSelectedTypes.
				if (attributeChooser.getCurrentType() == null) {
					JOptionPane.showMessageDialog(null, Translations.get("browserconfig.editcolumn.please_select_attribute"));
				} else {
					// The Future is completed before dispose runs, so dispose's isRunning check
					// sees it finished and does not abort it.
					result.commandFinished(attributeChooser.getSelectedTypes());
					MultiselectionChooseTypeDialog.this.dispose();
				}
			}
		});

		final JButton cancel = new JButton(new AbstractAction(Translations.get("Cancel")) {
			public void actionPerformed(ActionEvent e) {
				// Cancel only disposes; dispose then aborts the still-running Future.
				MultiselectionChooseTypeDialog.this.dispose();
			}
		});

		bb.addGridded(ok);
		bb.addUnrelatedGap();
		bb.addGridded(cancel);
		bb.addGlue();
		cancelOkPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 3, 1));

		return cancelOkPanel;
	}

	private void showMe() {
		pack();
		// pack computes the height, and the width is then fixed at 600 pixels.
		setSize(600, (int) this.getSize().getHeight());
		setVisible(true);
	}

	public EntityType[] getResult() throws AbortException, FailedException {
		// Showing is queued on the event thread, and the calling thread goes on to read the Future
		// that OK or dispose settles.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showMe();
			}
		});
		return (EntityType[]) result.getValue();
	}

	public void dispose() {
		// Aborting only while running keeps a completed OK result from being overwritten.
		if(result != null && result.isRunning()) {
			result.commandAbort();
		}
		super.dispose();
	}
}
