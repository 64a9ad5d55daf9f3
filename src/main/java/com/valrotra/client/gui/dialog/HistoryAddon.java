/*
 * Attaches a history and auto-suggest dropdown to an editor component. Typing, clicking or
 * pressing the arrow keys fills a value array, either from FieldHistoryStore or, when the
 * autoSuggestEnabled parameter is true, from a server query. The values appear in a JList inside a
 * Swing Popup placed below the editor or a layout component, and focus loss, Enter and list clicks
 * store the current text or valid value back into the store. The popup state is kept in popup and
 * popupList, which hidePopup nulls together, so code that touches the list checks one of them
 * first. Server queries go through a debounce thread and a LoadCommand that posts its UI updates
 * back to the Swing thread, and selections are reported to one direct HistoryEntryListener plus
 * any registered ones.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.fields.CheckboxSelectionListField;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.IdentityHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Each instance is bound to one editor component; uninstallListeners removes the listeners and key
 * bindings that the constructors put on that editor.
 */
public class HistoryAddon
{

	private AncestorListener ancestorListener;
	private FocusListener focusListener;
	private MouseListener mouseListener;
	private KeyListener keyListener;
	/**
	 * Set only by the JTextField constructor; uninstallListeners uses a non-null value to know
	 * there is an Enter listener to remove.
	 */
	private ActionListener actionListener = null;

	/**
	 * Reused while its thread is alive so that keystrokes only reset its timer; a new thread is
	 * started once the previous one has ended.
	 */
	QuickValueChangeDelayHandler quickValueChangeDelayHandler = null;

	private static Logger log = Logger.getLogger( HistoryAddon.class );
	/**
	 * Used as an identity set of the objects returned by the server, so the renderer tints exactly
	 * those instances and not history entries that merely compare equal.
	 */
	private IdentityHashMap<ValidValueObject, Object> serverSideValues = new IdentityHashMap<>();

	private JComponent editorComponent; // textfield
	private JComponent layoutComponent = null;

	private SettableTextField textField;
	private HistoryEntryListener historyEntryListener;

	private Popup popup;
	private JList popupList;

	private AttributeKey key;
	private String historyContext;
	private String historyLanguage;
	private IParameterProvider attributeParameter;
	/**
	 * Held weakly so the addon does not keep the provider alive; once it is cleared, makePopupList
	 * falls back to the editor's background.
	 */
	private WeakReference<IInputUISettingsProvider> uiSettingsProvider;
	/**
	 * Current popup contents; starts as an empty array, and readers still guard against null
	 * because setValues stores whatever the store lookup returns.
	 */
	private Object[] values = new Object[0];

	private EventListenerList historyEntryListenerList = new EventListenerList();
	private JScrollPane popupListScroller;

	private boolean isEnabled = true;

	/**
	 * When true, a click in the list or Enter with the popup open also fires the text field's
	 * action event, as if the user had pressed Enter in the field.
	 */
	private boolean propergateListToTexfieldAction = false;
	private boolean storeOnlyValidValueObjects = false;
	private boolean beginWithComponent = false;
	private boolean editTextOnSelect = true;
	/**
	 * Set by arrow-key navigation and cleared by hidePopup, so acceptSelectedObject only stores a
	 * value the user actually moved to in the open popup.
	 */
	private boolean chooseFromPopup = false;

	/**
	 * Supplies the dialog and optional selected handle that are passed to the server with
	 * auto-suggest queries.
	 */
	private IDialogInfo autoCompleteInfo = null;

	/**
	 * Debounces auto-suggest queries: the FillAutoSuggest command runs only after 250 ms pass with
	 * no keystroke, and the thread ends once a query completes without a new keystroke arriving
	 * during it.
	 */
	private class QuickValueChangeDelayHandler extends Thread
	{
		volatile boolean valueChanged;
		public QuickValueChangeDelayHandler(){
		}

		@Override
		public void run()
		{
			while (true)
			{
				if ( log.isDebugEnabled() )
				{
					log.debug( "run QuickValueChangeDelayHandler" );
				}
				// The flag is cleared before sleeping, so any keyPressed call during the sleep is
				// seen afterwards and restarts the wait instead of querying.
				valueChanged = false;
				try
				{
					Thread.sleep( 250 );
				} catch (InterruptedException e)
				{
					// An interrupt is only logged; the loop continues and checks the flag as if
					// the sleep had finished.
					log.error( e.getMessage(), e );
				}
				if (!valueChanged)
				{
					// The command carries a LoadCommand, whose performAction fetches the server
					// values and refreshes the popup.
					CommandKey key = CommandKey.getInstance( "FillAutoSuggest", "", "", "" );
					String display = Translations.get("command.FillAutoSuggest.display");
					Command fillAutoSuggest = new Command( key, display, new LoadCommand() );
					fillAutoSuggest.getConfiguration().setDescription( Translations.get("command.FillAutoSuggest.display") );
					fillAutoSuggest.getAction().updateDisplay( fillAutoSuggest.getConfiguration(), Application.instance().getGuiManager().getDefaultFont() );

					// Without autoCompleteInfo the command has no source handles and no dialog
					// parameter.
					if ( autoCompleteInfo != null )
					{
						if ( autoCompleteInfo.getSelectedHandle() != null )
						{
							fillAutoSuggest.getParameter().setSourceHandles( new EntitySelection( autoCompleteInfo.getSelectedHandle() ) );
						}
						fillAutoSuggest.getParameter().setParameter( "dialog", autoCompleteInfo.getDialog() );
					}

					try
					{
						fillAutoSuggest.execute().getValue();
					} catch (AbortException e)
					{
						log.error( e.getMessage(), e );
					} catch (FailedException e)
					{
						log.error( e.getMessage(), e );
					}
					// If a key was pressed while the query ran, the loop goes round again and
					// issues a fresh query for the newer text.
					if (!valueChanged)
					{
						break;
					}
				}
			}
		}

		/**
		 * Called from the key listener on the Swing thread; the volatile flag makes the write
		 * visible to the sleeping thread.
		 */
		public void keyPressed()
		{
			valueChanged = true;
		}
	}

	/**
	 * Same as the general constructor, and also stores the history value and closes the popup when
	 * the field fires its Enter action.
	 */
	public HistoryAddon( JTextField editorComponent, AttributeKey key, SettableTextField field, String historyContext, String historyLanguage,
			IParameterProvider attributeParameter )
	{
		this((JComponent )editorComponent, key, field, historyContext, historyLanguage,attributeParameter );

		initStorageOnEnter( editorComponent );

	}

	private void initStorageOnEnter( JTextField editorComponent )
	{
		actionListener = new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Refreshes the values before the popup closes, then saves the current text, in
				// that order.
				lookHistoryUpIfEnabled();

				hidePopup( false );

				fieldHistoryStoreStoreValue();
			}
		};
		editorComponent.addActionListener(actionListener);
	}

	/**
	 * Stores the configuration, then installs the focus, mouse, key and ancestor handling on the
	 * editor; it installs no Enter action listener.
	 */
	public HistoryAddon( JComponent editorComponent, AttributeKey key, SettableTextField field, 
			String historyContext, String historyLanguage, IParameterProvider attributeParameter )
	{
		this.textField = field;
		this.editorComponent = editorComponent;

		this.key = key;
		this.historyContext = historyContext;
		this.historyLanguage = historyLanguage;
		this.attributeParameter = attributeParameter;

		initAutoComplete();

		installAncestorListener();
	}

	/**
	 * Installs the focus, mouse and key handling that opens, navigates and closes the popup and
	 * decides when a value is stored.
	 */
	private void initAutoComplete()
	{
		focusListener = new FocusAdapter(){

			@Override
			public void focusLost(FocusEvent e)
			{

				lookHistoryUpIfEnabled();

				// When focus moves to a component that contains the editor, the popup stays open
				// and nothing is stored.
				Component oppositeComponent = e.getOppositeComponent();
				if ( oppositeComponent != null && oppositeComponent instanceof JComponent && 
						((JComponent )oppositeComponent).isAncestorOf( editorComponent ) )
				{
					return;
				}
				hidePopup( false );

				fieldHistoryStoreStoreValue();
			}
		};

		editorComponent.addFocusListener( focusListener );

		mouseListener = new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Buttons other than the primary one only close the popup.
				if (e.getButton() > 1)
				{
					hidePopup( false );
					return;
				}
				lookHistoryUpIfEnabled();

				// A primary click toggles the popup, and it opens only when the field is editable
				// and history is enabled.
				if (isVisible())
				{
					hidePopup( false );
				} else if ( textField.isEditable() && isEnabled )
				{
					showPopup();
				}
			}
		};

		editorComponent.addMouseListener( mouseListener );

		// The existing bindings are read before they are replaced, so the new actions can still
		// delegate to the editor's original down, up and delete behaviour.
		final Object down_action = editorComponent.getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ) );
		final Object up_action = editorComponent.getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ) );
		final Object delete_action = editorComponent.getInputMap().get( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) );

		AbstractAction historyDown = new AbstractAction("history_down"){

			// Swing dispatches a bound action only when isEnabled is true, so the arrow keys stay
			// handled while history is on or the popup is open.
			@Override   
			public boolean isEnabled()
			{
				return HistoryAddon.this.isEnabled || HistoryAddon.this.isVisible();
			}
			@Override
			public void actionPerformed(ActionEvent e)
			{
				lookHistoryUpIfEnabled();
				// Runs the original arrow action only when history is disabled; otherwise the key
				// moves the list selection.
				performKeyActionIfEnabled( down_action, e );
				if ( isVisible() )
					HistoryAddon.this.moveSelectionDown();
			}
		};

		AbstractAction historyUp = new AbstractAction("history_up"){
			@Override	
			public boolean isEnabled()
			{
				return HistoryAddon.this.isEnabled || HistoryAddon.this.isVisible();
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				lookHistoryUpIfEnabled();

				performKeyActionIfEnabled( up_action, e );
				if ( isVisible() )
					HistoryAddon.this.moveSelectionUp();
			}

		};

		// Always enabled, because it must fall back to the normal delete key behaviour when no
		// history entry is selected.
		AbstractAction historyDelete = new AbstractAction("history_delete"){
			@Override	
			public boolean isEnabled()
			{
				return true;
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				lookHistoryUpIfEnabled();
				// Deletes a history entry only when the popup is open and a row is selected; with
				// no selected row, or with the popup closed, the original delete action runs.
				if ( isEnabled && isVisible() )
				{
					if ( popupList != null && popupList.getSelectedIndex() < 0 )
					{
						HistoryAddon.this.performKeyAction( delete_action, e );
					} else
					{
						HistoryAddon.this.deleteSelection();
					}
				} else
					HistoryAddon.this.performKeyAction( delete_action, e );
			}
		};

		// The action names double as the map keys, and uninstallListeners removes them by the same
		// literal strings.
		editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), historyDown.getValue( Action.NAME ) );

		editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), historyUp.getValue( Action.NAME ) );

		editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), historyDelete.getValue( Action.NAME ) );

		editorComponent.getActionMap().put( historyDown.getValue( Action.NAME ), historyDown );

		editorComponent.getActionMap().put( historyUp.getValue( Action.NAME ), historyUp );

		editorComponent.getActionMap().put( historyDelete.getValue( Action.NAME ), historyDelete );

		// The key-release handler refreshes the values, handles control keys, then updates the
		// popup and starts auto-suggest queries for text keys.
		keyListener = new KeyAdapter(){
			public void keyReleased(KeyEvent e)
			{
				lookHistoryUpIfEnabled();

				if ( !textField.isEditable() )
				{
					return;
				}
				// LEFT and RIGHT fall through into the UP/DOWN return after moving focus, and
				// BACK_SPACE falls through to default so the popup is still refreshed after it.
				switch ( e.getKeyCode() )
				{
				case KeyEvent.VK_ENTER:
					// Enter does something only while the popup is open: it closes the popup,
					// refocuses the editor and may re-fire the field's action. This requires the
					// editor to be a JTextField.
					if (popup != null)
					{
						hidePopup( true );
						if ( editorComponent.hasFocus() || propergateListToTexfieldAction )
						{
							((JTextField )editorComponent).postActionEvent();
						}
					}
					return;
				case KeyEvent.VK_ESCAPE:
					hidePopup( true );
					return;
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_RIGHT:
					transferFocusToEditor();
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
					return;
				// Moving focus back clears the list selection, so the list selection listener does
				// not overwrite the text being edited.
				case KeyEvent.VK_BACK_SPACE:
					transferFocusToEditor();
				default:
					break;
				}
				if ( !isEnabled )
				{
					return;
				}
				if (!isVisible())
				{
					showPopup();
				}
				if ( popupList != null )
				{
					setListValues();
				}

				// Queries start only for non-empty text; with auto-suggest off or an empty field,
				// the popup closes when there is nothing to show.
				boolean autoSuggest = getParameter( "autoSuggestEnabled", false );
				int textLength = textField.getText().length();

				if ( (autoSuggest && textLength > 0) )
				{
					// isAlive guards against reusing a thread that has already finished, because a
					// Thread cannot be started twice.
					if(quickValueChangeDelayHandler != null && quickValueChangeDelayHandler.isAlive())
					{
						quickValueChangeDelayHandler.keyPressed();
					}else
						{
						quickValueChangeDelayHandler = new QuickValueChangeDelayHandler();
						quickValueChangeDelayHandler.start();
						}
				} else
				{
					if(getValues() == null || getValues().length == 0)
					{
						hidePopup( true );
					}
				}
			}

			// Clears the list selection so the next arrow press starts again from the editor's
			// text.
			private void transferFocusToEditor()
			{
				editorComponent.requestFocusInWindow();
				if (popupList != null)
					popupList.getSelectionModel().clearSelection();
			}
		};

		editorComponent.addKeyListener( keyListener );
	}

	/**
	 * Replaces the list data at once and schedules a full repaint, so rows that shrank or grew are
	 * redrawn in the open popup.
	 */
	private void setListValues()
	{
		popupList.setListData( getValues() );
		SwingThreadRunner.invokeDelayed(new Runnable(){

			@Override
			public void run()
			{
				// The popup may close before the delayed task runs, because hidePopup nulls
				// popupList, so the task returns without touching a list that is gone.
				if ( popupList == null )
					return;

				if ( popupListScroller == null )
					return;

				popupList.invalidate();
				popupListScroller.invalidate();
				popupListScroller.repaint();
				popupList.repaint();
				popupList.paintImmediately( popupList.getBounds() );
			}
		});
	}

	/**
	 * All history lookups are gated by the enabled flag, so a disabled addon leaves values as they
	 * were.
	 */
	private void lookHistoryUpIfEnabled()
	{
		if ( isEnabled )
			fieldHistoryStoreLookUp();
	}

	/**
	 * Any change to the editor's ancestry closes the popup, because the popup sits at fixed screen
	 * coordinates taken in showPopup.
	 */
	private void installAncestorListener()
	{
		ancestorListener = new AncestorListener(){
			@Override
			public void ancestorAdded(AncestorEvent event)
			{
				hidePopupIfVisible( false );
			}

			@Override
			public void ancestorRemoved(AncestorEvent event)
			{
				hidePopupIfVisible( false );
			}

			@Override
			public void ancestorMoved(AncestorEvent event)
			{
				// Hides on a move only when the event comes from a component other than the editor
				// itself.
				if ( event.getSource() != editorComponent && isVisible() )
				{
					hidePopup( false );
				}
			}
		};

		editorComponent.addAncestorListener( ancestorListener );
	}

	/**
	 * Removes the editor listeners added by the constructors.
	 */
	public void uninstallListeners(){
		editorComponent.removeAncestorListener( ancestorListener );
		editorComponent.removeMouseListener( mouseListener );
		editorComponent.removeFocusListener( focusListener );
		editorComponent.removeKeyListener( keyListener );

		// Putting null removes the entries, so key lookups fall back to the parent input and
		// action maps.
		editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), null );
		editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), null );
		editorComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), null );

		editorComponent.getActionMap().put( "history_down", null );

		editorComponent.getActionMap().put( "history_up", null );

		editorComponent.getActionMap().put( "history_delete", null );

		if( actionListener != null )
		{
			((JTextField )editorComponent).removeActionListener(actionListener );
		}
	}

	/**
	 * Nothing is stored while disabled or for empty text. In valid-value mode the listener's
	 * ValidValueObject is stored and a null one is skipped, while without a listener the plain
	 * text is stored.
	 */
	private void fieldHistoryStoreStoreValue()
	{
		if ( !isEnabled || textField.getText().isEmpty()) return;
		if( storeOnlyValidValueObjects && historyEntryListener != null){
			ValidValueObject vvo = historyEntryListener.getValidValueObject();
			if( vvo == null ) return;
			FieldHistoryStore instance = FieldHistoryStore.getInstance();
			instance.storeAttributeValue( key, vvo, historyContext, historyLanguage );
		}else {
			FieldHistoryStore.getInstance().storeAttributeValue( key, textField.getText(), historyContext, historyLanguage );
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so a value such as "yes" reads
	 * as false.
	 */
	private boolean getParameter( String name, boolean defaultValue )
	{
		String parameter = getParameter( name, String.valueOf( defaultValue ) );
		return Boolean.parseBoolean( parameter );
	}

	/**
	 * Without a parameter provider every lookup returns the given default.
	 */
	private String getParameter( String name, String defaultValue )
	{
		if ( attributeParameter == null )
			return defaultValue;

		return attributeParameter.getParameter( name, defaultValue );
	}

	/**
	 * Looks the original binding name up in the editor's action map and runs it; a missing name or
	 * action is ignored.
	 */
	private void performKeyAction( Object action, ActionEvent e )
	{
		if ( action != null )
		{
			Action a = editorComponent.getActionMap().get( action );
			if ( a != null )
				a.actionPerformed( e );
		}
	}

	/**
	 * Delegates to the original action only when history is disabled; when enabled it does
	 * nothing, and the caller moves the popup selection instead.
	 */
	private void performKeyActionIfEnabled( final Object down_action, ActionEvent e )
	{
		if ( !isEnabled )
		{
			performKeyAction( down_action, e );
			return;
		}
		
	}

	/**
	 * Opens the popup if needed and moves the selection up, wrapping to the last row.
	 */
	private void moveSelectionUp()
	{
		if ( !isEnabled )
			return;

		chooseFromPopup = true;
		if (popup == null)
		{
			showPopup();
		}

		if (popupList.getModel().getSize() == 0)
			return;

		// With no selection, or at the top row, the selection wraps to the last row; for example,
		// with 5 rows and index -1 or 0 it selects index 4.
		if (popupList.getSelectedIndex() == 0 || popupList.getSelectedIndex() < 1)
		{
			popupList.setSelectedIndex( popupList.getModel().getSize() - 1 );
		} else
		{
			popupList.setSelectedIndex( popupList.getSelectedIndex() - 1 );
		}
		popupList.ensureIndexIsVisible( popupList.getSelectedIndex() );
	}

	/**
	 * Removes the selected entry from the history store, reloads all entries for the key with an
	 * empty filter, and shows them.
	 */
	private void deleteSelection()
	{
		if ( !isEnabled )
			return;

		if (popup == null)
			return;

		if (popupList.getModel().getSize() == 0 || popupList.getSelectedIndex() < 0)
		{
		} else
		{
			String s = popupList.getSelectedValue().toString();
			FieldHistoryStore.getInstance().removeAttributeValue( key, s, historyContext, historyLanguage );
			fieldHistoryStoreLookUp( "" );
			setListValues();
		}

		// The text is cleared and listeners get a null selection even when no row was selected and
		// nothing was removed.
		if ( textField != null && editTextOnSelect )
		{
			textField.setValidValueText( new ValidValueObject( "", "" ) );
		}
		
		if ( historyEntryListener != null )
		{
			historyEntryListener.selectHistoryValue( null );
		}
		this.fireSelectHistoryValue( null );
	}

	/**
	 * Opens the popup if needed and moves the selection down, wrapping to the first row.
	 */
	private void moveSelectionDown()
	{
		if ( !isEnabled )
			return;

		chooseFromPopup = true;
		if (popup == null)
		{
			showPopup();
		}

		if (popupList.getModel().getSize() == 0)
			return;

		// The last row wraps to 0, and no selection (-1) also becomes 0 through the +1 branch;
		// with 3 rows the order is -1, 0, 1, 2, 0.
		if (popupList.getSelectedIndex() == popupList.getModel().getSize() - 1)
		{
			popupList.setSelectedIndex( 0 );
		} else
		{
			popupList.setSelectedIndex( popupList.getSelectedIndex() + 1 );
		}
		popupList.ensureIndexIsVisible( popupList.getSelectedIndex() );
	}

	/**
	 * Show the popup
	 */
	private void showPopup()
	{
		// The popup is built only for a showing, enabled and focused editor with at least one
		// value; each failing guard closes any existing popup.
		if ( !editorComponent.isShowing() )
		{
			hidePopup( false );
			return;
		}
		// no popup while the editor component is disabled
		if( !editorComponent.isEnabled() )
		{
			hidePopup( false );
			return;
		}

		// Without auto-suggest an existing popup is always closed first, so it is rebuilt with
		// fresh values and position on each call.
		if(!getParameter( "autoSuggestEnabled", false ))
		{
			hidePopup( false );
			if(getValues() == null || getValues().length == 0)
			{
				return;
			}
		} else
		{
			// With auto-suggest an open popup is refreshed in place, and reselecting the same
			// value scrolls it back into view.
			if(popup != null)
			{
				setListValues();
				Object selectedValue = popupList.getSelectedValue();
				if ( selectedValue != null )
				{
					popupList.setSelectedValue( selectedValue, true );
				}
				return;
			}
		}

		if (getValues().length < 1)
			return;

		// Make popup list
		if ( !editorComponent.hasFocus() )
		{
			hidePopup( false );
			return;
		}

		popupList = makePopupList( getValues() );

		// x comes from the layout component only when beginWithComponent is set, and y is just
		// below the layout component or editor; an editor at screen (100, 200) with height 24
		// gives a popup at (100, 224).
		int x = beginWithComponent && layoutComponent != null ? layoutComponent.getLocationOnScreen().x
				: editorComponent.getLocationOnScreen().x;
		int y = (int )(layoutComponent != null ? layoutComponent.getLocationOnScreen().getY() : editorComponent.getLocationOnScreen().getY());
		y += layoutComponent != null ? layoutComponent.getHeight() : editorComponent.getHeight();

		if ( GuiSettings.WITHSHADOWBORDER )
		{
			popupListScroller.setBorder( ComponentFactory.MENU.createBorder() );
		}
		// The global mouse listener closes the popup on outside clicks; hidePopup removes it
		// again.
		Toolkit.getDefaultToolkit().addAWTEventListener( awtEventListener, AWTEvent.MOUSE_EVENT_MASK );
		PopupFactory popupFactory = PopupFactory.getSharedInstance();
		popup = popupFactory.getPopup( editorComponent, popupListScroller, x, y );
		popup.show();
	}

	/**
	 * Watches every mouse press in the application while the popup is open and closes the popup
	 * for presses outside both the editor and the popup list.
	 */
	private AWTEventListener awtEventListener = new AWTEventListener(){
		@Override
		public void eventDispatched(AWTEvent event)
		{
			if ( event.getID() != MouseEvent.MOUSE_PRESSED )
			{
				return;
			}

			if ( editorComponent == event.getSource() )
			{
				// Ignore direct mouse events on textField/editor component. These
				// events are handled directly by this
				// mouse event listener.
				return;
			}

			if ( event.getSource() instanceof Component && popupListScroller.isAncestorOf( (Component )event.getSource() ) )
			{
				// Ignore mouse events inside the popup list.
				return;
			}

			 hidePopupIfVisible( false );
		}
	};

	/**
	 * Builds the list, its listeners and renderer from the given values, and also creates
	 * popupListScroller, which showPopup then places in the popup.
	 */
	private JList makePopupList( Object[] values )
	{
		final JList popupList = new JList( values );
		// Not focusable, so keyboard focus and typing stay in the editor while the list shows the
		// selection.
		popupList.setFocusable( false );
		popupList.setForeground( editorComponent.getForeground() );

		IInputUISettingsProvider provider = uiSettingsProvider == null ? null : uiSettingsProvider.get();
		if( provider != null )
		{
			popupList.setBackground( provider.getComponentBackground() );
		}
		else
		{
			popupList.setBackground( editorComponent.getBackground() );			
		}

		popupList.setFont( editorComponent.getFont() );
		// Each committed selection change, including those from arrow keys, copies the value into
		// the text field (if editTextOnSelect) and notifies the direct listener and the registered
		// listeners.
		popupList.addListSelectionListener( new ListSelectionListener(){

			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Adjusting events and negative indices are skipped, so a drag reports only its
				// final selection.
				if (e.getFirstIndex() < 0)
				{
					return;
				}
				if ( e.getValueIsAdjusting() )
				{
					return;
				}
				Object selectedObject = popupList.getSelectedValue();
				if(selectedObject == null) return;
				if ( selectedObject instanceof ValidValueObject )
				{
					ValidValueObject vvo = (ValidValueObject )selectedObject;
					if ( editTextOnSelect )
					{
						textField.setValidValueText( vvo );
					}
					if ( historyEntryListener != null )
					{
						historyEntryListener.selectHistoryValue( vvo );
					}
					HistoryAddon.this.fireSelectHistoryValue( vvo );
				} else
				{
					// Plain history strings are wrapped in a ValidValueObject that uses the string
					// for both arguments before being set into the field.
					if ( editTextOnSelect )
					{
						ValidValueObject vvo = new ValidValueObject( selectedObject.toString(), selectedObject.toString() );
						textField.setValidValueText( vvo );
					}
					if ( historyEntryListener != null )
					{
						historyEntryListener.selectHistoryValue( selectedObject.toString() );
					}
					HistoryAddon.this.fireSelectHistoryValue( selectedObject.toString() );
				}
			}
		} );

		// A click selects the row through the selection listener and then closes the popup; with
		// propagation on, the value is also stored and the field's action fires.
		popupList.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e)
			{
				hidePopup( true );
				if ( propergateListToTexfieldAction && editorComponent instanceof JTextField )
				{
					fieldHistoryStoreStoreValue();
					((JTextField )editorComponent).postActionEvent();
				}
			}
		} );

		// Renders ValidValueObjects by their displayed value and image, tints server results, and
		// paints a gradient behind the selected row.
		popupList.setCellRenderer( new DefaultListCellRenderer()
		{
			private Color selectedColor = new Color( 0, 150, 255, 100 );
			private Color serverSideValueColor = new Color( 189, 216, 255, 100 );
			boolean selected = false;
			
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				setBorder( null );
				Color background;
				selected = isSelected;
				setText( value.toString() );
				
				if ( value instanceof ValidValueObject )
				{
					ValidValueObject vvo = (ValidValueObject )value;
					String valueText = vvo.getDisplayedValue();
					setText( valueText );
					if ( vvo.getImage() != null )
					{
						setIcon( vvo.getImage().getIcon( ResourceLoader.getInstance(), getFont() ) );
					}
				}
				// Selected rows get a translucent blue and a darker border; unselected server
				// results get a light tint, and other rows get the list background with alpha 100.
				if (isSelected)
				{
					background = selectedColor;
					setBorder( BorderFactory.createLineBorder(background.darker()) );
				} else if ( HistoryAddon.this.serverSideValues.containsKey( value ) )
				{
					background = serverSideValueColor;
				} else
				{
					background = list.getBackground();
					int r = background.getRed();
					int g = background.getGreen();
					int b = background.getBlue();
					background = new Color( r, g, b, 100 );
				}

				setBackground( background );

				setToolTipText( getText() );

				return this;
			};
			
			// The gradient is filled first and the label is painted on top of it; the selected
			// flag is the one set by the last getListCellRendererComponent call.
			@Override
			protected void paintComponent( Graphics g )
			{
				if(selected)
				{
					Graphics2D g2d = (Graphics2D )g;
					Point start = new Point( 0, 0 );
					Point end = new Point( 0, this.getHeight() - 1 );
					float[] dist = { 0.0f, 0.3f, 0.7f, 1.0f };
					Color[] colors = { Color.LIGHT_GRAY, Color.WHITE, Color.WHITE, Color.LIGHT_GRAY };
					LinearGradientPaint p = new LinearGradientPaint( start, end, dist, colors );
					g2d.setPaint( p );
					g2d.fillRect( 0, 0, this.getWidth(), this.getHeight() );
				}
				super.paintComponent(g);
			}
			
		});

		// Row count comes from the historyRowCount parameter, default 5; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		popupList.setVisibleRowCount( Integer.parseInt( getParameter( "historyRowCount", "5" ) ) );

		popupListScroller = makePopupListScroller(popupList);
		
		// The scroller is sized to its preferred size before showPopup places it.
		popupListScroller.setSize( popupListScroller.getPreferredSize() );

		return popupList;
	}

	/**
	 * Sizes the scroller to the editor or layout component width and to the height of the visible
	 * rows, with a left inset that lines the rows up with the editor's text.
	 */
	private JScrollPane makePopupListScroller( JList view )
	{
		JScrollPane popupListScroller = new JScrollPane( view );

		ComponentFactory.setECSScrollbarUI( popupListScroller );

		if(getParameter( "autoSuggestEnabled", false ))
		{
			popupListScroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
			popupListScroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );

		}
		// The left border is the layout component's left inset (only when beginWithComponent) plus
		// the editor's left inset minus 2, never below 0; insets of 3 and 4 give 5.
		int leftOffset = layoutComponent !=null && beginWithComponent ? layoutComponent.getInsets().left : 0;
		popupListScroller.setBorder( BorderFactory.createEmptyBorder( 0, Math.max( 0, leftOffset + editorComponent.getInsets().left - 2 ), 0, 0 ) );

		popupListScroller.setBackground( view.getBackground() );
		int realHeight = view.getPreferredScrollableViewportSize().height;
		int maxWidth = view.getPreferredSize().width;

		// With a layout component the width is its width minus 2 when aligned to it, or else its
		// width minus the editor's x minus 3; a width of 300 and an x of 80 give 217.
		int preferredWidth = editorComponent.getWidth();
		if(layoutComponent != null)
		{
			if ( beginWithComponent )
			{
				preferredWidth = layoutComponent.getWidth() - 2;
			} else
			{
				preferredWidth = layoutComponent.getWidth() - editorComponent.getX() - 3;
			}
		}

		// Without auto-suggest, 20 pixels are added for the horizontal scrollbar when rows are
		// wider than the popup; with auto-suggest both scrollbars are always shown.
		if(!getParameter( "autoSuggestEnabled", false ) && maxWidth > preferredWidth)
		{
			realHeight += 20;
		}
		popupListScroller.setPreferredSize( new Dimension( preferredWidth, realHeight + 3 ) );
		return popupListScroller;
	}

	private void fieldHistoryStoreLookUp()
	{
		fieldHistoryStoreLookUp( textField.getText() );
	}
	
	/**
	 * With auto-suggest and non-blank text, the values are emptied and left for the server query
	 * to fill; otherwise they come from the history store filtered by the text.
	 */
	private void fieldHistoryStoreLookUp( String text )
	{
		boolean autoSuggest = getParameter( "autoSuggestEnabled", false );
		if ( autoSuggest && !text.trim().isEmpty() )
		{
			setValues( new Object[] {} ,text );
			return;
		}
		
		if(storeOnlyValidValueObjects)
		{
			setValues( FieldHistoryStore.getInstance().lookupValidValues( key, text, historyContext, historyLanguage ), text );
		}else{
			setValues( FieldHistoryStore.getInstance().lookup( key, text, historyContext, historyLanguage ), text );
		}
	}

	/**
	 * Notifies registered listeners only; the direct historyEntryListener is called separately by
	 * the callers.
	 */
	protected void fireServerSuggestions( List<ValidValueObject> suggestion )
	{
		for (HistoryEntryListener listener : historyEntryListenerList.getListeners( HistoryEntryListener.class ))
		{
			listener.serverSuggestion( suggestion );
		}
	}

	protected void fireSelectHistoryValue( Object value )
	{
		for (HistoryEntryListener listener : historyEntryListenerList.getListeners( HistoryEntryListener.class ))
		{
			listener.selectHistoryValue( value );
		}
	}
	/**
	 * Command body run by the debounce thread: it fetches suggestions, then updates the popup on
	 * the Swing thread.
	 */
	public class LoadCommand extends DefaultExecutable
	{
		@Override
		public void performAction(Command command, CommandContext context) throws CommandException
		{
			try
			{

				List<ValidValueObject> serverSideObjects = getValuesFromDB();
				// Popup changes are posted to the Swing thread because this code runs on the
				// command's thread.
				SwingThreadRunner.invokeLater(new Runnable(){

					@Override
					public void run()
					{
						if ( (getValues() == null || getValues().length == 0) )
						{
							hidePopup( true );
						} else
						{
							showPopup();
							if ( historyEntryListener != null )
							{
								historyEntryListener.serverSuggestion( serverSideObjects );
							}
							HistoryAddon.this.fireServerSuggestions( serverSideObjects );
						}
					}
				} );
			} finally
			{
				// In finally, so the command is reported finished even when the fetch or posting
				// throws.
				context.commandFinished();
			}
		}

		/**
		 * Queries the auto-suggest service and merges the results into values, keeping up to three
		 * older entries ahead of them; any failure is logged and an empty list is returned with
		 * values unchanged.
		 */
		public List<ValidValueObject> getValuesFromDB()
		{
			String text = textField.getText();
			try
			{
				Dialog d = new Dialog();
				if ( autoCompleteInfo != null )
				{
					d = autoCompleteInfo.getDialog();
					if ( autoCompleteInfo.getSelectedHandle() != null )
						d.setAttribute( "ID", autoCompleteInfo.getSelectedHandle().getEntity().getID() );
				}
				// Service, system, type, attribute and size all come from parameters; the
				// arguments are the dialog, the attribute name (defaulting to the key's name), the
				// typed text and the size (default "10").
				ObjectResult r = ServerApi.getClient().callTypeService( ObjectResult.class,
				        getParameter( "autoSuggestService", "EAService.queryAutoSuggest" ),
				        EntityType.getInstance( getParameter( "autoSuggestSystem", "parameter autoSuggestSystem not set" ),
				                getParameter( "autoSuggestType", "parameter autoSuggestType not set" ) ),
				        new Object[] { d, getParameter( "autoSuggestAttribute", key.getName() ),
				                text, getParameter( "autoSuggestSize", "10" ) } );
				List<ValidValueObject> results = (List )r.getValue().getValue();

				List<Object> popUpValues = new ArrayList<>();

				// Marks each result instance so the renderer tints it as coming from the server.
				if ( serverSideValues != null )
				{
					for (ValidValueObject vvo : results)
					{
						serverSideValues.put( vvo, null );
					}
				}

				// Removes from the old values any entry equal to a result, so a value found both
				// in history and on the server is listed only once.
				List<Object> oldValues = new ArrayList<>( Arrays.asList( getValues() ) );

				for (Object object : results)
				{
					int index = oldValues.indexOf( object );
					if ( index != -1 )
					{
						oldValues.remove( index );
					}
				}
				
				Object[] newValues = oldValues.toArray( new Object[] {} );
				
				// If more than 3 old entries remain, the total exceeds 5 and there are results,
				// only the first 3 old entries are kept; 6 old and 2 new give 3 + 2 rows, while 4
				// old and 1 new keep all 5.
				if ( newValues.length > 3 && ( newValues.length + results.size() ) > 5 && !results.isEmpty() )
				{
					popUpValues.addAll( Arrays.asList( newValues ).subList( 0, 3 ) );
				} else
				{
					popUpValues.addAll( Arrays.asList( newValues ) );
				}

				popUpValues.addAll( results );
				setValues( popUpValues.toArray( new Object[] {} ), text );
				return results;
			} catch (Throwable e)
			{
				log.error( e.getMessage(), e );
			}
			return new ArrayList<>();
		}
	}
	
	/**
	 * Abstraction of the text field: the addon reads text and editability from it and writes
	 * selected values back through setValidValueText.
	 */
	public static interface SettableTextField
	{
		boolean isEditable();

		String getText();

		void setValidValueText( ValidValueObject vvo );

		void setFocus();
	}

	/**
	 * Receives selections (null after a delete) and server results; getValidValueObject supplies
	 * the value stored in valid-value mode.
	 */
	public static interface HistoryEntryListener extends EventListener
	{
		public void selectHistoryValue( Object value );
		public void serverSuggestion( List<ValidValueObject> value );
		public ValidValueObject getValidValueObject();
	}
	
	public void addHistoryEntryListener( HistoryEntryListener historyListener )
	{
		historyEntryListenerList.add( HistoryEntryListener.class, historyListener );
	}

	public void removeHistoryEntryListener( HistoryEntryListener historyListener )
	{
		historyEntryListenerList.remove( HistoryEntryListener.class, historyListener );
	}

	/**
	 * Stores and closes only when the popup is open and the user navigated it with the arrow keys
	 * since it opened.
	 */
	public void acceptSelectedObject()
	{
		if ( popup != null && chooseFromPopup )
		{
			fieldHistoryStoreStoreValue();
			hidePopup( true );
		}
	}

	public void hidePopupIfVisible( boolean requestFocusOnEditorComponent )
	{
		if ( isVisible() )
			hidePopup( requestFocusOnEditorComponent );
	}

	/**
	 * Can be called repeatedly: it clears the navigation flag and all popup references, and
	 * removing the AWT listener when it is not registered has no effect.
	 */
	public void hidePopup( boolean requestFocusOnEditorComponent )
	{
		chooseFromPopup = false;
		if (popup != null)
		{
			popup.hide();
		}
		popup = null;
		popupList = null;
		if ( requestFocusOnEditorComponent )
		{
			editorComponent.requestFocusInWindow();
		}
		Toolkit.getDefaultToolkit().removeAWTEventListener( awtEventListener );
	}

	public boolean isPropergateListToTexfieldAction()
	{
		return propergateListToTexfieldAction;
	}

	/**
	 * The popup counts as visible exactly while a popup object is held.
	 */
	public boolean isVisible()
	{
		return (popup != null);
	}

	/**
	 * Re-queries using the current text, which also replaces values, and returns the first entry's
	 * text or "" if there is none.
	 */
	public String getLastHistoryValue()
	{
		fieldHistoryStoreLookUp();
		if(getValues() == null || getValues().length == 0)
		{
			return "";
		}
		return getValues()[0].toString();
	}

	public JList getPopupList()
	{
		return popupList;
	}

	/**
	 * Disabling also closes the popup; enabling does not open it.
	 */
	public void setEnabled( boolean enabled )
	{
		this.isEnabled = enabled;
		if(!enabled)
			hidePopup( false );
	}

	public void setAttributeKey( AttributeKey key )
	{
		this.key = key;
	}

	public void setEditTextOnSelect( boolean editTextOnSelect )
	{
		this.editTextOnSelect = editTextOnSelect;
	}
	
	public void setHistoryEntryListener( HistoryEntryListener historyEntryListener )
	{
		this.historyEntryListener = historyEntryListener;
	}

	/**
	 * Each call adds another component listener to the given component, so the popup closes
	 * whenever that component is hidden, moved or resized.
	 */
	public void setLayoutComponent( JComponent component, boolean beginWithComponent )
	{
		this.layoutComponent = component;
		this.beginWithComponent = beginWithComponent;
		installLayoutComponentListener( component );
	}
	private void installLayoutComponentListener( JComponent component )
	{
		if(component == null) return;
		
		ComponentListener componentListener = new ComponentListener(){

			@Override
			public void componentHidden(ComponentEvent e)
			{
				hidePopupIfVisible( false );
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
				hidePopupIfVisible( false );
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				hidePopupIfVisible( false );
			}

			@Override
			public void componentShown(ComponentEvent e)
			{
			}
		};
		component.addComponentListener( componentListener );
	}

	public void setStoreOnlyValidValueObjects( boolean storeUserValues )
	{
		this.storeOnlyValidValueObjects = storeUserValues;
	}
	public void setPropergateListToTexfieldAction( boolean propergateListToTexfieldAction )
	{
		this.propergateListToTexfieldAction = propergateListToTexfieldAction;
	}

	/**
	 * A null provider clears the reference, so the list then uses the editor's background.
	 */
	public void setUISettingsProvider( IInputUISettingsProvider uiSettingsProvider )
	{
		this.uiSettingsProvider = uiSettingsProvider != null ? new WeakReference<>( uiSettingsProvider ) : null;
	}

	public Object[] getValues()
	{
		return values;
	}

	
	/**
	 * Sorts with CheckboxSelectionListField.sortValidValues only when the text is non-blank and
	 * sorting is on, so an empty field keeps the store's order.
	 */
	private void setValues( Object[] values, String currentText )
	{
		this.values = values;
		if ( !currentText.trim().isEmpty() && isSortHistoryAddonValues()  )
		{
			CheckboxSelectionListField.sortValidValues( values );
		}
	}

	/**
	 * sortHistoryEnabled defaults to the autoSuggestEnabled value, so auto-suggest fields sort
	 * unless the sortHistoryEnabled parameter turns sorting off.
	 */
	private boolean isSortHistoryAddonValues()
	{
		boolean autoSuggest = getParameter( "autoSuggestEnabled", false );
		boolean sort = getParameter( "sortHistoryEnabled", autoSuggest );
		return sort;
	}

	public IDialogInfo getAutoCompleteInfo()
	{
		return autoCompleteInfo;
	}

	/**
	 * Read by the debounce thread and LoadCommand when building a query, so it should be set
	 * before the user types.
	 */
	public void setAutoCompleteInfo( IDialogInfo autoCompleteInfo )
	{
		this.autoCompleteInfo = autoCompleteInfo;
	}
}
