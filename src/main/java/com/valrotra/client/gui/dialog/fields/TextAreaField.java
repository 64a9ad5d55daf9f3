/*
 * Edits one attribute's text value in a multi-line text area wrapped in a scroll pane.
 * createComponent must run first: it stores the context and local, then builds the area, input
 * verifier, history document listener, scroller, border, row sizing, field help, copy and paste
 * popup and focus listener. Until then most methods dereference a null area; setEditable is the
 * exception and only records the flag on the attribute type. Values go in converted to strings and
 * come out as raw text. validate runs TextFieldField's length and pattern check before the generic
 * value validator. Value setting and state restore run the superclass work through
 * HistoryDocumentListener.execute.
 */
package com.valrotra.client.gui.dialog.fields;

import com.veltaren.client.gui.dialog.HelpSupportingTextArea;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.validator.AttributeFieldVerifier;
import com.valrotra.client.gui.dialog.validator.ValueFieldValidatorImpl;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Implementation of AttributeField using a multi line text area for a single text value.
 */
public class TextAreaField extends AttributeField implements IFocusOwner {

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
    * Loaded for the attribute's node in createComponent and read by createArea and createScroller.
    */
   protected ILocal local;
   protected IGuiContext context;

   @Override
   public JComponent getComponent() {
      // The area itself; getLayoutComponent returns the scroller, which is what gets placed in a
      // layout.
      return this.component;
   }

   @Override
   public JComponent getLayoutComponent() {
      return this.scroller;
   }

   @Override
   public void createComponent(Translations translations, IView parentView, IGuiContext context) {
      super.createComponent(translations, parentView, context);

      // createArea and createScroller read these two fields, so they must be assigned before
      // either is called.
      this.context = context;
      this.local = context.getManager().loadLocal(attributeComponent.getNode());

      // The area is created before the listeners, scroller and border are attached, since each of
      // those needs the component to exist.
      this.component = createArea(translations, "");
      component.setName(getAttributeType().getName());
      // The verifier is given both the field and the dialog, so a failed check can be reported to
      // the dialog.
      component.setInputVerifier(new AttributeFieldVerifier(this, dialog));

      documentListener = new HistoryDocumentListener(this, dialog);
      component.getDocument().addDocumentListener(documentListener);

      scroller = createScroller();
      BorderManager.installBorder(context, local, scroller, component);

      int rows = this.attributeComponent.getAttributeType().getRows();
      // With static rows the viewport is exactly 'rows' lines of text high.
      if (rows > 1) {
         if (this.attributeComponent.getBooleanParameter("staticRows", false)) {
            FontMetrics fm = component.getFontMetrics(component.getFont());
            // For example, with rows = 3 and a font 16 pixels high, the viewport asks for 100 by
            // 48 pixels.
            scroller.getViewport().setPreferredSize(new Dimension(100, fm.getHeight() * rows));
         }
         else {
            // Rows of 1 or less skip this block, leaving the area's default height and the
            // scroller's default policy.
            component.setRows(rows);
         }
         scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      }

      ComponentFactory.configureFieldHelp(component, context, local, attributeComponent);
      ComponentFactory.setECSScrollbarUI(scroller, context, local);

      // Runs after the row handling, so an explicit scrollbar policy parameter overrides the
      // as-needed policy set above.
      configureWrappingAndScroller();
      CopyAndPastePopupAddon.install(this.component, this.getAttributeComponent(), context);
      component.addFocusListener(uiSettingsProvider);
   }

   protected HelpSupportingTextArea createArea(Translations translations, String tooltipText) {
      // Editability comes from the attribute type at creation, so an earlier setEditable call is
      // honoured here.
      return ComponentFactory.TEXT.createAreaWithFieldHelp(context, local, tooltipText, getAttributeType().isEditable());
   }

   protected JScrollPane createScroller() {
      return ComponentFactory.PANEL.createScrollPane(context, local, component, false, null);
   }

   /**
    * Configure line wrapping ("lineWrap", off by default) and the scrollbar policies
    * ("verticalScrollbarPolicy" and "horizontalScrollbarPolicy": asNeeded, never or always).
    */
   protected void configureWrappingAndScroller() {
      // Wrapping is off unless the "lineWrap" parameter is set.
      component.setLineWrap(attributeComponent.getBooleanParameter("lineWrap", false));
      // An empty or unknown value changes nothing, so the policy from the row handling or the
      // scroll pane's default stays.
      String vsb = attributeComponent.getParameter("verticalScrollbarPolicy", "");
      if ("never".equals(vsb)) {
         scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
      } else if ("always".equals(vsb)) {
         scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      } else if ("asNeeded".equals(vsb)) {
         scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      }
      String hsb = attributeComponent.getParameter("horizontalScrollbarPolicy", "");
      if ("never".equals(hsb)) {
         scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      } else if ("always".equals(hsb)) {
         scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      } else if ("asNeeded".equals(hsb)) {
         scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      }
   }

   @Override
   public boolean indicateFocus() {
      // Only an editable area indicates focus, so read-only areas show no focus highlight.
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

   @Override
   public Object getValue() {
      // Returned unparsed, so an empty area gives an empty string and not null.
      return component.getText();
   }

   @Override
   public void setValue(Attribute attribute) {
      Object value = attribute.getValue();
      // A null value shows as an empty area; anything else is converted by the attribute type.
      component.setText(value == null ? "" : AttributeValueConverter.convertValueToString(value, getAttributeType()));
      // The start of the text is shown, not its end.
      component.setCaretPosition(0);
   }

   @Override
   public void setValue(final Attribute attribute, final boolean disableEvents) {
      // Suppress document events while setting the value if requested
      HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
         @Override
         public void run() {
            // The superclass work runs inside execute, which receives the caller's disableEvents
            // flag.
            TextAreaField.super.setValue(attribute, disableEvents);
         }
      });
   }

   @Override
   public void clear() {
      // Avoids changing the document when the area is already empty.
      if (!"".equals(component.getText())) {
         component.setText("");
      }
   }

   @Override
   public void setEditable(boolean editable) {
      // The flag is recorded on the attribute type before the null check, so it also applies when
      // createArea later builds the area.
      this.getAttributeType().setEditable(editable);
      if (component == null) {
         return;
      }
      component.setEditable(editable);
      if (uiSettingsProvider != null) {
         // The provider's stored background is refreshed to match what the area shows after the
         // editable change.
         uiSettingsProvider.storeComponentBackground(component.getBackground());
      }
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      component.setEnabled(enabled);
   }

   @Override
   public boolean validate(IDialogInfo form) {
      // Length and pattern are checked first; if they fail, the value validator is never run.
      if (!TextFieldField.validateText(component.getText(), getAttributeType(), dialog)) {
         return false;
      }
      // Runs only after the length and pattern check has passed.
      return new ValueFieldValidatorImpl().validate(this, form);
   }

   @Override
   public void setComponentBackgroundColor(Color color) {
      // When a UI settings provider exists, it applies the colour; without one, the colour is set
      // directly on the area.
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
   public void restoreState(final FieldState state, final boolean extendedRestore) {
      // Whether document events are suppressed here depends on a global setting, not on the
      // caller.
      HistoryDocumentListener.execute(documentListener, HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(), new Runnable() {
         @Override
         public void run() {
            TextAreaField.super.restoreState(state, extendedRestore);
            // The background after the restore is stored so later focus changes by the provider
            // keep it.
            if (uiSettingsProvider != null) {
               uiSettingsProvider.storeComponentBackground(component.getBackground());
            }
         }
      });
   }

   @Override
   public void configureForReadOnly() {
      // Enabled but not editable, so the text can still be selected while it cannot be changed.
      setEnabled(true);
      setEditable(false);
      // The disabled text colour is applied so the enabled area still looks read-only.
      component.setForeground(component.getDisabledTextColor());
   }
}
