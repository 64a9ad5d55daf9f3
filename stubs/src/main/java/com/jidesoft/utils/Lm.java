/*
 * Replacement for the commercial JIDE class com.jidesoft.utils.Lm, written from its one caller in
 * this project (DesktopFrame: Lm.setParent(this)). The commercial class is a licence manager; this
 * replacement holds no licence handling at all, so the call has nothing to do.
 */
package com.jidesoft.utils;

import java.awt.Component;

public class Lm {

	private Lm() {
	}

	public static void setParent(Component component) {
	}
}
