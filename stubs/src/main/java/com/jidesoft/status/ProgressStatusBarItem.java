/*
 * Replacement for the commercial JIDE class com.jidesoft.status.ProgressStatusBarItem, written from
 * its callers in this project: a status bar item with a status text and icon, a progress bar
 * (percent or indeterminate) with its own text, and a cancel button that calls the CancelCallback
 * (shown only while there is one). With nothing in progress it shows the default status.
 */
package com.jidesoft.status;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressStatusBarItem extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Told when the user cancels the operation in progress.
	 */
	public interface CancelCallback {
		void cancelPerformed();
	}

	private final JLabel statusLabel = new JLabel();
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JButton cancelButton = new JButton("Cancel");
	private CancelCallback cancelCallback;
	private String defaultStatus;
	private Icon statusIcon;
	private Icon progressIcon;

	public ProgressStatusBarItem() {
		super(new BorderLayout(4, 0));
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		cancelButton.setMargin(new Insets(0, 4, 0, 4));
		cancelButton.setFocusable(false);
		cancelButton.setVisible(false);
		cancelButton.addActionListener(e -> {
			CancelCallback callback = cancelCallback;
			if (callback != null) {
				callback.cancelPerformed();
			}
		});
		add(statusLabel, BorderLayout.WEST);
		add(progressBar, BorderLayout.CENTER);
		add(cancelButton, BorderLayout.EAST);
	}

	public void setStatus(String status) {
		statusLabel.setText(status);
		statusLabel.setIcon(statusIcon);
		progressBar.setVisible(false);
	}

	public void setDefaultStatus(String defaultStatus) {
		this.defaultStatus = defaultStatus;
		if (!progressBar.isVisible() && (statusLabel.getText() == null || statusLabel.getText().isEmpty())) {
			statusLabel.setText(defaultStatus);
		}
	}

	public void setProgressStatus(String status) {
		progressBar.setString(status);
		statusLabel.setIcon(progressIcon);
		progressBar.setVisible(true);
	}

	public void setProgress(int progress) {
		progressBar.setIndeterminate(false);
		progressBar.setValue(Math.max(0, Math.min(100, progress)));
		progressBar.setVisible(true);
		if (progress >= 100) {
			progressBar.setVisible(false);
			statusLabel.setText(defaultStatus);
			statusLabel.setIcon(statusIcon);
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
		if (indeterminate) {
			progressBar.setVisible(true);
		}
	}

	public void setProgressIcon(Icon progressIcon) {
		this.progressIcon = progressIcon;
		if (progressBar.isVisible()) {
			statusLabel.setIcon(progressIcon);
		}
	}

	public void setStatusIcon(Icon statusIcon) {
		this.statusIcon = statusIcon;
		if (!progressBar.isVisible()) {
			statusLabel.setIcon(statusIcon);
		}
	}

	public void setCancelText(String cancelText) {
		cancelButton.setText(cancelText);
	}

	public void setCancelCallback(CancelCallback cancelCallback) {
		this.cancelCallback = cancelCallback;
		cancelButton.setVisible(cancelCallback != null);
		revalidate();
	}
}
