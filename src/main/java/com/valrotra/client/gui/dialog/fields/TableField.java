/*
 * A dialog field that shows and edits a TableAttribute in a Swing JTable held in a scroll pane,
 * which may be wrapped by a ButtonDecorator. createComponent builds the table, a local
 * IDialogProvider that forwards to the owning dialog, the scroller, the decorator and the popup
 * listeners. It must run before setValue, which uses the table and the provider. setValue puts in
 * a new model for each value and picks an editor for each column from the table attribute config:
 * a combo box field for value-list columns, MultiLineCellEditor for the others. Row edits change
 * tableAttrib directly and then call fireValueModified, which refreshes the view and notifies the
 * dialog.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.IEditHandler;
import com.valrotra.client.gui.dialog.NoEditHandler;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Registered as a listener on each model it installs, so tableChanged sees every data change. As
 * the decorator's command callback, it receives command results in commandExecuted.
 */
public class TableField extends AttributeField implements ITableField, IFocusOwner, TableModelListener, ButtonDecorator.ICommandCallback {
   private static Logger log = Logger.getLogger(TableField.class);

   /**
    * Current table value, null until setValue runs. Row operations change this object in place;
    * setValue replaces it.
    */
   private TableAttribute tableAttrib;
   /**
    * Built in createComponent and handed to the combo box fields made for value-list columns, so
    * their events are reported as coming from this field.
    */
   private IDialogProvider dialogProvider;
   private JTable component;
   private JScrollPane scroller;
   private Translations translations;
   private IGuiContext context;
   /**
    * Font line height measured in createComponent; setEditable adds a few pixels to it rather than
    * to the current height.
    */
   int defaultRowHeight;
   /**
    * Checked for null before each use here; the layout component falls back to the bare scroller
    * when it is absent.
    */
   private ButtonDecorator decorator;

   public JComponent getLayoutComponent() {
      return decorator == null ? scroller : decorator.getComponent();
   }

   public JComponent getComponent() {
      return scroller;
   }
   
   /**
    * Focus goes to the table itself, not to its scroll pane.
    */
   public JComponent getComponentForFocus() {
      return component;
   }
    
   /**
    * The listener is added to the header, the table body and the viewport, so a click in the empty
    * area below the last row also opens the menu.
    */
   private void initPopUp() {

      PopupListener popupListener = new PopupListener();
      component.getTableHeader().addMouseListener(popupListener);
      component.addMouseListener(popupListener);
      scroller.getViewport().addMouseListener(popupListener);

   }

   class PopupListener extends MouseAdapter {
      public void mousePressed(MouseEvent e) {
         maybeShowPopup(e);
      }

      public void mouseReleased(MouseEvent e) {
         maybeShowPopup(e);
      }

      /**
       * Called on both press and release because AWT reports the popup trigger on press on some
       * platforms and on release on others.
       */
      private void maybeShowPopup(MouseEvent e) {
         int column;
         int row;
         CfgNode popupNode;

         if (!e.isPopupTrigger())
            return;
         // The header and the body read different menu parameters, and each has a separate variant
         // for a disabled table.
         if (component.getTableHeader() == e.getSource()) {
            popupNode = attributeComponent.getParameter(component.isEnabled() ? "header-popupmenu" : "disabled-header-popupmenu");
         }
         else {
            popupNode = attributeComponent.getParameter(component.isEnabled() ? "popupmenu" : "disabled-popupmenu");
         }
         // No menu is configured for this case, so nothing is shown.
         if (popupNode == null)
            return;
         column = component.getColumnModel().getColumnIndexAtX(e.getX());
         // The row is derived from the y position and the uniform row height, e.g. height 20 and y
         // 65 give row 3. A click on the viewport below the rows can yield a row at or past the
         // row count, and getColumnIndexAtX gives -1 past the last column.
         row = e.getY() / component.getRowHeight();

         ContextMenu contextMenu = new ContextMenu(TableField.this.context, // gui context
               new Command[0], // commands
               Application.instance().getCurrentPerspectiveName(), new EntitySelection(), // TODO: entities ?
               null, // hidden commands
               getAdditionalParameters(column, row), // parameters
               true);
         contextMenu.add(popupNode);
         contextMenu.display(e);
      }
   }

   /**
    * Commands in the context menu receive this field plus the clicked column and row as strings,
    * e.g. "2" and "0".
    */
   private Map<String, Object> getAdditionalParameters(int column, int row) {
      HashMap<String,Object> parameters = new HashMap<String,Object>();
      parameters.put("tableField", this);
      parameters.put("column", Integer.toString(column));
      parameters.put("row", Integer.toString(row));
      return parameters;
   }

   /**
    * Appends one empty string per configured column, e.g. three columns give ["", "", ""], then
    * refreshes and notifies.
    */
   public void addRow() {
      int count = tableAttrib.getColumnCount();
      ArrayList<String> row = new ArrayList<String>();
      for (int i = 0; i < count; i++) {
         row.add("");
      }
      tableAttrib.addRow(row);
      fireValueModified();
      
   }
/**
 * Firing data-changed makes the JTable reread tableAttrib. Because this field listens to the
 * model, the event also reaches tableChanged, which refreshes the decorator button.
 */
public void fireValueModified() {
	((AbstractTableModel) component.getModel()).fireTableDataChanged();
	setModified(true);
	dialog.valueModified(TableField.this);
}

   /**
    * Indices outside 0 to rowCount-1 are ignored, so -1 from an empty selection returns silently.
    */
   public void removeRow(int row) {
      if (row < 0)
         return;
      if (row >= component.getRowCount())
         return;
      tableAttrib.removeRow(row);
      fireValueModified();
   }

   @Override
   public Object getValue() {
      // Null until a table has been set; otherwise whatever cloneTable returns.
      return (tableAttrib != null ? (Object)tableAttrib.cloneTable() : (Object)tableAttrib);
   }

   /**
    * A null value becomes an empty table with the configured columns. Non-table values are logged
    * and ignored, so the previous table stays shown.
    */
   public void setValue(Attribute attribute) {
      Object value = attribute.getValue();
      if (value == null) {
         value = new TableAttribute(getAttributeType().getTableAttributeConfig().getTableAttibuteColumns());
      }
      if (value instanceof TableAttribute) {
         setValue((TableAttribute) value);
      }
      else {
         log.error("Value will be ignored! it is no TableAttribute");
      }
   }

   /**
    * Replaces the whole model; column editors and widths are rebuilt because setModel recreates
    * the columns from the new model.
    */
   protected void setValue(TableAttribute value) {
      TableAttribute tableAttribute = value;
      try {
         tableAttrib = tableAttribute;
         // The listener is detached from the old model before the swap, so events from a discarded
         // model no longer reach tableChanged.
         component.getModel().removeTableModelListener(this);
         component.setModel(new TableAttributeTableModel(getAttributeType(), tableAttrib, translations));
         component.getModel().addTableModelListener(this);

         TableCellEditor selectionEditor;

         // Header position i is used as the column index, so editors line up with the model's
         // column order.
         String[] headers = tableAttrib.getHeader();
         for (int i = 0; i < headers.length; i++) {
            String h = headers[i];
            if (getAttributeType().getTableAttributeConfig().getType(h) != null) {
               AttributeType type = getAttributeType().getTableAttributeConfig().getType(h);
               if (type.hasValueList()) {
                  AttributeComponent comp;
                  // Each value-list column gets its own AttributeComponent with the column's type
                  // but the table's key and node.
                  comp = new AttributeComponent(getAttributeComponent().getAttributeKey(), type, attributeComponent.getNode());
                  TableComboBoxField box = (TableComboBoxField)dialog.getComponentFactory().createAttributeValueField("tablecombobox", comp, false, true,
                        dialogProvider.getDialogInfo(), dialogProvider.getParentView(), dialogProvider.getGuiContext());
                  // History is on only when both the table attribute and the column type enable
                  // it.
                  box.setHistoryEnabled(getAttributeType().isHistoryEnabled() && type.isHistoryEnabled());
                  AttributeKey tableKey = getAttributeComponent().getAttributeKey();
                  // The history key appends the header to the table's identifier, e.g. "ITEMS" and
                  // column "Color" give "ITEMSColor", so each column keeps its own history.
                  box.setHistoryAttributeKey(AttributeKey.getInstance(tableKey.getName(), tableKey.getSystem(), tableKey.getIdentifier() + h, tableKey.getForm()));
                  selectionEditor = new TableAttributeCellEditor(box, type, this, dialogProvider);
                  component.getColumnModel().getColumn(i).setCellEditor(selectionEditor);
               }
               else {
                  // Columns with a type but no value list are edited as text, inline or in the
                  // popup area.
                  selectionEditor = new MultiLineCellEditor(context, context.getManager().loadLocal(attributeComponent.getNode()), this);
                  component.getColumnModel().getColumn(i).setCellEditor(selectionEditor);
               }
               component.getColumnModel().getColumn(i).setPreferredWidth(type.getColumnSize());
            }
            else {
               // With a null editor the JTable falls back to the default editor for the column
               // class, which getCurrentEditor also looks up.
               log.warn("No Attribute Type configured for table column '" + h + "' for attribute " + getAttributeComponent().getAttributeKey());
               component.getColumnModel().getColumn(i).setCellEditor(null);
            }
         }
         // Marks the field modified even when the value was set by code rather than typed.
         setModified(true);
      }
      catch (Exception e) {
         if (log.isDebugEnabled()) {
            log.debug(e, e);
         }
      }
      // The renderer puts the full cell text in a tooltip, capped at 10000 characters, with
      // newlines turned into HTML breaks so multi-line cells show on several lines.
      component.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
         public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JComponent c = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String toolTipText = value == null ? null : ComponentFactory.getCleanToolTip(value.toString());
            if (toolTipText != null && toolTipText.length() > 10000) {
               toolTipText = toolTipText.substring(0, 10000) + " ... (truncated)";
            }
            c.setToolTipText(toolTipText == null ? null : "<html>" + toolTipText.toString().replaceAll("\n", "<br>") + "</html>");
            return c;
         }
      });
      component.revalidate();
      component.repaint();
   }

   /**
    * Edits a cell inline in a text field, or in a text area when the value holds a newline. A
    * "..." button or F2 opens a borderless popup area below the cell. multiLineEditorActive stops
    * the inline components from ending the edit on focus loss while the popup has focus.
    */
   public static class MultiLineCellEditor extends AbstractCellEditor implements TableCellEditor {
      JTextArea area;
      private JScrollPane areaScroller;
      private JTextField field;
      /**
       * Whichever of area or field was chosen for the current edit; getCellEditorValue and the
       * popup both read from it.
       */
      JTextComponent currentComponent;
      private IGuiContext context;
      private ILocal local;
      private AttributeField attributeField;
      /**
       * True only while the popup is open, between the open action and the popup's focus loss or
       * ESC.
       */
      boolean multiLineEditorActive = false;

      public MultiLineCellEditor(final IGuiContext context, final ILocal local, AttributeField attributeField) {
         this.context = context;
         this.local = local;
         this.attributeField = attributeField;
         area = new JTextArea();
         field = new JTextField();
         areaScroller = ComponentFactory.PANEL.createScrollPane(context, local, area);
         areaScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         // Leaving the inline area ends the edit, except when focus has moved into the popup.
         area.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               // We only want to stop editing if the multiline editor state is not the active one
               if ((!multiLineEditorActive))
                  MultiLineCellEditor.this.stopCellEditing();
            }
         });
         field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               // We only want to stop editing if the multiline editor state is not the active one
               if ((!multiLineEditorActive))
                  MultiLineCellEditor.this.stopCellEditing();
            }
         });
      }

      /**
       * The editor is not itself a component, so the table's prepareEditor and removeEditor use
       * these to attach its focus listener to both text components.
       */
      public void addFocusListener(FocusListener listener) {
         area.addFocusListener(listener);
         field.addFocusListener(listener);
      }

      public void removeFocusListener(FocusListener listener) {
         area.removeFocusListener(listener);
         field.removeFocusListener(listener);
      }

      public Object getCellEditorValue() {
         return currentComponent.getText();
      }

      /**
       * Marks the owning field modified as soon as editing starts, even if the text is left
       * unchanged. A null cell is edited as "".
       */
      public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {
         attributeField.setModified(true);

         if (value == null)
            value = "";
         JComponent content;
         // E.g. "a\nb" is edited in the scrolled text area, "ab" in the single-line field.
         if (value.toString().contains("\n")) {
            currentComponent = area;
            content = areaScroller;
         }
         else {
            currentComponent = field;
            content = field;
            // JTextField filters newlines by default; turning this off keeps pasted line breaks
            // instead of flattening them.
            field.getDocument().putProperty("filterNewlines", Boolean.FALSE);
         }
         currentComponent.setText(value.toString());
         // Caret at 0 so the start of long text is visible.
         currentComponent.setCaretPosition(0);
         JPanel pane = new JPanel(new BorderLayout());
         pane.add(content, BorderLayout.CENTER);
         JButton openButton = new JButton();
         Action openAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
               // Set first so the inline component's focus loss, caused by the popup taking focus,
               // does not end the edit.
               multiLineEditorActive = true;
               JDialog window = new JDialog(Application.instance().getFrame());
               window.setUndecorated(true);
               JPanel dialog = new JPanel();
               dialog.setLayout(new BorderLayout());
               final JTextArea t = ComponentFactory.TEXT.createArea(context, local, "", true);
               t.setText(currentComponent.getText());
               JScrollPane scroller = ComponentFactory.PANEL.createScrollPane(context, local, t);
               // Leaving the popup copies its text back to the inline component and closes it; the
               // flag check stops a second run after ESC has already closed it.
               FocusListener focusListener = new FocusAdapter() {
                  public void focusLost(FocusEvent e) {
                     if (multiLineEditorActive) {
                        currentComponent.setText(t.getText());
                        multiLineEditorActive = false;
                        window.setVisible(false);
                        window.dispose();
                     }
                  }
               };
               t.addFocusListener(focusListener);
               dialog.add(scroller);
               window.getContentPane().add(dialog, BorderLayout.CENTER);
               // Uses the left edge and bottom of the cell rectangle, converted to screen
               // coordinates, so the popup opens just below the cell.
               Point p = new Point((int) table.getCellRect(row, column, true).getBounds().getX(), (int) table.getCellRect(row, column, true).getBounds().getMaxY());
               SwingUtilities.convertPointToScreen(p, table);
               window.setLocation(p);
               window.pack();
               // The fixed 300 by 200 size replaces the packed size.
               window.setSize(new Dimension(300, 200));
               window.setVisible(true);

               KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
               t.getInputMap().put(keyStroke, "ESC-Stroke");
               t.getActionMap().put("ESC-Stroke", new AbstractAction() {

                  public void actionPerformed(ActionEvent e) {
                     if (multiLineEditorActive) {
                        multiLineEditorActive = false;
                        // FIXME:
                        // The following line causes the focusLost event in the upper
                        // windows to stop editing; this is bad for the esc-key scenario, because
                        // editing should be canceled then - an additional mechanism is needed,
                        // that only restores the value if esc-key was pressed and keeps the current
                        // value otherwise - and the esc-key event must happen before the focusLost,
                        // so that a guard can say if multilineeditor was active in focusLost
                        currentComponent.setText(t.getText());
                        // Hidden before the delayed focus request, so focus can return to the
                        // inline component.
                        window.setVisible(false);
                        // reset focus to current component; this makes
                        // table editor stop editing!
                        SwingThreadRunner.invokeDelayed(new Runnable() {
                           public void run() {
                              currentComponent.requestFocusInWindow();
                           }
                        });
                        window.dispose();
                     }
                  }
               });

            }
         };

         openButton.setAction(openAction);
         // Not focusable, so clicking it does not take focus from the text component and end the
         // edit.
         openButton.setFocusable(false);

         // F2 and ESC are bound again on every edit; putting the same keys replaces the earlier
         // bindings on the reused components.
         KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
         currentComponent.getInputMap().put(keyStroke, "F2-Stroke");
         currentComponent.getActionMap().put("F2-Stroke", openAction);

         keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
         currentComponent.getInputMap().put(keyStroke, "ESC-Stroke");
         // ESC here commits the text through stopCellEditing rather than cancelling, then hands
         // focus back to the table.
         currentComponent.getActionMap().put("ESC-Stroke", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
               // delegate focus-reset to invokeDelayed,
               // to allow previous events to be handled first
               // (otherwise editor is not stopped and re-created)
               stopCellEditing();
               SwingThreadRunner.invokeDelayed(new Runnable() {
                  public void run() {
                     table.requestFocusInWindow();
                  }
               });

            }
         });

         openButton.setText("...");
         pane.add(openButton, BorderLayout.EAST);
         // Focus is requested later so it lands after the table has added the returned panel.
         SwingThreadRunner.invokeDelayed(new Runnable() {
            public void run() {
               currentComponent.requestFocusInWindow();
            }
         });
         // A new panel and button are built for every edit, with the text component in the center
         // and the button at the east.
         return pane;
      }
   }

   /**
    * Order matters: the table must exist before the provider, scroller and decorator that refer to
    * it, and the popup listeners are added last, on the finished table and scroller.
    */
   public void createComponent(Translations translations, final IView parentView, final IGuiContext context) {
      super.createComponent(translations, parentView, context);
      this.context = context;
      this.translations = translations;

      ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
      component = new JTable() {
         // Adds the focus listener of uiSettingsProvider to the active editor; removeEditor
         // removes it again, so listeners do not pile up across edits.
         public Component prepareEditor(TableCellEditor editor, int row, int column) {
            Component c = super.prepareEditor(editor, row, column);
            TableCellEditor e = getCellEditor();
            if (e instanceof JComponent) {
               JComponent jComponent = (JComponent) e;
               jComponent.addFocusListener(uiSettingsProvider);
            }
            if (e instanceof MultiLineCellEditor) {
               MultiLineCellEditor jComponent = (MultiLineCellEditor) e;
               jComponent.addFocusListener(uiSettingsProvider);
            }
            return c;
         }
         public void removeEditor() {
            TableCellEditor e = getCellEditor();
            if (e instanceof JComponent) {
               JComponent jComponent = (JComponent) e;
               jComponent.removeFocusListener(uiSettingsProvider);
            }
            if (e instanceof MultiLineCellEditor) {
               MultiLineCellEditor jComponent = (MultiLineCellEditor) e;
               jComponent.removeFocusListener(uiSettingsProvider);
            }
            super.removeEditor();
         }
      };
      ComponentFactory.TABLE.configure(component, context, local);
      // Row height comes from font metrics and is kept as the base for setEditable.
      component.setRowHeight(GuiTools.getFontMetrics(component.getFont()).getHeight());
      defaultRowHeight = component.getRowHeight();
      ComponentFactory.TABLE.decorate(component, ComponentFactory.getTooltipText(attributeComponent.getAttributeType()), true);
      component.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      component.setRowSelectionAllowed(false);
      component.setColumnSelectionAllowed(false);
      // Any selection change resets the decorator button to the attribute type's editability.
      component.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

         public void valueChanged(ListSelectionEvent e) {
            if (decorator != null)
               decorator.setButtonEnabled(getAttributeType().isEditable());

         }

      });
      // Passes dialog queries to the owning dialog but reports events as coming from this
      // TableField, and drops them while eventsDisabled is set. Registration methods do nothing,
      // and form queries return null, empty Dialog objects or empty Translations.
      dialogProvider = new IDialogProvider() {

         @Override
         public IDialogInfo getDialogInfo() {
            return new IDialogInfo() {
               public Dialog getDialog() {
                  return dialog.getDialog();
               }

               public EntityHandle getSelectedHandle() {
                  return dialog.getSelectedHandle();
               }

               public String getListCommand() {
                  return dialog.getListCommand();
               }

               public EntityType getEntityType() {
                  return dialog.getEntityType();
               }

               public void performAction(String command, boolean validate, Component source) {
                  if (TableField.this.eventsDisabled)
                     return;
                  dialog.performAction(command, validate, source);
               }

               public void error(String message) {
            	   dialog.error(message);
			
               }

               public Future getComboboxItems(EntityType entityType, IDialogInfo info, AttributeKey key, String getAllListValues, IValueField field) {
                  return dialog.getComboboxItems(entityType, info, key, getAllListValues, field);
               }

               public ResourceLoader getResourceLoader() {
                  return dialog.getResourceLoader();
               }

               public void valueModified(IValueField field) {
                  if (TableField.this.eventsDisabled)
                     return;
                  dialog.valueModified(TableField.this);
               }

               public void actionPerformed(IValueField field) {
                  if (TableField.this.eventsDisabled)
                     return;
                  dialog.actionPerformed(TableField.this);
               }

               @Override
               public boolean hasLinkAction(AttributeField field) {
                  return false;
               }

               @Override
               public void linkActionPerformed(AttributeField field) {
                  throw new IllegalAccessError("Not implenmented");
               }

               // Focus loss in an inner field is reported to the dialog as an action on the table,
               // the same as actionPerformed.
               public void focusLost(IValueField field) {
                  if (TableField.this.eventsDisabled)
                     return;
                  dialog.actionPerformed(TableField.this);
               }

               public boolean validateField(IValueField field, Object value, boolean markInvalidField) {
                  // Validation runs against the table field as a whole, not the inner combo box.
                  return dialog.validateField(TableField.this, value, markInvalidField);
               }

               public IValueField getValueField(AttributeKey key) {
                  return dialog.getValueField(key);
               }

               public IValueField getButtonField(String name) {
                  return dialog.getButtonField(name);
               }

               public List<IValueField> getButtonFields() {
                  return dialog.getButtonFields();
               }

               public String getClientLanguage() {
                  return dialog.getClientLanguage();
               }

               public ComponentFactory getComponentFactory() {
                  return dialog.getComponentFactory();
               }

               public void disableAllFields() {
                  dialog.disableAllFields();
               }

               @Override
               public Job getJob() {
                  return null;
               }
            };
         }

         @Override
         public boolean isForInfo() {
            return false;
         }

         @Override
         public IView getParentView() {
            return parentView;
         }

         @Override
         public IGuiContext getGuiContext() {
            return context;
         }

         public void registerButton(IValueField jButton) {
         }

         @Override
         public void setDefaultActionButton(JButton jButton) {
         }

         @Override
         public void registerField(IValueField field, boolean isClientAttribute, AttributeComponent attributeComponent) {
         }

         @Override
         public ComponentFactory getComponentFactory() {
            return dialog.getComponentFactory();
         }

         @Override
         public Translations getTranslations() {
            return new Translations();
         }

         @Override
         public Dialog getPresetDialog() {
            return new Dialog();
         }

         @Override
         public boolean hasAttributeField(AttributeKey key) {
            return false;
         }

         @Override
         public EntityType getType() {
            return null;
         }

         @Override
         public FieldState deregisterField(IValueField field, boolean isClientAttribute, AttributeComponent attributeComponent, boolean changeContainer) {
            return null;
         }

         @Override
         public void stopEditing() {
            
         }

         @Override
         public void reloadForm(FormComponent newModel) {
         }

         @Override
         public FormComponent getFormModel() {
            return null;
         }

         @Override
         public Dialog getDialogValues() {
            return new Dialog();
         }

		@Override
		public IEditHandler getEditHandler() {
			return NoEditHandler.instance();
		}
      };

      scroller = ComponentFactory.PANEL.createScrollPane(context, local, component);

      // This field is passed as the command callback, so command results come back through
      // commandExecuted.
      decorator = ButtonDecorator.create(this, scroller, dialog, context, local, this);

      initPopUp();
      component.addFocusListener(uiSettingsProvider);
      // This JTable client property makes the table stop editing when focus moves to another
      // component.
      component.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
   }

   @Override
   public boolean indicateFocus() {
      return component.isEnabled();
   }
   
   @Override
   public boolean ownsFocus() {
      if (component.hasFocus())
         // if table has focus, it has no cell editor active, so return false
         // (cell editor is removed if not required anymore)
         return false;
      // if table has no focus, it is owner if editor is present
      return component.isEditing();
   }

   /**
    * The viewport is colored too, so the empty area below the rows matches the table.
    */
   public void doSetComponentBackgroundColor(Color color) {
      super.setComponentBackgroundColor(color);
      component.setBackground(color);
      scroller.getViewport().setBackground(color);
   }

   @Override
   public void clear() {
      setValue(new Attribute(getAttributeComponent().getAttributeKey(), null));
   }

   /**
    * Once uiSettingsProvider exists, background changes go through it; before that the color is
    * applied directly.
    */
   public void setComponentBackgroundColor(Color color) {
      if (uiSettingsProvider != null)
         uiSettingsProvider.setComponentBackground(color);
      else
         // the ui-settings provider is not yet created
         doSetComponentBackgroundColor(color);
   }

   /**
    * The index is into the header array; an index past its end throws
    * ArrayIndexOutOfBoundsException.
    */
   public String getColumnName(int column) {
      return tableAttrib.getHeader()[column];
   }

   /**
    * Writes editability into the attribute type as well as the table. Rows are 5 pixels above the
    * font height when editable and 3 when not, e.g. 16 gives 21 or 19.
    */
   public void setEditable(boolean editable) {
      getAttributeType().setEditable(editable);
      component.setEnabled(editable);
      if (editable)
         component.setRowHeight(defaultRowHeight + 5);
      else
         component.setRowHeight(defaultRowHeight + 3);
   }

   private void closeEditor() {
      TableCellEditor cellEditor = getCurrentEditor();
      if (cellEditor != null)
         cellEditor.stopCellEditing();
   }

   /**
    * An editing column of -1 means no edit is open. Otherwise it returns the column's own editor,
    * or the class default when setValue left the column without one.
    */
   private TableCellEditor getCurrentEditor() {
      int column;
      TableCellEditor cellEditor;
      try {
         column = component.getEditingColumn();
         if (column > -1) {
            // get current editor
            cellEditor = component.getColumnModel().getColumn(column).getCellEditor();
            if (cellEditor == null)
               cellEditor = component.getDefaultEditor(component.getColumnClass(column));
            return cellEditor;
         }
      }
      catch (Exception e) {
         log.error("TableField.closeEditor()", e);
      }
      return null;
   }

   /**
    * Commits rather than cancels any open cell edit.
    */
   public void stopEditing() {
      closeEditor();
   }

   /**
    * A required table with no rows fails. Each row of each configured column is then checked as
    * text, null as "", and the first failure returns false. Columns without a configured type are
    * not checked.
    */
   public boolean validate(final IDialogInfo form) {
	   if (getAttributeType().isRequired()) {
	         if (!hasValue())
	            return false;
	   }
      for (int i = 0; i < tableAttrib.getHeader().length; i++) {
         String h = tableAttrib.getHeader()[i];
         if (getAttributeType().getTableAttributeConfig().getType(h) != null) {
            AttributeType type = getAttributeType().getTableAttributeConfig().getType(h);
            for (int j = 0; j < tableAttrib.getRowCount(); j++) {
               // getAt takes the column first and then the row.
               Object o = tableAttrib.getAt(i, j).getValue();
               boolean valid = TextFieldField.validateText(o == null ? "" : o.toString(), type, form);
               if (!valid)
                  return false;
            }
         }
      }
      return true;
   }

   @Override
   public boolean hasValue() {
      // Only rows count, so a table with columns but no rows has no value.
      return component.getRowCount() > 0;
   }

   private Color originalBGColor;

   /**
    * Remembers the original background color before marking the validation state.
    */
   public void setValidationError(boolean b) {
      // The color is captured once, before the first marking, so later calls cannot record the
      // error color as the original. It falls back to the scroller's background.
      if (originalBGColor == null) {
         originalBGColor = getComponentBackgroundColor();
      }
      if (originalBGColor == null)
         originalBGColor = scroller.getBackground();

      super.setValidationError(b);
   }

   @Override
   public Color getComponentBackgroundColor() {
      return component.getBackground();
   }

   public boolean isEnabled() {
      return component.isEnabled();
   }

   public Object getValueAt(int rowIndex, int columnIndex) {
      return component.getValueAt(rowIndex, columnIndex);
   }

   public int getRowCount() {
      return component.getRowCount();
   }

   public int getColumnCount() {
      return component.getColumnCount();
   }
   
   /**
    * Runs for every model change, including edits committed by cell editors, not only those made
    * through fireValueModified.
    */
   public void tableChanged(TableModelEvent e) {
      dialog.valueModified(this);
      if (decorator!=null)
         decorator.setButtonEnabled(getAttributeType().isEditable());
   }

   public int getSelectedRow() {
      return component.getSelectedRow();
   }

   public int getSelectedColumn() {
      return component.getSelectedColumn();
   }

   /**
    * Null results are ignored. A TableAttribute replaces the whole value.
    */
   @Override
   public void commandExecuted(Object returnValue) {
      if (returnValue == null)
         return;
      if(returnValue instanceof TableAttribute) {
         setValue((TableAttribute)returnValue);
      } else if (returnValue instanceof ArrayList<?>) {
         @SuppressWarnings("unchecked")
         ArrayList<Object> resultRow = (ArrayList<Object>) returnValue;
         int columnCount = tableAttrib.getColumnCount();
         ArrayList<Object> newRow = new ArrayList<Object>(columnCount);
         for (int column = 0; column < columnCount; column++) {
            newRow.add(column >= resultRow.size() ? "" : resultRow.get(column));
         }
         tableAttrib.addRow(newRow);
         fireValueModified();
     } else {
         // Any other result goes into the selected cell, but only when both a row and a column are
         // selected.
         int column = getSelectedColumn();
         int row = getSelectedRow();
         if(column!=-1 && row!=-1) {
            tableAttrib.setAt(column, row, returnValue);
            fireValueModified();
         }
      }
   }
   
   /**
    * Takes the column before the row. Passing false for fireModified lets a caller set several
    * cells and then call fireValueModified once.
    */
   public void setValueAt(int column, int row, Object value, boolean fireModified) {
      tableAttrib.setAt(column, row, value);
      if(fireModified) {
         fireValueModified();
      }
   }
}
