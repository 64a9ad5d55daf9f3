package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.IOverlayProvider;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.tools.ResourceLoader;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyleRange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for the cells of a {@link JIDETable}: the tree column shows the entity icon before
 * the text, boolean columns a check box, cell control columns their control and every other
 * column the text of the cell value. Colours follow the selection, the edit state and the
 * validation state of the cell.
 * <p>
 * A browser names a subclass with its "cellRendererClass" attribute; it is created through the
 * constructor below, so subclasses keep its argument types.
 */
public class AttributeCellRenderer implements TableCellRenderer {

	protected final IView parentView;
	protected final JIDETableManager manager;
	protected final JIDETable jideTable;
	protected final SelectionContext contextSelection;
	protected final boolean rowHighlightingEnabled;
	/** true for the renderer of the header table, which holds the tree column and its icons */
	protected final boolean withIconInside;
	/** whether rows selected in a table that does not hold the current selection are shown as such */
	protected final boolean displayGhostSelection;
	/** true while the selection of the context comes from another view than this table's */
	protected boolean ghostSelection;

	private final JPanel defaultPanel = new JPanel(new BorderLayout());
	private final StyledLabel textLabel = new StyledLabel();
	/** the table of the cell being rendered */
	private JTable currentTable;
	private final JPanel booleanPanel = new JPanel(new FormLayout("pref, pref:grow", "pref, fill:pref:grow"));
	private final JCheckBox checkBox = new JCheckBox();
	private final DefaultTableCellRenderer fallbackRenderer = new DefaultTableCellRenderer();
	private final CellConstraints cc = new CellConstraints();

	public AttributeCellRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon,
			SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
		this.parentView = parentView;
		this.rowHighlightingEnabled = rowHighlightingEnabled.booleanValue();
		this.manager = man;
		this.withIconInside = withIcon.booleanValue();
		this.contextSelection = contextSelection;
		this.jideTable = jideTable;
		this.displayGhostSelection = displayGhostSelection.booleanValue();

		defaultPanel.setOpaque(true);
		textLabel.setOpaque(false);
		textLabel.setIconTextGap(3);
		defaultPanel.add(textLabel, BorderLayout.CENTER);

		booleanPanel.setOpaque(true);
		checkBox.setOpaque(false);
		checkBox.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		booleanPanel.add(checkBox, cc.xy(1, 2));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isCellSelected, boolean hasFocus,
			int rowIndex, int columnIndex) {
		if (!(value instanceof TableCellValue)) {
			return fallbackRenderer.getTableCellRendererComponent(table, value, isCellSelected, hasFocus, rowIndex,
					columnIndex);
		}
		TableCellValue tableCellValue = (TableCellValue) value;
		currentTable = table;
		ghostSelection = isGhostSelection();
		boolean isEditable = table.isCellEditable(rowIndex, columnIndex);

		Component component;
		if (isCellControl(tableCellValue)) {
			component = getCellControlComponent(table, isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex,
					isEditable);
		} else if (isBooleanCell(tableCellValue)) {
			component = getBooleanRenderComponent(isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex,
					isEditable, Boolean.TRUE.equals(tableCellValue.getValue()));
			component = ownPanel(component, booleanPanel);
		} else {
			component = getDefaultRenderComponent(isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex,
					isEditable);
			component = ownPanel(component, defaultPanel);
		}
		if (component instanceof JComponent) {
			String toolTip = getToolTipText(tableCellValue, rowIndex, columnIndex);
			if (isCellControl(tableCellValue) && manager.getAttributeCellControl(tableCellValue) != null) {
				// the part of the control under the mouse tells its own tooltip
				toolTip = manager.getAttributeCellControl(tableCellValue).getToolTipText(table, rowIndex, columnIndex, tableCellValue);
			}
			((JComponent) component).setToolTipText(toolTip);
		}
		return component;
	}

	/**
	 * Subclasses may hand back a part of the panel they were given; the whole panel is what gets
	 * painted then.
	 */
	private static Component ownPanel(Component component, JPanel panel) {
		if (component != panel && SwingUtilities.isDescendingFrom(component, panel)) {
			return panel;
		}
		return component;
	}

	private static boolean isCellControl(TableCellValue tableCellValue) {
		return tableCellValue.getType() != null && tableCellValue.getType().isCellControl();
	}

	private static boolean isBooleanCell(TableCellValue tableCellValue) {
		return tableCellValue.getType() != null
				&& (tableCellValue.getType().isBoolean() || tableCellValue.getType().isCheckBox())
				&& (tableCellValue.getValue() == null || tableCellValue.getValue() instanceof Boolean);
	}

	/**
	 * The selection is a ghost selection when the selection context holds a selection from another
	 * view, so this table's selected rows are not the ones the commands act on.
	 */
	private boolean isGhostSelection() {
		if (contextSelection == null) {
			return false;
		}
		EntitySelection selection = contextSelection.getSelection();
		EntityHandle lead = selection == null ? null : selection.getSelection();
		return lead != null && lead.getEntityView() != null && lead.getEntityView() != manager.getParentView();
	}

	private Component getCellControlComponent(JTable table, boolean isCellSelected, boolean hasFocus,
			TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean isEditable) {
		IAttributeCellControl control = manager.getAttributeCellControl(tableCellValue);
		if (control == null) {
			return getDefaultRenderComponent(isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex, isEditable);
		}
		control.prepareRendering(table, rowIndex, columnIndex, tableCellValue, manager.isDragging());
		JComponent component = control.getComponent();
		component.setOpaque(true);
		configureColor(component, hasFocus, isCellSelected, tableCellValue, rowIndex, columnIndex, isEditable);
		configureFont(component, hasFocus, isCellSelected, tableCellValue, rowIndex, columnIndex, isEditable);
		// a control may need higher rows than the text
		if (control.getPreferredHeight() > table.getRowHeight(rowIndex)) {
			table.setRowHeight(rowIndex, control.getPreferredHeight());
		}
		return component;
	}

	/**
	 * Returns the panel showing the text of the cell, with the entity icon in the tree column of
	 * the header table.
	 */
	protected Component getDefaultRenderComponent(boolean isCellSelected, boolean hasFocus, TableCellValue tableCellValue,
			int rowIndex, int columnIndex, boolean isEditable) {
		configureColor(defaultPanel, hasFocus, isCellSelected, tableCellValue, rowIndex, columnIndex, isEditable);
		textLabel.setFont(defaultPanel.getFont());
		configureFont(textLabel, hasFocus, isCellSelected, tableCellValue, rowIndex, columnIndex, isEditable);
		textLabel.setForeground(defaultPanel.getForeground());

		String text = getCellText(tableCellValue, columnIndex);
		textLabel.setText(text == null ? "" : text);
		textLabel.clearStyleRanges();
		if (tableCellValue.hasOnLinkClick(null) && textLabel.getText().trim().length() > 0) {
			textLabel.addStyleRange(new StyleRange(0, textLabel.getText().length(), Font.PLAIN, StyleRange.STYLE_UNDERLINED));
		}
		jideTable.getGroupingProvider().prepareGroupRenderer(textLabel, tableCellValue);

		boolean treeColumn = isTreeColumn(columnIndex);
		ImageIcon icon = null;
		if (treeColumn) {
			icon = getNodeIcon(tableCellValue, rowIndex, columnIndex, hasFocus, isCellSelected, isEditable);
		}
		textLabel.setIcon(icon);
		textLabel.setHorizontalAlignment(tableCellValue.isNumber() && !treeColumn ? JLabel.RIGHT : JLabel.LEFT);
		return defaultPanel;
	}

	/**
	 * Returns the check box panel for a boolean cell, ticked by the cell's value.
	 */
	protected Component getBooleanRenderComponent(boolean isCellSelected, boolean hasFocus, TableCellValue tableCellValue,
			int rowIndex, int columnIndex, boolean isEditable) {
		configureColor(booleanPanel, hasFocus, isCellSelected, tableCellValue, rowIndex, columnIndex, isEditable);
		checkBox.setSelected(Boolean.TRUE.equals(tableCellValue.getValue()));
		EntityHandle handle = tableCellValue.getNode() == null ? null : tableCellValue.getNode().getEntityHandle();
		checkBox.setEnabled(isEditable || handle == null || !handle.isInEditMode());
		return booleanPanel;
	}

	/**
	 * Like the variant without the value, but the check box shows booleanValue.
	 */
	protected Component getBooleanRenderComponent(boolean isCellSelected, boolean hasFocus, TableCellValue tableCellValue,
			int rowIndex, int columnIndex, boolean isEditable, boolean booleanValue) {
		Component component = getBooleanRenderComponent(isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex,
				isEditable);
		checkBox.setSelected(booleanValue);
		return component;
	}

	/**
	 * Sets background and foreground: selection colours unless the selection is a ghost selection
	 * that is to be displayed, else the row colour (alternating when enabled, or the highlight of
	 * the row under the mouse); modified, editable and read-only cells of rows in edit mode and
	 * cells with a validation error get their own background, in rising precedence.
	 */
	protected void configureColor(JComponent component, boolean hasFocus, boolean isCellSelected, TableCellValue tableCellValue,
			int rowIndex, int columnIndex, boolean isEditable) {
		EntityHandle handle = tableCellValue.getNode() == null ? null : tableCellValue.getNode().getEntityHandle();
		boolean isModifiable = handle != null && (handle.getEntityDialog() != null || handle.getRelationDialog() != null);
		boolean isAlternateRow = GuiSettings.isEnableAlternateBackground() && rowIndex % 2 == 1;

		if (isCellSelected && (!ghostSelection || !displayGhostSelection)) {
			component.setForeground(JIDETable.selectionForeground);
			component.setBackground(JIDETable.selectionBackground);
		} else {
			component.setForeground(JIDETable.foreground);
			component.setBackground(isAlternateRow ? JIDETable.rowAlternateBackground : JIDETable.rowBackground);
			if (isCellSelected) {
				// ghost selection: the row keeps its colours and is only marked
				component.setForeground(JIDETable.selectionBackground);
			}
			if (rowHighlightingEnabled) {
				Color highlight = getHighlightRowColor(rowIndex);
				if (highlight != null) {
					component.setBackground(highlight);
				}
			}
		}

		if (tableCellValue.getAttribute() != null && tableCellValue.getAttribute().isModified()) {
			component.setBackground(isCellSelected ? JIDETable.modifiedSelectionBackground : JIDETable.modifiedBackground);
		} else if (isEditable) {
			Color notSelectedColor = isAlternateRow ? JIDETable.editableAlternateBackground : JIDETable.editableBackground;
			component.setBackground(isCellSelected ? JIDETable.editableSelectionBackground : notSelectedColor);
		} else if (isModifiable) {
			Color notSelectedColor = isAlternateRow ? JIDETable.notEditableAlternateBackground : JIDETable.notEditableBackground;
			component.setBackground(isCellSelected ? JIDETable.notEditableSelectionBackground : notSelectedColor);
		}

		if (tableCellValue.getAttribute() != null && tableCellValue.getAttribute().isValidationError()) {
			component.setBackground(isCellSelected ? JIDETable.errorSelectionBackground : JIDETable.errorBackground);
		}
	}

	/**
	 * Uses the font of the table as zoomed by the manager.
	 */
	protected void configureFont(JComponent component, boolean hasFocus, boolean isRowSelected, TableCellValue tableCellValue,
			int rowIndex, int columnIndex, boolean cellEditable) {
		if (manager.getTableFont() != null) {
			component.setFont(manager.getTableFont());
		}
	}

	/**
	 * Returns the highlight colour of the row under the mouse, or null for every other row.
	 */
	protected Color getHighlightRowColor(int rowIndex) {
		RowHighlighter highlighter = manager.getRowHighlighter();
		if (highlighter == null || highlighter.getActiveRow() != rowIndex) {
			return null;
		}
		return blend(JIDETable.rowBackground, JIDETable.selectionBackground);
	}

	protected String getCellText(TableCellValue tableCellValue, int columnIndex) {
		return getTableCellStringValue(tableCellValue);
	}

	protected String getTableCellStringValue(TableCellValue tableCellValue) {
		if (tableCellValue == null) {
			return null;
		}
		return tableCellValue.getStringValue();
	}

	/**
	 * Shows the text of the cell when the "show-tooltip-in-browser" setting is on.
	 */
	protected String getToolTipText(TableCellValue tableCellValue, int rowIndex, int columnIndex) {
		if (!Application.instance().getBooleanSetting("show-tooltip-in-browser", false)) {
			return null;
		}
		String text = getTableCellStringValue(tableCellValue);
		return text == null || text.trim().isEmpty() ? null : text;
	}

	/**
	 * Scales the icon to the target height, keeping its proportions; an icon of that height is
	 * returned as it is.
	 */
	protected ImageIcon scaleIcon(ImageIcon icon, int targetHeight, boolean hasFocus, boolean isRowSelected,
			TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean cellEditable) {
		if (icon == null || targetHeight <= 0 || icon.getIconHeight() == targetHeight || icon.getIconHeight() <= 0) {
			return icon;
		}
		int width = Math.max(1, icon.getIconWidth() * targetHeight / icon.getIconHeight());
		return new ImageIcon(icon.getImage().getScaledInstance(width, targetHeight, Image.SCALE_SMOOTH));
	}

	private boolean isTreeColumn(int columnIndex) {
		return withIconInside && currentTable != null
				&& currentTable.convertColumnIndexToModel(columnIndex) == manager.getTreeColumnIndex();
	}

	/**
	 * The icon of the entity, with the overlays configured for the browser, is kept at the tree
	 * node until the node drops it.
	 */
	private ImageIcon getNodeIcon(TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean hasFocus,
			boolean isCellSelected, boolean isEditable) {
		EntityTreeNode node = tableCellValue.getNode();
		if (node == null || node.getEntityHandle() == null || node.getEntityHandle().getEntity() == null) {
			return null;
		}
		ImageIcon icon = node.getCachedNodeIcon();
		if (icon == null) {
			EntityHandle handle = node.getEntityHandle();
			Entity entity = handle.getEntity();
			ImageAttribute image = entity.getIcon();
			if (image == null) {
				return null;
			}
			icon = image.getIcon(ResourceLoader.getInstance(), textLabel.getFont(), ComponentFactory.isDarkTheme(textLabel));
			BrowserConfig rootConfig = manager.getBrowserConfiguration();
			if (icon != null && rootConfig != null) {
				BrowserConfig config = Application.instance().getTypeConfigurationLoader()
						.getBrowserConfig(entity.getType(), rootConfig.getName(), "overlayicon");
				if (config != null) {
					for (IOverlayProvider provider : config.getOverlayConfig()) {
						icon = provider.annotateIcon(icon, handle, ComponentFactory.isDarkTheme(textLabel));
					}
				}
			}
			node.setCachedNodeIcon(icon);
		}
		int targetHeight = textLabel.getFontMetrics(textLabel.getFont()).getHeight();
		return scaleIcon(icon, targetHeight, hasFocus, isCellSelected, tableCellValue, rowIndex, columnIndex, isEditable);
	}

	private static Color blend(Color a, Color b) {
		return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
	}
}
