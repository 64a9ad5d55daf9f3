package com.valrotra.client.gui.tools;

import javax.swing.plaf.basic.ComboPopup;

/**
 * Interface for classes that do provide popup objects for combo boxes. Just a hack to avoid casting to low-level components
 *
 */
public interface IComboPopupProvider {
	/** returns the associated combo box popup */
	public ComboPopup getPopup();
}
