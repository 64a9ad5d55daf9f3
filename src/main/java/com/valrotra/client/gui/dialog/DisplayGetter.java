/*
 * Supplies the display name and the large and small icons for a dialog form; both icon methods
 * also take a flag for deleted forms.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import javax.swing.Icon;

public interface DisplayGetter
{
	String getName( DialogForm dialogForm, Translations translations );

	Icon getIcon( DialogForm dialogForm, ResourceLoader resourceLoader, boolean deleted );

	Icon getSmallIcon( DialogForm dialogForm, ResourceLoader resourceLoader, boolean deleted );

}
