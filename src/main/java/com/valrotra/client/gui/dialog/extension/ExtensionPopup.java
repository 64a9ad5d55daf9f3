/*
 * Shows an extension's content in a popup menu under the invoking component. The popup is created
 * once per handler; each time it is about to appear it asks the extension for its updated
 * component, and each time it hides it empties itself, so the next opening adds the component
 * again.
 */
package com.valrotra.client.gui.dialog.extension;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.tools.SwingThreadRunner;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ExtensionPopup implements IExtensionHandler {

	private BasePopupExtension extension;
	private AttributeComponent attributeComponent;
	private JPopupMenu popup;

	public ExtensionPopup(BasePopupExtension extension, AttributeComponent attributeComponent, IDialogProvider dialogForm) {
		this.extension = extension;
		this.attributeComponent = attributeComponent;
		createPopup(dialogForm);

	}
	
	private void createPopup( final IDialogProvider dialogForm) {
		popup = new JPopupMenu();
		popup.setBorder(ComponentFactory.MENU.createBorder());
		popup.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				popup.removeAll();
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				popup.add(extension.getComponent( ExtensionPopup.this, dialogForm, attributeComponent));
			}
		});


	}

	public void handleExtension(IExtensionInvoker invoker) {
		show( invoker.getComponent());
	}

	private void show(JComponent comp) {
		// y equals the component's height, so the popup opens directly below the component's left
		// edge.
		popup.show( comp, 0, comp.getSize().height);
	}
	
	public void hide( final boolean delay) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				if (delay) {
					// With delay the runnable waits 500 ms before hiding; an interrupt ends the
					// wait early, but the popup is still hidden.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// ignored
					}
				}
				popup.setVisible(false);
			}
		});
	}
	
}
