/*
 * Shows a list of ValidValueObject entries in a borderless table, with an optional search text
 * field above it and optional search and clear buttons below it. The constructor reads its
 * settings from the field's AttributeComponent parameters, then builds the table, scroller,
 * buttons, renderer and search field before setupLayout and setupBorder, which add and decorate
 * only the parts that were created. All entries live in the EntitySelectionListTableModel; the
 * public API, the Delete key, the clear button and the search field all change the list through
 * it, and value listeners are attached to it. The editable and enabled flags combine into one
 * active state that updateEditEnableState pushes to every part and announces as the
 * EDITABLE_ENABLED_STATE property. Searches run a command looked up by name with this list passed
 * as a parameter, and only the latest one is kept.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.core.fields.EntitySelection;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * component that shows a list of entities in a table.
 * An optional auto suggest field on top adds entities to the list.
 * Optional buttons at the bottom execute the selectionListCommand with parameter "entitySelectionList" pointing to this
 * EntitySelectionList, or clear the list.
 * An optional context menu on the table allows changing the member type of an entry.
 */
public class EntitySelectionList extends JPanel
{
	/**
	 * listener notified when the content of the list changes
	 */
	public static interface ValueModifiedListener
	{
		/**
		 * Receives the model's ListDataEvent unchanged, whether entries were added, removed or
		 * changed.
		 */
		public void valueModified(ListDataEvent event);
	}

	/**
	 * Source of the AttributeComponent parameters, the attribute key and the dialog info used by
	 * the renderer, editors, search field and search command.
	 */
	private EntitySelectionListField entitySelectionListField;

	/**
	 * Unboxed when the search field is built, so it must be non-null whenever autoSuggestEnabled
	 * is true; when true, the field's button runs a search instead of adding the typed entry.
	 */
	private Boolean queryButtonInTextField;

	private Boolean linkButtonEnabled;

	/**
	 * Property name fired by updateEditEnableState with the combined enabled-and-editable value;
	 * the search field's button listens for it.
	 */
	public static final String EDITABLE_ENABLED_STATE = "enabled&&editable";
	private static final String DEFAULT_SEARCHICON = "entityselectionlist.DEFAULT_SEARCHICON.icon";
	private static final String DEFAULT_ADDICON = "entityselectionlist.DEFAULT_ADDICON.icon";
	private static final String DEFAULT_CLEARICON = "entityselectionlist.DEFAULT_CLEARICON.icon";
	private static final String DEFAULT_REMOVEICON = "entityselectionlist.DEFAULT_REMOVEICON.icon";
	/**
	 * Kept apart from enabled so that a read-only list can still be enabled; the list is active
	 * only when both are true.
	 */
	private boolean editable = true;
	private boolean enabled = true;

	private JTable table;

	private JScrollPane tableScroller;

	private EntitySelectionListTableModel tableModel;

	private JButton searchEntitiesButton;
	
	private JButton clearListButton;

	private EntitySelection entitySelectionSearch;

	/**
	 * The search command started by executeSearch, or null; at most one is kept, and the previous
	 * one is aborted before it is replaced or when stopEditing runs.
	 */
	private Command queryCommand;

	private JPanel northPanel;

	private JPanel southPanel;

	private JPanel buttonPanel;

	/**
	 * Read from the comboboxEnabled parameter and passed to the renderer and the member type
	 * editor.
	 */
	boolean comboboxEnabled;
	/**
	 * When true, setMemberTypes installs the context menu for changing an entry's member type.
	 */
	boolean popupEnabled;

	private String selectionListCommand;
	private String searchIcon;
	private String searchLabel;
	private String searchTooltip;
	private String clearIcon;
	private String clearLabel;
	private String clearTooltip;
	private String removeIcon;
	private final String linkButtonIcon;
	private String addIcon;
	private String listIcon;


	/**
	 * Each string parameter falls back to a default resource key or icon name when it is not
	 * configured, and the size defaults to 300 by 200. The setup calls must keep this order:
	 * removeIcon is read before setupTable builds the model, the table exists before the renderer
	 * is set, and the buttons and search field exist before setupLayout checks them for null.
	 */
	public EntitySelectionList(IGuiContext context, ILocal local, final String selectionListCommand, EntitySelectionListField entitySelectionListField,
								Boolean queryButtonInTextField, Boolean linkButtonEnabled, String linkButtonIcon)
	{
		this.entitySelectionListField =  entitySelectionListField;
		this.queryButtonInTextField = queryButtonInTextField;
		this.linkButtonEnabled = linkButtonEnabled;
		this.selectionListCommand = selectionListCommand;

		ComponentFactory.PANEL.configure(this, context, local);

		AttributeComponent attributeComponent = entitySelectionListField.getAttributeComponent();
		searchIcon = attributeComponent.getParameter("searchIcon", DEFAULT_SEARCHICON);

		searchLabel = attributeComponent.getParameter("searchLabel", "text.field.entityselectionlist.button.add");
		searchTooltip = attributeComponent.getParameter("searchDescription",  "text.field.entityselectionlist.button.add.description");

		clearIcon = attributeComponent.getParameter("clearIcon", DEFAULT_CLEARICON);
		clearLabel = attributeComponent.getParameter("clearLabel", "text.field.entityselectionlist.button.clear");
		clearTooltip = attributeComponent.getParameter("clearDescription",  "text.field.entityselectionlist.button.clear.description");

		removeIcon = attributeComponent.getParameter("removeIcon", DEFAULT_REMOVEICON);

		this.linkButtonIcon = linkButtonIcon;
		
		addIcon = attributeComponent.getParameter("addIcon", DEFAULT_ADDICON);
		// No default here, so the renderer only gets a list icon when the parameter is set.
		listIcon = attributeComponent.getParameter("listIcon", null);

		int prefWidth = attributeComponent.getIntParameter("preferredWidth", 300);
		int prefHeight = attributeComponent.getIntParameter("preferredHeight", 200);
		boolean searchButtonEnabled = attributeComponent.getBooleanParameter("searchButtonEnabled", true);
		boolean clearButtonEnabled = attributeComponent.getBooleanParameter("clearButtonEnabled", true);
		boolean autoSuggestEnabled = attributeComponent.getBooleanParameter("autoSuggestEnabled", false);
		comboboxEnabled = attributeComponent.getBooleanParameter("comboboxEnabled", false);
		popupEnabled = attributeComponent.getBooleanParameter("popupEnabled", false);

		setupTable(context, local, linkButtonIcon, attributeComponent);
		setupScroller(context, local, new Dimension(prefWidth, prefHeight));
		if (searchButtonEnabled)
		{
			setupSearchButton(context, local, selectionListCommand, searchIcon);
		}
		if (clearButtonEnabled)
		{
			setupClearButton(context, local, clearIcon);
		}

		//renderer and autocompletion
		setupRenderer(context, local);
		if (autoSuggestEnabled)
		{
			setupAutoSuggest(context, local, selectionListCommand, entitySelectionListField);
		}

		setupLayout(context, local);
		setupBorder(context, local);

		GUIToolkit.getInstance().installBackgoundChangeAnimator(context, local, this, this.table);
	}

	//layout
	private void setupTable(IGuiContext context, ILocal local, String linkButtonIcon, AttributeComponent attributeComponent)
	{
		// The model receives the translated link icon text, the attribute key and the table font
		// at creation; columns 0 to 3 are then given editors by refreshEditors.
		table = ComponentFactory.TABLE.create(context, local);
		this.tableModel = new EntitySelectionListTableModel(this.removeIcon, Translations.get(linkButtonIcon), false, attributeComponent.getAttributeKey(), table.getFont(), ComponentFactory.isDarkTheme(this) );
		table.setModel(this.tableModel);
		table.getTableHeader().setVisible(false);
		// A zero preferred height hides the header space as well as the header itself.
		table.getTableHeader().setPreferredSize(new Dimension(-1, 0));
		table.setShowGrid(false);
		// Sizes rows from the font, for example a 12 point font gives 18 pixel rows; the hover
		// code below relies on this uniform row height.
		table.setRowHeight(table.getFont().getSize() + 6);
		table.getColumnModel().setColumnMargin(0);
		table.setCellSelectionEnabled(false);
		table.setOpaque(false);
		// No member types exist yet here, so only the editors of columns 1 to 3 are installed;
		// column 0 gets its editor when setMemberTypes calls this again.
		refreshEditors(context, local);

		AbstractAction removeSelectionAction = new AbstractAction() {
			@Override
			public boolean isEnabled()
			{
				// Swing runs a bound action only when it is enabled, so the Delete key removes
				// nothing while the list is read-only or disabled.
				return editable && enabled;
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				int index = table.getSelectedRow();
				if (index < 0)
				{
					return;
				}

				EntitySelectionListTableModel model = (EntitySelectionListTableModel) table.getModel();
				model.remove(index);

				// Moves the selection to the row that now occupies the removed index, or to the
				// one before it if the last row was removed. With three rows, removing index 2
				// leaves size 2, so row 1 is selected; removing the only row leaves index -1 and
				// no selection.
				if (model.getSize() == index)
				{
					index--;
				}
				if (index >= 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
				}
			}
		};
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove_selection"); //$NON-NLS-1$
		table.getActionMap().put("remove_selection", removeSelectionAction); //$NON-NLS-1$

		// ensure tab ends editing and moves to next cell
		Set<AWTKeyStroke> forwardKeys = table.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The traversal key set is copied before changing it, because the set returned by
		// getFocusTraversalKeys cannot be modified.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<>(forwardKeys);
		// Once plain Tab is a forward traversal key, the focus manager handles it instead of the
		// table, so Tab moves focus out of the table.
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		Set<AWTKeyStroke> backwardKeys = table.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
		Set<AWTKeyStroke> newBackwardKeys = new HashSet<>(backwardKeys);
		newBackwardKeys.add(KeyStroke.getKeyStroke('\t', InputEvent.SHIFT_DOWN_MASK));
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);
		// Ends a running cell edit when focus leaves the table, which is what happens when Tab
		// moves focus away.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}
	
	private void setupScroller(IGuiContext context, ILocal local, Dimension prefSize)
	{
		tableScroller = ComponentFactory.PANEL.createScrollPane(context, local, table);
		tableScroller.setBorder(BorderFactory.createEmptyBorder());
		tableScroller.setPreferredSize(prefSize) ;
		ComponentFactory.setECSScrollbarUI(tableScroller, context, local);

		// The scroll pane and its viewport are transparent so that the panel background, and any
		// background animation installed on it, shows behind the table.
		tableScroller.setOpaque(false);
		tableScroller.setBackground(null);
		tableScroller.getViewport().setOpaque(false);
		tableScroller.getViewport().setBackground(null);		
	}
	
	private void setupSearchButton(IGuiContext context, ILocal local, final String selectionListCommand, String icon)
	{
		searchEntitiesButton = 
			ComponentFactory.BUTTON.create(context, local, Translations.get(searchLabel), null);
		searchEntitiesButton.setIcon( ResourceLoader.getInstance().loadImageIcon(icon, searchEntitiesButton.getFont(), ComponentFactory.isDarkTheme(this)) );

		searchEntitiesButton.setToolTipText(ComponentFactory.getCleanToolTip(Translations.get(searchTooltip)) );
		searchEntitiesButton.setFocusPainted(false);

		// The button does not change the list itself; the command started by executeSearch
		// receives this list and can add to it.
		searchEntitiesButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				executeSearch();
			}
		});

	}
	
	private void setupClearButton(IGuiContext context, ILocal local, String icon)
	{
		clearListButton = 
			ComponentFactory.BUTTON.create(context, local, Translations.get(clearLabel), null);
		clearListButton.setIcon( ResourceLoader.getInstance().loadImageIcon(icon, clearListButton.getFont(), ComponentFactory.isDarkTheme(this)) );

		clearListButton.setToolTipText(ComponentFactory.getCleanToolTip(Translations.get(clearTooltip)) );
		clearListButton.setFocusPainted(false);

		clearListButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removes every entry at once, and registered value listeners are notified through
				// the model.
				tableModel.removeAllElements();
			}
		});
	}
	
	//cell renderer
	private void setupRenderer(IGuiContext context, ILocal local)
	{
		// Colour for link-style text in the renderer, looked up from the look and feel by name.
		Color c = GuiGetter.getColor(context, local, "treetable-linkselectionforeground"); //$NON-NLS-1$
		Font font = table.getFont();
		EntitySelectionListCellRenderer entitySelectionListCellRenderer = new EntitySelectionListCellRenderer(context, local, comboboxEnabled, c, entitySelectionListField.getAttributeComponent().getAttributeKey(), linkButtonEnabled, font, ComponentFactory.isDarkTheme(this) );
		if (listIcon != null)
		{
			entitySelectionListCellRenderer.setListIcon( ResourceLoader.getInstance().loadImageIcon(listIcon, font, ComponentFactory.isDarkTheme(this)) );
		}
		
		// Registered for Object.class, so it draws every column whose class has no more specific
		// renderer.
		table.setDefaultRenderer(Object.class, entitySelectionListCellRenderer);
		
		MouseAdapter mouseHoverEffect = new MouseAdapter()
		{
			// Row under the mouse at the last move event, or -1 when the mouse is outside the
			// rows.
			private int lastRow = -1;

			private void repaintRow(int row)
			{
				// Repaints only the cells of one row instead of the whole table, so that the
				// renderer can redraw the hover highlight.
				for (int i = 0; i < table.getColumnCount(); i++)
				{
					Rectangle bounds = table.getCellRect(row, i, true);
					table.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
				}
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				if (table.getRowCount() <= 0)
				{
					return;
				}
				Point mousePosition = table.getMousePosition();
				if (mousePosition == null)
				{
					return;
				}

				// Works out the row from the pixel position and the fixed row height: with 18
				// pixel rows, y = 40 gives row 2. Positions below the last row are ignored.
				int currentRow = mousePosition.y / table.getRowHeight();
				if (table.getRowCount() <= currentRow)
				{
					return;
				}

				// When the mouse moves to another row, the old row is repainted to remove its
				// highlight and the new row to show it; moves within the same row repaint nothing.
				if (currentRow != lastRow && lastRow != -1)
				{
					// repaint last row
					repaintRow(lastRow);
				}

				if (currentRow != lastRow)
				{
					//repaint new row
					repaintRow(currentRow);
				}

				lastRow = currentRow;
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				// Clears the hover state so that the next move repaints its row again.
				if (lastRow == -1)
				{
					return;
				}
				repaintRow(lastRow);
				lastRow = -1;
			}
		};
		table.addMouseMotionListener(mouseHoverEffect);
		table.addMouseListener(mouseHoverEffect);
	}

	//auto completion
	private void setupAutoSuggest(IGuiContext context, ILocal local, final String selectionListCommand, EntitySelectionListField entitySelectionListField)
	{
		// The search field uses the same command and field as the list, and its value is moved
		// into the table instead of staying in the field.
		this.entitySelectionSearch = new EntitySelection(context, local, selectionListCommand, entitySelectionListField, false, false);
		this.entitySelectionSearch.setBackground(table.getBackground() );
		((HistoryJText)this.entitySelectionSearch.getField()).addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				addValidValueObjectFromSearch();
			}
		});
		((HistoryJText)this.entitySelectionSearch.getField()).getHistoryAddon().setEditTextOnSelect(false);
		((HistoryJText)this.entitySelectionSearch.getField()).getHistoryAddon().setAutoCompleteInfo(entitySelectionListField.getDialogInfo());
		((HistoryJText)this.entitySelectionSearch.getField()).getHistoryAddon().setPropergateListToTexfieldAction(true);

		// Picks the search icon when the button runs a search and the add icon when it adds the
		// typed entry.
		String icon = queryButtonInTextField ? searchIcon : addIcon;
		final JButton add = new JButton( new AbstractAction("", ResourceLoader.getInstance().loadImageIcon(icon,
				((HistoryJText)this.entitySelectionSearch.getComponent()).getFont(), ComponentFactory.isDarkTheme(this) )) {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if( queryButtonInTextField )
				{
					executeSearch();
				}
				else
				{
					addValidValueObjectFromSearch();
				}
			}
		});

		this.entitySelectionSearch.addButton(add);
		// The button inside the field only appears while the mouse is over the field.
		this.entitySelectionSearch.setButtonsVisibleOnMouseOver(true);

		//keep the add button in sync with the edit state
		addPropertyChangeListener(EDITABLE_ENABLED_STATE, new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The button is created here and not kept in a field, so this listener is the only
				// thing that updates its state when the active state changes.
				add.setEnabled(editable && enabled );
			}
		});

	}

	//add vvo from entity selection
	private void addValidValueObjectFromSearch() {
		if (this.entitySelectionSearch == null) {
			return;
		}
		// A single matching suggestion from the server takes precedence over the raw field value.
		// The field is cleared only when an entry was added, so text that matched nothing stays in
		// the field for correction.
		ValidValueObject value = this.entitySelectionSearch.getUniqueServerSuggestion();
		if (value == null) {
			value = this.entitySelectionSearch.getValue();
		}
		if (value != null) {
			this.tableModel.addValidValue( value );
			this.entitySelectionSearch.clear();
		}
	}
	
	private void setupLayout(IGuiContext context, ILocal local)
	{
		//panel placed at the bottom with the buttons in it
		southPanel = ComponentFactory.PANEL.create(context, local, new BorderLayout(5,0) );
		//panel place on top containing the autocompletion panel if displayed
		northPanel = ComponentFactory.PANEL.create(context, local, new BorderLayout(5,0) );
		
		southPanel.setBackground(getBackground());
		northPanel.setBackground(getBackground());
		southPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2) );
		northPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2) );

		setLayout(new BorderLayout());

		// The north panel is added only when the search field exists, and the south panel only
		// when at least one button exists, so unused areas take no space.
		if (this.entitySelectionSearch != null) {
			northPanel.add(this.entitySelectionSearch, BorderLayout.CENTER);
			this.add(northPanel, BorderLayout.NORTH);
		}

		if ((searchEntitiesButton != null) || (clearListButton != null))
		{
			// One row with as many columns as buttons, so one or two buttons share the width
			// equally.
			buttonPanel = new JPanel(new GridLayout(1, -1, 5, 0) );
			buttonPanel.setOpaque(false);
			buttonPanel.setBackground( getBackground() );
			if (searchEntitiesButton != null) {
				buttonPanel.add(searchEntitiesButton);
			}
			if (clearListButton != null) {
				buttonPanel.add(clearListButton);
			}
			southPanel.add(buttonPanel, BorderLayout.CENTER);
			this.add(southPanel, BorderLayout.SOUTH);
		}

		add(tableScroller, BorderLayout.CENTER);
	}
	
	private void setupBorder(IGuiContext context, ILocal local)
	{
		if (searchEntitiesButton != null) {
			BorderManager.installBorder(context, local, searchEntitiesButton);
		}
		if (clearListButton != null) {
			BorderManager.installBorder(context, local, clearListButton);
		}

		// Installs one border over the panel and its inner containers, so that their own borders
		// do not add extra edges.
		BorderManager.installBorder(context, local, this, new JComponent[] { this, tableScroller, tableScroller.getViewport(), southPanel, northPanel, table });
	}

	//API
	public void setEditable(boolean editable)
	{
		this.editable = editable;
		updateEditEnableState();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Calls the overridden JPanel method as well, so that Component.isEnabled agrees with the
		// flag used here.
		this.enabled = enabled;
		super.setEnabled(enabled);
		updateEditEnableState();
	}

	private void updateEditEnableState()
	{
		// Relies on the table, the model and both panels existing, so it only runs after
		// construction has completed.
		boolean activated = this.enabled && this.editable;
		if (entitySelectionSearch != null) {
			this.entitySelectionSearch.setEnabled(activated);
		}
		
		if (clearListButton != null) {
			clearListButton.setContentAreaFilled(activated);
			clearListButton.setEnabled(activated);
		}
		if (searchEntitiesButton != null) {
			searchEntitiesButton.setContentAreaFilled(activated);
			searchEntitiesButton.setEnabled(activated);
		}

		// The table stays enabled even when inactive, so entries can still be seen and, through
		// the cell editors, still receive clicks while read-only.
		table.setEnabled(true); // table is always enabled
		// Clears the selection so that no row stays selected when the active state changes.
		table.getSelectionModel().clearSelection();
		tableModel.setEditable(activated);
		// Hides the search field and the buttons completely when inactive, instead of only greying
		// them out.
		southPanel.setVisible(activated);
		northPanel.setVisible(activated);

		// With null as the old value the event is fired on every call, even when the state has not
		// changed.
		firePropertyChange(EDITABLE_ENABLED_STATE, null, activated);
	}
	
	public List<ValidValueObject> getValues()
	{
		return tableModel.getElements(); 
	}

	public void setValues(List<ValidValueObject> model)
	{
		// Replaces the content: the model is emptied, then the given list is added as one array,
		// so listeners see a removal followed by additions.
		clear();
		this.addElements(model.toArray(new ValidValueObject[0]) );
	}

	public void clear()
	{
		tableModel.removeAllElements();		
	}

	public void addElement(ValidValueObject value) {
		tableModel.addValidValue(value);
	}

	public void addElements(ValidValueObject[] values)
	{
		tableModel.addValidValues( values );
	}

	public void removeElement(ValidValueObject vvo) {
		tableModel.remove(vvo);
	}

	public void stopEditing()
	{
		// Aborts a search command that is still running, then ends editing in the search field.
		if (queryCommand != null)
		{
			queryCommand.getCommandContext().commandAbortExternal();
			queryCommand = null;
		}
		if(entitySelectionSearch != null) {
			entitySelectionSearch.stopEditing();
		}
	}

	@Override
	public void setBackground(Color bg)
	{
		// The null checks allow calls before setupLayout has built the panels and the search
		// field.
		super.setBackground(bg);
		if (southPanel != null)
		{
			southPanel.setBackground(bg);
		}
		if (northPanel != null)
		{
			northPanel.setBackground(bg);
		}
		if (buttonPanel != null)
		{
			buttonPanel.setBackground(bg);
		}
		if(entitySelectionSearch != null) {
			entitySelectionSearch.setBackground(bg);
		}
	}

	public void setMemberTypes(IGuiContext context, ILocal local, List<EntitySelectionListMemberType> types)
	{
		// Null or empty type lists are ignored and leave the current types, editors and popup
		// unchanged.
		if ((types == null) || (types.isEmpty()))
		{
			return;
		}
		tableModel.setMemberTypes(types);
		// Runs refreshEditors again so that column 0 gets a member type editor now that types
		// exist.
		refreshEditors(context, local);

		if (this.popupEnabled)
		{
			setupPopup(context, local);
		}
	}

	public void refreshEditors(IGuiContext context, ILocal local)
	{
		// set the types and cellEditor on the combo box
		if (!tableModel.getMemberTypes().isEmpty())
		{
			EntitySelectionListTableTypeCellEditor editor= new EntitySelectionListTableTypeCellEditor(context, local, tableModel, comboboxEnabled, ComponentFactory.isDarkTheme(this) );
			table.getColumnModel().getColumn(0).setCellEditor(editor);
		}

		table.getColumnModel().getColumn(2).setCellEditor(new EntitySelectionListTableDeleteCellEditor());
		table.getColumnModel().getColumn(3).setCellEditor(new EntitySelectionListTableInfoCellEditor(entitySelectionListField.getAttributeComponent().getAttributeKey(), entitySelectionListField));
		table.getColumnModel().getColumn(1).setCellEditor(new EntitySelectionListTableInfoCellEditor(entitySelectionListField.getAttributeComponent().getAttributeKey(), entitySelectionListField));
	}

	//table popup
	private void setupPopup(final IGuiContext context, final ILocal local)
	{
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Handles the press the same way as the release, because a popup trigger can come
				// on either event.
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					// The popup applies to the row under the mouse, which does not have to be the
					// selected row.
					int row = table.rowAtPoint(e.getPoint());
					final EntitySelectionListTableModel model = (EntitySelectionListTableModel) table.getModel();
					final ValidValueObject vvo = model.getElementAt(row);
					EntitySelectionListMemberType type = model.getMemberType(vvo);

					JPopupMenu popup = ComponentFactory.MENU.createPopupMenu(context, local, ""); //$NON-NLS-1$
					// One menu item per member type in the model's order; choosing one changes
					// that entry's type in the model.
					for (final EntitySelectionListMemberType aType : model.getMemberTypes())
					{
						JMenuItem item = new JMenuItem();
						item.setAction(new AbstractAction() {

							@Override
							public void actionPerformed(ActionEvent e)
							{
								model.setMemberType(vvo, aType);
							}
						});

						// The entry's current type is still listed but cannot be chosen again.
						if (aType.equals(type))
						{
							// disable the item displaying the current type
							item.setEnabled(false);
						}

						item.setText(aType.getDisplay());
						item.setIcon(buildIcon(vvo, aType, item.getFont(), ComponentFactory.isDarkTheme(EntitySelectionList.this) ));

						item = popup.add(item);
					}

					popup.show(table, e.getX(), e.getY());
				}
			}
		});

	}

	/**
	 * Loads the icon for a light theme.
	 */
	public static ImageIcon buildIcon(ValidValueObject vvo, EntitySelectionListMemberType type, Font f)
	{
		return buildIcon(vvo, type, f, false);
	}
	public static ImageIcon buildIcon(ValidValueObject vvo, EntitySelectionListMemberType type, Font f, boolean darkTheme)
	{
		// Returns null when there is no entry. Otherwise a type's own icon takes precedence over
		// the entity's image.
		if (vvo == null)
		{
			return null;
		}

		String finalIcon = null;

		// load image icon 
		if (type.getIcon() != null)		
		{
			finalIcon = type.getIcon(); 

		}
		else if ((vvo.getImage() != null) && (vvo.getImage().getIconResource() != null))
		{
			// use the default icon of the entity
			if (type.getOverlayicon() != null)
			{
				// apply overlay icon
				finalIcon = vvo.getImage().getIconResource() + "|" + type.getOverlayicon(); 
			}
			else
			{
				finalIcon = vvo.getImage().getIconResource(); 

			}

		} else {
			// use the icon of the type
			finalIcon = type.getIcon(); 
		}

		return ResourceLoader.getInstance().loadImageIcon(finalIcon, f, darkTheme);

	}

	//table setter / getter
	public void setSelectionMode(int selectionMode)
	{
		this.table.setSelectionMode(selectionMode);
	}

	//listener
	public void addValueModifiedListener(final ValueModifiedListener listener)
	{
		// Passes all three kinds of list change to the single valueModified callback. A new
		// wrapper is made on every call, so a listener registered twice is called twice.
		ListDataListener l = new ListDataListener()
		{

			@Override
			public void contentsChanged(ListDataEvent e)
			{
				listener.valueModified(e);
			}

			@Override
			public void intervalAdded(ListDataEvent e)
			{
				listener.valueModified(e);
			}

			@Override
			public void intervalRemoved(ListDataEvent e)
			{
				listener.valueModified(e);
			}
		};
		this.tableModel.addListDataListener(l );
	}

	public void setUISettingsProvider(IInputUISettingsProvider uiSettingsProvider)
	{
		// The provider is added as a focus listener to the table and passed on to the search
		// field, if there is one.
		if( this.table != null ) this.table.addFocusListener(uiSettingsProvider);

		if( this.entitySelectionSearch != null ) this.entitySelectionSearch.setUISettingsProvider(uiSettingsProvider);
	}

	public boolean ownsFocus(){

		// Counts the list as focused when either the table or the search field's text component
		// has focus; the buttons are not checked.
		if( this.table != null && this.table.hasFocus() ) return true;
		if( this.entitySelectionSearch != null && ((HistoryJText) this.entitySelectionSearch.getComponent()).hasFocus() ) return true;

		return false;
	}

	private void executeSearch()
	{
		// Aborts the previous search before starting a new one, so at most one runs.
		if (queryCommand != null)
		{
			queryCommand.getCommandContext().commandAbortExternal();
			queryCommand = null;
		}

		queryCommand = CommandFactory.getInstance().get(this.selectionListCommand);
		// The command gets the field's parameter map under "queryCommand", this list under
		// "entitySelectionList" and the field's dialog info, so it can read the configuration and
		// change this list.
		queryCommand.getParameter().setNestedParameter("queryCommand", entitySelectionListField.getAttributeComponent().getParameterMap() );
		queryCommand.getParameter().setParameter("entitySelectionList", this );
		queryCommand.getParameter().setParameter("IDialogInfo", entitySelectionListField.getDialogInfo());

		queryCommand.execute();
	}
}
