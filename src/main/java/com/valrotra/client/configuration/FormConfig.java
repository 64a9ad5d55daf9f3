/*
 * Carries a dialog's configuration node with an initial configuration hash string and the dialog
 * path, set in the constructor and read through getters.
 */
package com.valrotra.client.configuration;

import com.valrotra.tools.configuration.CfgNode;

public class FormConfig {

	CfgNode dialogNode;
	String initialConfigHash;
	String dialogPath;

	public FormConfig(CfgNode dialogNode, String initialConfigHash, String dialogPath) {
		this.dialogNode = dialogNode;
		this.initialConfigHash = initialConfigHash;
		this.dialogPath = dialogPath;
	}

	public CfgNode getDialogNode() {
		return dialogNode;
	}

	public String getInitialConfigHash() {
		return initialConfigHash;
	}

	public String getDialogPath() {
		return dialogPath;
	}
	
}
