/*
 * Builds a modal-excluded Swing dialog in which the user chooses and orders the columns of a
 * browser table. The left tree table lists candidate columns, grouped under synthetic class rows,
 * for the filter mode in effect. The right table holds the columns currently chosen for the
 * manager's configuration. Both tables are filled with synthetic CORE entities whose attributes
 * carry the ColumnConfig, the source entity type, a selected flag and an icon path. Moves between
 * and within the tables rebuild those entity trees, and the OK button turns the right table's
 * order back into ColumnConfigs for the manager's store command. The constructor must build the
 * tables and buttons before init runs when the dialog is first shown.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.tabletools.IColumnChooserManager;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

/**
 * The Dialog is used to manage the table columns, it has three part one for
 * listing of available Attributes, a "ToolBar" and one for the currently
 * selected columns.
 *
 */
public class AlternativChooseColumnsDialog
{
	/**
	 * Shared by all instances; it records invalid mode names and, when enabled, the keys rewritten
	 * for included attributes.
	 */
	private static Logger log =
			Logger.getLogger(AlternativChooseColumnsDialog.class);

	/**
	 * Source of the configuration being edited, its parent view and entity model, and the store
	 * and refresh actions.
	 */
	private IColumnChooserManager manager;

	private JDialog dialog;
	private JDialog message;
	/**
	 * Copy of the manager's configuration taken in the constructor, before any edit. Tree-column
	 * rules, dynamic-column handling and the "oldConfig" command parameter all read this copy, not
	 * the live one.
	 */
	private BrowserConfig oldBrowserConfig;

	/**
	 * Tracks whether the left tree is fully expanded; it starts true, so the first click on the
	 * toggle collapses all nodes.
	 */
	private boolean expanded = true;
	private JButton expandCollapse;

	/**
	 * Rows in both tables are synthetic entities of these two CORE types: one class row per
	 * configuration, with one attribute row below it per column.
	 */
	public static final EntityType CORE_CLASS_TYPE =
			EntityType.getInstance("CORE", "Class");
	public static final EntityType CORE_ATTRIBUTE_TYPE =
			EntityType.getInstance("CORE", "Attribute");
	/**
	 * The icon attribute holds a path string for the renderer; createAttributeEntity builds it
	 * from a base path plus any overlay suffixes.
	 */
	private static final AttributeKey CORE_ICON_KEY =
			AttributeKey.getInstance("Icon", "CORE");
	/**
	 * Holds the ColumnConfig object itself, so getColumnConfig can read back the full column
	 * definition from any row.
	 */
	private static final AttributeKey CORE_COLUMN_CONFIG_KEY =
			AttributeKey.getInstance("ColumnConfig", "CORE");
	/**
	 * "true" or "false" as a string; on the left it marks columns already present in the right
	 * table, which keeps them from being added twice.
	 */
	private static final AttributeKey CORE_SELECTED_KEY =
			AttributeKey.getInstance("Selected", "CORE");
	/**
	 * Holds the EntityType a column was listed for; the OK button passes it to addColumn for
	 * columns that are new to the configuration.
	 */
	private static final AttributeKey CORE_ENTITY_TYPE_KEY =
			AttributeKey.getInstance("EntityType", "CORE");
	/**
	 * Icon paths come from translation keys, so each theme or language can point to its own
	 * images.
	 */
	private static final String SELECTED_ICON_PATH =
			Translations.get("browserconfig.attribute.icon.selected");
	private static final String NOTSELECTED_ICON_PATH =
			Translations.get("browserconfig.attribute.icon.notselected");

	/**
	 * Dynamic variants are used only when the browser configuration does not persist dynamic
	 * columns and the column is dynamic.
	 */
	private static final String SELECTED_DYNAMIC_ICON_PATH =
			Translations.get("browserconfig.attribute.dynamic.icon.selected");
	private static final String NOTSELECTED_DYNAMIC_ICON_PATH =
			Translations.get("browserconfig.attribute.dynamic.icon.notselected");

	/**
	 * Overlay paths are appended to a base icon path as suffixes, not used on their own.
	 */
	private static final String NON_REMOVABLE_OVERLAY_ICON_PATH =
			Translations.get("browserconfig.attribute.nonremovable.icon.overlay");
	private static final String TREE_COLUMN_OVERLAY_ICON_PATH =
			Translations.get("browserconfig.attribute.treecolumn.icon.overlay");
	/**
	 * Layout configuration of the left table; showConfigs reloads it for each mode, so it can
	 * change while the dialog is open.
	 */
	private BrowserConfig browserConfig;
	/**
	 * Layout configuration of the right table; it stays fixed for the dialog's lifetime.
	 */
	private BrowserConfig rightBrowserConfig;
	/**
	 * Browser view names under which the dialog's own table layouts are configured for the CORE
	 * class type.
	 */
	private static final String BROWSERVIEW_NAME = "ColumnChooser";
	private static final String BROWSERVIEW_ALL_NAME = "ColumnChooserAll";
	private static final String BROWSERVIEW_CURRENT_NAME = "ColumnChooserCurrent";

	private JIDETable table;
	/**
	 * Candidate configurations keyed by adapter (system) name, filled once in the constructor and
	 * possibly narrowed to the requested browser view there. Type lookups and the all-attributes
	 * mode read it.
	 */
	private Map<String, List<BrowserConfig>> configsPerAdapter;

	/**
	 * Starts as null, so the first setMode call always differs and fills the left table.
	 */
	private AlternativChooseColumnsMode mode = null;
	/**
	 * Radio buttons exist only when the dialog is not in old style; in old style they stay null
	 * and setMode does not touch them.
	 */
	private JRadioButton allWithAttributes;
	private JRadioButton typesInBrowser;
	private JRadioButton selectedTypes;
	private JRadioButton typeOfConfig;

	private JButton toggleSearch;

	private IView view;
	private IGuiManager guiManager;

	private ILocal local;

	private JIDETable rightTable;
	/**
	 * True unless the setting for available attributes is enabled; old style hides the mode
	 * buttons, lists all columns of each config and builds no include groups.
	 */
	private boolean oldStyle;
	// own selection contexts for the left (sc1) and the right (sc2) table
	private SelectionContext sc1;
	private SelectionContext sc2;
	private ISelectionListener sc1Listener;
	private ISelectionListener sc2Listener;
	/**
	 * Navigation buttons are created by createNavigationButtons and enabled or disabled by the two
	 * updateButtons methods whenever a table's selection changes.
	 */
	private JButton down;
	private JButton up;
	private JButton add;
	private JButton bottom;
	private JButton remove;
	private JButton top;

	/**
	 * Default list of allowed modes: every mode name, comma separated, in the form getAllowedModes
	 * parses.
	 */
	private static final String MODE_STRINGS = AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES.getName() + "," +
			AlternativChooseColumnsMode.SELECTED_TYPES.getName() + "," +
			AlternativChooseColumnsMode.TYPES_IN_BROWSER.getName() + "," +
			AlternativChooseColumnsMode.TYPE_OF_CONFIG.getName();

	/**
	 * Modes offered as radio buttons, in parse order; getAllowedModes never returns an empty list.
	 */
	private List<AlternativChooseColumnsMode> allowedModes;
	private AlternativChooseColumnsMode defaultMode;
	/**
	 * Theme flag and font are read once from the parent view and passed to ResourceLoader for
	 * every type icon.
	 */
	private boolean darkTheme;

	private Font font;

	/**
	 * Splits the comma separated names, resolves each with no fallback, and keeps the first
	 * occurrence of each valid mode. If nothing valid remains (for an empty string, say, or only
	 * unknown names), all four modes are returned so the dialog always has at least one mode.
	 */
	private static List<AlternativChooseColumnsMode> getAllowedModes(String modesString)
	{
		ArrayList<AlternativChooseColumnsMode> modes = new ArrayList<AlternativChooseColumnsMode>(4);
		for(String modeString : StringUtils.parseString(modesString, ",", false))
		{
			AlternativChooseColumnsMode mode = getMode(modeString, null);
			if(mode != null && !modes.contains(mode)) modes.add(mode);
		}
		// Without this fallback, the constructor's allowedModes.get(0) would fail on an empty
		// list.
		if(modes.isEmpty())
		{
			log.info("no valid modes found, using all modes instead");
			modes.add(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES);
			modes.add(AlternativChooseColumnsMode.SELECTED_TYPES);
			modes.add(AlternativChooseColumnsMode.TYPES_IN_BROWSER);
			modes.add(AlternativChooseColumnsMode.TYPE_OF_CONFIG);
		}
		return modes;
	}

	/**
	 * An unknown or null name yields SELECTED_TYPES; the constructor then replaces it if that mode
	 * is not allowed.
	 */
	private static AlternativChooseColumnsMode getDefaultMode(String modeString)
	{
		return getMode(modeString, AlternativChooseColumnsMode.SELECTED_TYPES);
	}

	/**
	 * Compares against each mode's getName without regard to case; equalsIgnoreCase returns false
	 * for null, so a null name reaches the default branch. With a null defaultMode the caller gets
	 * null and must skip the entry.
	 */
	private static AlternativChooseColumnsMode getMode(String modeString, AlternativChooseColumnsMode defaultMode)
	{
		if(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES.getName().equalsIgnoreCase(modeString)) return AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES;
		else if(AlternativChooseColumnsMode.SELECTED_TYPES.getName().equalsIgnoreCase(modeString)) return AlternativChooseColumnsMode.SELECTED_TYPES;
		else if(AlternativChooseColumnsMode.TYPES_IN_BROWSER.getName().equalsIgnoreCase(modeString)) return AlternativChooseColumnsMode.TYPES_IN_BROWSER;
		else if(AlternativChooseColumnsMode.TYPE_OF_CONFIG.getName().equalsIgnoreCase(modeString)) return AlternativChooseColumnsMode.TYPE_OF_CONFIG;
		else
		{
			if(defaultMode != null)
			{
				log.warn(modeString + " is no valid mode, using " + defaultMode + " instead");
				return defaultMode;
			}
			else
			{
				log.warn(modeString + " is no valid mode");
				return null;
			}
		}
	}

	/**
	 * Reads allowed and default modes from the application settings and then goes through the same
	 * parsing as the public four-argument constructor.
	 */
	public AlternativChooseColumnsDialog(DesktopFrame frame,
			IColumnChooserManager manager)
	{
		this(frame, manager, getDefaultAvailableModes(), getDefaultDefaultMode());
	}

	/**
	 * The setting falls back to TYPES_IN_BROWSER when it is absent.
	 */
	public static String getDefaultDefaultMode()
	{
		return Application.instance().getSetting(
				"browserconfig-columnchooser-default-mode",
				AlternativChooseColumnsMode.TYPES_IN_BROWSER.getName());
	}
	/**
	 * The setting falls back to MODE_STRINGS, which allows every mode.
	 */
	public static String getDefaultAvailableModes()
	{
		return Application.instance().getSetting(
				"browserconfig-columnchooser-available-modes",
				MODE_STRINGS);
	}

	/**
	 *
	 * @param frame -
	 *            the parent frame
	 * @param manager -
	 *            the manger which controls the {@link IColumnChooserManager}
	 *            interface
	 * @param modesString -
	 *            comma separated names of the allowed modes
	 * @param defaultModeString -
	 *            name of the default {@link AlternativChooseColumnsMode}
	 */
	public AlternativChooseColumnsDialog(DesktopFrame frame,
			IColumnChooserManager manager,String modesString, String defaultModeString)
	{
		this(frame, manager, getAllowedModes(modesString), getDefaultMode(defaultModeString));
	}

	/**
	 * Order matters: sc1 and sc2 are created inside createTable and createRightTable before their
	 * listeners are added, and the navigation buttons and the expand and search buttons must exist
	 * before the info and main panels use them.
	 */
	private AlternativChooseColumnsDialog(DesktopFrame frame,
			IColumnChooserManager manager, List<AlternativChooseColumnsMode> allowedModes, AlternativChooseColumnsMode alternativeDefaultMode)
	{
		// The setting is negated: leaving it unset or false selects old style.
		oldStyle = !Application.instance().getBooleanSetting("browserconfig-columnchooser-use-availableattributes", false);
		boolean verticalInDevelopment = Application.instance().getBooleanSetting("browserconfig-columnchooser-vertical-in-development", false);
		this.manager = manager;
		this.allowedModes = allowedModes;
		this.defaultMode = alternativeDefaultMode;
		// Keeps the default mode inside the offered set; with allowed ["a","b"] and default "c",
		// the default becomes "a". The list is never empty.
		if(!allowedModes.contains(alternativeDefaultMode))
		{
			log.warn("allowed modes do not contain default mode, using first found mode instead.");
			this.defaultMode = allowedModes.get(0);
		}

		BrowserConfig currentConfig = manager.getBrowserConfiguration();
		// Taken before any change so that the store and restore commands can compare against the
		// state the dialog opened with.
		this.oldBrowserConfig = currentConfig.getConfigCopy();

		// init of the data
		browserConfig = getBrowserConfig(BROWSERVIEW_ALL_NAME);
		rightBrowserConfig = getBrowserConfig(BROWSERVIEW_CURRENT_NAME);

		String browserViewName = currentConfig.getName();
		// The same view name picks the "availableattributes" configs of every adapter.
		configsPerAdapter = getAllConfigs(browserViewName);
		// "*" is the generic browser view name; for it no narrowing is done.
		boolean requestedDefaultBrowser = browserViewName.equals("*");
		boolean mustRemoveNotRequested = !requestedDefaultBrowser &&
				containsAtLeastOneRequestedBrowser(configsPerAdapter, browserViewName);
		// When at least one config carries exactly the requested view name, every config with
		// another name is dropped, so only view-specific candidates remain. Otherwise the generic
		// fallbacks stay.
		if(mustRemoveNotRequested)
		{
			removeNotRequestedBrowserViewConfigs(
					configsPerAdapter,
					browserViewName);
		}

		// When neither narrowing nor "*" applied in new style, the title shows "* (name)" to mark
		// that generic candidates are listed for the named view.
		String s = Translations.get("browserconfig.dialog.columnChooser", (!mustRemoveNotRequested && !requestedDefaultBrowser && !this.oldStyle ? "* (" + browserViewName + ")" : browserViewName));
		dialog = new JDialog(frame,
				Application.isDevelopment() ? s + " @ " + currentConfig.getEntityType() : s)
		{
			// Releases both tables and unhooks the selection listeners before the window goes
			// away; the listeners capture this dialog and would otherwise stay registered with the
			// contexts.
			public void dispose()
			{
				if(table != null) table.dismiss();
				if(rightTable != null) rightTable.dismiss();
				if(sc1 != null && sc1Listener != null) sc1.removeSelectionChangedListener(sc1Listener);
				if(sc2 != null && sc2Listener != null) sc2.removeSelectionChangedListener(sc2Listener);
				super.dispose();
			}
		};
		// Lets the dialog stay usable while other application-modal dialogs are open.
		dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		view = manager.getParentView();

		// View, manager and local are needed by every ComponentFactory call below, so they are set
		// before any component is built.
		guiManager = view.getManager();
		local = view.getLocal();

		this.darkTheme = ComponentFactory.isDarkTheme(view, local, "view");
		this.font = GuiGetter.getFont(view, local, "view-font");

		ComponentFactory.configureColors(dialog, guiManager, view, local,
				guiManager.getCategory("view"));

		dialog.setSize(930, 530);

		// configuration of table and creation of subpanels ...
		createTable();
		createRightTable();
		createExpandCollapseButton();
		createToggleSearchButton();

		JPanel navigationPanel = createNavigationButtons(verticalInDevelopment && Application.isDevelopment());
		JPanel infoPanel = createInfoPanel();
		JComponent tablePanel = table.getContent();
		JComponent rightTablePanel = rightTable.getContent();

		// creating main Panel and add subpanels ...
		JPanel panel = createMainArea(navigationPanel, infoPanel, tablePanel, rightTablePanel, (verticalInDevelopment && Application.isDevelopment()));

		tablePanel.setFocusCycleRoot(true);

		ComponentFactory.PANEL.configure(panel, view, local);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		// init runs on every componentShown, so showing the dialog again reloads both tables and
		// the mode.
		dialog.addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				init();
			}
		});
		// update the navigation buttons whenever the selection of one of the tables changes
		sc1Listener = new ISelectionListener()
		{
			public void selectionChanged(EntitySelection entitySelection)
			{
				updateButtonsDependingOnLeftSelection();
			}
		};
		sc1.addSelectionChangedListener(sc1Listener);
		sc2Listener = new ISelectionListener()
		{
			public void selectionChanged(EntitySelection entitySelection)
			{
				updateButtonsDependingOnRightSelection();
			}
		};
		sc2.addSelectionChangedListener(sc2Listener);
	}

	/**
	 * Horizontal: info bar across three columns, then left table, navigation column and right
	 * table side by side, with both tables growing. Vertical: the same four parts stacked in one
	 * column, with both tables growing in height.
	 */
	private JPanel createMainArea(JPanel navigationPanel, JPanel infoPanel, JComponent tablePanel, JComponent rightTablePanel, boolean vertical)
	{
		FormLayout layout = vertical ?
				new FormLayout("150:grow", "pref, fill:280px:grow, pref, fill:280px:grow") :
				new FormLayout("150:grow, p, 150:grow", "pref, fill:280px:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		if(vertical)
		{
			builder.add(infoPanel, cc.xy(1, 1));
			builder.add(tablePanel, cc.xy(1, 2));
			builder.add(navigationPanel, cc.xy(1, 3));
			builder.add(rightTablePanel, cc.xy(1, 4));
		}
		else
		{
			builder.add(infoPanel, cc
					.xyw(1, 1, 3));
			builder.add(tablePanel, cc.xy(1, 2));
			builder.add(navigationPanel, cc.xy(2, 2));
			builder.add(rightTablePanel, cc.xy(3, 2));
		}
		JPanel panel = builder.getPanel();
		return panel;
	}

	/**
	 * retrieves the BrowserConfig of the CORE class type for the given browser
	 * view, in development mode preferring its ".development" variant
	 */
	private BrowserConfig getBrowserConfig(String browserviewName)
	{
		// Looks up the development variant first. If the loader answers with a config whose key
		// differs from the requested key, the variant does not exist and the plain name is used.
		// Outside development mode both lookups use the plain name.
		TypeConfigurationLoader loader = Application.instance()
				.getTypeConfigurationLoader();
		String browserviewName2 = browserviewName;
		if(Application.isDevelopment())
			browserviewName2 = browserviewName + ".development";
		BrowserKey key = new BrowserKey(CORE_CLASS_TYPE, browserviewName2);
		BrowserConfig config = loader.getBrowserConfig(key);
		if(!config.getKey().equals(key))
			config = loader.getBrowserConfig(CORE_CLASS_TYPE,
					browserviewName);
		return config;
	}

	/**
	 * Logs the type and display text of each selected entity between separator lines.
	 */
	private void dump(EntitySelection selection)
	{
		log.info("======================================");
		for(EntityHandle h : selection.getMultiSelection())
		{
			log.info(h.getEntity().getType() + " ::: " +
					h.getEntity().getDisplay());
		}
		log.info("======================================");
	}

	/**
	 * Enables Add for any non-empty left selection; rows already in the right table are filtered
	 * out only when Add is clicked.
	 */
	private void updateButtonsDependingOnLeftSelection()
	{
		EntitySelection selection = sc1.getSelection();
		add.setEnabled(!selection.isEmpty());
	}

	/**
	 * Set by the up and down actions while they rebuild the right table, so that the selection
	 * events fired during the rebuild do not recompute the button states halfway through.
	 */
	private boolean noStateUpdateForRightSelection = false;

	/**
	 * Derives the state of every move button and of Remove from the right selection. Class rows
	 * block everything; any non-removable column blocks Remove. With a fixed tree column, columns
	 * up to the tree column cannot be removed or moved, and Up is also blocked for the column just
	 * after it.
	 */
	private void updateButtonsDependingOnRightSelection()
	{
		if(noStateUpdateForRightSelection) return;

		EntitySelection selection = sc2.getSelection();
		EntityHandle[] handles = selection.getMultiSelection();
		boolean singleSelection = handles.length == 1;
		boolean classSelected = false;
		boolean removable = true;
		for(EntityHandle handle : handles)
		{
			if(CORE_CLASS_TYPE.equals(handle.getEntity().getType()))
			{
				classSelected = true;
			}
			else
			{
				// also check removability of columns!
				ColumnConfig config = getColumnConfig(handle.getEntity());
				if(!config.isRemovable()) removable = false;
			}
		}
		boolean fixedTreeColumn = oldBrowserConfig.isFixedTreeColumn();

		// Subtracts one for the single class row at the top of the right table, turning a table
		// row into a column position; with the tree column at position 0, row 2 gives position 1.
		int rightColumnIndex = rightTable.getSelectedRow() - 1;
		// Only a single selection is checked against the tree column position; for a
		// multi-selection the row index is not meaningful.
		if(singleSelection &&
				fixedTreeColumn &&
				rightColumnIndex <= oldBrowserConfig.getTreeColumnIndex())
		{
			removable = false;
		}

		boolean isSingleAttributeSelected = singleSelection && !classSelected;
		// Example with tree position 0: Up needs position 2 or more, so the column at position 1
		// cannot move above the tree column; Down, Top and Bottom need position 1 or more.
		up.setEnabled(isSingleAttributeSelected && (!fixedTreeColumn || rightColumnIndex > oldBrowserConfig.getTreeColumnIndex() + 1));
		down.setEnabled(isSingleAttributeSelected && (!fixedTreeColumn || rightColumnIndex > oldBrowserConfig.getTreeColumnIndex()));
		top.setEnabled(isSingleAttributeSelected && (!fixedTreeColumn || rightColumnIndex > oldBrowserConfig.getTreeColumnIndex()));
		bottom.setEnabled(isSingleAttributeSelected && (!fixedTreeColumn || rightColumnIndex > oldBrowserConfig.getTreeColumnIndex()));
		remove.setEnabled(!selection.isEmpty() && !classSelected && removable);
	}

	/**
	 * Three cells: expand toggle, search toggle and, in new style only, the mode radio buttons.
	 * All four buttons join one ButtonGroup, but only allowed modes are added to the visible
	 * panel.
	 */
	private JPanel createInfoPanel()
	{
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref, 3dlu, pref, 5dlu, fill:pref", "pref"));
		CellConstraints cc = new CellConstraints();
		builder.add(expandCollapse, cc.xy(1, 1));
		builder.add(toggleSearch, cc.xy(3, 1));

		if(!oldStyle)
		{
			ButtonGroup group = new ButtonGroup();
			allWithAttributes = createModeButton(
					"browserconfig.filter_mode.all",
					AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES);
			typesInBrowser = createModeButton(
					"browserconfig.filter_mode.typesinbrowser",
					AlternativChooseColumnsMode.TYPES_IN_BROWSER);
			selectedTypes = createModeButton(
					"browserconfig.filter_mode.selectedtypes",
					AlternativChooseColumnsMode.SELECTED_TYPES);
			typeOfConfig = createModeButton(
					"browserconfig.filter_mode.typeofconfig",
					AlternativChooseColumnsMode.TYPE_OF_CONFIG);

			group.add(allWithAttributes);
			group.add(typesInBrowser);
			group.add(selectedTypes);
			group.add(typeOfConfig);

			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			JPanel groupPanel = ComponentFactory.PANEL.create(view, local, flowLayout);

			if(allowedModes.contains(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES)) groupPanel.add(allWithAttributes);
			if(allowedModes.contains(AlternativChooseColumnsMode.TYPES_IN_BROWSER)) groupPanel.add(typesInBrowser);
			if(allowedModes.contains(AlternativChooseColumnsMode.SELECTED_TYPES)) groupPanel.add(selectedTypes);
			if(allowedModes.contains(AlternativChooseColumnsMode.TYPE_OF_CONFIG)) groupPanel.add(typeOfConfig);

			builder.add(groupPanel, cc
					.xy(5, 1));
		}

		JPanel panel = builder.getPanel();
		ComponentFactory.PANEL.configure(panel, view, local);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		return panel;
	}

	/**
	 * Each radio button calls setMode with its fixed mode, and setMode ignores a click on the mode
	 * already active.
	 */
	private JRadioButton createModeButton(String label, final AlternativChooseColumnsMode mode)
	{
		JRadioButton modeButton = new JRadioButton(Translations.get(label));
		ComponentFactory.BUTTON.configure(modeButton, view, local);
		modeButton.setFocusPainted(false);
		modeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setMode(mode);
			}
		});
		return modeButton;

	}

	/**
	 * Shows the manager's current columns on the right, then picks a mode and with it the content
	 * of the left table, and finally sets the button states. Runs on every componentShown.
	 */
	public void init()
	{
		showCurrentConfig(manager.getBrowserConfiguration());
		if(oldStyle)
		{
			setMode(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES);
		}
		else
		{
			IView view = manager.getParentView();
			// Only a browser has tabs and a selection; modes that need them are disabled when
			// there is nothing for them to read.
			if(view instanceof IBrowser)
			{
				IBrowser browser = (IBrowser) view;
				IBrowser.Content[] contents = browser.exportContent();
				// there is no tab available
				if(contents == null || contents.length == 0) typesInBrowser.setEnabled(false);

				EntitySelection selection = browser.getSelection();
				// there is no selection
				if(selection == null || selection.isEmpty()) selectedTypes.setEnabled(false);

				// fall back to an alternative mode if the default mode is not available
				switch(defaultMode)
				{
					case SELECTED_TYPES:
						if(!selectedTypes.isEnabled() && checkAlternativeMode()) break;
						// fall through
					case TYPES_IN_BROWSER:
						if(!typesInBrowser.isEnabled() && checkAlternativeMode()) break;
						setMode(defaultMode);
						break;
					default:
						setMode(defaultMode);
						break;
				}
			}
			else // no result, but plain view
			{
				// A plain view has neither selection nor tab content, so only modes that do not
				// read the browser stay usable.
				setMode(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES);
				typesInBrowser.setEnabled(false);
				selectedTypes.setEnabled(false);
			}
		}
		// A settings switch can open the search bar of the left table right away.
		if(Application.instance().getBooleanSetting("browserconfig-columnchooser-searchablebar-initiallyvisible", false))
		{
			table.showSearchableBar();
		}
		updateButtonsDependingOnLeftSelection();
		updateButtonsDependingOnRightSelection();
	}

	/**
	 * Prefers TYPE_OF_CONFIG, then ALL_WITH_ATTRIBUTES, among allowed modes only; returns false
	 * without changing the mode when neither is allowed.
	 */
	private boolean checkAlternativeMode()
	{
		if(allowedModes.contains(AlternativChooseColumnsMode.TYPE_OF_CONFIG))
		{
			setMode(AlternativChooseColumnsMode.TYPE_OF_CONFIG);
			return true;
		}
		else if(allowedModes.contains(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES))
		{
			setMode(AlternativChooseColumnsMode.ALL_WITH_ATTRIBUTES);
			return true;
		}
		else return false;
	}

	/**
	 * Right-table structure: visible columns only, flagged as selected, with no include groups,
	 * and with the tree column marked when the configuration fixes it.
	 */
	private Relation buildEntityStructure(final BrowserConfig config)
	{
		return createClassEntityWithStructure(config, null, true, false, config.isFixedTreeColumn());
	}
	/**
	 * Left-table structure for the all-attributes mode. Configs whose system has no adapter on the
	 * client are skipped with a warning, so the result can be shorter than the input.
	 */
	private Relation[] buildEntityStructure(final BrowserConfig[] configs)
	{

		ArrayList<Relation> entityRelations = new ArrayList<Relation>(configs.length);

		for(BrowserConfig config : configs)
		{
			if(ServerApi.getClient().containsAdapter(config.getEntityType().getSystem()))
			{
				Relation relation = createClassEntityWithStructure(config, null, false, !oldStyle, false);
				entityRelations.add(relation);
			}
			else log.warn("encountered browser config for unknown adapter/type: " + config);
		}
		return entityRelations.toArray(new Relation[0]);
	}

	/**
	 * Left-table structure for the type-based modes. The key type is passed as requested type, so
	 * a config taken from a parent type is shown under the requested type and names its
	 * substitute. Row order follows the HashMap iteration order.
	 */
	private Relation[] buildEntityStructure(
			Map<EntityType, BrowserConfig> configs)
	{
		Relation[] entityRelations = new Relation[configs.size()];

		Set<EntityType> types = configs.keySet();
		int i = 0;
		for(EntityType type : types)
		{
			Relation relation = createClassEntityWithStructure(
					configs.get(type), type, false, !oldStyle, false);
			entityRelations[i] = relation;
			i++;
		}
		return entityRelations;
	}

	/**
	 * Builds one class row and the relations below it: first the include groups, then one
	 * attribute row per column. When requestedType differs from the config's own type, the class
	 * row shows the requested type and adds substitute name attributes for the config's type.
	 */
	private Relation createClassEntityWithStructure(BrowserConfig config, EntityType requestedType, boolean useVisibleColumns, boolean useIncludes, boolean showTreeColumn)
	{
		Entity classEntity = new Entity();
		classEntity.setType(CORE_CLASS_TYPE);

		EntityType configEntityType = config.getEntityType();
		if(requestedType != null && !requestedType.equals(configEntityType))
		{
			addIconForType(classEntity, requestedType);
			classEntity.addAttribute(createAttribute("DisplayedName",
					getDisplayForType(requestedType), true));
			classEntity.addAttribute(createAttribute("Name",
					requestedType.getType(), true));
			classEntity.addAttribute(createAttribute("System",
					requestedType.getSystem(), true));
			classEntity.addAttribute(createAttribute("DisplayedSubstituteName",
					getDisplayForType(configEntityType), true));
			classEntity.addAttribute(createAttribute("SubstituteName",
					configEntityType.getType(), true));
		}
		else
		{
			addIconForType(classEntity, configEntityType);

			classEntity.addAttribute(createAttribute("DisplayedName",
					getDisplayForType(configEntityType), true));
			classEntity.addAttribute(createAttribute("Name",
					configEntityType.getType(), true));
			classEntity.addAttribute(createAttribute("System",
					configEntityType.getSystem(), true));
		}

		// The relation has no parent entity; showInTable treats it as a root.
		Relation classRelation = new Relation(null, classEntity);
		if(useIncludes)
		{
			Relation[] includes = createIncludeStructure(config, useVisibleColumns);
			classRelation.addRelations(includes);
		}

		// Right side uses visible columns; the left side uses all columns in old style and the
		// available columns otherwise.
		ColumnConfig[] availableColumns = useVisibleColumns ? config.getVisibleColums() : (oldStyle ? config.getAllColums() : config.getAvailableColumns());
		Relation[] attributeRelations = new Relation[availableColumns.length];
		for (int j = 0; j < availableColumns.length; j++)
		{
			// The tree column flag compares the column index with the tree column index of the
			// original configuration; for index 2 and tree index 2 the row gets the overlay.
			attributeRelations[j] = new Relation(null, createAttributeEntity(
					availableColumns[j], config, configEntityType, useVisibleColumns, showTreeColumn && j == oldBrowserConfig.getTreeColumnIndex()));
		}
		classRelation.addRelations(attributeRelations);
		return classRelation;
	}

	/**
	 * The comparable value carries the prefix "a" for class rows and "b" for attribute rows; with
	 * value "Size", for example, that gives "aSize" or "bSize".
	 */
	private static Attribute createAttribute(String name, String value, boolean forClass)
	{
		Attribute attribute = new Attribute(name, "CORE", value);
		attribute.setComparable((forClass ? "a" : "b") + value);
		return attribute;
	}
	/**
	 * Class rows compare as "-1"; attribute rows use ValidValueObject's padded form of the number.
	 */
	private static Attribute createAttribute(String name, Integer value, boolean forClass)
	{
		Attribute attribute = new Attribute(name, "CORE", value);
		attribute.setComparable(forClass ? "-1" : ValidValueObject.paddedNumber(value));
		return attribute;
	}

	private static final Relation[] NO_INCLUDES = new Relation[0];

	/**
	 * Reads the include children of the "availableattributes" node; a config without a node or
	 * without that child yields the shared empty array. Includes whose type has no config are
	 * skipped.
	 */
	private Relation[] createIncludeStructure(BrowserConfig config, boolean useVisibleColumns)
	{
		CfgNode configNode = config.getConfigNode();
		if(configNode == null) return NO_INCLUDES;
		if(!configNode.hasChild("availableattributes")) return NO_INCLUDES;
		CfgNode node = configNode.getChild("availableattributes");
		CfgNode[] includeNodes = node.getChildren("include");
		ArrayList<Relation> relations = new ArrayList<Relation>(includeNodes.length);
		for(CfgNode child : includeNodes)
		{
			EntityType includeType = EntityType.getEntityType(child);
			BrowserConfig includeConfig = getConfigForEntityType(includeType);
			if(includeConfig != null)
			{
				// Works on a copy, because setColumnKey changes each column in place and the
				// shared config must keep its original keys.
				BrowserConfig configCopy = includeConfig.getConfigCopy();
				ColumnConfig[] availableColumns = configCopy.getAvailableColumns();
				for(ColumnConfig c : availableColumns)
				{
					AttributeKey newKey = getAdjustedKey(child, c);
					// changes the key of the copied column in place
					c.setColumnKey(newKey, c.getColumnType(), c.getColumnAttributeType(), c.getEditKey());
				}
				// useIncludes is false here, so an included type's own include entries are not
				// followed; the nesting is one level deep.
				Relation classEntityWithStructure = createClassEntityWithStructure(configCopy, includeType, useVisibleColumns, false, false);
				relations.add(classEntityWithStructure);
			}
		}
		return relations.toArray(new Relation[0]);
	}

	/**
	 * Prefers a translated "display" attribute from the type's columnchooser configuration;
	 * without one, or without that configuration, the meta model's display name is used.
	 */
	private String getDisplayForType(EntityType configEntityType)
	{
		BrowserConfig config = Application.instance()
				.getTypeConfigurationLoader()
				.getBrowserConfig(configEntityType, "*", "columnchooser");
		if(config != null)
		{
			String clientSideDisplay = config.getConfigNode().getChild(
					"columnchooser").getAttribute("display", null);
			if(clientSideDisplay != null) return Translations.get(clientSideDisplay);
		}

		return ServerApi.getClient().getMetaModel(
				configEntityType.getSystem()).getTypeElement(
				configEntityType.getType()).getDisplay();
	}

	/**
	 * Starts from the meta model's icon name. A columnchooser "icon" attribute replaces it only
	 * when that resource actually loads; otherwise the meta model icon is loaded.
	 */
	private void addIconForType(Entity classEntity, EntityType iconType)
	{
		String iconString = ServerApi.getClient().getMetaModel(iconType.getSystem()).getTypeElement(iconType.getType()).getIcon();
		ImageIcon icon;
		BrowserConfig config = Application.instance()
				.getTypeConfigurationLoader()
				.getBrowserConfig(iconType, "*", "columnchooser");
		if(config != null)
		{
			String clientSideIconString = config.getConfigNode().getChild("columnchooser").getAttribute("icon",
					null);
			ImageIcon clientSideIcon = clientSideIconString != null ? ResourceLoader
					.getInstance().loadImageIcon(clientSideIconString, font,
							darkTheme) : null;
			if(clientSideIcon != null)
			{
				icon = clientSideIcon;
				iconString = clientSideIconString;
			}
			else
				icon = ResourceLoader.getInstance().loadImageIcon(iconString,
						font, darkTheme);
		}
		else
		{
			icon = ResourceLoader.getInstance().loadImageIcon(iconString, font,
					darkTheme);
		}

		// The attribute stores the icon name, not the loaded image; when no image could be loaded
		// it stores "empty.icon_resize".
		classEntity.addAttribute(new Attribute(CORE_ICON_KEY,
				(icon == null ? "empty.icon_resize" : iconString)));
	}

	/**
	 * Builds one attribute row; its ID is derived from the attribute key's string form. The row
	 * carries the ColumnConfig and the source type so that later steps can rebuild a column from
	 * it, and its icon path encodes the selected state, the dynamic state and the overlays.
	 */
	private Entity createAttributeEntity(ColumnConfig config, BrowserConfig browserConfig, EntityType type, boolean selected, boolean treeColumn)
	{
		Entity attributeEntity = new Entity();
		AttributeKey attributeKey = config.getAttribute();
		attributeEntity.setID(new ClientIDAttribute(CORE_ATTRIBUTE_TYPE, false,
				attributeKey.toString()));
		attributeEntity.addAttribute(createAttribute("DisplayedName", config.getColumnDisplay(browserConfig, ServerApi.getClient()), false));
		attributeEntity.addAttribute(createAttribute("Description", Translations.get(config.getColumnAttributeType().getDescription()), false));
		attributeEntity.addAttribute(createAttribute("Type", Translations.get(config.getColumnType().getType()), false));
		attributeEntity.addAttribute(createAttribute("System", attributeKey.getSystem(), false));
		attributeEntity.addAttribute(createAttribute("Name", attributeKey.getName(), false));
		attributeEntity.addAttribute(createAttribute("Form", attributeKey.getForm(), false));
		attributeEntity.addAttribute(createAttribute("Identifier", attributeKey.getIdentifier(), false));
		attributeEntity.addAttribute(createAttribute("Column", config.getColumnName(), false));
		attributeEntity.addAttribute(createAttribute("Size", config.getColumnSize(), false));
		// Stored as the string "true" or "false", so the value goes through the String overload of
		// createAttribute.
		attributeEntity.addAttribute(createAttribute("Removable", ""+config.isRemovable(), false));

		Attribute configAttribute = new Attribute(CORE_COLUMN_CONFIG_KEY,
				config);
		configAttribute.setDisplayedValue(config.toString());
		attributeEntity.addAttribute(configAttribute);
		attributeEntity.addAttribute(new Attribute(CORE_ENTITY_TYPE_KEY, type));
		String iconPath;
		if(selected)
		{
			attributeEntity.addAttribute(new Attribute(CORE_SELECTED_KEY, "true"));
			// A dynamic column gets the dynamic icon only when the browser configuration does not
			// persist dynamic columns; otherwise the plain icons are used.
			if(browserConfig.isPersistDynamicColumns() || !config.isDynamic()) iconPath = SELECTED_ICON_PATH;
			else iconPath = SELECTED_DYNAMIC_ICON_PATH;
		}
		else
		{
			attributeEntity.addAttribute(new Attribute(CORE_SELECTED_KEY, "false"));
			if(browserConfig.isPersistDynamicColumns() || !config.isDynamic()) iconPath = NOTSELECTED_ICON_PATH;
			else iconPath = NOTSELECTED_DYNAMIC_ICON_PATH;
		}
		// append icon overlay strings to icon path
		if(!config.isRemovable()) iconPath += NON_REMOVABLE_OVERLAY_ICON_PATH;
		// The tree overlay is added only when the original configuration fixes the tree column and
		// the caller marked this row.
		if(oldBrowserConfig.isFixedTreeColumn() && treeColumn) iconPath += TREE_COLUMN_OVERLAY_ICON_PATH;

		attributeEntity.addAttribute(new Attribute(CORE_ICON_KEY, iconPath));
		return attributeEntity;
	}

	/**
	 * Left table: the first constructor flag differs from the right table's, and it uses the
	 * column chooser cell renderer. It gets its own selection context so that its selection stays
	 * apart from the browser's.
	 */
	private void createTable()
	{
		table = new JIDETable(true, false, false, false, false);
		table.setBrowserviewIconbarEnabled(false);

		ListNode node = new ListNode("browser");
		node.setAttribute("browserview", BROWSERVIEW_NAME);
		node.setAttribute("cellRendererClass",
				AlternativChooseColumnsCellRenderer.class.getName());
		// configure must run before generatePane, which builds the pane for the given config and
		// selection context.
		table.configure(node, view, browserConfig);

		sc1 = new SelectionContext(false);
		table.generatePane(browserConfig, sc1);
		table.getManager().setShowHeaderPopup(false);

		table.getContent().setBorder(ComponentFactory.createLineBorder());

		table.getContent().setSize(100, 200);
		table.getContent().setMinimumSize(new Dimension(100, 200));

		table.setSelectAllButton(false);
	}

	/**
	 * Right table: same browser view name as the left one but with rightBrowserConfig and without
	 * the custom renderer; sc2 is created here for the listener that the constructor adds later.
	 */
	private void createRightTable()
	{
		rightTable = new JIDETable(false, false, false, false, false);
		rightTable.setBrowserviewIconbarEnabled(false);

		ListNode node = new ListNode("browser");
		node.setAttribute("browserview", BROWSERVIEW_NAME);
		rightTable.configure(node, view, rightBrowserConfig);

		sc2 = new SelectionContext(false);
		rightTable.generatePane(rightBrowserConfig, sc2);
		rightTable.getManager().setShowHeaderPopup(false);

		rightTable.getContent().setBorder(ComponentFactory.createLineBorder());

		rightTable.getContent().setSize(100, 200);
		rightTable.getContent().setMinimumSize(new Dimension(100, 200));

		rightTable.setSelectAllButton(false);
	}

	/**
	 * True when any config in any adapter list has exactly the given view name; the scan does not
	 * stop at the first match.
	 */
	private boolean containsAtLeastOneRequestedBrowser(
			Map<String, List<BrowserConfig>> configsPerAdapter,
			String browserViewName)
	{
		boolean containsAtLeastOneRequestedBrowser = false;
		for(List<BrowserConfig> browserConfigs : configsPerAdapter.values())
		{
			for(BrowserConfig browserConfig : browserConfigs)
			{
				if(browserConfig.getName().equals(browserViewName)) containsAtLeastOneRequestedBrowser = true;
			}
		}
		return containsAtLeastOneRequestedBrowser;
	}

	/**
	 * Changes the lists inside the map in place. Configs are first gathered in toRemove, so the
	 * list is not modified while it is being iterated.
	 */
	private void removeNotRequestedBrowserViewConfigs(
			Map<String, List<BrowserConfig>> configsPerAdapter,
			String browserViewName)
	{
		for(List<BrowserConfig> browserConfigs : configsPerAdapter.values())
		{
			List<BrowserConfig> toRemove = new ArrayList<BrowserConfig>(browserConfigs.size());
			for(BrowserConfig browserConfig : browserConfigs)
			{
				if(!browserConfig.getName().equals(browserViewName)) toRemove.add(browserConfig);
			}
			for(BrowserConfig browserConfig : toRemove) browserConfigs.remove(browserConfig);
		}
	}

	/**
	 * Flattens every adapter list into one list, sized to the total; a config present under two
	 * adapters appears twice.
	 */
	private List<BrowserConfig> mergeConfigs(
			Map<String, List<BrowserConfig>> configsPerAdapter)
	{
		int numberOfConfigs = 0;
		for(List<BrowserConfig> browserConfigs : configsPerAdapter.values())
			numberOfConfigs += browserConfigs.size();

		List<BrowserConfig> allConfigs = new ArrayList<BrowserConfig>(
				numberOfConfigs);
		for(List<BrowserConfig> browserConfigs : configsPerAdapter.values())
			allConfigs.addAll(browserConfigs);
		return allConfigs;
	}

	/**
	 * Logs every config of every adapter.
	 */
	private void dump(Map<String, List<BrowserConfig>> allConfigs)
	{
		for(String adapterName : allConfigs.keySet())
		{
			List<BrowserConfig> browserConfigs = allConfigs.get(adapterName);
			for(BrowserConfig browserConfig : browserConfigs)
				log.info(browserConfig);
		}
	}

	/**
	 * One list per logged-in adapter. The "common" system is added when it is not among the
	 * logged-in adapters but the client knows the common root type.
	 */
	private Map<String, List<BrowserConfig>> getAllConfigs(String browserViewName)
	{
		String[] adapterNames = ServerApi.getClient()
				.getLoggedInAdapterNames();
		Map<String, List<BrowserConfig>> allConfigs = new HashMap<String, List<BrowserConfig>>(
				adapterNames.length);
		for(String adapterName : adapterNames)
		{
			List<BrowserConfig> browserConfigs = getAvailableAttributesBrowserConfigs(
					adapterName, browserViewName);
			allConfigs.put(adapterName, browserConfigs);
		}
		if(!allConfigs.containsKey("common") && ServerApi.getClient().containsType(CommonModelTypes.COMMON_ROOT_TYPE))
		{
			List<BrowserConfig> browserConfigs = getAvailableAttributesBrowserConfigs("common", browserViewName);
			allConfigs.put("common", browserConfigs);
		}
		return allConfigs;
	}

	/**
	 * Asks the loader for each meta model type's "availableattributes" config under the view name.
	 * Types that share one config add it once, thanks to the contains check, and configs without
	 * available columns are left out.
	 */
	private List<BrowserConfig> getAvailableAttributesBrowserConfigs(
			String system, String browserViewName)
	{
		TypeConfigurationLoader tcl = Application.instance()
				.getTypeConfigurationLoader();
		MetaModel metaModel = ServerApi.getClient().getMetaModel(system);
		Collection<String> typeNames = metaModel.getAllTypeNames();
		List<BrowserConfig> browserConfigs = new ArrayList<BrowserConfig>();
		for(String typeName : typeNames)
		{
			EntityType currentType = EntityType.getInstance(system, typeName);
			BrowserConfig browserConfig = tcl.getBrowserConfig(currentType,
					browserViewName, "availableattributes");
			if((browserConfig != null) && browserConfig.hasAvailableColumns()
					&& !browserConfigs.contains(browserConfig))
				browserConfigs.add(browserConfig);
		}
		return browserConfigs;
	}

	/**
	 * Marks or unmarks every left row whose column has the given attribute key; the same key can
	 * appear under several class rows. Clearing the cached node icon makes the renderer pick up
	 * the new icon path; one repaint covers all changes.
	 */
	private void setAllWithSameNameSelected(boolean selection,
			AttributeKey attribute)
	{
		EntityModel model = table.getEntityModel();
		List<EntityHandle> handles = model.getAllHandles();
		for(EntityHandle handle : handles)
		{
			Entity entity = handle.getEntity();
			if(entity.getType().equals(CORE_ATTRIBUTE_TYPE))
			{
				ColumnConfig config = getColumnConfig(entity);
				AttributeKey key = config.getAttribute();
				if(key.equals(attribute))
				{
					String iconPath;
					if(selection)
					{
						// Only the plain icon paths are used here, plus the non-removable overlay;
						// the dynamic variants set by createAttributeEntity are not reproduced.
						entity.getAttribute(CORE_SELECTED_KEY).setValue("true");
						iconPath = SELECTED_ICON_PATH;
					}
					else
					{
						entity.getAttribute(CORE_SELECTED_KEY).setValue("false");
						iconPath = NOTSELECTED_ICON_PATH;
					}
					if(!config.isRemovable()) iconPath += NON_REMOVABLE_OVERLAY_ICON_PATH;

					entity.getAttribute(CORE_ICON_KEY).setValue(iconPath);
					EntityTreeNode treeNode = table.getEntityModel()
							.getTreeNodeByHandle(handle);
					treeNode.setCachedNodeIcon(null);
				}
			}
		}
		table.repaint();
	}

	/**
	 * this method creates a JButton that toggles between expanding and
	 * collapsing all nodes of the left table
	 */
	private void createExpandCollapseButton()
	{
		// The icon resource name ends in the current expanded value, so each state has its own
		// icon key.
		expandCollapse = new JButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(!expanded)
				{
					table.getTable1().expandAll();
					expanded = true;
					expandCollapse.setIcon(ResourceLoader.getInstance()
							.loadImageIcon(
									"choosecolumnsdialog.ExpandCollapseButton_"
											+ expanded + ".icon",
									expandCollapse.getFont(),
									ComponentFactory.isDarkTheme(expandCollapse)));
				}
				else
				{
					table.getTable1().collapseAll();
					expanded = false;
					expandCollapse.setIcon(ResourceLoader.getInstance()
							.loadImageIcon(
									"choosecolumnsdialog.ExpandCollapseButton_"
											+ expanded + ".icon",
									expandCollapse.getFont(),
									ComponentFactory.isDarkTheme(expandCollapse)));
				}
			}
		});
		ComponentFactory.BUTTON.configure(expandCollapse, view, local);
		expandCollapse.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.ExpandCollapseButton_" + expanded
						+ ".icon", expandCollapse.getFont(),
				ComponentFactory.isDarkTheme(expandCollapse)));
		expandCollapse.setFocusable(false);
	}

	private void createToggleSearchButton()
	{
		// Toggles the search bar of the left table only.
		toggleSearch = new JButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(table.isSearchableBarShown())
				{
					table.hideSearchableBar();
				}
				else
				{
					table.showSearchableBar();
				}
			}
		});
		ComponentFactory.BUTTON.configure(toggleSearch, view, local);
		toggleSearch.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.toggleSearch.icon", toggleSearch.getFont(),
				ComponentFactory.isDarkTheme(toggleSearch)));
		toggleSearch.setFocusable(false);
	}

	/**
	 * Both layouts leave an empty cell (column 5 or row 5) as a gap between Add/Remove and the
	 * four move buttons; the two leading zero-size tracks only shift the indices.
	 */
	private JPanel createNavigationButtons(boolean vertical)
	{
		JPanel panel = ComponentFactory.PANEL.create(view, local, new BorderLayout());
		if(vertical)
		{
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("0, 0, 30px, 30px, 30px, 30px, 30px, 30px, 30px", "5px, 30px, 5px"));
			CellConstraints cc = new CellConstraints();
			builder.add(createAddButton(), cc.xy(3, 2));
			builder.add(createRemoveButton(), cc.xy(4, 2));
			builder.add(createTopButton(), cc.xy(6, 2));
			builder.add(createUpButton(), cc.xy(7, 2));
			builder.add(createDownButton(), cc.xy(8, 2));
			builder.add(createBottomButton(), cc.xy(9, 2));
			JPanel subPanel = builder.getPanel();
			ComponentFactory.PANEL.configure(subPanel, view, local);
			panel.add(subPanel, BorderLayout.CENTER);
		}
		else
		{
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("5px, 37px, 5px", "0, 0, 37px, 37px, 37px, 37px, 37px, 37px, 37px"));
			CellConstraints cc = new CellConstraints();
			builder.add(createAddButton(), cc.xy(2, 3));
			builder.add(createRemoveButton(), cc.xy(2, 4));
			builder.add(createTopButton(), cc.xy(2, 6));
			builder.add(createUpButton(), cc.xy(2, 7));
			builder.add(createDownButton(), cc.xy(2, 8));
			builder.add(createBottomButton(), cc.xy(2, 9));
			JPanel subPanel = builder.getPanel();
			ComponentFactory.PANEL.configure(subPanel, view, local);
			panel.add(subPanel, BorderLayout.CENTER);
		}
		return panel;
	}

	/**
	 * Compares by identity, since every handle comes from the same model; returns -1 when the
	 * handle is not among the children.
	 */
	private int getPosition(EntityHandle childHandle, EntityHandle[] childHandles)
	{
		for(int i = 0; i < childHandles.length; i++)
		{
			if(childHandle == childHandles[i]) return i;
		}
		return -1;
	}

	private JButton createBottomButton()
	{
		// Moves the selected column to the end: with five children and the column at 1, children 2
		// to 4 shift to 1 to 3 and the column lands at 4.
		bottom = new JButton(new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				EntityHandle selection = getAttributeSelection(rightTable, false).getSelection();
				EntityHandle rootHandle = rightTable.getRootSelection().getSelection();
				EntityHandle[] childHandles = getChildHandles(rightTable.getEntityModel(), rootHandle);
				int position = getPosition(selection, childHandles);
				System.arraycopy(childHandles, position + 1, childHandles, position, childHandles.length - (position + 1));
				childHandles[childHandles.length - 1] = selection;
				updateDisplayInTable(rootHandle, childHandles, selection);
			}
		});
		ComponentFactory.BUTTON.configure(bottom, view, local);
		bottom.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.bottom.icon", bottom.getFont(),
				ComponentFactory.isDarkTheme(bottom)));
		bottom.setFocusable(false);
		return bottom;
	}

	private JButton createTopButton()
	{
		// Moves the selected column to the front, or to just after the fixed tree column. With
		// tree index 0 and the column at 3, children 1 and 2 shift to 2 and 3 and the column goes
		// to 1. A column already at that slot stays in place.
		top = new JButton(new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				EntitySelection entitySelection = getAttributeSelection(rightTable, false);
				EntityHandle selection = entitySelection.getSelection();
				EntityHandle rootHandle = rightTable.getRootSelection().getSelection();
				EntityHandle[] childHandles = getChildHandles(rightTable.getEntityModel(), rootHandle);
				int position = getPosition(selection, childHandles);
				if(oldBrowserConfig.isFixedTreeColumn())
				{
					int treeColumnIndex = oldBrowserConfig.getTreeColumnIndex();
					if(position != treeColumnIndex + 1)
					{
						System.arraycopy(childHandles, treeColumnIndex + 1, childHandles, treeColumnIndex + 2, position - treeColumnIndex - 1);
						childHandles[treeColumnIndex + 1] = selection;
					}
				}
				else
				{
					// Without a fixed tree column, the children before the column shift one slot
					// right: position 2 moves children 0 and 1 to 1 and 2.
					System.arraycopy(childHandles, 0, childHandles, 1, position);
					childHandles[0] = selection;
				}
				updateDisplayInTable(rootHandle, childHandles, selection);
			}
		});
		ComponentFactory.BUTTON.configure(top, view, local);
		top.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.top.icon", top.getFont(),
				ComponentFactory.isDarkTheme(top)));
		top.setFocusable(false);
		return top;
	}

	private JButton createDownButton()
	{
		// Swaps the selected column with its next sibling, unless it is already last. The loop
		// runs backwards, so after the swap it never meets the same handle again.
		down = new JButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					noStateUpdateForRightSelection = true;
					EntityHandle selection = getAttributeSelection(rightTable, false).getSelection();
					EntityHandle rootHandle = rightTable.getRootSelection().getSelection();
					EntityHandle[] childHandles = getChildHandles(rightTable.getEntityModel(), rootHandle);
					for(int i = childHandles.length - 1; i >= 0; i--)
					{
						EntityHandle childHandle = childHandles[i];
						if(childHandle == selection && i != childHandles.length - 1)
						{
							EntityHandle temp = childHandles[i + 1];
							childHandles[i + 1] = selection;
							childHandles[i] = temp;
						}
					}
					updateDisplayInTable(rootHandle, childHandles, selection);
				}
				finally
				{
					noStateUpdateForRightSelection = false;
				}
				// Only the tree column rules depend on position, so the states are recomputed just
				// in that case.
				if(oldBrowserConfig.isFixedTreeColumn()) updateButtonsDependingOnRightSelection();
			}
		});
		ComponentFactory.BUTTON.configure(down, view, local);
		down.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.down.icon", down.getFont(),
				ComponentFactory.isDarkTheme(down)));
		down.setFocusable(false);
		return down;
	}

	private JButton createUpButton()
	{
		// Swaps the selected column with its previous sibling, unless it is already first; running
		// forward, the loop has passed the new slot once the swap is done.
		up = new JButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					noStateUpdateForRightSelection = true;
					EntitySelection entitySelection = getAttributeSelection(rightTable, false);
					EntityHandle selection = entitySelection.getSelection();
					EntityHandle rootHandle = rightTable.getRootSelection().getSelection();
					EntityHandle[] childHandles = getChildHandles(rightTable.getEntityModel(), rootHandle);
					for(int i = 0; i < childHandles.length; i++)
					{
						EntityHandle childHandle = childHandles[i];
						if(childHandle == selection && i != 0)
						{
							EntityHandle temp = childHandles[i - 1];
							childHandles[i - 1] = selection;
							childHandles[i] = temp;
						}
					}
					updateDisplayInTable(rootHandle, childHandles, selection);
				}
				finally
				{
					noStateUpdateForRightSelection = false;
				}
				if(oldBrowserConfig.isFixedTreeColumn()) updateButtonsDependingOnRightSelection();
			}
		});
		ComponentFactory.BUTTON.configure(up, view, local);
		up.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.up.icon", up.getFont(),
				ComponentFactory.isDarkTheme(up)));
		up.setFocusable(false);
		return up;
	}

	/**
	 * Rebuilds the whole right table from the root entity and the children in the given order.
	 * Showing creates new handles, so the moved column is selected again by looking up its entity.
	 */
	private void updateDisplayInTable(EntityHandle rootHandle, EntityHandle[] childHandles, EntityHandle selection)
	{
		Relation relation = new Relation(null, rootHandle.getEntity());
		Relation[] relations = new Relation[childHandles.length];
		for(int i = 0; i < childHandles.length; i++)
		{
			relations[i] = new Relation(null, childHandles[i].getEntity());
		}
		relation.addRelations(relations);
		showInTable(rightTable, rightBrowserConfig, new Relation[]{ relation });
		rightTable.setSelection(rightTable.getHandlesForEntity(selection.getEntity()));
	}

	/**
	 * Reads the root's children in display order from the tree model; a root without children
	 * gives an empty array.
	 */
	private EntityHandle[] getChildHandles(EntityModel model, EntityHandle handle)
	{
		EntityTreeNode rootNode = model.getTreeNodeByHandle(handle);
		int count = rootNode.getChildCount();
		EntityHandle[] childHandles = new EntityHandle[count];
		for(int i = 0; i < count; i++)
		{
			childHandles[i] = ((EntityTreeNode) rootNode.getChildAt(i)).getEntityHandle();
		}
		return childHandles;
	}

	private JButton createRemoveButton()
	{
		// Removes only columns that are not dynamic, or every column when the original
		// configuration persists dynamic columns. The left rows with the same keys are then
		// unmarked so they can be added again.
		remove = new JButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				EntityHandle[] handles = getAttributeSelection(rightTable, false).getMultiSelection();
				List<EntityHandle> toRemove = new ArrayList<EntityHandle>(handles.length);
				for(EntityHandle handle : handles)
				{
					ColumnConfig config = getColumnConfig(handle.getEntity());
					if(oldBrowserConfig.isPersistDynamicColumns() || !config.isDynamic()) toRemove.add(handle);
				}
				EntityHandle[] handlesToRemove = toRemove.toArray(new EntityHandle[0]);
				rightTable.remove(handlesToRemove);
				for(EntityHandle handle : handlesToRemove)
				{
					setAllWithSameNameSelected(false, getColumnConfig(handle.getEntity()).getAttribute());
				}
			}
		});
		ComponentFactory.BUTTON.configure(remove, view, local);
		remove.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.remove.icon", remove.getFont(),
				ComponentFactory.isDarkTheme(remove)));
		remove.setFocusable(false);
		return remove;
	}

	/**
	 * Keeps only attribute rows, dropping class rows. With checkSelected it also drops rows
	 * already marked as selected, which is how Add skips columns the right table holds already. A
	 * null selection gives an empty one.
	 */
	private EntitySelection getAttributeSelection(JIDETable table, boolean checkSelected)
	{
		EntitySelection selection = table.getSelection();
		ArrayList<EntityHandle> selectedAttributes = new ArrayList<EntityHandle>();
		if(selection != null)
		{
			for(EntityHandle handle : selection.getMultiSelection())
			{
				Entity entity = handle.getEntity();
				if(entity.getType().equals(CORE_ATTRIBUTE_TYPE) && (!checkSelected || !entity.getAttribute(CORE_SELECTED_KEY).getBooleanValue())) selectedAttributes.add(handle);
			}
		}
		return new EntitySelection(selectedAttributes.toArray(new EntityHandle[0]));
	}

	private JButton createAddButton()
	{
		// Adds each eligible left column and then selects all new right rows together, replacing
		// the single selection that each addToCurrentConfig call sets.
		add = new JButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ArrayList<EntityHandle> addedHandles = new ArrayList<EntityHandle>();
				for(EntityHandle handle : getAttributeSelection(table, true).getMultiSelection())
				{
					EntityHandle addedHandle = addToCurrentConfig(handle.getEntity());
					if(addedHandle != null) addedHandles.add(addedHandle);
				}
				rightTable.setSelection(addedHandles.toArray(new EntityHandle[0]));
			}
		});
		ComponentFactory.BUTTON.configure(add, view, local);
		add.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"choosecolumnsdialog.add.icon", add.getFont(),
				ComponentFactory.isDarkTheme(add)));
		add.setFocusable(false);
		return add;
	}

	/**
	 * Returns null for a row already marked selected. Otherwise it builds a new right row from the
	 * same ColumnConfig, judged against the manager's configuration for the dynamic icon, appends
	 * it under the right root, and marks all left rows with that key.
	 */
	private EntityHandle addToCurrentConfig(Entity entity)
	{
		if(entity.getAttribute(CORE_SELECTED_KEY).getBooleanValue()) return null;
		ColumnConfig config = getColumnConfig(entity);
		EntityType type = getEntityType(entity);
		Entity newAttributeEntity = createAttributeEntity(config, manager.getBrowserConfiguration(), type, true, false);
		EntityHandle newEntityHandle = EntityHandle.createHandle(newAttributeEntity);
		rightTable.append(rightTable.getRootSelection().getSelection(), newEntityHandle, rightBrowserConfig, "default");
		rightTable.setSelection(new EntityHandle[]{ newEntityHandle });

		setAllWithSameNameSelected(true, config.getAttribute());
		return newEntityHandle;
	}

	/**
	 * Both getters cast the raw attribute values that createAttributeEntity stored under these
	 * keys.
	 */
	private EntityType getEntityType(Entity entity)
	{
		return (EntityType) entity.getAttribute(CORE_ENTITY_TYPE_KEY).getValue();
	}

	private ColumnConfig getColumnConfig(Entity entity)
	{
		return (ColumnConfig) entity.getAttribute(CORE_COLUMN_CONFIG_KEY).getValue();
	}

	/**
	 * Columns match by attribute key alone; size, name and parameters are not compared.
	 */
	private boolean containsMatchingColumnConfig(ColumnConfig[] columns,
			ColumnConfig newColumn)
	{
		for(ColumnConfig column : columns)
			if(column.getAttribute().equals(newColumn.getAttribute()))
				return true;

		return false;
	}

	/**
	 * Same rule as containsMatchingColumnConfig, but returns the first matching column or null.
	 */
	private ColumnConfig findMatchingColumnConfig(ColumnConfig[] columns,
			ColumnConfig newColumn)
	{
		for(ColumnConfig column : columns)
			if(column.getAttribute().equals(newColumn.getAttribute()))
				return column;

		return null;
	}

	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = ComponentFactory.PANEL.create(view, local, new BorderLayout());
		ButtonBarBuilder builder = new ButtonBarBuilder(buttonPanel);
		builder.addGlue();

		JButton ok = new JButton(new AbstractAction(Translations.get("OK"))
		{
			// Turns the right table's order into the new column list. Columns already in the
			// configuration (matched by key) are reused; new ones are added with their parameters,
			// size, name and removability copied. Fewer than two columns opens a message instead
			// of storing.
			public void actionPerformed(ActionEvent e)
			{
				EntityHandle rootHandle = rightTable.getRootSelection().getSelection();
				EntityHandle[] childHandles = getChildHandles(rightTable.getEntityModel(), rootHandle);

				int numberOfColumns = childHandles.length;
				if(numberOfColumns >= 2)
				{
					BrowserConfig browserConfiguration = manager.getBrowserConfiguration();
					// Keeps the header columns below the column count: with 3 header columns and 3
					// columns it becomes 2, and with 5 columns nothing changes.
					if(browserConfiguration.getHeaderColumns() >= numberOfColumns)
					{
						browserConfiguration.setHeaderColumns(numberOfColumns - 1);
					}
					ColumnConfig[] newCols = new ColumnConfig[numberOfColumns];
					for(int idx = 0; idx < numberOfColumns; idx++)
					{
						Entity entity = childHandles[idx].getEntity();
						EntityType entityType = getEntityType(entity);
						ColumnConfig columnConfig = getColumnConfig(entity);
						if(!containsMatchingColumnConfig(browserConfiguration.getAllColums(), columnConfig))
						{
							ColumnConfig foundConfig = browserConfiguration.addColumn(columnConfig.getAttribute(), entityType, columnConfig.getColumnAttributeType());
							for(String name : columnConfig.getParameterNames())
								foundConfig.setParameter(name, columnConfig.getParameter(name));

							foundConfig.setColumnSize(columnConfig.getColumnSize());
							foundConfig.setColumnName(columnConfig.getColumnName());
							foundConfig.setRemovable(columnConfig.isRemovable());
							newCols[idx] = foundConfig;
						}
						else newCols[idx] = findMatchingColumnConfig(browserConfiguration.getAllColums(), columnConfig);
					}

					Command storeCommand = manager.getStoreCommand(newCols);
					// The store command receives the copy taken when the dialog opened, so it can
					// compare old and new state.
					storeCommand.getParameter().setParameter("oldConfig",
							oldBrowserConfig);
					storeCommand.execute();
					dialog.dispose();
				}
				else
				{
					// message dialog
					message = new JDialog(new DesktopFrame(), Translations.get("test.message"), true);
					JButton ready = new JButton(new AbstractAction(Translations
							.get("OK"))
					{
						public void actionPerformed(ActionEvent e)
						{
							message.dispose();
						}
					});
					JLabel text = new JLabel(Translations.get("text.message.MinTwoColumns"));
					message.getContentPane().add(text, BorderLayout.CENTER);
					message.getContentPane().add(ready, BorderLayout.SOUTH);
					message.setSize(150, 100);
					message.setVisible(true);
				}
			}
		});
		ComponentFactory.BUTTON.configure(ok, view, local);

		// restores the default configuration
		JButton defaults = new JButton(new AbstractAction(Translations
				.get("command.RestoreBrowserConfig"))
		{
			// Restores the stored default for the configuration's key, re-adds dynamic columns
			// when they are not persisted, deletes the saved client configuration named by browser
			// name and type, then refreshes the manager's table and closes.
			public void actionPerformed(ActionEvent e)
			{
				BrowserConfig config = manager.getBrowserConfiguration();
				BrowserConfig restoredConfig = Application.instance()
						.getTypeConfigurationLoader().restoreBrowserConfig(
						config.getKey(), oldBrowserConfig);

				if(restoredConfig != null && !config.isPersistDynamicColumns())
				{
					restoreDynamicColumns(config, restoredConfig);
				}

				Command command = CommandFactory.getInstance().get(
						"StoreClientConfiguration");
				command.getParameter().setParameter("action", "delete");
				command.getParameter().setParameter("browserName",
						config.getName() + " " + config.getKey().getType().toString());
				command.getParameter().setParameter("oldConfig",
						oldBrowserConfig);
				command.execute();

				manager.refreshTable();
				dialog.dispose();
			}
		});
		ComponentFactory.BUTTON.configure(defaults, view, local);

		JButton cancel = new JButton(new AbstractAction(Translations
				.get("Cancel"))
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		ComponentFactory.BUTTON.configure(cancel, view, local);

		builder.addGridded(ok);
		builder.addUnrelatedGap();
		builder.addGridded(defaults);
		builder.addUnrelatedGap();
		builder.addGridded(cancel);
		builder.addGlue();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 3, 1));
		return buttonPanel;
	}

	/**
	 * Copies the restored config before changing it, so the change event carries both states. Each
	 * dynamic column of the current config is appended and then moved just after the first visible
	 * column, and the header count grows by the number added.
	 */
	private void restoreDynamicColumns(BrowserConfig config,
			BrowserConfig restoredConfig)
	{
		BrowserConfig copy = restoredConfig.getConfigCopy();
		int headerColumns = restoredConfig.getHeaderColumns();
		int columnsBefore = restoredConfig.getAllColums().length;
		int insertPosition = restoredConfig.getFirstVisibleColumnIndex() + 1;
		ColumnConfig[] dynamicColumns = config.getDynamicColumns();
		for(int i = 0; i < dynamicColumns.length; i++)
		{
			ColumnConfig dynamicColumn = dynamicColumns[i];
			AttributeKey key = dynamicColumn.getAttribute();
			ColumnConfig columnConfig = restoredConfig.addColumn(key,
					dynamicColumn.getColumnType(),
					dynamicColumn.getColumnAttributeType());
			columnConfig.setColumnName(dynamicColumn.getColumnName());
			columnConfig.setColumnSize(dynamicColumn.getColumnSize());
			columnConfig.setRemovable(dynamicColumn.isRemovable());
			columnConfig.setDynamic(true);
			// Example: 5 restored columns and first visible index 0: the first dynamic column is
			// appended at 5 and moved to 1, the second appended at 6 and moved to 2; a header
			// count of 1 then becomes 3.
			restoredConfig.moveColumn(columnsBefore + i, insertPosition + i);
		}
		restoredConfig.setHeaderColumns(headerColumns + dynamicColumns.length);
		Application.instance().getTypeConfigurationLoader().fireBrowserConfigChange(copy, restoredConfig);
	}

	public void show()
	{
		dialog.setVisible(true);
	}

	/**
	 * shows the available columns of all configurations together with their
	 * types.
	 */
	private void showAllWithAttributes()
	{
		List<BrowserConfig> configs = getAllConfigs();
		showConfigs(configs.toArray(new BrowserConfig[0]));
	}

	/**
	 * Old style: the loader's default configs for the browser name that have columns, without
	 * duplicates, plus the manager's config when its type is missing or covered by a config with
	 * another key. New style: all adapter lists flattened.
	 */
	private List<BrowserConfig> getAllConfigs()
	{
		List<BrowserConfig> configs;
		if(oldStyle)
		{
			BrowserConfig managerConfig = manager.getBrowserConfiguration();
			BrowserConfig[] allConfigs = Application.instance()
					.getTypeConfigurationLoader().getDefaultBrowserConfigs(
					managerConfig.getName());
			// One extra slot is reserved for the manager's config that may be added at the end.
			configs = new ArrayList<BrowserConfig>(allConfigs.length + 1);
			HashMap<EntityType, BrowserConfig> map = new HashMap<EntityType, BrowserConfig>(
					allConfigs.length);
			for(BrowserConfig config : allConfigs)
			{
				if(config.getAllColums().length != 0 &&
						!configs.contains(config))
				{
					configs.add(config);
					map.put(config.getEntityType(), config);
				}
			}
			if(!map.containsKey(managerConfig.getEntityType()) || !map.get(
					managerConfig.getEntityType()).getKey().equals(
					managerConfig.getKey()))
				configs.add(managerConfig);
		}
		else configs = mergeConfigs(configsPerAdapter);
		return configs;
	}

	/**
	 * Reloads the left layout under the ALL name and fills the left table with one group per
	 * config.
	 */
	private void showConfigs(BrowserConfig[] configs)
	{
		browserConfig = getBrowserConfig(BROWSERVIEW_ALL_NAME);
		showInTable(table, browserConfig, buildEntityStructure(configs));
	}

	private void showCurrentConfig(BrowserConfig config)
	{
		showInTable(rightTable, rightBrowserConfig, new Relation[]{buildEntityStructure(config)});
	}

	/**
	 * Shows the root relations first, then appends each root's children under the new handle of
	 * that root; handles and relations share the same index.
	 */
	private void showInTable(JIDETable table, BrowserConfig browserConfig, Relation[] relations)
	{
		EntityHandle[] handles = EntityHandle.createHandle(relations);
		table.show(handles, browserConfig, true, false);
		for(int i = 0; i < handles.length; i++)
		{
			EntityHandle handle = handles[i];
			table.append(handle, relations[i].getChildren(), browserConfig, "", true);
		}
	}

	/**
	 * Uses the ALL layout only when each type is shown with its own config. As soon as one type
	 * borrows a parent's config, the layout named by BROWSERVIEW_NAME is used.
	 */
	private void showConfigs(Map<EntityType, BrowserConfig> configs)
	{
		Relation[] relations = buildEntityStructure(configs);
		boolean noSubstitutions = true;
		for(EntityType type : configs.keySet())
			if(!configs.get(type).getEntityType().equals(type))
				noSubstitutions = false;

		if(noSubstitutions) browserConfig = getBrowserConfig(BROWSERVIEW_ALL_NAME);
		else browserConfig = getBrowserConfig(BROWSERVIEW_NAME);

		showInTable(table, browserConfig, relations);
	}

	/**
	 * shows the available columns for the types of the entities in the
	 * browser.
	 *
	 * @param selected -
	 *            TRUE uses only the types of the selected entities, FALSE
	 *            the types of all entities in the browser
	 */
	private void showForTypes(boolean selected)
	{
		List<EntityType> types = getEntityTypes(selected);
		showConfigs(types);
	}

	/**
	 * Types with no config of their own and none among their parents are left out.
	 */
	private void showConfigs(List<EntityType> types)
	{
		Map<EntityType, BrowserConfig> filteredConfigs = new HashMap<EntityType, BrowserConfig>();

		for(EntityType entityType : types)
		{
			BrowserConfig config = getConfigForEntityType(entityType);
			if(config != null)
			{
				filteredConfigs.put(entityType, config);
			}
		}

		showConfigs(filteredConfigs);
	}

	/**
	 * Some attributes might be included from other types. This is activated by
	 * adding an &lt;include&gt; entry to the availableattributes subnode in
	 * the configuration of the respective type. The optional entries name,
	 * form and identifier replace the corresponding part of the key of each
	 * included attribute; a {0} token in them is replaced with the original
	 * value. The system of the key is kept.
	 *
	 * @param child the include node
	 * @param c the included column
	 * @return the adjusted attribute key
	 */
	private AttributeKey getAdjustedKey(CfgNode child, ColumnConfig c)
	{
		AttributeKey k = c.getAttribute();
		String newName = child.getAttribute("name", null);
		String newForm = child.getAttribute("form", null);
		String newIdentifier = child.getAttribute("identifier", null);
		AttributeKey newKey = AttributeKey.getInstance(adjust(newName, k.getName()),
				k.getSystem(),
				adjust(newIdentifier, k.getIdentifier()),
				adjust(newForm, k.getForm()));
		if(log.isDebugEnabled() && !k.equals(newKey))
		{
			log.debug("included " + k + " as " + newKey);
		}
		return newKey;
	}

	/**
	 * Replaces every "{0}" in the template with the value, or with an empty string when the value
	 * is null: template "{0}_x" with value "Size" gives "Size_x". With no template the value is
	 * kept.
	 */
	private String adjust(String template, String value)
	{
		return template != null ? template.replace("{0}", value == null ? "" : value) : value;
	}

	/**
	 * Searches the type's adapter list first, then the meta model's parent type names in the order
	 * they are returned, and stops at the first with a config. Returns null when the adapter has
	 * no list or nothing matches.
	 */
	private BrowserConfig getConfigForEntityType(
			EntityType entityType)
	{
		String system = entityType.getSystem();
		List<BrowserConfig> configs = configsPerAdapter.get(system);
		BrowserConfig config = getConfig(configs, entityType);
		if(config == null)
		{
			MetaModel model = ServerApi.getClient().getMetaModel(system);
			List<String> parentNames = model.getAllParentNames(entityType.getType());
			for (String parentName : parentNames)
			{
				config = getConfig(configs, EntityType.getInstance(system, parentName));
				if (config != null)
				{
					break;
				}
			}
		}
		return config;
	}

	/**
	 * shows the available columns for the entity type of the current
	 * configuration.
	 */
	private void showForConfigType()
	{
		// Uses the type of the configuration as it was when the dialog opened, not any later
		// change.
		EntityType entityType = oldBrowserConfig.getEntityType();
		List<EntityType> types = new ArrayList<EntityType>();
		types.add(entityType);
		showConfigs(types);
	}

	/**
	 * Returns the first config whose entity type is exactly the given one; no parent lookup takes
	 * place here.
	 */
	private BrowserConfig getConfig(List<BrowserConfig> configs,
			EntityType entityType)
	{
		if(configs == null) return null;
		for(BrowserConfig config : configs)
		{
			if(config.getEntityType().equals(entityType)) return config;
		}
		return null;
	}

	/**
	 * Collects the distinct entity types of the entities in the browser.
	 *
	 * @param selected -
	 *            TRUE for the selected entities only, FALSE for all entities
	 * @return List - the distinct entity types
	 */
	private List<EntityType> getEntityTypes(boolean selected)
	{
		List<EntityType> types = new ArrayList<EntityType>();
		if(selected)
		{
			EntitySelection selection = ((IBrowser) manager.getParentView())
					.getSelection();
			EntityHandle[] handles = selection.getMultiSelection();
			for(EntityHandle handle : handles)
			{
				EntityType entityType = handle.getEntity().getType();
				if(!types.contains(entityType)) types.add(entityType);
			}

		}
		else
		{
			EntityModel entityModel = manager.getEntityModel();
			List<EntityHandle> handles = entityModel.getAllHandles();
			for(EntityHandle handle : handles)
			{
				EntityType entityType = handle.getEntity().getType();
				if(!types.contains(entityType)) types.add(entityType);
			}
		}
		return types;
	}

	/**
	 * A switch for the different possibilities the filter_mode provides.
	 */
	private void fillConfigTable()
	{
		Runnable runnable = new Runnable()
		{

			public void run()
			{
				switch(mode)
				{
				case SELECTED_TYPES:
					showForTypes(true);
					break;
				case TYPES_IN_BROWSER:
					showForTypes(false);
					break;
				case ALL_WITH_ATTRIBUTES:
					showAllWithAttributes();
					break;
				case TYPE_OF_CONFIG:
					showForConfigType();
					break;
				}
				EntityHandle rootHandle = rightTable.getRootSelection().getSelection();
				EntityHandle[] childHandles = getChildHandles(rightTable.getEntityModel(), rootHandle);
				for(EntityHandle entityHandle : childHandles)
				{
					setAllWithSameNameSelected(true, getColumnConfig(entityHandle.getEntity()).getAttribute());
				}
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	/**
	 * Ignores null, keeps the radio buttons in step when they exist, and reloads the left table
	 * only when the mode actually changes, so a repeated click on the active mode does nothing.
	 */
	private void setMode(AlternativChooseColumnsMode mode)
	{
		if(mode == null)
		{
			return;
		}
		if(!oldStyle)
		{
			switch(mode)
			{
			case SELECTED_TYPES:
				selectedTypes.setSelected(true);
				break;
			case TYPES_IN_BROWSER:
				typesInBrowser.setSelected(true);
				break;
			case ALL_WITH_ATTRIBUTES:
				allWithAttributes.setSelected(true);
				break;
			case TYPE_OF_CONFIG:
				typeOfConfig.setSelected(true);
				break;
			}
		}
		if(this.mode != mode)
		{
			this.mode = mode;
			fillConfigTable();
		}
	}
}
