/*
 * Shows modal option dialogs and returns the choice as a typed result, built on a customised
 * option pane. Each static helper creates a dialog, gives it its options and an optional extra
 * component, names the close option and the initial option, shows it centered, reads getOption,
 * then disposes it. Showing the dialog attaches every option, so a button click records that
 * button and hides the dialog. Hiding it detaches them. getOption takes the recorded choice first,
 * then the option whose display is the pane's value, then the close option. waitForFile also lets
 * background threads close the dialog with a silent option when a file appears or a timeout runs
 * out.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

public class OptionDialog extends JDialog
{
	/**
	 * Used to log failures to show the dialog or to save a preference; the errors are not passed
	 * on to the caller.
	 */
	private static final Logger log = Logger.getLogger(OptionDialog.class);
	
	/**
	 * These keys are looked up in Translations for button labels; getYesNoCancel also returns them
	 * as they are, untranslated.
	 */
	public static final String YES = "Yes";
	public static final String NO = "No";
	public static final String CANCEL = "Cancel";
	public static final String OK = "OK";
	/**
	 * TIMEOUT, OK and CANCEL match the result strings that waitForFile can return.
	 */
	public static final String TIMEOUT = "TIMEOUT";
	
	/**
	 * The visibility check lets several threads call this in any order: only the first call made
	 * while the dialog is shown records its option, and later calls do nothing.
	 */
	private static void closeDialog(OptionDialog d, Option ok)
	{
		if(d.isVisible())
		{
			d.setOption(ok);
			d.setVisible(false);
		}
	}
	
	/**
	 * Blocks the caller until the dialog closes and returns "Cancel" (cancel button, or Escape
	 * through the close option), "OK" (the file appeared) or "TIMEOUT" (timeout milliseconds
	 * passed, 0 meaning no limit).
	 */
	public static String waitForFile(final JFrame parent, String title, String message, String cancel, final File file, final int timeout)
	{
		// The dialog is modal, so it is shown on its own thread below and the calling thread polls
		// for it to end.
		final OptionDialog d = new OptionDialog(parent, title, message, Pane.PLAIN_MESSAGE);
		
		// The cancel argument is only the button text; the result is always the fixed string, so
		// callers can compare it with CANCEL.
		final OptionDialog.Button cb = new Button(cancel, "Cancel");
		// Silent options have no button and are only chosen by closeDialog from the monitor
		// threads.
		final OptionDialog.Option ok = new SilentOption("OK");
		final OptionDialog.Option timeoutOption = new SilentOption("TIMEOUT");

		d.setOptions(new OptionDialog.Button[] { cb });
		d.setInitialOption(cb);
		d.setCloseOption(cb);
		
		final Thread timeoutMonitor = new Thread() {
			public void run()
			{
				// 0 disables the timeout
				if(timeout == 0)
					return;
				
				try
				{
					// The timeout is in milliseconds; an interrupt means the dialog already closed
					// or the file was found, so no TIMEOUT is recorded.
					Thread.sleep(timeout);
				}
				catch(InterruptedException e)
				{
					return;
				}
				
				closeDialog(d, timeoutOption);
			}
		};
		
		// Polls every 100 ms until interrupted. Because closeDialog ignores a hidden dialog, a
		// file that exists before the dialog appears is picked up on a later poll once the dialog
		// is visible.
		final Thread fileMonitor = new Thread() {
			public void run()
			{
				while(true)
				{
					if(file.exists())
					{
						// Stopping the timeout thread first keeps TIMEOUT from replacing OK.
						timeoutMonitor.interrupt();
						closeDialog(d, ok);
					}
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						return;
					}
				}
			}
		};
		
		// setVisible(true) on a modal dialog returns only after it is hidden, so this thread lives
		// exactly as long as the dialog is on screen.
		Thread t = new Thread() {
			public void run()
			{
				// showCentered centers on the owner frame, so a hidden owner gets a plain show
				// without centering.
				if(parent.isVisible())
				{
					d.showCentered();
				}
				else
				{
					d.setVisible(true);
				}
				
				// Once the dialog is gone, both monitors are stopped so neither keeps sleeping or
				// polling.
				timeoutMonitor.interrupt();
				fileMonitor.interrupt();
			}
		};
		
		// Set up the dialog
		t.start();
		
		// Monitor the file
		timeoutMonitor.start();
		fileMonitor.start();
		
		// The 100 ms poll waits for the dialog thread to finish; interrupts are ignored so the
		// result is only read after the dialog has closed.
		while(t.isAlive())
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
		}
		
		// A recorded option wins; otherwise getOption falls back to the cancel button, so the cast
		// always sees a String.
		return (String)d.getOption().getResult();
	}
	
	/**
	 * Same as the full form with OK/Cancel labels and no item list.
	 */
	public static boolean getConfirmation(String title, String message, boolean okIsDefault)
	{
		return getConfirmation(title, message, okIsDefault, true);
	}
	
	public static boolean getConfirmation(String title, String message, boolean okIsDefault, boolean showOKCancel)
	{
		// The cast picks the List overload; a null list makes createList return null, so the
		// scroller stays empty.
		return getConfirmation(title, message, okIsDefault, showOKCancel, (List<Object>)null,null);
	}
	
	/**
	 * Wraps the array with Arrays.asList and uses the List overload.
	 */
	public static <T> boolean getConfirmation(String title, String message, boolean okIsDefault, boolean showOKCancel, T[] items, StringUtils.Formatter<? super T> formatter)
	{
		return getConfirmation(title, message, okIsDefault, showOKCancel, Arrays.asList(items), formatter);
	}
	
	/**
	 * Returns true only when the OK/Yes button was chosen; Cancel/No, Escape or closing the window
	 * all resolve to the cancel button and give false.
	 */
	public static <T> boolean getConfirmation(String title, String message, boolean okIsDefault, boolean showOKCancel, List<T> items, StringUtils.Formatter<? super T> formatter)
	{
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, Pane.QUESTION_MESSAGE);
		
		// showOKCancel picks the button labels: OK/Cancel when true, Yes/No when false.
		OptionDialog.Button ok = new OptionDialog.Button(Translations.get(showOKCancel ? "OK" : "Yes"),null);
		OptionDialog.Button cancel = new OptionDialog.Button(Translations.get(showOKCancel ? "Cancel" : "No"),null);
		// Items are shown for reading only: hideSelection is true, and every item is preselected
		// because the items also act as the defaults.
		JScrollPane scroller = new JScrollPane(createList(d,items, formatter,true, items, true));
		ComponentFactory.setECSScrollbarUI(scroller);
		d.setAdditionalComponent(scroller);
		d.setOptions(new OptionDialog.Button[]{ok, cancel});
		d.setCloseOption(cancel);
		d.setInitialOption(okIsDefault ? ok : cancel);
		
		d.showCentered();
		
		// Buttons are compared by identity because each has a null result.
		boolean confirmed = d.getOption() == ok;
		d.dispose();
		return confirmed;
		
		
	}

	/**
	 * Shows a message with the given component under it and a single OK button that also serves as
	 * the close option; nothing is returned.
	 */
	public static void getConfirmation(String title, String message, JComponent args)
	{
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, Pane.PLAIN_MESSAGE);

		Button ok = new OptionDialog.Button(Translations.get(OK),null);
		d.setAdditionalComponent(args);
		d.setOptions(new OptionDialog.Button[]{ok});
		d.setCloseOption(ok);
		d.setInitialOption(ok);
		// pack after adding the component so the dialog grows to fit it.
		d.pack();
		
		d.showCentered();
		d.dispose();
	}
	
	/**
	 * Every item starts selected and more than one can be chosen.
	 */
	public static <T> T[] getSelection(String title, String message, boolean optionsVisible, boolean okIsDefault, T[] items, StringUtils.Formatter<? super T> formatter)
	{
		return getSelection(title, message, optionsVisible, okIsDefault, items, formatter, items, true);
	}
	
	public static <T> List<T> getSelection(String title, String message, boolean optionsVisible, boolean okIsDefault, List<T> items, StringUtils.Formatter<? super T> formatter)
	{
		return getSelection(title, message, optionsVisible, okIsDefault, items, formatter, items, true);
	}
	
	/**
	 * Returns an array of the same runtime element type as items, or null on cancel; for example a
	 * String[] of three with two selected returns a String[] of length two.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] getSelection(String title, String message, boolean optionsVisible, boolean okIsDefault, T[] items, StringUtils.Formatter<? super T> formatter, T[] defaults, boolean multiselect)
	{
		// The actual call is the List overload; this one only turns the result back into an array.
		List<T> selection = getSelection(title, message, optionsVisible, okIsDefault, Arrays.asList(items), formatter, Arrays.asList(defaults), multiselect);
		if(selection != null)
		{
			T[] array = (T[])Array.newInstance(items.getClass().getComponentType(), selection.size());
			return selection.toArray(array);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns null on cancel. When options are hidden the list is only for display, and confirming
	 * returns all items, whatever the selection. An empty items list leaves the scroller empty,
	 * and confirming with options visible then returns an empty list.
	 */
	public static <T> List<T> getSelection(String title, String message, boolean optionsVisible, boolean okIsDefault, List<T> items, StringUtils.Formatter<? super T> formatter, List<T> defaults, boolean multiselect)
	{
		// With multiselect false only the first entry of defaults is preselected; with multiselect
		// true every item equal to some default is.
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, Pane.QUESTION_MESSAGE);
		
		OptionDialog.Button ok = new OptionDialog.Button(Translations.get("OK"),null);
		OptionDialog.Button cancel = new OptionDialog.Button(Translations.get("Cancel"),null);
		// Hidden options mean a hidden selection: the list draws no highlight and takes the dialog
		// background.
		JList<T> list = createList(d, items, formatter, !optionsVisible, defaults, multiselect);
		JScrollPane scroller = new JScrollPane(list);
		ComponentFactory.setECSScrollbarUI(scroller);
		d.setAdditionalComponent(scroller);
		
		// Remove focus from the list if there are no options
		// Leave it up to the options if there are any
		if(!optionsVisible && list != null)
		{
			// With nothing to select, focus goes to the buttons, so Enter and the arrow keys act
			// on them.
			list.setFocusable(false);
		}
		d.setOptions(new OptionDialog.Button[]{ok, cancel});
		d.setCloseOption(cancel);
		d.setInitialOption(okIsDefault ? ok : cancel);
		
		d.showCentered();
		
		boolean confirmed = d.getOption() == ok;
		d.dispose();
		if(!confirmed)
		{
			return null;
		}
		else
		{
			// getSelectedValuesList returns items in list order, not in the order they were
			// clicked.
			return optionsVisible ? (list != null ? list.getSelectedValuesList() : new Vector<T>()) : items;
		}
	}
	
	/**
	 * Lets the user reorder items in a single-selection list; returns them in the new order as an
	 * array of the items' runtime element type, or null on cancel.
	 */
	public static <T> T[] getSorted(String title, String message, boolean okIsDefault, T[] items, final StringUtils.Formatter<? super T> formatter)
	{
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, Pane.QUESTION_MESSAGE);
		
		OptionDialog.Button ok = new OptionDialog.Button(Translations.get("OK"),null);
		OptionDialog.Button cancel = new OptionDialog.Button(Translations.get("Cancel"),null);
		// Asks the list for its current order through getContent after the dialog closes.
		final ReorderableList<T> list = new ReorderableList<T>(Arrays.asList(items));
		list.setBorder(BorderFactory.createEmptyBorder());
		// Shows up to five rows before scrolling; 3 items give 3 rows, 12 give 5.
		list.setVisibleRowCount(Math.min(items.length, 5));
		if(items.length > 0)
		{
			// The first row is selected so there is a row to work with right away.
			list.setSelectedIndex(0);
		}
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The formatter supplies the text for each row, and the default renderer handles colors
		// and focus.
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(formatter.toString((T) value));
				return this;
			}
		});
		Runnable runnable = new Runnable(){
			public void run()
			{
				list.requestFocusInWindow();
			}
			
		};
		// Focus is requested later rather than now, because the list is not yet in a shown window
		// at this point.
		SwingThreadRunner.invokeDelayed(runnable);
		
		JScrollPane scroller = new JScrollPane(list);
		ComponentFactory.setECSScrollbarUI(scroller);
		d.setAdditionalComponent(scroller);
		
		d.setOptions(new OptionDialog.Button[]{ok, cancel});
		d.setCloseOption(cancel);
		d.setInitialOption(okIsDefault ? ok : cancel);
		
		d.showCentered();
		
		boolean confirmed = d.getOption() == ok;
		d.dispose();
		if(!confirmed)
		{
			return null;
		}
		else
		{
			// Only the order is read, on confirm; on cancel the reordered list is dropped.
			List<T> content = list.getContent();
			@SuppressWarnings("unchecked")
			T[] copy = (T[])Array.newInstance(items.getClass().getComponentType(), content.size());
		
			return content.toArray(copy);
		}
	}
	
	/**
	 * Returns null for a null or empty item list, so callers must allow a null list. defaults must
	 * not be null when there are items.
	 */
	private static <T> JList<T> createList(OptionDialog dialog, List<T> items, final StringUtils.Formatter<? super T> formatter, boolean hideSelection, List<T> defaults, boolean multiselect)
	{
		if(items == null || items.isEmpty())
		{
			return null;
		}
		
		// The JList works on a Vector copy of items, so changes to the caller's list later do not
		// reach it.
		JList<T> list = new JList<T>(new Vector<T>(items));
		
		if(!multiselect)
		{
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// setSelectedValue with true also scrolls the default into view.
			if(!defaults.isEmpty())
				list.setSelectedValue(defaults.get(0), true);
		}
		else
		{
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			list.clearSelection();
			int index = 0;
			// The index counts positions in items, which match list rows because the Vector copy
			// keeps their order. Equal duplicates in items are all selected.
			for(Object o : items)
			{
				if(defaults.contains(o))
				{
					list.addSelectionInterval(index, index);
					list.ensureIndexIsVisible(index);
				}
				index++;
			}
		}
		list.setBorder(BorderFactory.createEmptyBorder());
		// Caps the visible height at five rows, as in getSorted.
		list.setVisibleRowCount(Math.min(items.size(), 5));
		if(hideSelection)
		{
			// Taking the dialog background makes the list look like plain text rather than an
			// input.
			list.setBackground(dialog.getBackground());
			list.setCellRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
				{
					// Passing false for isSelected and cellHasFocus draws every row unselected,
					// whatever the selection model holds.
					super.getListCellRendererComponent(list, value, index, false, false);
					setText(formatter.toString((T) value));
					return this;
				}
			});
			
		}
		else
		{
			list.setCellRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
				{
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					setText(formatter.toString((T) value));
					return this;
				}
			});
		}
		return list;
	}
	
	/**
	 * defaultOption must be exactly YES, NO or CANCEL (untranslated) because setInitialOption
	 * needs an option. Escape or closing the window gives CANCEL through the close option.
	 */
	public static String getYesNoCancel(String title, String message, String defaultOption)
	{
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, Pane.QUESTION_MESSAGE);
		OptionDialog.Button yes = new OptionDialog.Button(Translations.get(OptionDialog.YES),null);
		OptionDialog.Button no = new OptionDialog.Button(Translations.get(OptionDialog.NO),null);
		OptionDialog.Button cancel = new OptionDialog.Button(Translations.get(OptionDialog.CANCEL),null);
		OptionDialog.Option defOpt = null;
		// Matches against the untranslated constants, while the buttons show the translated text.
		if(OptionDialog.YES.equals(defaultOption))
			defOpt = yes;
		if(OptionDialog.NO.equals(defaultOption))
			defOpt = no;
		if(OptionDialog.CANCEL.equals(defaultOption))
			defOpt = cancel;

		d.setOptions(new OptionDialog.Button[]{yes, no, cancel});
		d.setCloseOption(cancel);
		d.setInitialOption(defOpt);
		
		d.showCentered();
		
		String returnString = null;
		
		// Returns the untranslated constant of the chosen button, so callers compare with YES, NO
		// and CANCEL.
		if(d.getOption() == yes)
			returnString = OptionDialog.YES;
		if(d.getOption() == no)
			returnString = OptionDialog.NO;
		if(d.getOption() == cancel)
			returnString = OptionDialog.CANCEL;

		d.dispose();
		return returnString;
	}
	
	/**
	 * Returns true only for OK; Cancel, Escape or closing the window give false. The extra
	 * component is optional.
	 */
	public static boolean getOkCancel(String title, String message, boolean okIsDefault, JComponent additionalComponent)
	{
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, Pane.QUESTION_MESSAGE);
		
		OptionDialog.Button ok = new OptionDialog.Button(Translations.get("OK"),null);
		OptionDialog.Button cancel = new OptionDialog.Button(Translations.get("Cancel"),null);
		Option opt = okIsDefault ? ok : cancel;

		d.setOptions(new OptionDialog.Button[]{ok, cancel});
		d.setCloseOption(cancel);
		d.setInitialOption(opt);
		
		if(additionalComponent != null)
			d.setAdditionalComponent(additionalComponent);
		
		// pack again so an extra component added after setOptions is laid out.
		d.pack();
		d.showCentered();
		
		Option option = d.getOption();
				
		d.dispose();
		return option == ok;
	}
	
	/**
	 * Shows the confirmation dialog, but only if the preference value has not been set to false. If so,
	 * this method will always return true without showing any dialog. The user has the option to have
	 * the dialog not appear again. 
	 *
	 */
	public static boolean getOkCancelRememberChoice(final String title, final String message,final boolean defaultOK, final String preferenceValue) {
		// A runtime parameter whose text is "false" means the user earlier chose not to be asked
		// again.
		final Object checkValue = Application.instance().getRuntimeParameter(preferenceValue);
		// When skipped, the method returns true, as if the user had confirmed.
		if (checkValue != null && checkValue.toString().equals("false")) return true;
		JCheckBox showAgainCheck = new JCheckBox(Translations.get("text.optiondialog.do.not.showagain"));
		boolean confirm;
		confirm = OptionDialog.getOkCancel(title, message, defaultOK, showAgainCheck);	
		// The checkbox counts whichever button was pressed, so the preference is saved on Cancel
		// too.
		if (showAgainCheck.isSelected()) {
			try {
				// Saving the setting on the server is what turns later prompts off; a failure is
				// only logged, and the dialog's answer is still returned.
				ServerApi.getClient().setUserProfileSetting(preferenceValue, Boolean.FALSE);
			} catch (CommandException e) {
				log.error(e.getMessage(), e);
			}
		}
		return confirm;
	}
	

	/**
	 * Same remember-choice logic as getOkCancelRememberChoice, for a message that has only an OK
	 * button.
	 */
	public static void getConfirmationRememberChoice(final String title, final String message,final String preferenceValue) {
		final Object checkValue = Application.instance().getRuntimeParameter(preferenceValue);
		if (checkValue != null && checkValue.toString().equals("false")) return;
		JCheckBox showAgainCheck = new JCheckBox(Translations.get("text.optiondialog.do.not.showagain"));
		getConfirmation(title, message,showAgainCheck);
		if (showAgainCheck.isSelected()) {
			try {
				ServerApi.getClient().setUserProfileSetting(preferenceValue, Boolean.FALSE);
			} catch (CommandException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * messageType is one of the JOptionPane message type constants and sets the pane's icon and
	 * style; OK is both the initial option and the close option.
	 */
	private static void showMessage(String title, String message, int messageType)
	{
		OptionDialog d = new OptionDialog(Application.instance().getDesktop(), title, message, messageType);
		OptionDialog.Button ok = new OptionDialog.Button(Translations.get("OK"),null);
		
		d.setOptions(new OptionDialog.Button[]{ok});
		
		d.setCloseOption(ok);
		d.setInitialOption(ok);
		
		d.showCentered();
		d.dispose();
	}
	
	public static void showMessage(String title, String message)
	{
		showMessage(title, message, Pane.PLAIN_MESSAGE);
	}
	
	public static void showInfo(String title, String message)
	{
		showMessage(title, message, Pane.INFORMATION_MESSAGE);
	}
	
	public static void showWarning(String title, String message)
	{
		showMessage(title, message, Pane.WARNING_MESSAGE);
	}
	
	public static void showError(String title, String message)
	{
		showMessage(title, message, Pane.ERROR_MESSAGE);
	}
	
	/**
	 * Something the dialog can return as the user's choice. The display is what the pane shows and
	 * is compared by identity in getOption. The result is what callers read, and attach/detach
	 * bracket each time the dialog is shown.
	 */
	public static interface Option
	{
		Object getDisplay();
		Object getResult();
		void attach(OptionDialog d);
		void detach(OptionDialog d);
	}
	
	/**
	 * An option with no component; attach and detach do nothing, so it can only be chosen through
	 * setOption, as waitForFile does.
	 */
	public static class SilentOption implements Option
	{
		private Object result;
		
		public SilentOption()
		{
		}
		
		public SilentOption(Object result)
		{
			this.result = result;
		}
		
		@Override
		public Object getDisplay()
		{
			return "";
		}
		
		@Override
		public Object getResult()
		{
			return result;
		}

		@Override
		public void attach( OptionDialog d )
		{
		}

		@Override
		public void detach( OptionDialog d )
		{
		}
	}
	
	/**
	 * A button that is its own display, so the pane lays out the button itself and a click records
	 * it as the choice.
	 */
	static public class Button extends JButton implements Option
	{
		/**
		 * May be null; the helpers that pass null compare buttons by identity instead.
		 */
		private final Object result;
		private ActionListener listener;
		
		public Button(Object result)
		{
			this.result = result;
		}
		
		public Button(String text, Object result)
		{
			super(text);
			this.result = result;
		}
		
		public Button(Action a, Object result) {
			super(a);
			this.result = result;
		}
		
		public Button(Icon icon, Object result) {
			super(icon);
			this.result = result;
		}
		
		public Button(String text, Icon icon, Object result) {
			super(text, icon);
			this.result = result;
		}

		/**
		 * Returning itself lets getOption match the pane's value to this button by identity.
		 */
		@Override
		public Object getDisplay()
		{
			return this;
		}

		@Override
		public Object getResult()
		{
			return result;
		}
		
		/**
		 * Called on each show; the listener is built once and then added and removed on each
		 * show/hide, so it is registered at most once at a time.
		 */
		public void attach(final OptionDialog d)
		{
			if(listener == null)
			{
				listener = new ActionListener()
				{
					@Override
					public void actionPerformed( ActionEvent e )
					{
						// Records the choice before hiding, so getOption returns it even if the
						// pane's value is never set.
						d.setOption(Button.this);
						d.setVisible(false);
					}
				};
			}
			addActionListener(listener);
			// Binds Enter, on the focused button, to the "pressed" and "released" action keys of
			// the standard button UI, so Enter triggers the button.
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),"pressed");
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
		}
		
		/**
		 * Removing the same listener instance undoes the addActionListener in attach.
		 */
		public void detach(final OptionDialog d)
		{
			removeActionListener(listener);
		}
		
	}
	
	
	/**
	 * The pane is the only content of the dialog and holds the message, the buttons and the extra
	 * component.
	 */
	private final Pane optionPane;
	/**
	 * Kept in the order given to setOptions; read by getOption and by setVisible for
	 * attach/detach.
	 */
	private final Vector<Option> options = new Vector<Option>();
	/**
	 * Choice recorded by a button click or by closeDialog. When set, it wins over the pane's
	 * value.
	 */
	private Option option = null;
	/**
	 * Returned by getOption when nothing was recorded and the pane's value matches no option, as
	 * after Escape.
	 */
	private Option closeOption = null;
	
	/**
	 * getFrameForComponent finds the Frame that holds parent, so any component can be passed.
	 */
	public OptionDialog(Component parent, String title, String message, int messageType) throws HeadlessException
	{
		this(JOptionPane.getFrameForComponent(parent), title, message, messageType);
	}
	
	/**
	 * Modal dialog; every helper relies on setVisible(true) blocking until the dialog is hidden.
	 */
	public OptionDialog(final Frame parent, String title, String message, int messageType) throws HeadlessException {
		super(parent, title, true);
		// Right and Left arrow keys are added to the existing Tab and Shift-Tab traversal keys, so
		// arrows move focus between the buttons.
		HashSet<AWTKeyStroke> keys = new HashSet<AWTKeyStroke>();
		keys.addAll(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		keys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);
		keys = new HashSet<AWTKeyStroke>();
		keys.addAll(getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		keys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0));
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keys);

		
		// The message type picks the pane's icon; the option buttons are set later through
		// setOptions.
		optionPane = new Pane(message, messageType);
		
		//Make this dialog display it.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(optionPane);
	
		//handle escape key presses

        optionPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
        						KeyEvent.VK_ESCAPE, 0), "closed");
        
		// Escape is bound for the whole pane, so it works whichever child has focus; it hides the
		// dialog without recording an option, so getOption falls back.
		Action shutdownAction = new AbstractAction(){
			public void actionPerformed( ActionEvent e )
			{
				optionPane.setVisible(false);
				OptionDialog.this.setVisible(false);
			}	
		};
		optionPane.getActionMap().put("closed", shutdownAction);
	}
	
	/**
	 * Generic form: stores the options and gives them to the pane, leaving button sizes as they
	 * are.
	 */
	public void setOptions(Option[] options)
	{
		set(options);
		optionPane.setOptions(options);
		pack();
	}
	
	/**
	 * Replaces the stored list with the new options in the order given.
	 */
	private void set(Option[] options)
	{
		this.options.clear();
		Object[] displays = new Object[options.length];
		for(int i = 0; i < options.length; i++)
		{
			displays[i] = options[i].getDisplay();
			this.options.add(options[i]);
		}
	}
	
	/**
	 * Every button gets the same preferred size, the largest width and height found; buttons of
	 * 60x25 and 80x23 both become 80x25.
	 */
	public void setOptions(Button[] options)
	{
		set(options);
		
		// Starts at zero, so an empty array leaves nothing to resize.
		Dimension maxPrefSize = new Dimension(0,0);
		for(Button option : options)
		{
			Dimension prefSize = option.getPreferredSize();
			maxPrefSize.width = Math.max(maxPrefSize.width, prefSize.width);
			maxPrefSize.height = Math.max(maxPrefSize.height, prefSize.height);
		}
		for(Button option : options)
		{
			option.setPreferredSize(maxPrefSize);
		}
		
		optionPane.setOptions(options);
		pack();	
	}
	
	public void setOption(Option option)
	{
		this.option = option;
	}
	
	public void setCloseOption(Option closeOption)
	{
		this.closeOption = closeOption;
	}
	
	/**
	 * Sets which option's display the pane focuses first when shown; the option must not be null.
	 */
	public void setInitialOption(Option closeOption)
	{
		optionPane.setInitialValue(closeOption.getDisplay());
	}
	
	/**
	 * Precedence: a recorded option, then the option whose display is identical to the pane's
	 * value, then closeOption.
	 */
	public Option getOption()
	{
		if(option != null)
		{
			return option;
		}
		else
		{
			// The value is compared by identity with each display, so only the exact objects
			// passed to setOptions match.
			Object value = optionPane.getValue();
			for(int i = 0; i < options.size(); i++)
			{
				Option option = options.elementAt(i);
				if(option.getDisplay() == value)
				{
					return option;
				}
			}
			return closeOption;
		}
	}
	
	/**
	 * The owner is always a Frame, since both constructors pass a Frame to the dialog.
	 */
	public void showCentered()
	{
		GuiTools.center((Frame)getParent(), this);
		setVisible(true);
	}
	
	/**
	 * Only this path attaches options; showing the dialog any other way would leave its buttons
	 * without listeners.
	 */
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			for(int i = 0; i < options.size(); i++)
			{
				Option option = options.elementAt(i);
				option.attach(this);
			}
		
			// Focus moves to the initial option before the dialog appears.
			optionPane.selectInitialValue();
			
			try
			{
				// Shows the dialog on the Swing event thread and waits; since the dialog is modal,
				// the wait lasts until it is hidden.
				SwingThreadRunner.invokeAndWait(() -> OptionDialog.super.setVisible(true));
			}
			catch(Exception e)
			{
				// A failure to show is only logged, so the caller goes on to read getOption, which
				// falls back to closeOption.
				log.error(e.getMessage(), e);
			}
		}
		else
		{
			// Detaching on hide lets the next show attach the listeners again without registering
			// them twice.
			for(int i = 0; i < options.size(); i++)
			{
				Option option = options.elementAt(i);
				option.detach(this);
			}
			
			super.setVisible(false);
		}	
	}
	
	public void setAdditionalComponent(JComponent component)
	{
		optionPane.setAdditionalComponent(component);
	}
	
	/**
	 * The extra component is cleared first, which fires the pane's change event, so the pane no
	 * longer holds the caller's component after the dialog closes.
	 */
	public void dispose()
	{
		optionPane.setAdditionalComponent(null);
		super.dispose();
	}
}
