/*
 * Shows a set of relations as a scrollable vertical stack of collapsible panes, each holding a
 * form built from the command's dialog configuration and filled from that relation's entity.
 * configure reads the empty and clear messages, installs a drop handler that runs drop commands,
 * registers the view for entity changes and schedules an initial clear. show takes the expand
 * mode, header configuration and ordering from the command parameters and rebuilds the view
 * through buildHistoryView, which records each entity's form in content. stateChanged uses content
 * to push new attribute values into the forms, and entityRemoved uses it to clear the view.
 * collapsiblePanes keeps the top-level panes so setCollapsedAll can toggle them and their nested
 * children, and every content swap goes through invalidateAndRepaint.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.MouseWheelSupport;
import com.valrotra.client.gui.tools.ViewAlert;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.dnd.EntitySelectionTransferable;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

class ConfigurableHistoryView extends AbstractSimpleView implements IHistoryView, IEntityListener {

	private static Logger log=Logger.getLogger(ConfigurableHistoryView.class);

	/**
	 * Resolves attribute types through the server client; shared by the form loads in createDialog
	 * and the header attribute loads in getHeaderLabel.
	 */
	private static final FormComponent.DefaultTypeProvider TYPE_PROVIDER = new FormComponent.DefaultTypeProvider() {
		@Override
		public AttributeType getAttributeType(EntityType type, AttributeKey key) {
			return ServerApi.getClient().getAttributeType(type, key);
		};
	};
	
	/**
	 * Used when show receives a null provider; isStyled returns false, so
	 * createCollapsibleWithDialog takes the plain branch and configureStyled is never called with
	 * this provider.
	 */
	private static final StyleProvider NO_STYLE = new StyleProvider() {
		
		@Override
		public boolean isStyled(Command command) {
			return false;
		}
		
		@Override
		public JComponent getExtraTitleComponent(Command command, EntityHandle handle,
				boolean collapsed) {
			return null;
		}
		
		@Override
		public Color getPanelBackground(Command command, EntityHandle handle,
				boolean collapsed) {
			return null;
		}
		
		@Override
		public Icon getTitleComponentIcon(Command command, EntityHandle handle,
				boolean collapsed) {
			return null;
		}
		
		@Override
		public Boolean isInitiallyCollapsed(Command command, EntityHandle handle,
				boolean collapsed) {
			return null;
		}
	};
	
	/**
	 * Returned by getOnDropCommands; the drop handler asks CommandElementLoader for its commands
	 * instead.
	 */
	private static final Command[] NO_COMMANDS = new Command[0];
	/** Message configurable as "clearMessage", shown when the view is cleared */
	public static final String CLEAR_MESSAGE = "clearMessage";
	/** Whether the message configured in clearMessage should be shown as an alert, by default false */
	public static final String CLEAR_AS_ALERT = "clearAsAlert";
	
	/** Message configurable as "emptyMessage", shown when there are no entries to display */
	public static final String EMPTY_MESSAGE = "emptyMessage";
	/** Whether the message configured in emptyMessage should be shown as an alert, by default false */
	public static final String EMPTY_AS_ALERT = "emptyAsAlert";

	/**
	 * Created in configure and passed to layoutDialogForm for every form; stays null when
	 * configure returns early for an outline view.
	 */
	protected EntityTransferHandler handler;
	
	private String emptyMessage;
	private String clearMessage;

	/**
	 * Handle from the command context of the last show, reset by clear; structureChanged compares
	 * its entity with changed entities, and Info reads it.
	 */
	private EntityHandle source;
	
	private boolean emptyAsAlert;
	private boolean clearAsAlert;

	/**
	 * Maps each displayed entity to its form. If two relations carry equal entities, the later put
	 * replaces the earlier form, so only that one receives stateChanged updates.
	 */
	private HashMap<Entity, DialogForm> content = new HashMap<Entity, DialogForm>();
	/**
	 * Holds only top-level panes; nested panes are reached through each parent's
	 * childCollapsibles.
	 */
	private ArrayList<CollapsibleHistoryPane> collapsiblePanes = new ArrayList<CollapsibleHistoryPane>();
	
	public ConfigurableHistoryView(String name) {
		this(null, name);
	}
	
	public ConfigurableHistoryView(IView parent, String name) {
		super(parent, new ViewDescription("history", name));
	}
	
	@Override
	public Command[] getOnDropCommands(EntitySelection selected) {
		return NO_COMMANDS;
	}
	
	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		
		// Outline views skip everything below: no messages, no drop handler, no entity listener
		// and no initial clear.
		if(isOutline()) {
			return;
		}
		
		clearMessage = getTranslatedAttribute(node, CLEAR_MESSAGE);
		emptyMessage = getTranslatedAttribute(node, EMPTY_MESSAGE);

		emptyAsAlert = Getter.getBooleanAttribute(node, EMPTY_AS_ALERT, false);
		clearAsAlert = Getter.getBooleanAttribute(node, CLEAR_AS_ALERT, false);
		
		if(node.hasAttribute("collapsible")) {
			log.info("History view no longer supports usage of collapsible attribute.");
		}

		// Exports nothing, so the view only accepts drops. A drop resolves the commands for the
		// dropped selection and runs each one with this view's description as its target.
		handler = new EntityTransferHandler(this) {
			@Override
			protected EntitySelection exportSelection(JComponent c) {
				return null;
			}

			@Override
			protected void importSelection(JComponent comp, EntitySelectionTransferable selection, Point point) {
				EntitySelection entitySelection = selection.getSelection(ConfigurableHistoryView.this.getPerspective());
				EntityHandle selected = entitySelection.getSelection();
				Command[] dropCommands = CommandElementLoader.getOnDropCommands(ConfigurableHistoryView.this, entitySelection);
				for(Command c : dropCommands) {
					c.getParameter(selected);
					c.getConfiguration().setTargetDescription(ConfigurableHistoryView.this.getDescription());
					c.execute();
				}
			}

			@Override
			protected void cleanup(JComponent c, boolean remove) {}
		};
		getContent().setTransferHandler(handler);
		try {
			// The handler is also added as a drop-target listener; a TooManyListenersException is
			// only logged, and the transfer handler set above stays in place.
			getContent().getDropTarget().addDropTargetListener(handler);
		} catch (TooManyListenersException e1) {
			log.error(e1.getMessage(), e1);
		}
		// Paired with the removal in dismiss, so forms stop receiving server changes once the view
		// is gone.
		ServerApi.getClient().addEntityChangedListener(this);
		// Deferred rather than called directly. Because clearMessage is already set, a configured
		// message panel is built on this first clear.
		SwingThreadRunner.invokeDelayed(new Runnable() {
			@Override
			public void run() {
				clear();
			}
		});
	}

	/**
	 * Returns null when the attribute is absent, and buildHistoryView then shows no label.
	 */
	private String getTranslatedAttribute(CfgNode node, String attribute) {
		if(!node.hasAttribute(attribute)) {
			return null;
		}
		return getTranslations().translate(node.getAttribute(attribute));	
	}

	/**
	 * @see com.valrotra.client.gui.views.AbstractSimpleView#dismiss()
	 */
	@Override
	public void dismiss() {
		// executeOnDismiss runs before the forms are dropped and the listener removed; the
		// superclass dismiss comes last.
		executeOnDismiss();
		content.clear();
		ServerApi.getClient().removeEntityChangedListener(this);
		super.dismiss();
	}

	/**
	 * Resets content and collapsiblePanes first, so forms from an earlier build stop receiving
	 * updates. Null or empty relations yield a panel with an optional centered message and alert.
	 * Otherwise each relation gets one form-layout row inside a scroll pane. Children of children
	 * are rejected before any pane is built.
	 */
	protected JComponent buildHistoryView(Command command, Relation[] relations, CfgNode headerCfg, boolean lastEntryOnTop, int expandMode, final String message, boolean messageAsAlert, StyleProvider styleProvider) {
		content.clear();
		collapsiblePanes.clear();
		
		// clear passes null relations, so this branch also renders the clear message.
		if(relations == null || relations.length == 0) {
			JPanel panel = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
			if(message != null) {
				if(messageAsAlert) {
					showAlert(panel, message);
				}
				JLabel label = ComponentFactory.LABEL.create(this, getLocal(), message, null, SwingConstants.CENTER);
				ComponentFactory.configureJGoodiesSeparatorForHistory(this, getLocal(), label);
				panel.add(label, BorderLayout.CENTER);
			}
			return panel;
		}
		
		// Allows one nesting level only: any grandchild relation throws IllegalArgumentException.
		for(Relation relation:relations) {
			Relation[] childRelations = relation.getChildren();
			for(Relation childRelation : childRelations) {
				if(childRelation.getChildren().length != 0) {
					throw new IllegalArgumentException("Structured content only supported for one nested level.");
				}
			}
		}
		
		int length = relations.length;
		
		// One fill:pref row spec per relation; for three relations the row spec becomes "4dlu,
		// fill:pref, fill:pref, fill:pref, 4dlu", and column 2 grows between 4dlu gutters.
		String rowCfg = StringUtils.getReadableList(relations, ", ", relation -> "fill:pref");

		FormLayout layout = new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, " + rowCfg + ", 4dlu");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, ComponentFactory.PANEL.create(this, getLocal()));
		CellConstraints cc = new CellConstraints();

		// For "all" (MIN_VALUE) the index is -1, so the negative branch below never collapses. For
		// "none" (MAX_VALUE) it equals length, so the positive branch collapses every entry.
		int expandIndex = getExpandIndex(expandMode, length);
		
		for (int i = 0; i < length; i++) {
			// Row i shows relations reversed when lastEntryOnTop is set; with five relations, row
			// 0 shows relations[4].
			int elementIndex = lastEntryOnTop ? length - (i+1) : i;

			// Collapse is decided by array position, not display row. With length 5 and expand 2,
			// expandIndex is 3, so indices 0 to 2 collapse and the last two stay open. With expand
			// -2, entries with 5 - index <= 3 (indices 2 to 4) collapse and the first two stay
			// open.
			boolean collapse = expandMode < 0 ? (length - elementIndex) <= expandIndex : elementIndex < expandIndex;
			builder.add(createToplevelEntry(command, relations[elementIndex], headerCfg, collapse, false, styleProvider), cc.xy(2, 2 + i));
		}
		
		JPanel helper = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
		helper.add(builder.getPanel(), BorderLayout.CENTER);

		JScrollPane scrollpane = ComponentFactory.PANEL.createScrollPane(this, getLocal(), helper);
		scrollpane.setBorder(BorderFactory.createEmptyBorder());
		// Scrolls 20 pixels per unit step instead of the scroll bar default.
		scrollpane.getVerticalScrollBar().setUnitIncrement(20);
		
		MouseWheelSupport.add(scrollpane, true);
		return scrollpane;
	}

	/**
	 * Deferred through invokeDelayed; the alert anchors on the panel just returned to the caller,
	 * which invalidateAndRepaint only adds to the view later.
	 */
	private void showAlert(final JPanel panel, final String message) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				new ViewAlert(ConfigurableHistoryView.this, panel, 0, new Hint(message)).showAlert();
			}
		};
		SwingThreadRunner.invokeDelayed(runnable);
	}
	
	/**
	 * With expand 0 the result is length, so every entry collapses. With a count at or above
	 * length the result is 0, so a positive count collapses nothing. The MIN_VALUE case is matched
	 * before Math.abs, which cannot negate that value.
	 */
	private int getExpandIndex(int expandMode, int length) {
		switch(expandMode) {
		case Integer.MIN_VALUE:
			//Expand all states.
			return -1;
		case Integer.MAX_VALUE:
			//Expand none.
			return length;
		default:
			return length - Math.min(Math.abs(expandMode), length);
		}
	}
	
	/**
	 * createDialog also registers the form in content. Styled commands get pane style 0 and
	 * delegate collapse state to configureStyled; others get style 1 and the computed collapse
	 * flag. isStyled is called twice, so it must answer consistently.
	 */
	private CollapsibleHistoryPane createCollapsibleWithDialog(Command command, EntityHandle handle, CfgNode headerCfg, boolean collapsed, StyleProvider styleProvider, boolean topLevel) {
		CollapsibleHistoryPane panel = new CollapsibleHistoryPane();
		JComponent dialog = createDialog(command, handle, topLevel);
		String headerLabel = getHeaderLabel(handle, headerCfg);

		adjustDialog(dialog);
		
		ComponentFactory.configureColorsAndFont(panel, this, getLocal(), getManager().getCategory("panel"));
		ComponentFactory.PANEL.configureTitleBar(panel, this, getLocal());
		panel.getContentPane().setLayout(new BorderLayout());
		panel.getContentPane().add(dialog, BorderLayout.CENTER);
		panel.setEmphasized(true);
		panel.setFocusPainted(false);
		panel.setTitle(headerLabel);

		panel.setStyle(styleProvider.isStyled(command) ? 0 : 1);
		panel.setSteps(1);
		panel.setStepDelay(1);

		if (styleProvider.isStyled(command)) {
			configureStyled(command, styleProvider, handle, collapsed, panel, headerLabel);
		} else {
			try {
				panel.setCollapsed(collapsed);
			} catch (PropertyVetoException e) {
				log.error("Unable to collapse pane", e);
			}
		}
		
		return panel;
	}

	/**
	 * Only the top-level pane joins collapsiblePanes. Child panes share the parent's collapse
	 * flag, are built with topLevel false so they may use innerDialogPath, stack below the
	 * parent's form, and are registered with the parent for setChildrenCollapsed.
	 */
	protected JPanel createToplevelEntry(Command command, Relation relation, CfgNode headerCfg, boolean collapsed, boolean inner, StyleProvider styleProvider) {
		CollapsibleHistoryPane panel = createCollapsibleWithDialog(command, new EntityHandle(relation), headerCfg, collapsed,
				styleProvider, true);
		collapsiblePanes.add(panel);
		
		Relation[] children = relation.getChildren();
		if (children.length > 0) {
			JPanel innerPanel = createInnerPanel();
			for (Relation child : children) {
				CollapsibleHistoryPane childPanel = createCollapsibleWithDialog(command, new EntityHandle(child), headerCfg,
						collapsed, styleProvider, false);
				innerPanel.add(childPanel);
				panel.addInnerCollapsible(childPanel);
			}
			panel.getContentPane().add(innerPanel, BorderLayout.SOUTH);
		}
		return panel;
	}

	private JPanel createInnerPanel() {
		JPanel resultPanel = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
		// The 15-pixel left inset indents nested panes under their parent.
		resultPanel.setBorder(new EmptyBorder(0,15,0,0));
		return resultPanel;
	}
	
	/**
	 * A non-null isInitiallyCollapsed overrides the computed collapse flag. The icon, the extra
	 * title component and the background are applied only when the provider returns non-null; a
	 * background also makes the title pane, the pane and its content area opaque so the color
	 * shows.
	 */
	protected void configureStyled(Command command, StyleProvider styleProvider, EntityHandle handle, boolean collapsed,
			CollapsibleHistoryPane panel, String titleText) {
		Boolean coll = styleProvider.isInitiallyCollapsed(command, handle, collapsed);
		if (coll != null) {
			try {
			panel.setCollapsed(coll);
			} catch (PropertyVetoException e) {
				log.error("Unable to collapse pane", e);
			}
		} else {
			try {
				panel.setCollapsed(collapsed);
			} catch (PropertyVetoException e) {
				log.error("Unable to collapse pane", e);
			}
		}
		Icon icon = styleProvider.getTitleComponentIcon(command, handle, collapsed);
		if (icon != null) {
			panel.setTitleIcon(icon);
		}
		JComponent extraComp = styleProvider.getExtraTitleComponent(command, handle, collapsed);
		if (extraComp != null) {
			panel.setTitleComponent(extraComp);
		}
		Color color = styleProvider.getPanelBackground(command, handle, collapsed);
		if (color != null) {
			panel.setTitlePaneOpaque(true);
			panel.setOpaque(true);
			panel.setContentAreaFilled(true);
			panel.setBackground(color);
		}
	}

	/**
	 * Clears the border of the dialog and of its direct children only; components nested deeper
	 * keep theirs.
	 */
	private void adjustDialog(JComponent dialog) {
		dialog.setBorder(BorderFactory.createEmptyBorder());
		Component[] components = dialog.getComponents();
		for(Component component : components)
        {
			if(component instanceof JComponent) {
				((JComponent)component).setBorder(BorderFactory.createEmptyBorder());
			}
        }
	}

	/**
	 * A null header configuration gives a null title. Each "attribute" child is loaded against the
	 * entity type, and a missing attribute contributes "". With a "label" child, its name is
	 * translated with the values as arguments; otherwise the values are joined, e.g. "Open, 3".
	 */
	private String getHeaderLabel(EntityHandle handle, CfgNode node) {
		if(node == null) {
			return null;
		}
		CfgNode[] children = node.getChildren("attribute");
		
		String[] values = new String[children.length];
		for(int i = 0; i < children.length; i++) {
			CfgNode child = children[i];
			AttributeComponent attributeComponent = new AttributeComponent(child);
			attributeComponent.load(child, handle.getEntity().getType(), new Dialog(), true, TYPE_PROVIDER);
			Attribute value = handle.getAttribute(attributeComponent.getAttributeKey());
			values[i] = (value == null ? "" : getAttributeValue(handle, attributeComponent));
		}
		
		if(node.hasChild("label")) {
			return getTranslations().translate(node.get("label").getAttribute("name"), values);
		}
		return StringUtils.getReadableList(values, ", ");
	}
	
	/**
	 * Reads the attribute again; only called when getHeaderLabel found it non-null.
	 */
	private String getAttributeValue(EntityHandle handle, AttributeComponent component) {
		AttributeType type = component.getAttributeType();
		Attribute attribute = handle.getAttribute(component.getAttributeKey());
		return AttributeValueConverter.convertValueToString(attribute.getValue(), type);
	}
	
	/**
	 * Top-level panes use the command's dialog path; nested panes use the innerDialogPath
	 * parameter, which defaults to that same path. The form is stored in content under the
	 * handle's entity before its component is returned.
	 */
	private JComponent createDialog(Command command, EntityHandle entityHandle, boolean topLevel) {
		String dialogPath = topLevel ? command.getDialogPath() : command.getParameter().getParameter("innerDialogPath", command.getDialogPath());
		CfgNode node = Application.instance().getTypeConfigurationLoader().getFormConfiguration(dialogPath).getDialogNode();
		FormComponent formComponent = new FormComponent(node, dialogPath);
		Dialog dialog = new Dialog();
		formComponent.load(node, entityHandle.getEntity().getType(), dialog, true, TYPE_PROVIDER);
		
		DialogForm dialogForm = buildFormPanel(formComponent, command, entityHandle, dialog);
		content.put(entityHandle.getEntity(), dialogForm);
		return dialogForm.getFormComponent();
	}
	
	@Override
	public void show(Relation[] relations, Command command, StyleProvider provider) {
		// Reads the "header" parameter as a configuration node and "lastEntryOnTop", which
		// defaults to false.
		int expandMode = getExpandMode(command);
		CfgNode headerCfg = (CfgNode) command.getParameter().getParameter("header");
		boolean lastEntryOnTop = command.getParameter().getBooleanParameter("lastEntryOnTop", false);
		show(relations, command, headerCfg, lastEntryOnTop, expandMode, provider);
	}
	
	/**
	 * Case-insensitive, using the English locale. "all", which is also the default, maps to
	 * MIN_VALUE and "none" to MAX_VALUE; any other text is parsed as a count. For example, "2"
	 * opens the last two entries and "-2" the first two. Text that does not parse is logged and
	 * treated as "all".
	 */
	private static int getExpandMode(Command command) {
		String expandText = command.getParameter().getParameter("expand", "all").toLowerCase(Locale.ENGLISH);

		if(expandText.equals("all")) {
			return Integer.MIN_VALUE;
		}
		if(expandText.equals("none")){
			return Integer.MAX_VALUE;
		}
		
		try {
			return Integer.parseInt(expandText);
		}
		catch (NumberFormatException e) {
			log.error("Error parsing expand parameter '"+ expandText + "', using default 'all'.", e);
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * source is set before the build. A null provider becomes NO_STYLE, and empty relations show
	 * emptyMessage.
	 */
	@Override
	public void show(Relation[] relations, Command command, CfgNode headerCfg, boolean lastEntryOnTop, int expandMode, StyleProvider styleProvider) {
		source = command.getCommandContext().getEntityHandle();
		invalidateAndRepaint(buildHistoryView(command, relations, headerCfg, lastEntryOnTop, expandMode, emptyMessage, emptyAsAlert, styleProvider == null ? NO_STYLE : styleProvider));
	}
	
	/**
	 * Skips the rebuild when the view already shows nothing and no clear message is configured.
	 * Otherwise the content is replaced by the message panel, or by a bare panel when no message
	 * is set. The expand mode and null provider are never used on the empty branch.
	 */
	@Override
	public void clear() {
		source = null;
		content.clear();
		collapsiblePanes.clear();

		boolean isEmpty = getContent().getComponentCount() == 0;
		boolean hasDialog = clearMessage != null;
		if(isEmpty && !hasDialog) {
			return;
		}

		invalidateAndRepaint(buildHistoryView(null, null, null, false, Integer.MAX_VALUE, clearMessage, clearAsAlert, null));
	}	

	/**
	 * The swap is queued through SwingThreadRunner. A background thread then waits 500 ms before
	 * queuing doLayout, revalidate and repaint; an interrupt only cuts the wait short. A null
	 * component leaves the view empty.
	 */
	private void invalidateAndRepaint(final JComponent c) {
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				getContent().removeAll();
				if(c != null) {
					getContent().add(c, BorderLayout.CENTER);
				}
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								getContent().doLayout();
								getContent().revalidate();
								getContent().repaint();
							}
						};
						SwingThreadRunner.invokeLater(runnable);
					};
				}.start();
			}
		});
	}

	/**
	 * After the superclass handles the selection change, the displayed forms are dropped as well.
	 */
	@Override
	public void clearContent(EntitySelection newSelection, EntitySelection oldSelection) {
		super.clearContent(newSelection, oldSelection);
		clear();
	}
	
	private boolean containsEntity(Entity entity) {
		return content.containsKey(entity);
	}

	private DialogForm getForm(Entity entity) {
		return content.get(entity);
	}
	
	/**
	 * Only entities that have a form are updated; the lookup uses the HashMap's key equality.
	 */
	public void stateChanged(Entity[] entities) {
		for(Entity entity : entities) {
			DialogForm form = getForm(entity);
			if(form != null) {
				form.setAttributes(entity);
			}
		}
	}
	
	/**
	 * The match against source uses identity (==). A match fires a selection change and returns
	 * without updating the forms; otherwise the changes are applied form by form.
	 */
	public void structureChanged(Entity[] entities) {
		// Only a view that follows the selection (onselectionchange) has a handler to refresh it.
		if(source != null && selectionChangeHandler != null) {
			for(Entity entity : entities) {
				if(entity == source.getEntity()) {
					selectionChangeHandler.fireSelectionChanged();
					return;
				}
			}	
		}
		stateChanged(entities);
	}
	
	/**
	 * Removing any displayed entity clears the whole view, not just its pane.
	 */
	public void entityRemoved(Entity entity) {
		if( containsEntity(entity)) {
			clear();
		}
	}

	/**
	 * Handle attributes are set before the dialog presets; the transfer handler from configure is
	 * passed into the form layout.
	 */
	private DialogForm buildFormPanel(FormComponent dialogComponent, Command command, EntityHandle entity, Dialog dialog) {
		DialogForm form = new DialogForm(this, command, command.getCommandContext(), entity.getEntity().getType(), entity, 
				null, true, Translations.getTranslator());
		
		form.setAdjustTabPanelPreferredHeight(-20);
		form.layoutDialogForm(dialogComponent, dialog, 
				handler);	
		
		// set values from selected entity
		form.setHandleAttributes(entity);
		form.setDialogPresets(dialog);
		return form;
	}

	/**
	 * Dialog callbacks backed by source; most are no-ops or return empty values. The link methods
	 * look up the "link" browser configuration for the source entity's type.
	 */
	class Info implements IDialogInfo {
		
		@Override
		public Job getJob() {
			return null;
		}
			
		@Override
		public Dialog getDialog() {
			return new Dialog();
		}
		
		@Override
		public EntityHandle getSelectedHandle() {
			return source;
		}
		
		@Override
		public String getListCommand() {
			return "not set";
		}
		
		@Override
		public EntityType getEntityType() {
			return CommonModelTypes.COMMON_ROOT_TYPE;
		}
		
		@Override
		public void performAction(String command, boolean validate,
				Component source) {
		}
		
		@Override
		public void error(String message) {
			log.error(message);
		}
		
		@Override
		public Future getComboboxItems(EntityType entityType, IDialogInfo info, AttributeKey key, String getAllListValues, IValueField field) {
			return null; 
		}
		
		@Override
		public ResourceLoader getResourceLoader() {
			return ResourceLoader.getInstance();
		}
		
		@Override
		public void valueModified(IValueField field) {
		}
		
		@Override
		public void actionPerformed(IValueField field) {
		}
		
		@Override
		public boolean hasLinkAction(AttributeField field) {
			// True only when a config exists and yields at least one on-link-click command for
			// this perspective and attribute key with a wildcard value.
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(ConfigurableHistoryView.this.source.getEntity().getType(), "*", "link");
			if(config == null) {
				return false;
			}
			return config
					.getOnLinkClick(ConfigurableHistoryView.this.getPerspective().getPerspectiveName(), field.getAttributeComponent().getAttributeKey(), "*").length > 0;
		}
		
		@Override
		public void linkActionPerformed(AttributeField field) {
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(ConfigurableHistoryView.this.source.getEntity().getType(), "*", "link");
			if(config == null) {
				return;
			}
			// The field value is passed as a string, so a null value becomes "null". Each command
			// receives linkValue, linkField and linkView (this Info) before it executes.
			Command[] commands = config.getOnLinkClick(ConfigurableHistoryView.this.getPerspective().getPerspectiveName(), field.getAttributeComponent().getAttributeKey(), ""+field.getValue());
			for(Command command : commands) {
				CommandParameter parameter = command.getParameter(getSelectedHandle());
				parameter.setParameter("linkValue", field.getValue());
				parameter.setParameter("linkField", field);
				parameter.setParameter("linkView", this);
				command.execute();
			}
		}
		
		@Override
		public void focusLost(IValueField field) {
		}
		
		@Override
		public boolean validateField(IValueField field, Object value,
				boolean markInvalidField) {
			return true;
		}
		
		@Override
		public IValueField getValueField(AttributeKey key) {
			return null;
		}
		
		@Override
		public IValueField getButtonField(String name) {
			return null;
		}
		
		@Override
		public List<IValueField> getButtonFields() {
			return Collections.emptyList();
		}
		
		@Override
		public String getClientLanguage() {
			return Application.instance().getLanguage();
		}
		
		@Override
		public ComponentFactory getComponentFactory() {
			return Application.getComponentFactory();
		}
		
		@Override
		public void disableAllFields() {
		}
		
	}

	/**
	 * When collapsing, children are set before their parents; when expanding, parents come first.
	 * The whole pass is queued through SwingThreadRunner.
	 */
	@Override
	public void setCollapsedAll(final boolean collapsed) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(collapsed) {
					inner();
					outer();	
				} else {
					outer();
					inner();
				}
			}

			void outer() {
				for(CollapsibleHistoryPane collapsiblePane : collapsiblePanes) {
					try {
						collapsiblePane.setCollapsed(collapsed);
						collapsiblePane.revalidate();
					} catch (PropertyVetoException e) {
						log.info("Unable to setCollapsed("+collapsed+") for " + collapsiblePane, e);
					}
				}
			}

			void inner() {
				for(CollapsibleHistoryPane collapsiblePane : collapsiblePanes) {
					collapsiblePane.setChildrenCollapsed(collapsed);
				}
			}
		};
		
		SwingThreadRunner.invokeLater(runnable);
	}
	
	/**
	 * childCollapsibles is filled by createToplevelEntry; only top-level panes have entries.
	 */
	private static class CollapsibleHistoryPane extends CollapsiblePane {
		ArrayList<CollapsibleHistoryPane> childCollapsibles = new ArrayList<CollapsibleHistoryPane>();
		
		public CollapsibleHistoryPane() {}
		
		void addInnerCollapsible(CollapsibleHistoryPane pane) {
			childCollapsibles.add(pane);
		}

		/**
		 * Adds one pixel to the preferred height reported by the pane.
		 */
		@Override
		public Dimension getPreferredSize() {
			// Adds one pixel to the height and keeps the width.
			Dimension ps = super.getPreferredSize();
			return new Dimension(ps.width, ps.height + 1);
		}

		/**
		 * A vetoed change is logged at info level, and the remaining children are still processed.
		 */
		public void setChildrenCollapsed(boolean collapsed) {
			for(CollapsibleHistoryPane child : childCollapsibles) {
				try {
					child.setCollapsed(collapsed);
					child.revalidate();
				} catch (PropertyVetoException e) {
					log.info("Unable to setCollapsed("+collapsed+") for " + child, e);
				}
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// True whenever no form is registered, e.g. after clear or while a message panel is shown.
		return this.content.isEmpty();
	}
}
