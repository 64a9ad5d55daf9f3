/*
 * Replacement for the commercial JIDE class com.jidesoft.alert.Alert, written from its callers in
 * this project: a jide-oss JidePopup used for short notices. Show and hide animations are not
 * played and the always-on-top wish is not used; the popup appears and disappears at once.
 */
package com.jidesoft.alert;

import java.awt.Color;

import javax.swing.BorderFactory;

import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup {

	private static final long serialVersionUID = 1L;

	public Alert() {
		super();
		if (getPopupBorder() == null) {
			setPopupBorder(BorderFactory.createLineBorder(Color.GRAY));
		}
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
	}

	public void setShowAnimation(CustomAnimation showAnimation) {
	}

	public void setHideAnimation(CustomAnimation hideAnimation) {
	}
}
