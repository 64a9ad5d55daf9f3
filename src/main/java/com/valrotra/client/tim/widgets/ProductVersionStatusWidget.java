/*
 * Shows a ProductVersionGroup, enabled and preselected on IN_PRODUCTION, and turns each user
 * selection into a run of the configured Command, with the chosen key passed as its "selection"
 * parameter.
 */
package com.valrotra.client.tim.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;

public class ProductVersionStatusWidget extends AbstractWidget implements ProductVersionGroup.Listener  {

	private ProductVersionGroup group;
	private Command changeListener;

	@Override
	public void configure(IView view, CfgNode cfgnode) throws CfgException {
		super.configure(view, cfgnode);

		ILocal local = view.getManager().loadLocal(view.getLocal(), cfgnode);
		
		group = new ProductVersionGroup(view, local, "IN_PRODUCTION");
		group.setEnabled(true);
		group.setListener(this);
	}

	public JComponent getComponent() {
		return group.getComponent();
	}

	@Override
	public void selectionChanged(String level) {
		// setChangeListener must be called before the first click. The stored command is replaced
		// by its clone, so each click clones the previous clone before setting the parameter.
		changeListener = changeListener.cloneCommand(false);
		changeListener.getParameter().setParameter("selection",level);
		changeListener.execute();
	}

	public void setChangeListener(Command changeListener) {
		this.changeListener = changeListener;
	}
	
	/**
	 * Changes only the shown selection and does not run the command.
	 */
	public void setSelection(String selection) {
		group.setValue(selection);
	}

}
