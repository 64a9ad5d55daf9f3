/*
 * Builds and shows the right-click context menu of a grid form panel, refilling it on every show
 * from the position the panel reports as selected. Menu items are created once in the constructor
 * and reused; show() takes the panel's PositionInfo, asks the container's edit handler whether a
 * popup is wanted, and fills the menu either for a ROW-typed compatibility grid or for a real
 * grid, in or out of edit mode. For most items the enabled flag comes from the edit handler's
 * can... checks against that position, and check marks are read from the container or the hit
 * field's properties. When the menu closes it is emptied and the panel's selection display is
 * restored, so populate() always starts from an empty menu.
 */
package com.valrotra.client.gui.dialog.grid;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IEditHandler;
import com.valrotra.client.gui.dialog.model.ComponentProperty;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.IComponentProperty;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.JidePopupMenu;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

/**
 * Listens to its own popup so it can flag the panel while the menu is visible and clean up after
 * it closes; the menu is only filled and shown through show(MouseEvent).
 */
class GridPopup implements PopupMenuListener {
    private static Logger log = Logger.getLogger(GridPopup.class);

    private GridContainer container;
    private GridPanel panel;
    private JidePopupMenu popup;
    /**
     * Selection-display setting of the panel at construction time; populating in edit mode may
     * switch it while the menu is open, and it is put back when the menu closes.
     */
    private boolean panelShowsSelection;

    /**
     * Read once from the context-menu look settings and used for every item icon loaded in
     * getImageIcon.
     */
    private final boolean darkTheme;
    private final Font font;

    private Item enterEditMode;
    private Item leaveEditMode;
    private Item leaveEditModeAndSave;

    private Item newColumn;
    private Item newRow;
    private Item moveUp;
    private Item moveToTop;
    private Item moveDown;
    private Item moveToBottom;
    private Item moveLeft;
    private Item moveRight;
    private Item increaseWidth;
    private Item decreaseWidth;
    private Item increaseHeight;
    private Item decreaseHeight;
    private CheckableItem showGrid;
    private CheckableItem hideSpacers;
    private CheckableItem hideEmpty;
    private CheckableItem evenColumns;

    private Item addField;
    private Item removeField;
    private Item setDefault;
    private Item resetDefault;

    private BooleanPropertyItem showLabel;
    private BooleanPropertyItem required;
    private BooleanPropertyItem editable;
    private BooleanPropertyItem enabled;
    private BooleanPropertyItem history;

    /**
     * Plain menu item whose label, tooltip and optional icon are looked up from the
     * grid.popup.<text> translation keys; subclasses override isAvailable for the enabled flag and
     * actionPerformed for the command. Because the constructor reads container, font and darkTheme
     * of the outer instance, items can only be built after those fields are set.
     */
    private abstract class Item extends JMenuItem implements ActionListener, ICheckable {
        public Item(String text) {
            super(getDisplay(text), getImageIcon(text));
            ComponentFactory.MENU
                    .configureForContext(this, container.getContext(), container.getLocal());
            ComponentFactory.setToolTip(getDescription(text), this);
            addActionListener(this);
        }

        /**
         * Checked each time the item is added to the menu; the default keeps the item enabled.
         */
        boolean isAvailable() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // empty
        }

        /**
         * Only present so plain items satisfy ICheckable; addItem(Item) never reads it, so it has
         * no visible effect.
         */
        @Override
        public boolean getState() {
            return false;
        }
    }

    /**
     * Common state accessor for both item kinds; on CheckableItem it overrides
     * JCheckBoxMenuItem.getState, so the value comes from the model rather than from the check box
     * selection.
     */
    private interface ICheckable {
        boolean getState();
    }

    /**
     * Check box variant of Item; addItem writes getState() back with setState each time it is
     * added, so the check mark mirrors the model value at that moment rather than what the user
     * last clicked.
     */
    private abstract class CheckableItem extends JCheckBoxMenuItem implements ActionListener, ICheckable {
        public CheckableItem(String text) {
            super(getDisplay(text), getImageIcon(text));
            ComponentFactory.MENU
                    .configureForContext(this, container.getContext(), container.getLocal());
            ComponentFactory.setToolTip(getDescription(text), this);
            addActionListener(this);
        }

        boolean isAvailable() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // empty
        }

        /**
         * Default for check items without a model value, so their mark is cleared each time they
         * are added.
         */
        @Override
        public boolean getState() {
            return false;
        }
    }

    /**
     * Check item bound to one boolean ComponentProperty of the field under the cursor, read from
     * and written through the outer properties field, which must already hold that field's
     * properties.
     */
    private class BooleanPropertyItem extends CheckableItem {
        private ComponentProperty property;

        public BooleanPropertyItem(String text, ComponentProperty property) {
            super(text);
            this.property = property;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Sends the inverse of the stored value through the edit handler, e.g. REQUIRED stored
            // as true is sent as false; the check box's own toggled selection is not used.
            getEditHandler().setProperty(info, properties, property, !getState());
        }

        @Override
        public boolean getState() {
            // Unboxes the property value as a Boolean.
            return (Boolean) properties.getValue(property);
        }

        @Override
        boolean isAvailable() {
            // Disabled unless a field is hit and its property set includes this property.
            return info.isFieldHit() && properties.contains(property);
        }

        public IComponentProperty getProperty() {
            return property;
        }
    }

    /**
     * Position the menu was opened for; replaced by panel.getSelection() in each show() and read
     * by the availability checks and actions of the items.
     */
    private PositionInfo info = new PositionInfo();
    /**
     * Properties of the hit field, assigned only while populating for a field hit; between those
     * times it keeps the last assigned value.
     */
    private IComponentProperties properties;

    /**
     * Sets container and panel first because every item constructor configures itself from the
     * container's context, and theme and font before the items because their icons depend on them.
     */
    public GridPopup(GridContainer c, GridPanel p) {
        container = c;
        panel = p;
        popup = new JidePopupMenu();
        ComponentFactory.MENU
                .configureForContext(popup, c.getContext(), c.getLocal());
        popup.setBorder(ComponentFactory.MENU.createBorder());
        // Forces a heavyweight popup window instead of a lightweight Swing component.
        popup.setLightWeightPopupEnabled(false);

        darkTheme = ComponentFactory.isDarkTheme(c.getContext(), c.getLocal(), "contextmenu");

        font = GuiGetter.getFont(c.getContext(), c.getLocal(), "contextmenu-font");

        // Captured once here so popupMenuWillBecomeInvisible can restore it after edit mode
        // changed it.
        panelShowsSelection = panel.isShowSelection();

        enterEditMode = new Item("EnterEditMode") {
            @Override
            public void actionPerformed(ActionEvent e) {
                container.setEditMode(true);
            }
        };

        leaveEditMode = new Item("LeaveEditMode") {
            @Override
            public void actionPerformed(ActionEvent e) {
                container.cancelEditMode();
            }
        };

        leaveEditModeAndSave = new Item("LeaveEditModeAndSave") {
            @Override
            public void actionPerformed(ActionEvent e) {
                container.closeEditMode();
            }
        };

        newColumn = new Item("NewColumn") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canAddColumn(info);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().addColumn(info);
            }
        };

        newRow = new Item("NewRow") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canAddRow(info);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().addRow(info);
            }
        };

        // The boolean passed to canMove and move is true for the single-step items and false for
        // MoveToTop and MoveToBottom.
        moveUp = new Item("MoveUp") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canMove(info, GridDirection.NORTH, true);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().move(info, GridDirection.NORTH, true);
            }
        };

        moveToTop = new Item("MoveToTop") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canMove(info, GridDirection.NORTH, false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().move(info, GridDirection.NORTH, false);
            }
        };

        moveDown = new Item("MoveDown") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canMove(info, GridDirection.SOUTH, true);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().move(info, GridDirection.SOUTH, true);
            }
        };

        moveToBottom = new Item("MoveToBottom") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canMove(info, GridDirection.SOUTH, false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().move(info, GridDirection.SOUTH, false);
            }
        };

        moveLeft = new Item("MoveLeft") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canMove(info, GridDirection.WEST, true);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().move(info, GridDirection.WEST, true);
            }
        };

        moveRight = new Item("MoveRight") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canMove(info, GridDirection.EAST, true);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().move(info, GridDirection.EAST, true);
            }
        };

        // Width changes use EAST and height changes use SOUTH, with +1 or -1 as the size step.
        increaseWidth = new Item("IncreaseWidth") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canResize(info, GridDirection.EAST, +1);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().resize(info, GridDirection.EAST, +1);
            }
        };

        decreaseWidth = new Item("DecreaseWidth") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canResize(info, GridDirection.EAST, -1);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().resize(info, GridDirection.EAST, -1);
            }
        };

        increaseHeight = new Item("IncreaseHeight") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canResize(info, GridDirection.SOUTH, +1);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().resize(info, GridDirection.SOUTH, +1);
            }
        };

        decreaseHeight = new Item("DecreaseHeight") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canResize(info, GridDirection.SOUTH, -1);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().resize(info, GridDirection.SOUTH, -1);
            }
        };

        // These display toggles flip the container's own flag, reading the current value from the
        // container rather than from the check box.
        showGrid = new CheckableItem("ShowGrid") {
            @Override
            public void actionPerformed(ActionEvent e) {
                container.setShowGrid(!container.isShowGrid());
            }

            @Override
            public boolean getState() {
                return container.isShowGrid();
            }
        };

        hideSpacers = new CheckableItem("HideSpacers") {
            @Override
            public void actionPerformed(ActionEvent e) {
                container.setHideSpacers(!container.isHideSpacers());
            }

            @Override
            public boolean getState() {
                return container.isHideSpacers();
            }
        };

        hideEmpty = new CheckableItem("HideEmpty") {
            @Override
            public void actionPerformed(ActionEvent e) {
                container.setHideEmpty(!container.isHideEmpty());
            }

            @Override
            public boolean getState() {
                return container.isHideEmpty();
            }
        };

        // Unlike the display toggles, even columns is changed through the edit handler with the
        // current position, while its check mark still reads the container.
        evenColumns = new CheckableItem("EvenColumns") {
            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().setEvenColumns(info, !container.isEvenColumns());
            }

            @Override
            public boolean getState() {
                return container.isEvenColumns();
            }
        };

        addField = new Item("AddField") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canAdd(info, GridComponentType.ATTRIBUTE);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().add(info, GridComponentType.ATTRIBUTE);
            }
        };

        removeField = new Item("RemoveField") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canRemove(info);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // clear selection before removing the component
                panel.clearSelection();
                getEditHandler().remove(info);
            }
        };

        setDefault = new Item("SetDefault") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canSetDefault(info);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().setDefault(info);
            }
        };

        resetDefault = new Item("ResetDefault") {
            @Override
            boolean isAvailable() {
                return getEditHandler().canResetDefault(info);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                getEditHandler().resetDefault(info);
            }
        };

        // Property items are built once but only added when the hit field's properties contain
        // their property.
        showLabel = new BooleanPropertyItem("ShowLabel", ComponentProperty.SHOW_LABEL);
        required = new BooleanPropertyItem("Required", ComponentProperty.REQUIRED);
        editable = new BooleanPropertyItem("Editable", ComponentProperty.EDITABLE);
        enabled = new BooleanPropertyItem("Enabled", ComponentProperty.ENABLED);
        history = new BooleanPropertyItem("History", ComponentProperty.HISTORY);

        // activate listener
        popup.addPopupMenuListener(this);
    }

    /**
     * Takes the current selection as the position, lets the edit handler veto the menu, and fills
     * it fresh; the mouse point is relative to the panel, where the menu is shown. Nothing appears
     * when population added no items, e.g. on a real grid outside edit mode and outside
     * development mode, with no attribute hit and an unmodifiable grid.
     */
    public void show(MouseEvent e) {
        info = panel.getSelection();
        if (getEditHandler().isShowPopup()) {
            Point p = e.getPoint();
            populate();
            // popup can be empty
            if (popup.getComponentCount() > 0) {
                popup.show(panel, p.x, p.y);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Popup menu is not shown.");
            }
        }
    }

    private void addItem(Item item) {
        addItem(item, null);
    }

    /**
     * Adds to the top level when menu is null, otherwise into the submenu, and sets the enabled
     * flag from isAvailable at this moment.
     */
    private void addItem(Item item, JMenu menu) {
        if (menu == null) {
            popup.add(item);
        }
        else {
            menu.add(item);
        }
        item.setEnabled(item.isAvailable());
    }

    /**
     * Besides enabling, copies the model state into the check mark through setState.
     */
    private void addItem(CheckableItem item, JMenu menu) {
        if (menu == null) {
            popup.add(item);
        }
        else {
            menu.add(item);
        }
        item.setEnabled(item.isAvailable());
        item.setState(item.getState());
    }

    private void addItem(BooleanPropertyItem item) {
        addItem(item, null);
    }

    /**
     * Skips the item entirely when the current properties lack its property, so a field only shows
     * the switches it supports; properties must be assigned before this is called.
     */
    private void addItem(BooleanPropertyItem item, JMenu menu) {
        if (!properties.contains(item.getProperty())) {
            return;
        }

        if (menu == null) {
            popup.add(item);
        }
        else {
            menu.add(item);
        }
        item.setEnabled(item.isAvailable());
        item.setState(item.getState());
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Tells the panel a popup is open; the flag is reset when the menu closes.
        panel.setPopupOnDisplay(true);
    }

    /**
     * Relies on the menu being empty on entry, which popupMenuWillBecomeInvisible ensures after
     * each display.
     */
    private void populate() {

        showGrid.setState(container.isShowGrid());
        hideSpacers.setState(container.isHideSpacers());

        if (log.isDebugEnabled()) {
            log.debug("popupMenuWillBecomeVisible ::: " + info);
        }

        // A grid whose type is ROW gets the reduced compatibility menu; every other grid type gets
        // the full grid menu.
        if (info.getGrid().getType() == GridComponentType.ROW) {
            populateForCompatibilityMode();
        }
        else {
            populateForRealGrid();
        }

        // Development builds append an entry naming the form model, or <unknown> when there is
        // none.
        if (Application.isDevelopment()) {
            addSeparatorIfNecessary();
            HtmlAbleMenuItem dialogPathItem =
                    ComponentFactory.MENU.createContextMenuItem(
                            container.getContext(), container.getLocal(), "Dialog Path: " + getName());
            popup.add(dialogPathItem);
        }
    }

    /**
     * When a button or attribute is hit it offers default handling, ordered moves, removal, adding
     * and the Required switch, then returns; otherwise only AddField, and only on a modifiable
     * COLUMN container.
     */
    private void populateForCompatibilityMode() {
        if (info.isFieldHit()
                && (info.field.getType() == GridComponentType.BUTTON
                        || info.field.getType() == GridComponentType.ATTRIBUTE)) {
            // Defaults apply to attributes only, and not in info dialogs.
            if (info.field.getType() == GridComponentType.ATTRIBUTE
                    && !container.getDialogProvider().isForInfo()) {
                addItem(setDefault);
                addItem(resetDefault);
            }

            if (info.getContainer().isModifiable()) {
                addSeparatorIfNecessary();
                addItem(moveToTop);
                addItem(moveUp);
                addItem(moveDown);
                addItem(moveToBottom);
                addSeparatorIfNecessary();
                addItem(removeField);
                addItem(addField);
            }

            // properties is assigned here so the addItem(BooleanPropertyItem) overload can check
            // the field for REQUIRED.
            if (getEditHandler().isPropertyChangeSupportedInCompatibilityMode()) {
                properties = info.field.getProperties();
                if (info.field.getType() == GridComponentType.ATTRIBUTE) {
                    addSeparatorIfNecessary();
                    addItem(required);
                }
            }

            return;
        }

        // Reached only when no button or attribute was hit.
        if (info.getContainer().getType() == GridComponentType.COLUMN
                && info.getContainer().isModifiable()) {
            addItem(addField);
        }
    }

    /**
     * Edit mode shows the panel's selection while the menu is open; outside edit mode only default
     * handling and the switch into edit mode are offered.
     */
    private void populateForRealGrid() {
        boolean editMode = container.isEditMode();
        panel.setShowSelection(editMode);

        if (editMode) {
            addFieldItems();
            addCellItems();
            addSeparatorIfNecessary();
            addRowAndColumnItems();
            addSeparatorIfNecessary();
            addStandardItems();
        }
        else {
            if (info.isFieldHit()
                    && info.field.getType() == GridComponentType.ATTRIBUTE
                    && !container.getDialogProvider().isForInfo()) {
                addItem(setDefault);
                addItem(resetDefault);
            }

            // Enter edit mode needs a modifiable grid here, and addEditModeItems also requires
            // editing to be enabled.
            if (info.getGrid().isModifiable()) {
                addSeparatorIfNecessary();
                addEditModeItems();
            }
        }
    }

    /**
     * Used for the development-only dialog path entry.
     */
    private String getName() {
        FormComponent model = container.getDialogProvider().getFormModel();
        return model == null ? "<unknown>" : model.getName();
    }

    /**
     * New column is offered only when the click hit no column, and new row only when it hit no
     * row; both need editing enabled and grid modification support for the position.
     */
    private void addRowAndColumnItems() {
        if (!getEditHandler().isEditingEnabled()) {
            return;
        }

        if (!getEditHandler().isGridModificationSupported(info)) {
            return;
        }

        addSeparatorIfNecessary();
        if (!info.isColumnHit()) {
            addItem(newColumn);
        }

        if (!info.isRowHit()) {
            addItem(newRow);
        }
    }

    private void addStandardItems() {
        addGridPropertyItems();
        addDisplayPropertyItems();
        addSeparatorIfNecessary();
        addEditModeItems();
    }

    /**
     * In edit mode Leave is always offered when editing is enabled; Leave-and-save only when the
     * handler does not already persist changes while editing.
     */
    private void addEditModeItems() {
        if (!getEditHandler().isEditingEnabled()) {
            return;
        }

        addSeparatorIfNecessary();
        if (container.isEditMode()) {
            addItem(leaveEditMode);
            if (!getEditHandler().isPersistChangesInEditMode()) {
                addItem(leaveEditModeAndSave);
            }
        }
        else {
            addItem(enterEditMode);
        }
    }

    /**
     * AddField is added only when available, rather than being added disabled like most items.
     */
    private void addCellItems() {
        if (!getEditHandler().isEditingEnabled()) {
            return;
        }

        if (addField.isAvailable()) {
            addItem(addField);
        }
    }

    /**
     * Needs a field hit; also loads that field's properties for the property submenu.
     */
    private void addFieldItems() {
        if (!info.isFieldHit()) {
            return;
        }

        properties = info.field.getProperties();
        if (log.isDebugEnabled()) {
            log.debug("                           ::: " + properties);
        }

        if (getEditHandler().isEditingEnabled()) {
            addSeparatorIfNecessary();
            addItem(removeField);
        }
        if (getEditHandler().isEditingEnabled()) {
            addMoveAndResizeComponentItems();
        }

        addSeparatorIfNecessary();
        if (info.isFieldHit() && info.getField().getType() == GridComponentType.ATTRIBUTE) {
            boolean forInfo = container.getDialogProvider().isForInfo();
            if (!forInfo) {
                addItem(setDefault);
                addItem(resetDefault);
            }

            // Field property switches require editing enabled plus development mode or an
            // uninitialized application.
            if (getEditHandler().isEditingEnabled() && isDevelopmentOrPlugin()) {
                addFieldPropertyItems(forInfo);
            }
        }
    }

    /**
     * Info dialogs only get ShowLabel; other dialogs get all five switches, each still filtered by
     * the field's properties. The submenu is disabled as a whole when the handler cannot set
     * properties for the position, but it is still added.
     */
    private void addFieldPropertyItems(boolean forInfo) {
        JMenu menu = createMenu("grid.popup.submenu.fieldproperties.display");

        if (forInfo) {
            addItem(showLabel, menu);
        }
        else {
            addItem(required, menu);
            addItem(showLabel, menu);
            addItem(editable, menu);
            addItem(enabled, menu);
            addItem(history, menu);
        }

        menu.setEnabled(getEditHandler().canSetProperties(info));
        popup.add(menu);
    }

    /**
     * Display toggles are offered whether or not editing is enabled.
     */
    private void addDisplayPropertyItems() {
        JMenu menu = createMenu("grid.popup.submenu.displayproperties.display");

        addItem(showGrid, menu);
        addItem(hideSpacers, menu);
        addItem(hideEmpty, menu);

        popup.add(menu);
    }

    /**
     * The even-columns submenu is only added when editing is enabled.
     */
    private void addGridPropertyItems() {
        if (!getEditHandler().isEditingEnabled()) {
            return;
        }

        String key = "grid.popup.submenu.gridproperties.display";
        JMenu menu = createMenu(key);

        addItem(evenColumns, menu);

        popup.add(menu);
    }

    /**
     * Submenus get the context styling and popup border, then plain font and colours derived from
     * their defaults via GuiTools.
     */
    private JMenu createMenu(String key) {
        JMenu menu = new JMenu(Translations.getTranslator().translate(key));
        ComponentFactory.MENU.configureForContext(menu, container.getContext(), container.getLocal());
        menu.getPopupMenu().setBorder(ComponentFactory.MENU.createBorder());
        menu.setFont(GuiTools.getPlainFont(menu.getFont()));
        menu.setBackground(GuiTools.getPlainColor(menu.getBackground()));
        menu.setForeground(GuiTools.getPlainColor(menu.getForeground()));

        return menu;
    }

    /**
     * Vertical and horizontal moves and resizes are each gated separately by the handler for the
     * position; the separator before each group is only added if something precedes it.
     */
    private void addMoveAndResizeComponentItems() {
        addSeparatorIfNecessary();
        if (getEditHandler().isVerticalMoveSupported(info)) {
            addItem(moveUp);
            addItem(moveDown);
        }
        if (getEditHandler().isHorizontalMoveSupported(info)) {
            addItem(moveLeft);
            addItem(moveRight);
        }

        addSeparatorIfNecessary();
        if (getEditHandler().isVerticalResizeSupported(info)) {
            addItem(increaseHeight);
            addItem(decreaseHeight);
        }
        if (getEditHandler().isHorizontalResizeSupported(info)) {
            addItem(increaseWidth);
            addItem(decreaseWidth);
        }
    }

    /**
     * Keeps the menu from starting with a separator or stacking two: with an empty menu it does
     * nothing, and after a SeparatorPanel it does nothing. Example: a menu holding only
     * RemoveField gets one separator; a second call right after adds nothing.
     */
    public void addSeparatorIfNecessary() {
        int count = popup.getComponentCount();
        if (count == 0) {
            return;
        }
        Component c = popup.getComponent(count - 1);
        if (c instanceof SeparatorPanel) {
            return;
        }

        popup.add(ComponentFactory.MENU.createContextMenuSeparator(container.getContext(), container.getLocal()));
    }

    /**
     * Runs on every close of the menu; emptying it lets the reused items be added again on the
     * next show, and the panel's selection display and popup flag are put back.
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // remove all components
        popup.removeAll();
        panel.setShowSelection(panelShowsSelection);
        panel.setPopupOnDisplay(false);

        // Relayout and repaint of the panel are handed to SwingThreadRunner.invokeDelayed instead
        // of running inside the close event.
        SwingThreadRunner.invokeDelayed(new Runnable() {
            @Override
            public void run() {
                panel.revalidate();
                panel.repaint();
            }
        });
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
        // empty
    }

    /**
     * Fetched from the container on each call rather than cached, so items always use the
     * container's current handler.
     */
    private IEditHandler getEditHandler() {
        return container.getEditHandler();
    }

    /**
     * Builds grid.popup.<key>.display, e.g. NewRow gives grid.popup.NewRow.display, used as the
     * item label.
     */
    private static String getDisplay(String key) {
        return Translations.getTranslator().translateWithWarning("grid.popup." + key + ".display", "grid popup display");
    }

    /**
     * Same key scheme with .description, used as the item tooltip.
     */
    private static String getDescription(String key) {
        return Translations.getTranslator().translateWithWarning("grid.popup." + key + ".description", "grid popup description");
    }

    /**
     * Icons are optional: without a grid.popup.<key>.smallicon translation the item gets none;
     * otherwise the translated value names the icon resource, loaded for the popup font and theme.
     */
    private ImageIcon getImageIcon(String key) {
        String fullKey = "grid.popup." + key + ".smallicon";
        Translations translator = Translations.getTranslator();
        if (!translator.hasTranslation(fullKey)) {
            return null;
        }
        String icon = translator.translate(fullKey);
        return ResourceLoader.getInstance().loadImageIcon(icon, font, darkTheme);
    }

    /**
     * True when the application is not initialized or runs in development mode.
     */
    private static boolean isDevelopmentOrPlugin() {
        return !Application.isInitialized() || Application.isDevelopment();
    }
}
