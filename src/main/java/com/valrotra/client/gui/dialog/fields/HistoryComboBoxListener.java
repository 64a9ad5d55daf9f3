/*
 * Handles popup, key and item events of a history combo box field and forwards them to the dialog.
 * Opening the popup for a type with a value list starts a fill: static lists are filtered and set
 * at once, other lists come from the dialog's getComboboxItems Future, which a background thread
 * waits on before the items are set on the Swing thread. fillComboboxInProgress prevents
 * overlapping fills, blocks item events while items are set and is passed on to the document
 * listener. Selections and typed keys are forwarded as valueModified and actionPerformed calls,
 * deferred through SwingThreadRunner and dropped when the field's events are disabled.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.HistoryComboBox;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class HistoryComboBoxListener implements PopupMenuListener, KeyListener, ItemListener
{
	private static Logger log = Logger.getLogger(HistoryComboBoxListener.class);
	
	boolean populated = false;
	private AttributeField comboBox;
	/**
	 * Null when built by the five-argument constructor; filter then returns the list unfiltered.
	 */
	private final IDialogInfo dialogForm;
	private AttributeKey key;
	private AttributeType attrType;
	private IDialogInfo dialogInfo;
	private HistoryDocumentListener documentListener;

	public HistoryComboBoxListener(AttributeKey key, AttributeField comboBox, AttributeType attribType,
			IDialogInfo dialogInfo, HistoryDocumentListener documentListener)
	{
		this(null, key, comboBox, attribType, dialogInfo, documentListener);
	}
	
	
	public HistoryComboBoxListener(IDialogInfo dialogForm, AttributeKey key, AttributeField comboBox, AttributeType attribType,
			IDialogInfo dialogInfo, HistoryDocumentListener documentListener)
	{
		this.dialogForm = dialogForm;
		this.key = key;
		this.comboBox = comboBox;
		this.attrType = attribType;
		this.dialogInfo = dialogInfo;
		this.documentListener = documentListener;
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
	{
		if ( currentResult != null )
		{
			currentResult.commandAbort();
		}
		JComponent component = comboBox.getComponent();
		// Only JComboBox components get the caret reset and the deferred dialog notification.
		if (!(component instanceof JComboBox))
		{
			return;
		}
		final Component editorComponent = ((JComboBox) component).getEditor().getEditorComponent();
		if (editorComponent instanceof JTextComponent)
		{
			// reset the caret, then notify the dialog after a delay
			SwingThreadRunner.invokeLater(new Runnable(){
				public void run()
				{
					((JTextComponent) editorComponent).setCaretPosition(0);
					SwingThreadRunner.invokeDelayed(new Runnable(){

						public void run()
						{
							// --- stop here if events are already disabled.
							if ( comboBox.isEventsDisabled() )
							{
								return;
							}
							dialogInfo.actionPerformed(comboBox);
						}});
				}});
		}

	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		JComboBox box = (JComboBox) e.getSource();
		// The background is copied only when the UI's first accessible child is a popup menu whose
		// first child is a scroll pane.
		Object comp = box.getUI().getAccessibleChild(box, 0);
		if (comp instanceof JPopupMenu)
		{
			Component component = ((JPopupMenu) comp).getComponent(0);
			if (component instanceof JScrollPane)
			{
				JComponent scrollPane = (JComponent) component;
				Color background = box.getBackground();
				scrollPane.setBackground(background);

			}
		}
		// --- only one list construction should take place at a time.
		if ( fillComboboxInProgress )
		{
			return;
		}
		// The fill is deferred with invokeLater; ComboBoxFiller sets the in-progress flag when it
		// runs.
		if (attrType.hasValueList())
		{
			SwingThreadRunner.invokeLater(new ComboBoxFiller(comboBox, getDialogInfo().getEntityType()));
		}
	}

	public void popupMenuCanceled(PopupMenuEvent arg0)
	{
	}

	public void keyTyped(KeyEvent e)
	{
		if ( comboBox.isEventsDisabled())
		{
			return;
		}
		
		dialogInfo.valueModified(comboBox);

	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}
	
	private ValidValueObject[] filter(ValidValueObject[] list, AttributeField valueField)
	{
		// Without a dialog form the list is returned as is, even null; with one, a null list gives
		// an empty array and, e.g., three values of which the filter accepts two give an array of
		// two.
		if ( dialogForm == null )
		{
			return list;
		}
		ArrayList<ValidValueObject> passed = new ArrayList<ValidValueObject>();
		if ( list != null )
		{
			for ( ValidValueObject vvo : list )
			{
				if ( valueField.getAttributeComponent().getValueFilter().accepts(valueField, dialogForm, vvo ) )
				{
					passed.add(vvo);
				}
			}
		}
		return passed.toArray(new ValidValueObject[0]);
	}

	protected void fillComboBox(final AttributeField field, AttributeKey key, final EntityType entityType,
			AttributeType attrType)
	{
		if (log.isDebugEnabled()) log.debug("Fill combobox ...");

		final HistoryComboBox combobox = (HistoryComboBox) field.getComponent();

		// Static lists are set synchronously and the flag cleared right away, with no background
		// thread.
		if (attrType.isHasStaticValueList()) {
			if (log.isDebugEnabled()) log.debug("Fill static attribute type combobox values.");
			
			combobox.setPickboxItems(filter(attrType.getValidValues(), field));
			setFillComboboxInProgress(false);
			return;
		}

		// The Future is requested on the calling thread; the new thread blocks on getValue, then
		// sets the items on the Swing thread, and any failure hides the popup and clears the flag
		// so a later opening can fill again.
		Future currentResult = getDialogInfo().getComboboxItems(entityType, getDialogInfo(), key, comboBox.getFieldComponent().getParameter("GetAllListValues", null), field);
		new Thread(){
			@Override
			public void run()
			{try
			{
				AttributeType type = (AttributeType) currentResult.getValue();
				final ValidValueObject[] values = type.getValidValues();


				SwingThreadRunner.invokeLater(new Runnable()
				{
					public void run()
					{
						combobox.setPickboxItems(filter(values, field));
						setFillComboboxInProgress(false);
					}
				});
			}
			catch (Throwable e)
			{
				combobox.hidePopup();
				setFillComboboxInProgress(false);
			}
				
			}
		}.start();
	}
	
	Future currentResult;
	/**
	 * Volatile because the failure path of fillComboBox writes it from the background thread while
	 * the Swing thread reads it.
	 */
	volatile  boolean  fillComboboxInProgress = false;

	public void itemStateChanged(ItemEvent e)
	{
		// Only SELECTED events count, and none while a fill is running, so setting pickbox items
		// is not reported as a change.
		if (e.getStateChange() == ItemEvent.SELECTED && !fillComboboxInProgress) {
			// Computed now, before the deferred run, while the editor text and selection still
			// match this event.
			final boolean suppressValueModified = getSuppressValueModified();		
			SwingThreadRunner.invokeLater(new Runnable() {
				public void run()
				{
					// --- stop here if events are already disabled.
					if ( comboBox.isEventsDisabled() )
					{
						return;
					}

					// When editor text and selection already agree, only actionPerformed is sent,
					// without valueModified.
					if (!suppressValueModified) {
						dialogInfo.valueModified(comboBox);
					}
					dialogInfo.actionPerformed(comboBox);
				}
			});
		}
	}

	private boolean getSuppressValueModified()
	{
		boolean suppressValueModified = false;
		JComponent c = comboBox.getComponent();
		if ( ( c instanceof HistoryComboBox ) )
		{
			HistoryComboBox cb = ( HistoryComboBox ) c;
			Object item = cb.getEditor().getItem();
			Object selected = cb.getSelectedItem();
			// E.g. editor "A" with selection "A" gives true, editor "A" with no selection gives
			// false, and both null gives true.
			suppressValueModified = 
					( item == null && selected == null ) ||
					( selected != null && selected.equals(item) ) ||
					( item != null && item.equals(selected) );
		}
		return suppressValueModified;
	}

	class ComboBoxFiller implements Runnable
	{
		private AttributeField field;
		private EntityType type;

		public ComboBoxFiller(AttributeField field, EntityType type)
		{
			this.field = field;
			this.type = type;
		}

		public void run()
		{
			// Set on the Swing thread before the fill starts; each path of fillComboBox clears it
			// again.
			setFillComboboxInProgress(true);
			fillComboBox(field, key, type, attrType);
		}
	}


	protected void setFillComboboxInProgress(boolean fillComboboxInProgress)
	{
		this.fillComboboxInProgress = fillComboboxInProgress;
		// The same flag is passed to the document listener through setSuppressValueModified
		// whenever it changes.
		if ( documentListener != null )
		{
			documentListener.setSuppressValueModified(fillComboboxInProgress);
		}
	}


	IDialogInfo getDialogInfo()
	{
		return dialogInfo;
	}
}
