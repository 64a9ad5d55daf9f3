/*
 * Turns the children of a configuration node into an ordered list of menu elements, one per
 * command, submenu, widget or placeholder. Separator nodes are gathered as they appear and
 * attached to the next accepted element; between two elements a visible empty separator is
 * generated when none was configured. The redo, browser-specific and type-specific placeholders
 * may each appear at most once explicitly, and the flags recording that persist on the instance
 * across getElements calls. When placeholders are allowed, any not configured are appended at the
 * end with default settings.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeFilter;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class WidgetConfigurationParser {

	private final static Logger log = Logger
			.getLogger(WidgetConfigurationParser.class);
	public static final String STACKED_ATTRIBUTE = "stacked";
	public static final String TEXT_BELOW_ICON_ATTRIBUTE = "textBelowIcon";
	public static final String SHOW_TEXT_ATTRIBUTE = "showText";
	public static final String SHOW_ICON_ATTRIBUTE = "showIcon";
	public static final String MAX_WIDTH_ATTRIBUTE = "maxWidth";
	public static final String MIN_WIDTH_ATTRIBUTE = "minWidth";
	public static final String VISIBLE_ATTRIBUTE = "visible";
	public static final String EXTRA_ICON_ATTRIBUTE = "extraIcon";
	public static final String GROW_ATTRIBUTE = "grow";
	public static final String GENERATED_ATTRIBUTE = "generated";
	public static final String SHOW_IN_OVERFLOW_ONLY_ATTRIBUTE = "showInOverflowOnly";
	/**
	 * Attribute names passed to CommandElementLoader.getCommand as additionally valid on command
	 * nodes.
	 */
	private static final String[] ADDITIONAL_VALID_ATTRIBUTES = { 
		SHOW_TEXT_ATTRIBUTE, 
		SHOW_ICON_ATTRIBUTE, 
		TEXT_BELOW_ICON_ATTRIBUTE,
		MAX_WIDTH_ATTRIBUTE,
		EXTRA_ICON_ATTRIBUTE,
		VISIBLE_ATTRIBUTE };
	
	private String perspectiveName;
	/**
	 * Defaults used by configureBasicElementProperties when a node lacks the matching attribute.
	 */
	private boolean showTextDefault;
	private boolean showIconDefault;
	private boolean textBelowIconDefault;
	private ElementVisibility visibilityDefault;
	private ViewDescription destination;
	private boolean useCommandBarAction;
	/**
	 * Width written into separators generated between elements that have no visible configured
	 * separator.
	 */
	private int defaultSeparatorWidth;
	
	/**
	 * Set when the placeholder appears explicitly; a second explicit occurrence then fails, and
	 * createMissingDynamicElements skips its default.
	 */
	private boolean explicitRedoButton = false;
	private boolean explicitBrowserSpecificButtons = false;
	private boolean explicitTypeSpecificButtons = false;
	
	
	public WidgetConfigurationParser(String perspectiveName, boolean showTextDefault, boolean showIconDefault,
			boolean textBelowIconDefault, ElementVisibility visibilityDefault, ViewDescription destination, boolean useCommandBarAction, int defaultSeparatorWidth) {
		this.perspectiveName = perspectiveName;
		this.showTextDefault = showTextDefault;
		this.showIconDefault = showIconDefault;
		this.textBelowIconDefault = textBelowIconDefault;
		this.visibilityDefault = visibilityDefault;
		this.destination = destination;
		this.useCommandBarAction = useCommandBarAction;
		this.defaultSeparatorWidth = defaultSeparatorWidth;
	}
	
	private void adjustCommandForCommandBarAction(Command c) {
		// A command without its own target is directed at the destination view.
		if(c.getConfiguration().getTargetDescription() == null)
			c.getConfiguration().setTargetDescription(destination);
		
		// With the command bar action enabled, the destination is also passed as the ownerView
		// parameter.
		if(useCommandBarAction)
			c.getParameter().setParameter("ownerView", destination);
	}
	/**
	 * Collects the menu elements configured below the given node.
	 *
	 * @param view
	 * @param node
	 * @param placeholdersAllowed
	 * @throws CfgException 
	 */
	public List<DynamicMenuWidgetElement> getElements(IView view,CfgNode node, boolean placeholdersAllowed) 
			throws CfgException {
		List<DynamicMenuWidgetElement> result = new ArrayList<DynamicMenuWidgetElement>();

		// Child nodes keyed ui or parameter are not menu elements and are skipped.
		CfgNode[] children = node.getChildren(new NodeFilter() {
			public boolean accepts(CfgNode node) {
				return !node.getKey().equals("ui") && !node.getKey().equals("parameter");
			}
		});

		// Separators collected since the last accepted element; null when there are none.
		List<CfgNode> separatorNodes = null;
		boolean first = true;
		for (CfgNode childNode : children) {
			DynamicMenuWidgetElement element = new DynamicMenuWidgetElement(
					childNode);
			String key = childNode.getKey();
			// Separators are not elements themselves and wait for the next accepted element, so
			// separators after the last element are never attached.
			if (key.equals("separator")) {
				if(separatorNodes == null)
					separatorNodes = new LinkedList<CfgNode>();
				separatorNodes.add(childNode);
				continue;
			} else if(configureElement(view, node, placeholdersAllowed, separatorNodes, childNode,
					element, key, first)) {
				// The list is reset only after an accepted element; after an unknown node the
				// gathered separators carry on to the next one, and first stays true while nothing
				// has been accepted.
				first = false;
				if(separatorNodes!=null)
					separatorNodes.clear();
				separatorNodes = null;
				result.add(element);
			}
		}
		// Placeholder defaults come after every configured element.
		if(placeholdersAllowed)
			createMissingDynamicElements(result);
		return result;
	}

	protected boolean configureElement(IView view, CfgNode node, boolean placeholdersAllowed,
			List<CfgNode> separatorNodes, CfgNode childNode,
			DynamicMenuWidgetElement element, String key, boolean first) throws CfgException {
		// This new list is local to the call and lets a separator be generated even when none was
		// configured. For the first element nothing is generated, though leading configured
		// separators are still attached.
		if(separatorNodes == null && !first)
			separatorNodes = new ArrayList<CfgNode>(1);
		if(!first)
			generateSeparatorIfRequired(separatorNodes);
		if (WidgetFactory.instance().isWidget(childNode)) {
			configureWidgetElement(element, childNode, separatorNodes, view);
		} else if (key.equals("command")) {
			configureCommandElement(element, childNode, separatorNodes);
		} else if (key.equals("submenu")) {
			configureSubmenuElement(element, childNode, separatorNodes);
		} else if (key.equals("redo")) {
			// A placeholder under a node that does not allow them aborts the parse with a
			// CfgException naming the parent node.
			if(!placeholdersAllowed)
				throw new CfgException(node,"No placeholders allowed");
			configureRedoElement(element, childNode, separatorNodes,true);
		} else if (key.equals("browser-specific")) {
			if(!placeholdersAllowed)
				throw new CfgException(node,"No placeholders allowed");
			configureBrowserSpecificElement(element, childNode, separatorNodes,true);
		} else if (key.equals("type-specific")) {
			if(!placeholdersAllowed)
				throw new CfgException(node,"No placeholders allowed");
			configureTypeSpecificElement(element, childNode, separatorNodes,true);
		} else if (WidgetFactory.instance().isWidget(childNode)) {
			configureWidgetElement(element, childNode, separatorNodes, view);
		} else {
			// Unknown keys are logged and skipped instead of failing the parse.
			log.warn("Unknown node\n" + CfgTools.toString(childNode));
			return false;
		}
		return true;
	}

	private void generateSeparatorIfRequired(List<CfgNode> separatorNodes) {
		// A separator counts as visible unless its showInOverflowOnly attribute is true; a missing
		// attribute counts as false.
		boolean hasAtLeastOneVisibleSeparator = false;
		for (CfgNode cfgNode : separatorNodes) {
			if(!Getter.getBooleanAttribute(cfgNode,SHOW_IN_OVERFLOW_ONLY_ATTRIBUTE,false)){
				hasAtLeastOneVisibleSeparator = true;
				break;
			}
		}
		// Example: with no configured separators, or only overflow-only ones, an empty separator
		// of defaultSeparatorWidth marked generated is inserted at the front of the list.
		if(hasAtLeastOneVisibleSeparator)
			return;
		CfgNode separatorNode = new ListNode("separator");
		separatorNode.setAttribute("type", "empty");
		separatorNode.setAttribute("width", Integer.toString(defaultSeparatorWidth));
		separatorNode.setAttribute(GENERATED_ATTRIBUTE, "true");
		separatorNodes.add(0, separatorNode);
	}

	protected void createMissingDynamicElements(List<DynamicMenuWidgetElement> result) throws CfgException {
		// Defaults are appended in the order browser-specific, redo, type-specific, with no
		// separators; passing explicit as false leaves the flags unset, so the hasExplicit methods
		// still report false.
		if(!explicitBrowserSpecificButtons){
			// is not configured - add default one
			CfgNode artificialNode = new ListNode("browser-specific");
			artificialNode.setAttribute("name", "browser-specific");
			DynamicMenuWidgetElement element = new DynamicMenuWidgetElement(artificialNode);
			configureBrowserSpecificElement(element, artificialNode, null, false);
			result.add(element);	
		}
		if(!explicitRedoButton){
			// is not configured - add default one
			CfgNode artificialNode = new ListNode("redo");
			artificialNode.setAttribute("name", "redo");
			DynamicMenuWidgetElement element = new DynamicMenuWidgetElement(artificialNode);
			configureRedoElement(element, artificialNode, null, false);
			result.add(element);	
		}
		if(!explicitTypeSpecificButtons){
			// is not configured - add default one
			CfgNode artificialNode = new ListNode("type-specific");
			artificialNode.setAttribute("name", "type-specific");
			DynamicMenuWidgetElement element = new DynamicMenuWidgetElement(artificialNode);
			configureTypeSpecificElement(element, artificialNode, null, false);
			result.add(element);	
		}
		
	}

	protected void configureWidgetElement(DynamicMenuWidgetElement element,
			CfgNode childNode, List<CfgNode> separatorNodes, IView view) throws CfgException {
		// The widget is built from the node first; the element then gets the common properties and
		// the widget, with no command.
		IWidget widget = WidgetFactory.instance().create(view,childNode);
		configureBasicElementProperties(DynamicMenuWidgetElementType.WIDGET,
										element, childNode, separatorNodes);
		configureWidgetElement(element, widget);
	}

	protected void configureSubmenuElement(DynamicMenuWidgetElement element,
			CfgNode childNode, List<CfgNode> separatorNodes) {
		configureBasicElementProperties(DynamicMenuWidgetElementType.COMMAND_LIST,
										element, childNode, separatorNodes);
		// Supplies a dropdown indicator as the extra icon when none was configured.
		configureCommandListElement(element);
		// get the appearance properties
		configureAppearance(element, childNode);
	}

	protected void configureBrowserSpecificElement(DynamicMenuWidgetElement element,
			CfgNode childNode, List<CfgNode> separatorNodes, boolean explicit) throws CfgException {
		//there can only be one - so if somebody adds it explicitly there should be a sanity check
		if(explicit && explicitBrowserSpecificButtons)
			throw new CfgException("Only one explicit browser specific command buttons position supported");
		// The flag is set only after the duplicate check passes, so the second explicit occurrence
		// is the one that throws; the other two placeholders follow the same rule.
		if(explicit)
			explicitBrowserSpecificButtons = true;
		configureBasicElementProperties(DynamicMenuWidgetElementType.BROWSER_SPECIFIC_COMMANDS,
										element, childNode, separatorNodes);
	}
	
	protected void configureTypeSpecificElement(DynamicMenuWidgetElement element,
			CfgNode childNode, List<CfgNode> separatorNodes, boolean explicit) throws CfgException {
		//there can only be one - so if somebody adds it explicitly there should be a sanity check
		if(explicit && explicitTypeSpecificButtons)
			throw new CfgException("Only one explicit type specific command buttons position supported");
		if(explicit)
			explicitTypeSpecificButtons = true;
		configureBasicElementProperties(DynamicMenuWidgetElementType.TYPE_SPECIFIC_COMMANDS,
										element, childNode, separatorNodes);
	}
	
	protected DynamicMenuWidgetElement configureRedoElement(DynamicMenuWidgetElement element,
			CfgNode childNode, List<CfgNode> separatorNodes, boolean explicit) throws CfgException {
		//there can only be one - so if somebody adds it explicitly there should be a sanity check
		if(explicit && explicitRedoButton)
			throw new CfgException("Only one explicit redo command button position supported");
		if(explicit)
			explicitRedoButton = true;
		configureBasicElementProperties(DynamicMenuWidgetElementType.REDO_COMMAND,
										element, childNode, separatorNodes);
		// Redo takes its text and icon from its node and holds no command; the generated default
		// gets its short text from the translation of "redo".
		configureAppearance(element, childNode);
		element.setCommand(null);
		return element;
	}
	
	protected void configureCommandElement(DynamicMenuWidgetElement element,
			CfgNode childNode, List<CfgNode> separatorNodes) {
		// The command is loaded with the perspective name, accepting this parser's layout
		// attributes on the node.
		Command command = CommandElementLoader.getCommand(childNode,true, perspectiveName, ADDITIONAL_VALID_ATTRIBUTES);

		configureBasicElementProperties(DynamicMenuWidgetElementType.COMMAND,
										element, childNode, separatorNodes);
		configureCommandElement(element, command);
	}

	protected void configureWidgetElement(DynamicMenuWidgetElement element,
			IWidget widget) {
		element.setType(DynamicMenuWidgetElementType.WIDGET);
		element.setCommand(null);
		element.setWidget(widget);
	}

	private void configureAppearance(DynamicMenuWidgetElement element,
			CfgNode node) {
		// Texts come from translated node attributes: description for the long text, name for the
		// short one.
		if(node.hasAttribute("description"))
			element.setButtonText(Translations.get(node.getAttribute("description")));
		if(node.hasAttribute("name"))
			element.setButtonShortText(Translations.get(node.getAttribute("name")));
		element.setIcon(getIcon(node,"icon","smallicon"));
	}
	private String getIcon(CfgNode node, String primaryIcon, String secondaryIcon) {
		// icon is preferred over smallicon; the result is null if neither is set.
		if(node.hasAttribute(primaryIcon))
			return node.getAttribute(primaryIcon);
		if(node.hasAttribute(secondaryIcon))
			return node.getAttribute(secondaryIcon);
		return null;
	}
	
	private void configureCommandListElement(DynamicMenuWidgetElement element) {
		element.setType(DynamicMenuWidgetElementType.COMMAND_LIST);
		// A configured extraIcon takes precedence; otherwise the translated file name is used only
		// if that image loads.
		if(element.getExtraIcon() == null){
			String file = Translations.get("dynamicmenu.dropdown.icon");
			ImageIcon icon = ResourceLoader.getInstance().loadImageIcon(file, null);
			if(icon!=null)
				element.setExtraIcon(file);
		}
	}
	
	public void configureCommandElement(DynamicMenuWidgetElement element,
			Command command) {
		// The command may be null, in which case the element simply holds none.
		element.setCommand(command);
		if(command!=null){
			adjustCommandForCommandBarAction(command);
			command.isAvailable();
			// Texts are replaced by the command's display and description only where the element
			// already has them, so an element without short text stays without it.
			if(element.getButtonShortText()!=null){
				String display = command.getConfiguration().getDisplay();
				element.setButtonShortText(display);
			}
			if(element.getButtonText()!=null){
				String description = command.getConfiguration().getDescription();
				element.setButtonText(description);
			}
		}
	}

	private void configureBasicElementProperties(DynamicMenuWidgetElementType type,
			DynamicMenuWidgetElement widgetElement, CfgNode node, List<CfgNode> separatorNodes) {
		widgetElement.setType(type);
		// extraIcon is set even when absent, which resets it to null.
		String extraIcon = node.getAttribute(EXTRA_ICON_ATTRIBUTE,null);
		widgetElement.setExtraIcon(extraIcon);
		
		// Width limits are applied only when configured, otherwise the element keeps its own
		// values.
		if(node.hasAttribute(MAX_WIDTH_ATTRIBUTE)){
			int maxWidth = Getter.getIntAttribute(node, MAX_WIDTH_ATTRIBUTE);
			widgetElement.setMaxWidth(maxWidth);
		}
		if(node.hasAttribute(MIN_WIDTH_ATTRIBUTE)){
			int minWidth = Getter.getIntAttribute(node, MIN_WIDTH_ATTRIBUTE);
			widgetElement.setMinWidth(minWidth);
		}
		boolean showText = Getter.getBooleanAttribute(node,SHOW_TEXT_ATTRIBUTE,showTextDefault);
		widgetElement.setShowText(showText);
		boolean showIcon = Getter.getBooleanAttribute(node,SHOW_ICON_ATTRIBUTE,showIconDefault);
		widgetElement.setShowIcon(showIcon);
		boolean textBelowIcon = Getter.getBooleanAttribute(node,TEXT_BELOW_ICON_ATTRIBUTE,textBelowIconDefault);
		widgetElement.setTextBelowIcon(textBelowIcon);
		// The visible attribute defaults to the name of visibilityDefault and is then parsed back
		// into an ElementVisibility.
		ElementVisibility visibility = ElementVisibility.getElementVisibilityFromString(node.getAttribute(VISIBLE_ATTRIBUTE,visibilityDefault.name()));
		widgetElement.setVisibility(visibility);
		// A copy is stored because getElements clears its list after each accepted element.
		if(separatorNodes!=null)
			widgetElement.setSeparatorNodes(new ArrayList<CfgNode>(separatorNodes));
	}
	/**
	 * These report only explicit placeholders, not the defaults added by
	 * createMissingDynamicElements.
	 */
	public boolean hasExplicitRedoCommandButton(){
		return explicitRedoButton;
	}
	public boolean hasExplicitBrowserSpecificCommandButtons(){
		return explicitBrowserSpecificButtons;
	}
	public boolean hasExplicitTypeSpecificCommandButtons(){
		return explicitTypeSpecificButtons;
	}

}
