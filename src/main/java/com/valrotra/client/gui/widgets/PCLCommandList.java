/*
 * Combo box listing the PCL entries loaded from the node for the current perspective; each
 * selection change makes the PCL refresh its button display, button state and parameter field. It
 * registers itself with the PCL and attaches a UI settings provider as focus listener, storing the
 * original background for it.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class PCLCommandList extends AbstractPCLWidget implements IFocusOwner  {
	private JComboBox commandList;
	private PCLEntry entries[];
	ActionListener listener;
	private IInputUISettingsProvider uiSettingsProvider;
	
	@Override
	public void configure(IView view, CfgNode node, final IPCL pcl) throws CfgException {
		super.configure(view, node, pcl);
		ILocal local = getMergedLocal(node);
		
		commandList = ComponentFactory.COMBO.create(view, local);
		setEntries(PCLEntry.loadEntries(node,view.getPerspective().getPerspectiveName()));	
		
		listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pcl.updateButtonDisplay();
				pcl.updateButtonState();
				pcl.updateParameterField();
			}
		};

		commandList.addActionListener(listener);
		pcl.setCommandList(this);
		uiSettingsProvider = ComponentFactory.createUISettingsProvider(view, local, this);
		commandList.addFocusListener(uiSettingsProvider);
		// AWT ignores a null listener in addFocusListener, so only storing the background needs
		// this check.
		if (uiSettingsProvider != null) {
			uiSettingsProvider.storeComponentBackground(commandList.getBackground());
		}
	}
	
   public void doSetComponentBackgroundColor(Color color) {
      commandList.setBackground(color);
    }

	/**
	 * Focus is indicated only while the combo is enabled.
	 */
	public boolean indicateFocus() {
      return commandList.isEnabled();
   }

	public boolean ownsFocus() {
	   return commandList.hasFocus();
	}
	
	@Override
	public boolean isValidationError() {
	   return false;
	}

	@Override
	public boolean isRequired() {
	    return false;
	}

	@Override
	public JComponent getComponent() {
		return commandList;
	}
	
	public int getSelectedIndex() {
		return commandList.getSelectedIndex();
	}
	
	public PCLEntry getEntry(int index) {
		// Index -1 means no selection and yields null; any other index must lie within entries.
		return (index == -1) ? null : entries[index];
	}
	
	/**
	 * The model holds the same array in the same order, so a selected index maps straight into
	 * entries.
	 */
	public void setEntries(PCLEntry[] entries) {
		this.entries = entries;

		// refill ComboBox with our configured entries
		commandList.setModel(new DefaultComboBoxModel(entries));
	}
	
	public PCLEntry getSelectedItem() {
		return getEntry(getSelectedIndex());
	}

	@Override
	public void dismiss() {
		// Removed so a dismissed list no longer triggers PCL updates.
		commandList.removeActionListener(listener);
		listener = null;
		super.dismiss();
	}
}
