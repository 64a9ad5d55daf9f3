/*
 * View holding a bar of buttons set from commands, which can be enabled or disabled together, plus
 * a customizer that supplies a component and can be dismissed.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.Command;

import javax.swing.JComponent;

public interface IButtonBar extends IView
{
	public void setButtons(Command[] commands);

	public void enableButtons();

	public void disableButtons();

	public void setCustomizer(IButtonBar.Customizer customizer);

	public IButtonBar.Customizer getCustomizer();

	public Command[] getConfiguredCommands();
	
	public interface Customizer
	{
		public JComponent getComponent();

		public void dismiss();
	}
}
