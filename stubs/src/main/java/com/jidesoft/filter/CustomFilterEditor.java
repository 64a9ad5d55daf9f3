/*
 * Replacement for the commercial JIDE class com.jidesoft.filter.CustomFilterEditor, written from
 * its callers in this project: the panel type a custom filter editor factory returns.
 */
package com.jidesoft.filter;

import javax.swing.JPanel;

public class CustomFilterEditor extends JPanel {

	private static final long serialVersionUID = 1L;
}
