/*
 * Adds a right-click copy and paste menu to a text component, and can optionally select all of its
 * text on focus gain and reset the caret on focus loss. A mouse press or release that is a popup
 * trigger builds fresh copy and paste commands. It adds any menu entries configured on the
 * attribute component and shows them in a ContextMenu. Two flags are set around each popup,
 * hadFocusBeforeCopyAndPastePopup and copyAndPastePopupVisible. They stop the focus listener from
 * reselecting text or moving the caret while the menu opens and closes. Date fields are installed
 * so that copying takes the whole text rather than the selection.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public class CopyAndPastePopupAddon extends MouseAdapter
{
	private JTextComponent textField;
	private AttributeComponent component;
	private IGuiContext context;
	private PopupMenuListener popupMenuListener;
	/**
	 * When true, CopyText copies the whole text instead of the selection. Each popup reads this
	 * value when it is built, so the DateField install can still set it after construction.
	 */
	private boolean completeText = false;
	/**
	 * Recorded when a popup is built and cleared by the next focusGained. That focus gain is
	 * skipped, so focus coming back from the menu does not reselect all text.
	 */
	private boolean hadFocusBeforeCopyAndPastePopup;
	/**
	 * True from popupMenuWillBecomeVisible until popupMenuWillBecomeInvisible. While it is true,
	 * focusLost leaves the caret alone.
	 */
	private boolean copyAndPastePopupVisible;

	public CopyAndPastePopupAddon(JTextComponent textField, AttributeComponent component, IGuiContext context)
	{
		this(textField, component, context, false, false);
	}
	
	
	public CopyAndPastePopupAddon(final JTextComponent textField, final AttributeComponent component, IGuiContext context, final boolean selectTextOnFocusGained, final boolean deselectTextOnFocusLost)
	{
		super();
		this.textField = textField;
		this.component = component;
		this.context = context;

		// The focus listener is only attached when at least one option asks for it. Otherwise the
		// field's focus behaviour is untouched.
		if(selectTextOnFocusGained || deselectTextOnFocusLost){

			textField.addFocusListener(new FocusAdapter() {
				
				@Override
				public void focusGained(FocusEvent e) {
					if(hadFocusBeforeCopyAndPastePopup){
						hadFocusBeforeCopyAndPastePopup = false;
						return;
					}
					
					if(selectTextOnFocusGained){
						textField.setSelectionStart(0);
						textField.setSelectionEnd(textField.getText().length());
					}
				}
				@Override
				public void focusLost(FocusEvent e) {
					if(!deselectTextOnFocusLost) return;
					// The caret is reset only on a permanent focus loss while no popup is showing.
					// Moving the caret to 0 also collapses the selection.
					if(!copyAndPastePopupVisible && !e.isTemporary()){
						textField.setCaretPosition(0);
					}
				}
			});
		}
	}


	

	public static void install(JTextComponent textField, AttributeComponent component, IGuiContext context){
		install(textField, component, context, false, false);
	}
	
	
	/**
	 * The constructor only registers the focus listener. Registering the addon as a mouse listener
	 * here is what makes the popup appear.
	 */
	public static void install(JTextComponent textField, AttributeComponent component, IGuiContext context, boolean selectTextOnFocusGained, boolean deselectTextOnFocusLost){
		CopyAndPastePopupAddon addon = new CopyAndPastePopupAddon(textField, component, context, selectTextOnFocusGained, deselectTextOnFocusLost);
		textField.addMouseListener(addon);
	}

	
	@Override
	public void mousePressed(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	/**
	 * Both mousePressed and mouseReleased call this because Swing platforms differ on which of the
	 * two events reports isPopupTrigger.
	 */
	private void maybeShowPopup(MouseEvent e)
	{
		if(!e.isPopupTrigger()) return;
		
		CfgNode popupNode = null;
		if(component != null){
			// The configured menu is chosen by the field's current state: "popupmenu" when enabled
			// and "disabled-popupmenu" when disabled. With no attribute component, only copy and
			// paste are shown.
			popupNode = component.getParameter(textField.isEnabled()?"popupmenu":"disabled-popupmenu");
		}

		// The commands are rebuilt for every popup, so they capture the current completeText value
		// and the current text field.
		Command copy = new Command(CommandKey.getInstance("CopyText", "", "", ""), Translations.get("command.CopyText.display"), new CopyText(textField, completeText));
		copy.getConfiguration().setSuppressStandardOutput(true);
		copy.getConfiguration().setDescription(Translations.get("command.CopyText.display"));
		copy.getAction().updateDisplay(copy.getConfiguration(), Application.instance().getGuiManager().getDefaultFont());
		
		Command paste = new Command(CommandKey.getInstance("PasteText", "", "", ""), Translations.get("command.PasteText.display"), new PasteText(textField));
		paste.getConfiguration().setSuppressStandardOutput(true);
		paste.getConfiguration().setDescription(Translations.get("command.PasteText.display"));
		paste.getAction().updateDisplay(paste.getConfiguration(), Application.instance().getGuiManager().getDefaultFont());

		
		// The field, its attribute component and the GUI context are handed to the ContextMenu
		// under these keys along with the commands.
		HashMap<String, Object> additionalParameter = new HashMap<String, Object>();
		additionalParameter.put("attributeComponent", component);
		additionalParameter.put("textComponent", textField);
		additionalParameter.put("guicontext", context);

		
		final ContextMenu contextMenu = new ContextMenu(context, new Command[]{copy, paste}, Application.instance().getCurrentPerspectiveName(), new EntitySelection(), null, additionalParameter, true);
		if(popupNode != null) contextMenu.add(popupNode);
		contextMenu.addViewContext();
		// Read before the menu is shown, while the field still reports its own focus state.
		hadFocusBeforeCopyAndPastePopup = textField.hasFocus();
		
		// The listener detaches itself and clears the field when the menu hides. A fresh listener
		// is attached for the next popup.
		popupMenuListener = new PopupMenuListener(){
			public void popupMenuCanceled(PopupMenuEvent e) {
				
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				copyAndPastePopupVisible = false;
				contextMenu.removePopupMenuListener(popupMenuListener);
				popupMenuListener = null;
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				copyAndPastePopupVisible = true;
			}
			
		};
		contextMenu.addPopupMenuListener(popupMenuListener);
		contextMenu.display(e);
	}

	
	public static void install(final JComboBox box, final AttributeComponent component, final IGuiContext context)
	{
		
		// The combo's editor component is cast to JTextComponent, so a non-text editor throws
		// ClassCastException. No focus selection options are applied.
		CopyAndPastePopupAddon addon = new CopyAndPastePopupAddon((JTextComponent) box.getEditor().getEditorComponent(), component, context);
		box.getEditor().getEditorComponent().addMouseListener(addon);
		
		
	}
	
	
	public static void install(final DateField dateField, final AttributeComponent component, final IGuiContext context)
	{
		
		CopyAndPastePopupAddon addon = new CopyAndPastePopupAddon((JTextComponent) dateField.getEditor().getEditorComponent(), component, context);
		
		
		dateField.getEditor().getEditorComponent().addMouseListener(addon);		
		addon.completeText = true;				
		
		
	}

	
	

	public static class CopyText extends DefaultExecutable
	{
		private JTextComponent textField;
		boolean completeText = false;
		
		public CopyText(JTextComponent textField, boolean completeText)
		{
			super();
			this.textField = textField;
			this.completeText = completeText;
		}


		/**
		 * commandFinished runs in finally, so the command context is released even if copying
		 * throws.
		 */
		public void performAction(Command command, CommandContext context) throws CommandException
		{
			try{
				if(completeText){
					StringSelection stringSelection = new StringSelection( textField.getText() );
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// The whole text is placed on the system clipboard with no clipboard owner.
					clipboard.setContents( stringSelection, null );
				} else {
					textField.copy();
				}
			}finally{
				context.commandFinished();
			}
		}
	}
	
	
	public static class PasteText extends DefaultExecutable
	{
		private JTextComponent textField;
		

		public PasteText(JTextComponent textField)
		{
			super();
			this.textField = textField;
		}


		public boolean isAvailable(Command command, CommandContext context)

		{
			// Paste is offered only while the field is editable.
			return textField.isEditable();
		}
		

		public void performAction(Command command, CommandContext context) throws CommandException
		{
			try{
				// The paste itself is deferred, so commandFinished in the finally block runs
				// before the text is actually pasted.
				SwingThreadRunner.waitForSwingUpdate();
				
				// paste is deferred instead of running directly from the menu action
				SwingThreadRunner.invokeDelayed(new Runnable(){
					public void run()
					{
						textField.paste();
					}							
				});
				
			}finally{
				context.commandFinished();
			}
		}
	}
	
}
