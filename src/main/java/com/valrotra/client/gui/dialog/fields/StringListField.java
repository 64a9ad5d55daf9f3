/*
 * Shows a multi-valued string attribute as one value per line in a scrollable text area inside a
 * dialog. createComponent must run first: it stores the context and local, builds the area and
 * scroller, and sizes them from the attribute's rows and its staticRows, lineWrap and
 * scrollbar-policy parameters. getValue and setValue turn the text into a list of lines and back.
 * Value and restore calls run inside HistoryDocumentListener.execute. Background changes go
 * through uiSettingsProvider when one is set.
 */
package com.valrotra.client.gui.dialog.fields;

import com.veltaren.client.gui.dialog.HelpSupportingTextArea;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultCaret;

import org.apache.log4j.Logger;

/**
 * Multi value string field
 *
 */
public class StringListField extends AttributeField implements IFocusOwner {
   /**
    * Reports unknown scrollbar-policy parameter values.
    */
   private static Logger log = Logger.getLogger(StringListField.class);

   /**
    * scroller containing the text area, set in createComponent
    */
   protected JScrollPane scroller;

   /**
    * Text area component
    */
   protected HelpSupportingTextArea component;

   /**
    * Listens for modifications to the text area
    */
   protected HistoryDocumentListener documentListener;

   /**
    * Set in createComponent from the attribute node; used later by createArea, createScroller,
    * adjustScrollerBorder and setFieldHelp.
    */
   protected ILocal local;
   /**
    * Kept from createComponent so later calls such as setFieldHelp can use it after construction.
    */
   protected IGuiContext context;

   public StringListField() {
   }

   @Override
   public JComponent getComponent(){
      return this.component;
   }

   @Override
   public JComponent getLayoutComponent() {
      return this.scroller;
   }

   @Override
   public JComponent getComponentForFocus() {
      return this.component;
   }

   @Override
   public void createComponent(Translations translations, IView parentView, IGuiContext context) {
      // Runs first so inherited state read below, such as attributeComponent and dialog, is
      // available.
      super.createComponent(translations, parentView, context);

      this.context = context;
      this.local = context.getManager().loadLocal(attributeComponent.getNode());
      boolean required = attributeComponent.getAttributeType().isRequired();
      // A required attribute picks a different error-background key from an optional one.
      errorBackground = GuiGetter.getColor(context, local,
            required ? "input-required-errorbackground" : "input-errorbackground");

      // The area must exist before the key listener, scroller and border below, which all take it
      // as an argument.
      this.component = createArea(translations, "");

      this.component.addKeyListener(new KeyAdapter(){
         @Override
         public void keyTyped(KeyEvent e) {
            // Keys typed while events are disabled do not notify the dialog.
            if (eventsDisabled){
               return;
            }
            dialog.valueModified(StringListField.this);
         }

      });

      scroller = createScroller();
      BorderManager.installBorder(context, local, scroller, component);

      int rows = this.attributeComponent.getAttributeType().getRows();

      //With a number of visible rows and static rows requested, the height of scroller.viewport
      //is set manually so it is exactly 'rows' lines of text.
      if (rows > 1) {
          // With staticRows the viewport is fixed to rows text lines, e.g. a font height of 16 and
          // 4 rows gives a 64-pixel-high viewport; the width of 100 is only the preferred width.
          if (this.attributeComponent.getBooleanParameter("staticRows", false)) {
              FontMetrics fm = component.getFontMetrics(component.getFont());
              scroller.getViewport().setPreferredSize(new Dimension(100, fm.getHeight() * rows));
          }
          // configureWrappingAndScroller runs later, so an explicit verticalScrollbarPolicy
          // parameter overrides this setting.
          scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      }

      ComponentFactory.configureFieldHelp(component, context, local, attributeComponent);

      adjustScrollerBorder();

      // Runs after the rows handling so the lineWrap and scrollbar-policy parameters win.
      configureWrappingAndScroller();
      CopyAndPastePopupAddon.install(this.component, this.getAttributeComponent(), context);
      component.addFocusListener(uiSettingsProvider);
   }

   protected HelpSupportingTextArea createArea(Translations translations, String tooltipText) {
      return ComponentFactory.TEXT.createAreaWithFieldHelp(context, local, tooltipText, getAttributeType().isEditable());
   }

   protected JScrollPane createScroller() {
      return ComponentFactory.PANEL.createScrollPane(context, local, component, false, null);
   }

   @Override
   public boolean indicateFocus() {
      return component.isEditable();
   }

   @Override
   public boolean ownsFocus() {
      return component.hasFocus();
   }

   @Override
   public void doSetComponentBackgroundColor(Color color) {
      component.setBackground(color);
   }

   /**
    * Configure line wrapping and scrollbar policies for the component.
    */
   protected void configureWrappingAndScroller() {
      boolean lineWrap = attributeComponent.getBooleanParameter("lineWrap", false);
      component.setLineWrap(lineWrap);

      // -1 means the parameter is absent, and the scroller keeps its current policy.
      int vsp = getVerticalScrollbarPolicy();
      if (vsp != -1) {
         scroller.setVerticalScrollBarPolicy(vsp);
      }
      int hsp = getHorizontalScrollbarPolicy();
      if (hsp != -1) {
         scroller.setHorizontalScrollBarPolicy(hsp);
      }
   }


   protected int getVerticalScrollbarPolicy() {
      // Maps asNeeded, never and always to JScrollPane constants. A null or empty value returns
      // -1. Any other value is logged and treated as asNeeded.
      String vsb = this.attributeComponent.getParameter("verticalScrollbarPolicy", null);
      if ((vsb == null) || vsb.equals("")) {
         return -1;
      }

      if ("asNeeded".equals(vsb)) {
         return JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
      } else if ("never".equals(vsb)) {
         return JScrollPane.VERTICAL_SCROLLBAR_NEVER;
      } else if ("always".equals(vsb)) {
         return JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
      } else {
         log.warn("Invalid verticalScrollbarPolicy '" + vsb + "', using default asNeeded");
         return JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
      }
   }


   protected int getHorizontalScrollbarPolicy() {

      // Same mapping as the vertical policy: -1 when absent or empty, asNeeded with a warning for
      // unknown values.
      String hsb = this.attributeComponent.getParameter("horizontalScrollbarPolicy", null);
      if ((hsb == null) || hsb.equals("")) {
         return -1;
      }

      if ("asNeeded".equals(hsb)) {
         return JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
      } else if ("never".equals(hsb)) {
         return JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
      } else if ("always".equals(hsb)) {
         return JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
      } else {
         log.warn("Invalid horizontalScrollbarPolicy '" + hsb + "', using default asNeeded");
         return JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
      }
   }


   /**
    * Hook for subclasses to customize the scrollbars. Does nothing by default.
    */
   protected void configureScrollbarPolicies() {
   }

   protected void adjustScrollerBorder() {
      // Returns without effect when called before createComponent has built both components.
      if ((component == null) || (scroller == null)) {
         return;
      }
      ComponentFactory.setECSScrollbarUI(scroller, context, local);
   }

   /**
    * Returns a list of values found in the text area.  Empty lines are omitted.
    */
   @Override
   public List<String> getValue() {
      // Java's split drops trailing empty strings, and the loop removes inner ones. For example
      // "a\n\nb\n" gives [a, b], and empty text gives an empty list.
      String text = component.getText();
      String[] list = text.split("\n");
      List<String> result = new ArrayList<String>();
      for(String s : list) {
        if(!s.isEmpty()) result.add(s);
     }
     return result;
   }


   public HistoryDocumentListener getModifiedListener() {
       return documentListener;
   }

   /**
    * Attempts to display the attribute value in the text area.  Must be a list or set of values, or a single String;
    * otherwise the text area is cleared. Values are separated by a newline \n.
    */
   @Override
   public void setValue(Attribute attribute) {
      // A single String becomes a one-element list. A Set is copied to a list in its iteration
      // order. Anything else, including null, clears the area.
      Object value = attribute.getValue();
      if (value instanceof String) {
         List<String> list = new ArrayList<String>();
         list.add((String)value);
         value = list;
      }

      if (value instanceof Set) {
         value = new ArrayList((Set)value);
      }

      List list;
      if (value instanceof List) {
         list = (List)value;
      } else {
         component.setText("");
         return;
      }
      String text = "";
      for (int i=0; i<list.size(); i++) {
         // Each element is converted by string concatenation, so a null element shows as the text
         // null. For example [x, y] becomes "x\ny" with no trailing newline.
         String s = "" + list.get(i);
         text += s;
         if (i+1 < list.size()) {
            text += "\n";
         }
      }
      component.setText(text);
      //reset cursor
      component.setCaret(new DefaultCaret());
   }

   @Override
   public void setValue(final Attribute attribute, final boolean disableEvents) {
      // Runs the inherited setValue inside HistoryDocumentListener.execute, passing disableEvents
      // as the flag.
      HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
         @Override
         public void run() {
            StringListField.super.setValue(attribute, disableEvents);
         }
      });
   }

   @Override
   public void clear() {
      // Skips setText when the area is already empty, so no document edit happens.
      if (!"".equals(component.getText())) {
         component.setText("");
      }
   }

   @Override
   public void setEditable(boolean editable) {
      // Also updates the attribute type's editable flag, so later readers of isEditable, such as
      // createArea, see the same state.
      this.getAttributeType().setEditable(editable);
      component.setEditable(editable);
      // Reapplies the scrollbar UI after the editable state changes.
      adjustScrollerBorder();
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      component.setEnabled(enabled);
   }

   @Override
   public boolean validate(IDialogInfo form) {
      List<String> texts = getValue();
      boolean valid = true;
      for (String s : texts) {
         // Each line is checked on its own. Once one line fails, the && short-circuits and later
         // lines are not checked. An empty list is valid.
         valid = valid && TextFieldField.validateText(s, this.getAttributeType(), dialog);
      }
      return valid;
   }

   public void setRows(int rows){
      this.component.setRows(rows);
   }


   @Override
   public void setComponentBackgroundColor(Color color) {
      // When a settings provider exists it owns the background, and doSetComponentBackgroundColor
      // is only used as the fallback.
      if (uiSettingsProvider != null) {
         uiSettingsProvider.setComponentBackground(color);
      } else {
         doSetComponentBackgroundColor(color);
      }
   }

   @Override
   public Color getComponentBackgroundColor() {
      return component.getBackground();
   }

   @Override
   public void setToolTipText(String text) {
      super.setToolTipText(text);
      if (component != null) {
         component.setToolTipText(text);
      }
   }

   /**
    * Restore state, suppressing value modified events if configured.
    */
   @Override
   public void restoreState(final FieldState state, final boolean extendedRestore) {
      // Whether modification events are suppressed during the restore comes from
      // HistoryDocumentListener's static setting, not from a caller argument.
      HistoryDocumentListener.execute(documentListener, HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(), new Runnable() {
         @Override
         public void run() {
            StringListField.super.restoreState(state, extendedRestore);
            if (uiSettingsProvider != null) {
               // Records the restored background in the provider so its stored color matches what
               // the area now shows.
               uiSettingsProvider.storeComponentBackground(component.getBackground());
            }
         }
      });
   }

   /**
    *
    * @param helpText - field help text to set
    * @param helpColor - color for the field help text
    * @param italic - indicates if the field help text is italic
    */
   public void setFieldHelp(String helpText, Color helpColor, boolean italic) {
      component.configureFieldHelp(helpText, helpColor, italic);
   }

   /**
    * configure field help specified by the input string
    * @param helpText - field help text to set
    */
   public void setFieldHelp(String helpText) {
      ComponentFactory.configureFieldHelp(component, context, local, helpText);
   }

   @Override
   public void configureForReadOnly() {
      // Keeps the area enabled but not editable. The disabled text color makes it look disabled
      // while it still takes focus and selection.
      setEnabled(true);
      setEditable(false);
      component.setForeground(component.getDisabledTextColor());
   }
}
