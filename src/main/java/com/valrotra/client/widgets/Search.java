/*
 * Provides a search widget made of a history text field, a search button and optional extra
 * command buttons, an advanced-search button, a clear button and an inline max-items field, all
 * built from a configuration node in configure. Each commandlist entry yields a Command registered
 * with the button panel plus a CommandData keyed by that command. An action on the text field,
 * Enter in the max-items field and a search-button click all end in searchActionPerformed, so
 * direct searches share one code path. executeCommand checks max items, transforms and validates
 * the text, fills a copy of the command node, then loads and runs a new Command; configure must
 * run first, and dismiss detaches its listeners.
 */
package com.valrotra.client.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.fields.CopyAndPastePopupAddon;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.ICommandChangedListener;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.AbstractWidget;
import com.valrotra.client.gui.widgets.ITransformer;
import com.valrotra.client.gui.widgets.IValidator;
import com.valrotra.client.gui.widgets.TransformerAndValidatorFactory;
import com.valrotra.client.gui.widgets.WidgetReference;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Search combines HistoryJText with a search button. 
 * 
 * Hot keys:
 *   Ctrl + right shows the maxItems input, or focuses it if already shown
 *   Ctrl + left  hides the maxItems input again.
 *
 */
public class Search extends AbstractWidget {
	private static Logger log=Logger.getLogger(Search.class);
	/**
	 * These keys, and the DEFAULT_ keys below, are passed to GuiTools.getIcon together with the
	 * matching configured icon name.
	 */
	private static final String BUNDLE_COLLAPSEICON = "searchwidget.collapseicon";
	private static final String BUNDLE_EXPANDICON = "searchwidget.expandicon";
	private static final String BUNDLE_SEARCHICON="searchwidget.searchicon";
	private static final String BUNDLE_ADVANCED_SEARCHICON="searchwidget.advanced.searchicon";
	private static final String BUNDLE_CLEARICON = "searchwidget.clearicon";
	private static final String DEFAULT_COLLAPSEICON = "searchwidget.DEFAULT_COLLAPSEICON.icon";
	private static final String DEFAULT_EXPANDICON = "searchwidget.DEFAULT_EXPANDICON.icon";
	private static final String DEFAULT_SEARCHICON = "searchwidget.DEFAULT_SEARCHICON.icon";
	private static final String DEFAULT_ADVANCED_SEARCHICON = "searchwidget.DEFAULT_ADVANCED_SEARCHICON.icon";
	private static final String DEFAULT_CLEARICON = "searchwidget.DEFAULT_CLEARICON.icon";
	/**
	 * Key and name under which the active command is stored on every command change, and from
	 * which configure restores it.
	 */
	private static final AttributeKey LAST_VALUE_STORAGE_KEY = AttributeKey.getInstance("LastSearchCommand", "BASE");
	private static final String LAST_VALUE_STORAGE_NAME = "LastSearchCommand";
	/**
	 * Selects behaviour downstream: isValid skips validation for ADVANCEDSEARCH unless
	 * validateAdvancedSearch is set, and customizeCommand makes ADVANCEDSEARCH interactive.
	 * ADDITIONAL is used by buttonlist buttons, which pass null data, so neither transformer nor
	 * validator applies to them.
	 */
	protected enum CommandType {
		SEARCH, ADVANCEDSEARCH, ADDITIONAL
	}
	/**
	 * Per-command settings from one commandlist entry; transformer and validator stay null unless
	 * the factory returns one, and null means "pass through" and "always valid".
	 */
	protected static class CommandData {
		protected String fieldHelp;
		protected String historyContext;
		protected ITransformer transformer=null;
		protected IValidator validator=null;
		protected CommandData(String fieldHelp, String historyContext) {
			this.fieldHelp = fieldHelp;
			this.historyContext = historyContext;
		}
	}
	protected HistoryJText historyField = null;
	protected AddonButtonPanel<HistoryJText> parameterText;
	/**
	 * Filled in configure and looked up with parameterText.getActiveCommand(); a miss gives null
	 * data, which the change listener and executeCommand both accept.
	 */
	protected HashMap<Command, CommandData> commandDataMap = new HashMap<>();
	/**
	 * Lets each additional button's listener find the raw command node to run.
	 */
	protected Map<JButton, CfgNode> commandButtonMap = new HashMap<JButton, CfgNode>();
	
	@CommandPlugin(required = false)
	public Boolean shownames = false;
	/**
	 * Handed to restoreActiveCommand in configure.
	 */
	@CommandPlugin(required = false)
	public Integer defaultCommand = 0;
	@CommandPlugin(required = false)
	public String searchIcon = null;
	@CommandPlugin(required = false)
	public String advancedSearchIcon = null;
	@CommandPlugin(required = false)
	public String clearIcon = null;
	@CommandPlugin(required=false)
	public String expandIcon = null;
	@CommandPlugin(required=false)
	public String collapseIcon = null;
	@CommandPlugin(required = false)
	public Boolean showborder = false;
	@CommandPlugin(required = false)
	public Boolean showClear = false;
	@CommandPlugin(required = false)
	public Boolean setAdvancedSearchEnabled = true;
	/** 
	 * @deprecated: icon size is now determined by font sizes.
	 */
	@CommandPlugin(required = false, deprecatedMessage="Icon size is now determined by font sizes.")
	public Boolean useSmallIconsForCommandEntries=true;
	/**
	 * @deprecated: icon size is now determided by font sizes
	 */
	@CommandPlugin(required = false, deprecatedMessage="Icon size is now determided by font sizes")
	public Boolean useSmallIconsForAdditionalButtons=true;
	/**
	 * Optional external field: its value overrides the profile max items for non-direct runs, and
	 * its validation error blocks every run.
	 */
	@CommandPlugin(required=false)
	public WidgetReference<PresetField> maxItemsField;
	@CommandPlugin(required=false)
	public Boolean selectTextOnFocusGained=true;
	@CommandPlugin(required=false)
	public Boolean validateAdvancedSearch=false;
	/**
	 * When true, configure builds the inline max-items field and direct searches take their count
	 * from it.
	 */
	@CommandPlugin(required=false)
	public Boolean maxItemsForDirectSearchIntegrated=false;
	@CommandPlugin(required=false)
	public Boolean maxItemsForDirectSearchInitiallyVisible=false;
	@CommandPlugin(required=false)
	public Boolean maxItemsForDirectSearchShowLabel=true;
	@CommandPlugin(required=false)
	public Integer maxItemsForDirectSearchDefault=100;
	@CommandPlugin(required=false)
	public Integer maxItemsForDirectSearchColumns=4;
	/**
	 * Passed to setClearComponent on the button panel.
	 */
	@CommandPlugin(required=false)
	public Boolean clearTextOnSearchChange=true;
	/**
	 * Also the scope of the history key built from getHistoryName and of the Dialog.maxItems
	 * preset attribute.
	 */
	@CommandPlugin(required=false)
	public String common="common"; // scope of dialog value (maxItems)
	protected JButton searchButton;
	protected JButton advancedSearchButton;
	protected JButton clearButton;
	private ActionListener clearActionListener;
	private ActionListener searchActionListener;
	private ActionListener advancedSearchActionListener;
	private ActionListener historyActionListener;
	private ICommandChangedListener commandChangedListener;
	protected ILocal local;
	protected JTextField maxItemsTextField;

	@Override
	public void configure(final IView view, final CfgNode node) throws CfgException {
		super.configure(view, node);
		this.local=view.getLocal();
		
		// Reads parameters from the active command; before one is active it returns the caller's
		// default.
		IParameterProvider parameterProvider=new IParameterProvider() {
			@Override
			public String getParameter(String name,String defaultValue) {
				if (parameterText.getActiveCommand()==null)
					return defaultValue;
				return parameterText.getActiveCommand().getParameter().getParameter(name, defaultValue);
			}
		};

		// The "columns" attribute, default 20, sizes the history field.
		int maxLength = Getter.getIntAttribute(node, "columns", 20);
		historyField = ComponentFactory.TEXT.createWithHistory(view, local, maxLength,
				AttributeKey.getInstance(getHistoryName(node), common), "", "", -1, parameterProvider);
		parameterText = new AddonButtonPanel<HistoryJText>(historyField, view, local);
		parameterText.setClearComponent(clearTextOnSearchChange);

		// Runs on every active-command change: saves the new choice, rebinds history to that
		// command's context (empty without CommandData), reapplies the "history" flag, and
		// refreshes field help and the search button's tooltip and optional label.
		commandChangedListener=changedCommand->{
			IView currentView=getView();
			parameterText.storeActiveCommand(LAST_VALUE_STORAGE_KEY, LAST_VALUE_STORAGE_NAME, currentView, currentView!=null?currentView.getPerspective():null);
			AttributeKey key = AttributeKey.getInstance(getHistoryName(node), common);
			CommandData commandData = commandDataMap.get(changedCommand);
			historyField.setHistory(key,	commandData==null ? "" : commandData.historyContext, "", parameterProvider);
			if (!Getter.getBooleanAttribute(node, "history", true))
				historyField.setHistoryEnabled(false);
			else
				historyField.setPropagateHistoryListAction(true);
			String fh=commandData==null ? null : commandData.fieldHelp;
			ComponentFactory.configureFieldHelp(historyField, currentView,
                    local, fh == null ? "" : fh);
			searchButton.setToolTipText(changedCommand.getConfiguration().getDisplay());
			if (shownames)
				searchButton.setText(changedCommand.getConfiguration().getDisplay());
			else
				searchButton.setText("");
			// advancedSearchButton is created only after this listener is registered and restore
			// has run, so it can still be null here.
			if (setAdvancedSearchEnabled) {
				if (advancedSearchButton != null)
					advancedSearchButton.setToolTipText(changedCommand.getConfiguration().getDescription());
			}
			parameterText.invalidate();
			parameterText.repaint();
		};
		// Kept in a field so dismiss can remove this exact instance.
		searchActionListener = this::searchActionPerformed;

		ImageIcon viewIcon=GuiTools.getIcon(searchIcon, BUNDLE_SEARCHICON, DEFAULT_SEARCHICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField));
		searchButton = new JButton(viewIcon);
		searchButton.addActionListener(searchActionListener);
		searchButton.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		// Buttons are added in this order: search, then buttonlist commands, then advanced search,
		// then clear.
		parameterText.addButton(searchButton, showborder);

		historyActionListener = new HistoryActionListener();

		historyField.addActionListener(historyActionListener);

		CfgNode extendedNode = CfgTools.getChild(node, "commandlist");
		for (CfgNode entry : extendedNode.getChildren("entry")) {
			String fieldHelp = entry.getAttribute("fieldHelp");
			String historyContext = entry.getAttribute("historyContext", "");
			String helpText = Translations.get(fieldHelp);
			CfgNode[] commands = entry.getChildren("command");
			// More than one command only logs a warning; each is still registered with the entry's
			// help and history context and its own transformer and validator.
			if (commands.length != 1)
				log.warn("multiple commands found in entry\n"+CfgTools.toString(entry));
			for (CfgNode commandNode : commands) {
				Command cmd = CommandElementLoader.getCommand(commandNode, true, view.getPerspective().getPerspectiveName(),new String[0]);
				parameterText.addCommand(commandNode, cmd, view,view.getLocal());
				CommandData data = new CommandData(helpText, historyContext);
				data.transformer=TransformerAndValidatorFactory.loadTransformer(CfgTools.getChild(entry, "transformer"));
				data.validator=TransformerAndValidatorFactory.loadValidator(CfgTools.getChild(entry, "validator"));
				commandDataMap.put(cmd, data);
			}
		}
		// The listener is registered after all commands are added, so restoring the stored command
		// triggers the same update path as a user's choice.
		parameterText.addActiveCommandListener(commandChangedListener);
		parameterText.restoreActiveCommand(LAST_VALUE_STORAGE_KEY, LAST_VALUE_STORAGE_NAME,view, view.getPerspective(),defaultCommand);

		// Requires restore to leave an active command, since the result is dereferenced directly.
		searchButton.setToolTipText(parameterText.getActiveCommand().getConfiguration().getDisplay());

		if (node.hasChild("buttonlist")) {
			CfgNode buttonListNode = node.getChild("buttonlist");
			for (CfgNode commandNode : buttonListNode.getChildren("command")) {
				Command command = CommandElementLoader.getCommand(commandNode, true, view.getPerspective().getPerspectiveName(),new String[0]);
				JButton button = new JButton(command.getConfiguration().getIcon(historyField.getFont(), ComponentFactory.isDarkTheme(historyField)));
				commandButtonMap.put(button, commandNode);
				// Passes null data, so no transform or validation happens, and directSearch true,
				// so the inline max-items value is used.
				button.addActionListener(e->{
						if (commandButtonMap.containsKey(e.getSource()))
							executeCommand(CommandType.ADDITIONAL,null,commandButtonMap.get(e.getSource()), true);
				});
				button.setToolTipText(command.getConfiguration().getDescription() );
				if (shownames)
					button.setText(command.getConfiguration().getDisplay().trim());
				parameterText.addButton(button, showborder);
			}
		}

		if (setAdvancedSearchEnabled) {
			advancedSearchButton = new JButton();
			advancedSearchButton.setIcon(parameterText.getActiveCommand().getConfiguration().getIcon(historyField.getFont(), ComponentFactory.isDarkTheme(historyField)));
			advancedSearchButton.setToolTipText( parameterText.getActiveCommand().getConfiguration().getDescription() );
			ImageIcon advIcon = GuiTools.getIcon(advancedSearchIcon, BUNDLE_ADVANCED_SEARCHICON, DEFAULT_ADVANCED_SEARCHICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField));
			advancedSearchButton.setIcon(advIcon);
			parameterText.addButton(advancedSearchButton, showborder);
			// Advanced search runs the active command with directSearch false, so max items come
			// from runtime, profile or maxItemsField rather than the inline field.
			advancedSearchActionListener = e -> executeCommand(CommandType.ADVANCEDSEARCH, commandDataMap.get(parameterText.getActiveCommand()),parameterText.getActiveCommandNode(), false);
			advancedSearchButton.addActionListener(advancedSearchActionListener);
		}

		if (showClear) {
			clearButton = new JButton();
			ImageIcon clearIcon = GuiTools.getIcon(this.clearIcon, BUNDLE_CLEARICON, DEFAULT_CLEARICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField));
			clearButton.setIcon(clearIcon);
			clearButton.setToolTipText(Translations.get("searchwidget.cleartooltip"));
			parameterText.addButton(clearButton, showborder);
			clearActionListener = (e) -> historyField.setText("");
			clearButton.addActionListener(clearActionListener);
		}
		// Applied once here as well as in the change listener; the "history" attribute defaults to
		// true.
		if (!Getter.getBooleanAttribute(node, "history", true))
			historyField.setHistoryEnabled(false);
		else
			historyField.setPropagateHistoryListAction(true);
		
		if (maxItemsForDirectSearchIntegrated) {
			setupIntegratedMaxItemsField(view);
		}

		CopyAndPastePopupAddon.install(historyField, null, view,
				selectTextOnFocusGained, selectTextOnFocusGained
		);
	}

	/**
	 * Builds the inline max-items field, prefilled from getMaxItemsDefault (100 unless changed),
	 * and registers it as collapsible extra content of the button panel.
	 */
	protected void setupIntegratedMaxItemsField(IView view) {
		maxItemsTextField=ComponentFactory.TEXT.create(view, local, maxItemsForDirectSearchColumns);
		maxItemsTextField.setText(Integer.toString(getMaxItemsDefault()));
		maxItemsTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		maxItemsTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Enter in this field runs a direct search through the search button.
		maxItemsTextField.addActionListener(e->{
			executeSearch();
		});
		
		maxItemsTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// getModifiersEx is compared with ==, so only Ctrl alone counts; Ctrl+Shift+Left
				// does nothing. Hiding is refused while the value is invalid.
				if (e.getModifiersEx()==InputEvent.CTRL_DOWN_MASK && e.getExtendedKeyCode()==KeyEvent.VK_LEFT && parameterText.isExtraContentVisible()) {
					if (!isMaxItemsForDirectSearchValid())
						return;
					parameterText.setExtraContentVisible(false);
				}

			};
		});
		((HistoryJText) parameterText.getComponent()).addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// The first Ctrl+Right shows the field; a second press, with it already shown,
				// moves focus into it.
				if (e.getModifiersEx()==InputEvent.CTRL_DOWN_MASK && e.getExtendedKeyCode()==KeyEvent.VK_RIGHT) {
					if (!parameterText.isExtraContentVisible())
						parameterText.setExtraContentVisible(true);
					else
						maxItemsTextField.requestFocus();
				}
				if (e.getModifiersEx()==InputEvent.CTRL_DOWN_MASK && e.getExtendedKeyCode()==KeyEvent.VK_LEFT && parameterText.isExtraContentVisible()) {
					if (!isMaxItemsForDirectSearchValid())
						return;
					parameterText.setExtraContentVisible(false);
				}
			};
		});

		// Any edit resets the border, removing the red line border left by a failed validity
		// check.
		maxItemsTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				clear();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				clear();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				clear();
			}
			public void clear() {
				maxItemsTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
		});
		GUIToolkit.getInstance().installDefaultCaret(maxItemsTextField);
		
		// With a label, the narrow columns of size 3 separate label (column 2) and field (column
		// 4); without it, columns 2 and 3 are empty so the field stays in column 4.
		JPanel maxItemsPanel=ComponentFactory.PANEL.create(view, local, 
				new FormLayout(maxItemsForDirectSearchShowLabel?"3, p, 3, p, 3":"3, p, p, p, 3", "c:p:g"));
		if (maxItemsForDirectSearchShowLabel) {
			JLabel maxItemsLabel=ComponentFactory.LABEL.create(view, local, Translations.get("searchwidget.maxitemslabel"));
			maxItemsLabel.setToolTipText(Translations.get("searchwidget.maxitemstooltip"));
			maxItemsLabel.setBackground(parameterText.getBackground());
			maxItemsPanel.add(maxItemsLabel, new CellConstraints(2,1));
		}
		maxItemsTextField.setToolTipText(Translations.get("searchwidget.maxitemstooltip"));
		maxItemsPanel.setBackground(parameterText.getBackground());
		maxItemsPanel.add(maxItemsTextField, new CellConstraints(4,1));

		// The first argument sets initial visibility; the listener below focuses the field on show
		// and vetoes hiding while its value is invalid.
		parameterText.setExpandableExtraContent(maxItemsForDirectSearchInitiallyVisible, 
				GuiTools.getIcon(expandIcon, BUNDLE_EXPANDICON, DEFAULT_EXPANDICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField)),
                "searchwidget.expandtooltip", 
				GuiTools.getIcon(collapseIcon, BUNDLE_COLLAPSEICON, DEFAULT_COLLAPSEICON, historyField.getFont(), ComponentFactory.isDarkTheme(historyField)),
                "searchwidget.collapsetooltip",
				new AddonButtonPanel.ExtraContentListener() {
					@Override
					public boolean willShowExtraContent() {
						return true;
					}
					@Override
					public void extraContentShown() {
						maxItemsTextField.requestFocus();
					}
					@Override
					public boolean willHideExtraContent() {
						if (!isMaxItemsForDirectSearchValid()) {
							// Besides the red border from the validity check, the background turns
							// red when hiding is refused.
							maxItemsTextField.setBackground(Color.RED);
							return false;
						}
						return true;
					}
					@Override
					public void extraContentHidden() {
						((HistoryJText) parameterText.getComponent()).requestFocus();
					}
		},
		maxItemsPanel);
	}
	
	/**
	 * With a transformer, the transformed text is written back into the field so the user sees
	 * what was searched, and is returned; otherwise the text is returned unchanged.
	 */
	protected String transformInput(CommandType type, CommandData data, CfgNode node, String text) {
		if (data!=null && data.transformer!=null) {
			String transformedText=data.transformer.transform(text);
			historyField.setText(transformedText);
			return transformedText;
		}
		return text;
	}

	/**
	 * Checks run in order: no data or validator means valid, advanced search skips validation
	 * unless validateAdvancedSearch is set, then the validator decides. On failure the field turns
	 * red and the trimmed message, if not empty, goes to the status context.
	 */
	protected boolean isValid(CommandType type, CommandData data, CfgNode node, String text) {
		if (data==null || data.validator==null)
			return true;
		if (type==CommandType.ADVANCEDSEARCH && !validateAdvancedSearch)
			return true;
		StringBuffer validationMessageBuffer=new StringBuffer();
		if (data.validator.validate(text, validationMessageBuffer))
			return true;
		
		setValidationError();
		String validationMessage=validationMessageBuffer.toString().trim();
		if (!validationMessage.isEmpty())
			Application.instance().getStatusContext().error(validationMessage);
		return false;
	}

	/**
	 * Works on a deep copy so the configured node keeps its placeholders for later runs. Example:
	 * text "abc" and max items "50" replace ${command.parameter} with abc and ${Dialog.maxItems}
	 * with 50. Then a maxItems parameter node gets value 50, or else each preset attribute named
	 * Dialog.maxItems gets default 50, or else a new attribute is added with system set to common.
	 */
	protected CfgNode getFilledCommandNode(CommandType type, CommandData data, CfgNode node, String text, boolean directSearch) {
		CfgNode filledNode = node.copy(null, true); // fill clone
		filledNode.fillAttributeReplacements("${command.parameter}", text);
		Object value=getMaxItemsValue(directSearch);
		if (log.isDebugEnabled())
			log.debug("max items = " + value + " for " + (directSearch ? "direct search" : "other command"));

		filledNode.fillAttributeReplacements("${Dialog.maxItems}", value.toString());
		
		// set maxItems on the parameter node if present, otherwise as a preset attribute
		CfgNode maxItemsParameterNode = CfgTools.getParameterNode(filledNode, "maxItems");
		if (maxItemsParameterNode!=null)
			maxItemsParameterNode.setAttribute("value", value.toString());
		else {
			CfgNode presetNode = CommandTools.getOrCreatePresetNode(filledNode);

			boolean nodeFound=false;
			// The loop does not stop at the first match, so every attribute named Dialog.maxItems
			// is updated.
			for (CfgNode attributeNode : presetNode.getChildren("attribute")) {
				if ("Dialog.maxItems".equals(attributeNode.getAttribute("name",null))) {
					nodeFound=true;
					attributeNode.setAttribute("default", value.toString());
				}
			}
			if (!nodeFound) {
				CfgNode maxItemsNode = new ListNode("attribute");
				maxItemsNode.setAttribute("name", "Dialog.maxItems");
				maxItemsNode.setAttribute("system", common);
				maxItemsNode.setAttribute("default", value.toString());
				presetNode.addChild(maxItemsNode);
			}
		}
		return filledNode;
	}
	
	/**
	 * Trims, parses and requires a value above zero: " 25 " is valid, while "0", "-3" and "abc"
	 * are not. The border is set to match, and the result is false when no inline field exists.
	 */
	protected boolean isMaxItemsForDirectSearchValid() {
		if (maxItemsTextField==null)
			return false;
		boolean valid=false;
		String text = maxItemsTextField.getText().trim();
		try {
			int value=Integer.parseInt(text);
			valid=value>0;
		} catch (NumberFormatException e) {
			// nothing to do
		}
		maxItemsTextField.setBorder(
				valid ? BorderFactory.createEmptyBorder(1, 1, 1, 1) : 
					BorderFactory.createLineBorder(Color.RED));
		maxItemsTextField.repaint();
		return valid;
	}
	
	/**
	 * A direct search with an inline field returns its raw text, which executeCommand has already
	 * validated when the field is integrated. Otherwise the runtime parameter is used, falling
	 * back to the profile setting with default "100", and a present maxItemsField overrides both.
	 */
	protected Object getMaxItemsValue(boolean directSearch) {
		if (directSearch && maxItemsTextField!=null)
			return maxItemsTextField.getText();

		Object value = Application.instance().getRuntimeParameter("ProfileSetting.Dialog.maxItems");
        if (value==null)
        	value = Application.instance().getSetting("ProfileSetting.Dialog.maxItems", "100");
        if (maxItemsField!=null && maxItemsField.get()!=null)
        	value=((PresetField)maxItemsField.get()).getValue();
        return value;
	}

	/**
	 * Hook for subclasses; advanced search sets noninteractive to "false" on the loaded command.
	 */
	protected void customizeCommand(CommandType type, CommandData data, Command command) {
		if (type==CommandType.ADVANCEDSEARCH)
			command.getParameter().setParameter("noninteractive", "false");
	}
	
	/**
	 * Guards run before any work: a missing node, an invalid inline count (which opens the field
	 * instead of searching), a validation error in maxItemsField, and a missing view each stop the
	 * run. The text is transformed before validation, so the validator sees what will be sent; a
	 * new Command is then loaded from the filled copy, customized and executed.
	 */
	protected void executeCommand(CommandType type, CommandData data, CfgNode node, boolean directSearch) {
		if (node == null) {
			log.warn("no command node found");
			return;
		}
		if (directSearch && maxItemsForDirectSearchIntegrated && !isMaxItemsForDirectSearchValid()) {
			if (!parameterText.isExtraContentVisible())
				parameterText.setExtraContentVisible(true);
			return;
		}
		// Clears any red border on the inline field once the direct-search check has passed or
		// does not apply.
		if (maxItemsTextField!=null)
			maxItemsTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		if (maxItemsField!=null  && maxItemsField.get()!=null) {
			PresetField field=maxItemsField.get();
			if (field.getAttributeField().isValidationError()) {
				if (log.isDebugEnabled())
					log.debug("validation error in maxItemsField");
				return;
			}
		}

		if (data==null && log.isDebugEnabled())
			log.debug("no command data available");
		IView view = getView();
		if (view == null) {
			log.warn("view not found");
			return;
		}
		String perspectiveName = view.getPerspective().getPerspectiveName();
		String text=transformInput(type, data, node, historyField.getText());
		if (!isValid(type, data, node, text))
			return;
		CfgNode filledNode=getFilledCommandNode(type, data, node, text, directSearch);
		if (log.isDebugEnabled()) {
			log.debug("filled node:\n" + CfgTools.toString(filledNode));
		}
		Command command = CommandElementLoader.getCommand(filledNode, false, perspectiveName,new String[0]);

		customizeCommand(type, data, command);
		command.execute();
	}

	

	/**
	 * Removes the listener instances stored in configure; the clear and advanced buttons exist
	 * only when enabled, hence the null checks.
	 */
	@Override
	public void dismiss() {
		if (clearButton != null) {
			clearButton.removeActionListener(clearActionListener);
		}
		if (advancedSearchButton != null) {
			advancedSearchButton.removeActionListener(advancedSearchActionListener);
		}
		historyField.removeActionListener(historyActionListener);
		searchButton.removeActionListener(searchActionListener);
		parameterText.removeActiveCommandListener(commandChangedListener);
		super.dismiss();
	}
	
	/**
	 * Uses the "historyname" attribute, which defaults to the literal "historyname"; combined with
	 * common it forms the history key.
	 */
	private static String getHistoryName(CfgNode node) {
		return node.getAttribute("historyname", "historyname");
	}

	/**
	 * Returns the panel holding the field and all buttons, not the text field itself.
	 */
	public JComponent getComponent() {
		return parameterText;
	}

	public String getText() {
		return historyField.getText();
	}

	public void setText(String text) {
		historyField.setText(text);
	}

	/**
	 * Saves the current background, paints it red, and adds a one-shot document listener that
	 * restores the saved colour and removes itself on the first edit.
	 */
	public void setValidationError() {
		final Color color = historyField.getBackground();
		historyField.setBackground(Color.RED);
		historyField.getDocument().addDocumentListener(new DocumentListener() {
			private void clearValidationError() {
				historyField.setBackground(color);
				historyField.getDocument().removeDocumentListener(this);
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				clearValidationError();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				clearValidationError();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				clearValidationError();
			}
		});
	}

	/**
	 * Routes the text field's action through executeSearch, so it behaves exactly like clicking
	 * the search button.
	 */
	private class HistoryActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			executeSearch();
		}
	}

	/**
	 * Direct search with the active command's data and node.
	 */
	protected void searchActionPerformed(ActionEvent e) {
		executeCommand(CommandType.SEARCH, commandDataMap.get(parameterText.getActiveCommand()),parameterText.getActiveCommandNode(), true);
	}
	
	/**
	 * Hook for subclasses to supply the inline field's initial value.
	 */
	protected Integer getMaxItemsDefault() {
		return maxItemsForDirectSearchDefault;
	}
	
	/**
	 * doClick fires the search button's own listeners, so every direct-search trigger ends in
	 * searchActionPerformed.
	 */
	protected void executeSearch() {
		searchButton.doClick();
	}
}
