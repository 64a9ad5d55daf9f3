/*
 * A single shared dialog shows text, exception chains or server log entries in a scrollable text
 * area owned by the application frame. getInstance lazily creates the shared instance, and
 * showText and hideDialog act on that static instance, so getInstance must have run before either
 * is called. Both queue their work through SwingThreadRunner.invokeLater rather than touching the
 * components directly.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.Result;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class AdapterExceptionDialog extends JDialog {
	JTextArea text = new JTextArea();
	JScrollPane scrollPane;

	/**
	 * Lazily created shared dialog; stays null until getInstance is first called.
	 */
	static AdapterExceptionDialog instance = null;

	public static AdapterExceptionDialog getInstance() {
		if (instance == null) {
			instance = new AdapterExceptionDialog(Application.instance().getFrame());
			// Keeps the dialog from taking focus on its own each time it becomes visible.
			instance.setAutoRequestFocus(false);
		}

		return instance;
	}

	public AdapterExceptionDialog(Frame frame) throws HeadlessException {
		super(frame);
		this.getContentPane().setLayout(new BorderLayout());
		scrollPane = new JScrollPane(text);
		ComponentFactory.setECSScrollbarUI(scrollPane);
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		this.setSize(900, 400);
	}

	public AdapterExceptionDialog() throws HeadlessException {
		this.getContentPane().setLayout(new BorderLayout());
		scrollPane = new JScrollPane(text);
		ComponentFactory.setECSScrollbarUI(scrollPane);
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		this.setSize(900, 400);
	}

	public void setText(String message, String details) throws HeadlessException {
		// A null details argument adds nothing, so ("Failed", null) gives "Failed\n" and
		// ("Failed", "x") gives "Failed\nx\n".
		text.setText(message + "\n" + (details == null ? "" : (details + "\n")));
	}

	public void appendException(Throwable e) throws HeadlessException {
		// Replaces rather than appends: for e caused by c1 caused by c2 the text is e's message,
		// ">c1", ">c2", c1's frames, a dashed line, c2's frames, a dashed line, then e's own
		// frames last.
		text.setText(e.getMessage() + "\n");
		Throwable cause = e.getCause();
		while (cause != null) {
			text.append(">" + cause.getMessage() + "\n");
			cause = cause.getCause();
		}

		// Restarts from the first cause because the loop above consumed the chain.
		cause = e.getCause();
		while (cause != null) {
			for (int j = 0; j < cause.getStackTrace().length; j++) {
				StackTraceElement stackTraceElement = cause.getStackTrace()[j];
				text.append("    " + stackTraceElement + "\n");
			}
			cause = cause.getCause();
			text.append("----------- \n");
		}
		for (int i = 0; i < e.getStackTrace().length; i++) {
			StackTraceElement stackTraceElement = e.getStackTrace()[i];
			text.append("    " + stackTraceElement + "\n");
		}
		// Requests the top-left corner so the messages, not the last stack frames, are in view.
		scrollPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
	}

	public AdapterExceptionDialog(Result errorResult) {
		this();
		// One line per server log entry, in the order the result returns them.
		for (int i = 0; i < errorResult.getServerLogEntries().length; i++) {
			ServerLogEntry faultInformation = errorResult.getServerLogEntries()[i];
			text.append(faultInformation.toString() + "\n");
		}
	}

	public AdapterExceptionDialog(String message) {
		this();

		// Autoscroll is turned off and the viewport reset so a long message opens at its start
		// rather than its end.
		text.setAutoscrolls(false);
		text.append(message);
		scrollPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
		scrollPane.getViewport().setViewPosition(new Point(0, 0));
	}

	boolean firstActivation = true;

	public void showText(final String icon, final String title, final String message) {
		SwingThreadRunner.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Showing the same content again while visible toggles the dialog off
				if (instance.isVisible() && instance.isFocusableWindow() && instance.getTitle().equals(title)
						&& instance.text.getText().equals(message)) {
					instance.setVisible(false);
					return;
				}
				// Centres the containing window on the application frame only on the first
				// showing; later showings keep wherever the user moved it.
				if (firstActivation) {
					Window containingWindow = GuiTools.getContainingWindow(instance);
					if (containingWindow != null) {
						containingWindow.setLocationRelativeTo(Application.instance().getFrame());
					}
					firstActivation = false;
				}
				Window[] wins = Window.getWindows();
				for (Window win : wins) {
					if (win instanceof JDialog) {

					}
				}
				instance.setTitle(title);
				instance.setIconImage(ResourceLoader.getInstance().loadImageIcon(icon, instance.getFont()).getImage());

				instance.setVisible(true);
				instance.toFront();
				instance.requestFocusInWindow();
				instance.text.setText(message);
				scrollPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
				scrollPane.getViewport().setViewPosition(new Point(0, 0));
				DefaultCaret caret = (DefaultCaret) text.getCaret();
				// With ALWAYS_UPDATE, moving the caret to 0 scrolls the area back to the top after
				// the new text is set.
				caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
				text.setCaretPosition(0);
			}
		});
	}

	public void hideDialog() {
		SwingThreadRunner.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Hides the shared instance whichever dialog this is called on.
				instance.setVisible(false);
			}
		});
	}
}
