/*
 * Builds a Swing form from a FormComponent model and keeps its fields, values, validation and tabs
 * in step with that model. layoutForm fills formComponent with either a tabbed pane or a single
 * tab panel, plus a button bar. Fields then enter through registerField and leave through
 * deregisterField, landing in a key-to-fields table or a separate parameter map. All reading,
 * writing, clearing, validating and state saving go through those two stores. Model conditions are
 * re-evaluated by updateConditions, which is muted during bulk clears and reloads; any change
 * queues updateTabs on the Swing thread to re-show, enable and annotate tabs.
 * createFormComponentPanel must run before layoutForm, because layoutForm fills the panel it
 * creates.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ConditionChangeEvent;
import com.valrotra.client.gui.dialog.model.ConditionState;
import com.valrotra.client.gui.dialog.model.DialogCondition;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.HeaderComponent;
import com.valrotra.client.gui.dialog.model.IFormComponentListener;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.dialog.model.grid.GridTools;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.validator.EmptyValidator;
import com.valrotra.client.gui.tools.MouseWheelSupport;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.LoggerLevel;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public abstract class AbstractFormPanel implements IDialogProvider, IFormComponentListener {

   private static Logger log = Logger.getLogger(AbstractFormPanel.class);

   /**
    * Button fields added by registerButton. fireOnInit runs their on-init validators and
    * enableButtons toggles them; reloadForm swaps in a fresh list before the buttons are rebuilt.
    */
   private List<IValueField> panelButtonList = new ArrayList<IValueField>();

   /**
    * Root panel with a BorderLayout, created by createFormComponentPanel. Each layoutForm empties
    * it and puts the tab content in the center and the button bar in the south.
    */
   protected JPanel formComponent = null;

   /**
    * Non-null only while the form is laid out with tabs. Methods that select, focus or annotate
    * tabs check for null so they also work with the single-panel layout.
    */
   private JTabbedPane tabbedPane = null;

   // all entries in the hashtable are of type ValueFields
   private Hashtable<AttributeKey, ValueFields> attributes2attributeFields = new Hashtable<AttributeKey, ValueFields>();

   /**
    * Last non-null dialog given to setDialogPresets. It starts as an empty Dialog, so
    * registerField can look up a preset for an interactively added field without a null check.
    */
   private Dialog presetDialog = new Dialog();

   private FormComponent formModel;

   /**
    * Holds the button bar. It is recreated on every layoutForm and read by getPreferredSize, so
    * layoutForm must have run before sizing.
    */
   private JPanel buttonsComponent = null;

   /**
    * Fields registered as parameters, one per key; a later registration for the same key replaces
    * the earlier one. They are validated, read and saved next to the attribute fields but live
    * outside attributes2attributeFields. get reaches them only as a last fallback.
    */
   private Map<AttributeKey, IValueField> dialogParameter = new ConcurrentHashMap<AttributeKey, IValueField>();

   private JButton defaultButton = null;

   /**
    * Values set for keys that have no field in the form. getDialogValues appends them, and they
    * are stored already marked modified, so they travel with the dialog.
    */
   private Map<AttributeKey, Attribute> invisiblePresetValues = new ConcurrentHashMap<AttributeKey, Attribute>();

   private ILocal local;

   /**
    * True for a read-only info display. Then isFieldEditable is always false, duplicate attribute
    * fields are allowed, tab headers are created, and tab icons get no required or error overlay.
    */
   private boolean forInfo;

   private Translations translations;

   private IGuiContext context;

   /**
    * Configuration key deciding whether checkboxes in info forms keep their content area filled;
    * read per field in registerField.
    */
   private static final String FILL_CHECKBOXES_FOR_INFO = "info-fillcheckboxes";

   private Color viewBackgroundColor;

   @Override
   public Translations getTranslations() {
      return translations;
   }

   /**
    * Delegates with a null local.
    */
   AbstractFormPanel(IGuiContext context, boolean forInfo, Translations translations) {
      this(context, null, forInfo, translations);
   }

   /**
    * A null translations argument becomes a new Translations, so the tab naming code and
    * validateValueField never receive null.
    */
   AbstractFormPanel(IGuiContext context, ILocal local, boolean forInfo, Translations translations) {
      this.context = context;
      this.local = local;
      this.forInfo = forInfo;
      if (translations == null) {
         translations = new Translations();
      }
      this.translations = translations;
   }

   @Override
   public IGuiContext getGuiContext() {
      return this.context;
   }

   public JComponent getFormComponent() {
      return formComponent;
   }

   /**
    * NEVER: never adjust the buttonbar background
    * BOTTOM_TABS: adjust only if the tabs are placed at the bottom
    * BOTTOM_TABS_TABBED: like BOTTOM_TABS, also for forms with tabs
    * ALWAYS: always adjust the buttonbar background
    */
   private enum ButtonBarAdjustmentMode {
      NEVER,
      BOTTOM_TABS,
      BOTTOM_TABS_TABBED,
      ALWAYS
   }

   /**
    * Rebuilds the whole visual form for the given model. Old tab listeners and states are dropped
    * and formComponent is emptied. Then either every model tab goes into a new tabbed pane, or
    * only the first tab is used as a plain panel, and the button bar is attached. The last steps
    * run in this order: queue a tab refresh, register this panel as the model's component
    * listener, reload the model's conditions and evaluate them once. The preset argument is not
    * read here; values reach fields through setDialogPresets.
    */
   void layoutForm(final FormComponent form, final Dialog preset) {
      clearTabData();
      formModel = form;
      formComponent.removeAll();

      // create panel. the buttonpanel will be inculded here if desired.
      CfgNode node = form.getNode();
      ILocal local = context.getManager().loadLocal(node);
      buttonsComponent = ComponentFactory.PANEL.create(context, local, new BorderLayout());

      dialogWithTabs = form.isDialogWithTabs(forInfo);

      // A form whose configuration node has a parent key ending in "login" gets no frame around
      // its button bar, unless it uses tabs.
      boolean loginDialog = node.getParent() != null && node.getParent().getKey().endsWith("login");

      // this panel contains the tab-headers and the frame around. Only
      // tab-headers if tabs are used
      String modeString = GuiGetter.getString(context, local, "form-adjust-buttonbar-background");
      ButtonBarAdjustmentMode mode;
      // Lowercasing with Locale.ENGLISH keeps the match independent of the default locale. Any
      // unrecognised value falls back to ALWAYS with a warning.
      switch (modeString.toLowerCase(Locale.ENGLISH)) {
         case "always":
            mode = ButtonBarAdjustmentMode.ALWAYS;
            break;
         case "bottomtabs":
            mode = ButtonBarAdjustmentMode.BOTTOM_TABS;
            break;
         case "bottomtabstabbed":
            mode = ButtonBarAdjustmentMode.BOTTOM_TABS_TABBED;
            break;
         case "never":
            mode = ButtonBarAdjustmentMode.NEVER;
            break;
         default:
            mode = ButtonBarAdjustmentMode.ALWAYS;
            log.warn("unknown form-adjust-buttonbar-background, using always instead of " + modeString);
            break;
      }
      int tabPlacement = forInfo ? GuiSettings.getInfoTabPlacement() : GuiSettings.getFormTabPlacement();
      boolean bottomTabs = tabPlacement == SwingConstants.BOTTOM;
      // Example: mode BOTTOM_TABS with tabs placed at BOTTOM gives true. BOTTOM_TABS_TABBED is
      // only honoured inside the tabbed branch below, so a single-panel form with that mode keeps
      // the plain view background.
      boolean adjustButtonsPanel = mode == ButtonBarAdjustmentMode.ALWAYS || bottomTabs && mode == ButtonBarAdjustmentMode.BOTTOM_TABS;
      if (dialogWithTabs) {
         adjustButtonsPanel = adjustButtonsPanel || (bottomTabs && mode == ButtonBarAdjustmentMode.BOTTOM_TABS_TABBED);

         tabbedPane = createTabbedPane(local);
         tabbedPane.setOpaque(true);
         tabbedPane.setTabPlacement(tabPlacement);
         tabbedPane.getUI().installUI(tabbedPane);

         if (GuiSettings.mustAlignDockingTabsAndTitlebar()) {
            // shift the tabs down so they align with the titlebar
            tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
         }
         else {
            // Inside a parent view that is an ITabbedView, configured west and south offsets and a
            // 5 pixel top gap are applied. If that parent puts its own tabs at the bottom, the top
            // and bottom insets swap places. Outside a tabbed parent all insets are zero.
            IView parentView = null;
            if (context instanceof IView) {
               parentView = ViewUtils.getParentView((IView) context);
            }

            boolean isContainedInTabbed = parentView instanceof ITabbedView;

            int leftOffset = isContainedInTabbed ? GuiGetter.getInt(context, local, "tabbed-content-offset-west-tabbed") : 0;
            int bottomOffset = isContainedInTabbed ? GuiGetter.getInt(context, local, "tabbed-content-offset-south-tabbed") : 0;
            int topOffset = isContainedInTabbed ? 5 : 0;
            if (isContainedInTabbed && GuiSettings.getTabbedTabPlacement() == SwingConstants.BOTTOM) {
               tabbedPane.setBorder(BorderFactory.createEmptyBorder(bottomOffset, leftOffset, topOffset, 0));
            }
            else {
               tabbedPane.setBorder(BorderFactory.createEmptyBorder(topOffset, leftOffset, bottomOffset, 0));
            }
         }

         tabbedPane.setOpaque(true);

         // addTabs adds every model tab, hidden ones included. doUpdateTabs, queued by updateTabs
         // below, removes the hidden ones afterwards.
         addTabs(form);
         formComponent.add("Center", tabbedPane);
      }
      else {
         // Without tabs only the first tab of the model is laid out, so getTabs must hold at least
         // one element.
         JPanel tabPanel = createTabPanel(form.getTabs()[0]);

         // a dialog with a single tab only gets a border at the top when aligning with the titlebar
         if (GuiSettings.mustAlignDockingTabsAndTitlebar()) {
            tabPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
         }
         else {
            tabPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
         }

         formComponent.add("Center", tabPanel);
      }

      // The background is the button-bar color when adjusting and the view background otherwise. A
      // frame is set only for a non-empty bar, and not for login forms without tabs. That frame is
      // the configured border, or an empty 3,1,1,1 border when none is configured, wrapped in an
      // extra line border when the background is not adjusted.
      if (form.getButtonBar() != null) {
         Color panelBackground = GuiGetter.getColor(context, local, adjustButtonsPanel ? "form-buttonbar-background" : "view-background");
         buttonsComponent.setBackground(panelBackground);
         buttonsComponent.setOpaque(true);
         buttonsComponent.setBorder(BorderFactory.createEmptyBorder());
         form.getButtonBar().createButtonPanel(getDialogProvider(), buttonsComponent);
         if (form.getButtonBar().isEmpty() == false) {
            // frame around a non-empty buttonbar
            if (dialogWithTabs || !loginDialog) {
               Border configuredBorder = ComponentFactory.createBorder(context, local, "form-buttonbar-border");
               Border actualBorder = configuredBorder != null ? configuredBorder : BorderFactory.createEmptyBorder(3, 1, 1, 1);
               if (!adjustButtonsPanel) {
                  actualBorder = getButtonsBorder(actualBorder);
               }
               buttonsComponent.setBorder(actualBorder);
            }
         }
      }

      // Added even when the model has no button bar; it then stays an empty panel with default
      // settings.
      formComponent.add(buttonsComponent, "South");
      formComponent.revalidate();
      formComponent.repaint();

      updateTabs();

      // Registering as listener routes later componentChanged calls to updateTabs.
      form.setFormComponentListener(this);

      // Conditions are reloaded and their states cleared first, so this evaluation seeds fresh
      // states for the new model. While reloadForm suppresses updates, this call returns at once.
      initializeConditionStates();
      updateConditions(null);
   }

   private JTabbedPane createTabbedPane(final ILocal local) {
      return ComponentFactory.TABBED.create(context, local, false);
   }

   /**
    * Detaches every change listener on the old pane, including those from initTabListener, then
    * empties and drops the pane. Forgetting all TabStates makes addTab build new tab panels
    * instead of reusing panels of the previous layout.
    */
   private void clearTabData() {
      if (tabbedPane != null) {
         // remove all listeners
         ChangeListener[] changeListeners = tabbedPane.getChangeListeners();
         for (ChangeListener changeListener : changeListeners) {
            tabbedPane.removeChangeListener(changeListener);
         }

         tabbedPane.removeAll();
         tabbedPane = null;
      }
      tabStates.clear();
   }

   /**
    * Wraps the given border in a JIDE PartialLineBorder drawn in a darker light gray, so the
    * button bar is framed when its background is not adjusted.
    */
   private Border getButtonsBorder(Border defaultBorder) {
      return BorderFactory.createCompoundBorder(new PartialLineBorder(Color.lightGray.darker(), 1, 1), defaultBorder);
   }

   /**
    * Asks the active tab which field should get focus. If there is no active tab or no candidate,
    * the whole form panel gets focus instead. A candidate that is not an AttributeComponent is
    * only logged and receives no focus.
    */
   public void requestInitialFocus() {
      TabComponent activeTabComponent = getActiveTabComponent();
      if (activeTabComponent == null) {
         log.debug("requestInitialFocus ::: no active tab component found");
         getFormComponent().requestFocusInWindow();
         return;
      }

      IFieldComponent componentForFocus = activeTabComponent.getComponentForFocus(this);
      if (componentForFocus == null) {
         log.debug("requestInitialFocus ::: no component for focus found in " + activeTabComponent);
         getFormComponent().requestFocusInWindow();
         return;
      }

      if (componentForFocus instanceof AttributeComponent) {
         AttributeComponent attributeComponent = (AttributeComponent) componentForFocus;
         attributeComponent.requestFocus();
      }
      else {
         log.info("requestInitialFocus ::: component for focus found in " + activeTabComponent + " in no attribute: " + componentForFocus);
      }

   }

   /**
    * Must run before layoutForm, which calls removeAll on the panel created here. When GuiSettings
    * asks to adjust the tab container, the panel takes the unselected-tab background color.
    */
   protected void createFormComponentPanel(IGuiContext context, ILocal local) {
      viewBackgroundColor = GuiGetter.getColor(getGuiContext(), local, "view-decoration-background");
      formComponent = new JPanel(new BorderLayout());
      ComponentFactory.PANEL.configure(formComponent, getGuiContext(), local);
      if (GuiSettings.isAdjustTabContainer()) {
         formComponent.setBackground(GuiGetter.getColor(getGuiContext(), local, "view-unselectedtab-background"));
      }
   }

   /**
    * Walks the keys of getDialogValues, which covers attribute fields, parameters and invisible
    * presets. Every field found through get is made read-only. Parameter keys resolve through
    * get's fallback, and invisible presets have no field and are skipped.
    */
   protected void disableAllFields() {
      List<Attribute> list = getDialogValues().getAttributeList();
      Iterator<Attribute> it = list.iterator();
      while (it.hasNext()) {
         Attribute attribute = it.next();
         ValueFields valueFields = get(attribute.getKey());
         if (valueFields == null) {
            continue;
         }
         Iterator<IValueField> iterator = valueFields.iterator();
         while (iterator.hasNext()) {
            IValueField valueField = iterator.next();
            valueField.setEditable(false);
         }
      }
   }

   /**
    * Ties a model tab to its built panel, its current position in the tabbed pane and the change
    * listener created for that position. doUpdateTabs rewrites the index and listener whenever
    * visible tabs shift.
    */
   private static class TabState {
      private TabComponent tabComponent;
      private int index;
      private ChangeListener listener;
      private JPanel tabPanel;

      public TabState(TabComponent tabComponent, JPanel tabPanel, ChangeListener listener, int index) {
         this.tabPanel = tabPanel;
         this.index = index;
         this.listener = listener;
         this.tabComponent = tabComponent;
      }

      public int getIndex() {
         return index;
      }

      public ChangeListener getListener() {
         return listener;
      }

      public TabComponent getTabComponent() {
         return tabComponent;
      }

      public JPanel getTabPanel() {
         return tabPanel;
      }

      public void setListener(ChangeListener listener) {
         this.listener = listener;
      }

      public void setIndex(int index) {
         this.index = index;
      }
   }

   /**
    * Keyed by model tab, with an entry for every tab of the model, hidden ones included. A hidden
    * tab therefore keeps its built panel and can be reinserted without rebuilding its fields.
    */
   private HashMap<TabComponent, TabState> tabStates = new HashMap<TabComponent, TabState>();

   /**
    * Appends each model tab in order and checks that the pane count equals i + 1. That guarantees
    * the index passed to initTabListener and stored in TabState is the tab's real position; a
    * mismatch throws a RuntimeException.
    */
   private void addTabs(FormComponent form) {
      // warning: TabState also must be set for tabs not shown
      TabComponent[] tabComponents = form.getTabs();
      for (int i = 0; i < tabComponents.length; i++) {
         TabComponent tabComponent = tabComponents[i];
         JPanel tabPanel = addTab(tabComponent, -1);
         if (tabbedPane.getTabCount() != i + 1) {
            throw new RuntimeException(tabbedPane.getTabCount() + "!=" + (i + 1));
         }
         ChangeListener listener = initTabListener(tabComponent.getNode(), tabbedPane, i);
         if (listener != null) {
            tabbedPane.addChangeListener(listener);
         }
         tabStates.put(tabComponent, new TabState(tabComponent, tabPanel, listener, i));
      }
   }

   /**
    * An index of -1 appends the tab; any other index inserts it there. An existing TabState's
    * panel is reused, so a tab coming back from hidden keeps its fields. Name and description are
    * translated, and the icon is the plain one; annotation happens in doUpdateTabs.
    */
   private JPanel addTab(TabComponent tabComponent, int index) {
      String name = translations.translateWithWarning(tabComponent.getName(), "form tab name");

      ImageIcon icon = getIcon(tabComponent, false, tabbedPane.getFont(), ComponentFactory.isDarkTheme(tabbedPane));
      JPanel component = getState(tabComponent) != null ? getState(tabComponent).getTabPanel() : createTabPanel(tabComponent);
      String description = translations.translateWithWarning(tabComponent.getDescription(), "form tab description");
      if (index == -1) {
         tabbedPane.addTab(name, icon, component, ComponentFactory.getCleanToolTip(description));
      }
      else {
         tabbedPane.insertTab(name, icon, component, ComponentFactory.getCleanToolTip(description), index);
      }
      return component;
   }

   /**
    * Without annotate it returns the configured icon, or a 1x16 empty placeholder when there is
    * none. With annotate, in an editable form with required or invalid fields, the base is the
    * configured icon or an 8x16 placeholder. The required marker is overlaid first, then the error
    * marker on top. Example: a tab without icon that has required fields but no errors gets the
    * 8x16 placeholder with only the required overlay.
    */
   private ImageIcon getIcon(TabComponent tabComponent, boolean annotate, Font font, boolean darkTheme) {
      ImageIcon standardIcon = getStandardIcon(tabComponent, font, darkTheme);
      if (!annotate) {
         return standardIcon == null
            ? ResourceLoader.getInstance().loadImageIcon("icons/other/empty1x16.gif", font, darkTheme)
            : standardIcon;
      }
      boolean hasRequired = tabComponent.hasRequiredFields(this);
      boolean hasError = tabComponent.hasValidationError(this);
      if (!isForInfo() && (hasError || hasRequired)) {
         ImageIcon baseIcon = standardIcon == null
            ? ResourceLoader.getInstance().loadImageIcon("icons/other/empty8x16.gif", font, darkTheme)
            : standardIcon;
         ImageIcon baseIcon2 = hasRequired ? overlayRequired(baseIcon, standardIcon == null, darkTheme) : baseIcon;
         return hasError ? overlayError(baseIcon2, darkTheme) : baseIcon2;
      }
      return standardIcon == null
         ? ResourceLoader.getInstance().loadImageIcon("icons/other/empty1x16.gif", font, darkTheme)
         : standardIcon;
   }

   /**
    * Builds the required overlay through the resource loader's cached overlay routine at size 16.
    */
   private ImageIcon overlayRequired(ImageIcon baseIcon, boolean left, boolean darkTheme) {
      return ResourceLoader.getInstance()
         .loadAndCacheOverlayedIcon(getErrorIcon(), baseIcon, getRequiredIcon(), 16, darkTheme);
   }

   /**
    * Before Application is initialized, or when the configured value is empty, it returns the
    * built-in resource key; otherwise it returns the configured icon.
    */
   private String getRequiredIcon() {
      if (!Application.isInitialized()) {
         return "componentfactory.required.icon";
      }
      String icon = GuiGetter.getString(Application.getContext(), Application.getLocal(), "form-tab-required-icon", "");
      return icon.isEmpty() ? "componentfactory.required.icon" : icon;
   }

   /**
    * Same overlay routine, with the error icon as the overlay.
    */
   private ImageIcon overlayError(ImageIcon baseIcon, boolean darkTheme) {
      return ResourceLoader.getInstance()
         .loadAndCacheOverlayedIcon(getErrorIcon(), baseIcon, getErrorIcon(), 16, darkTheme);
   }

   /**
    * Falls back to the built-in error icon path before initialization or when nothing is
    * configured.
    */
   private String getErrorIcon() {
      if (!Application.isInitialized()) {
         return "icons/16x16/error.png";
      }
      return GuiGetter.getString(Application.getContext(), Application.getLocal(), "form-tab-error-icon", "icons/16x16/error.png");
   }

   /**
    * Returns null when the tab names no icon or the loader cannot load it; getIcon then
    * substitutes a placeholder.
    */
   private ImageIcon getStandardIcon(TabComponent tabComponent, Font font, boolean darkTheme) {
      String icon = tabComponent.getIcon();
      if (icon != null && !icon.isEmpty()) {
         ImageIcon imageIcon = ResourceLoader.getInstance().loadImageIcon(icon, font, darkTheme);
         if (imageIcon != null) {
            return imageIcon;
         }
      }
      return null;
   }

   /**
    * Called once per tab by addTabs and again whenever doUpdateTabs reassigns tab positions, each
    * time with the tab's current index. A null result means the tab gets no listener.
    */
   public abstract ChangeListener initTabListener(CfgNode node, JTabbedPane tabbedPane, int index);

   /**
    * True only when Application is initialized and its type configuration loader holds a form
    * configuration under the model's name. formModel must already be set by layoutForm or
    * reloadForm.
    */
   public boolean isPersonalized() {
      if (!Application.isInitialized()) {
         return false;
      }

      TypeConfigurationLoader loader = Application.instance().getTypeConfigurationLoader();
      return loader != null && loader.hasFormConfiguration(formModel.getName());
   }

   /**
    * Builds one tab. A content panel holds the form panel inside a scroll pane, with an optional
    * header on the north side. FormGenerator then fills the form panel using the dialog provider.
    * The scroll increment comes from configuration, and the build time is logged at PROFILE level.
    */
   private JPanel createTabPanel(TabComponent componentTree) {
      long pre = System.currentTimeMillis();
      CfgNode node = componentTree.getNode();
      ILocal local = context.getManager().loadLocal(node);

      // create a content panel. This panel may contain a header with an icon
      JPanel contentPanel = new JPanel(new BorderLayout());
      ComponentFactory.PANEL.configure(contentPanel, getGuiContext(), local);

      JPanel formPanel = createTabPanel(componentTree, local);
      // wrap everything into a scroll pane
      JScrollPane formScroller = ComponentFactory.PANEL.createScrollPane(context, local, formPanel);
      formScroller.setBorder(BorderFactory.createEmptyBorder());
      contentPanel.add("Center", formScroller);

      createHeader(componentTree, contentPanel);

      // build the form panel
      FormGenerator.buildFormPanel(componentTree, formPanel, getDialogProvider());

      MouseWheelSupport.add(formScroller, true);

      int unitIncrement = GuiGetter.getInt(getGuiContext(), local, "dialog-vertical-unit-increment");
      formScroller.getVerticalScrollBar().setUnitIncrement(unitIncrement);

      long post = System.currentTimeMillis();
      if (log.isEnabledFor(LoggerLevel.PROFILE)) {
         log.log(LoggerLevel.PROFILE, "createTabPanel ::: creation took " + (post - pre) + "ms");
      }
      return contentPanel;
   }

   /**
    * Hook for the inner form panel; subclasses can override it to supply a different panel for the
    * generated content.
    */
   protected JPanel createTabPanel(TabComponent componentTree, ILocal local) {
      return ComponentFactory.PANEL.create(context, local, null);
   }

   /**
    * Only info forms whose tab declares a header get one. Its field is registered as a normal
    * attribute field, so it takes part in reading and validation.
    */
   private void createHeader(TabComponent componentTree, JPanel contentPanel) {
      HeaderComponent headerComponent = componentTree.getHeader();
      if (!forInfo || headerComponent == null) {
         return;
      }
      FormGenerator.Header header = FormGenerator.getHeader(getDialogProvider(), headerComponent);
      if (header == null) {
         return;
      }
      contentPanel.add("North", header.getPanel());
      registerField(header.getField(), false, headerComponent);
   }

   abstract IDialogProvider getDialogProvider();

   /**
    * Looks up in three steps: exact key first; then the first stored key whose matches accepts the
    * given key, in the Hashtable's order, which does not follow insertion; then a parameter field
    * wrapped in a new ValueFields. Adding to that wrapper registers nothing. hasAttributeField
    * relies on this, so it is also true for parameter keys and merely matching keys.
    */
   public ValueFields get(AttributeKey key) {
      // first check for an exact match, fall back to matching keys
      // only if the key is not found
      if (attributes2attributeFields.containsKey(key)) {
         return attributes2attributeFields.get(key);
      }
      Iterator<AttributeKey> it = attributes2attributeFields.keySet().iterator();
      while (it.hasNext()) {
         AttributeKey attributeKey = it.next();
         if (attributeKey.matches(key)) {
            return attributes2attributeFields.get(attributeKey);
         }
      }
      if (hasDialogParameter(key)) {
         return new ValueFields(dialogParameter.get(key));
      }

      return null;
   }

   /**
    * In editable forms a second field for a key that is already present throws, unless
    * allowMultipleInstancesInForm is set. Because presence is checked through get, a key that only
    * matches a stored key counts as present, and the field joins that existing group instead of
    * getting an entry of its own.
    */
   protected void storeAttributeField(AttributeComponent field, IValueField value, boolean allowMultipleInstancesInForm) {
      if (!allowMultipleInstancesInForm && forInfo == false) {
         if (hasAttributeField(field.getAttributeKey())) {
            throw new CfgRuntimeException("Attribute " + field.getAttributeKey() + " already contained in dialog");
         }
      }

      if (!hasAttributeField(field.getAttributeKey())) {
         attributes2attributeFields.put(field.getAttributeKey(), new ValueFields());
      }
      get(field.getAttributeKey()).add(value);
      if (log.isDebugEnabled()) {
         log.debug("Add attribute " + field.getAttributeKey());
      }
   }

   /**
    * Removes one field. Once its group is empty the key is dropped, which keeps every stored group
    * non-empty for getFirst. An unknown key throws CfgRuntimeException unless ignoreNotContained
    * is set.
    */
   private void removeAttributeField(AttributeComponent field, IValueField value, boolean ignoreNotContained) {
      if (!hasAttributeField(field.getAttributeKey())) {
         if (ignoreNotContained) {
            // may be ignored if not there
            return;
         }
         throw new CfgRuntimeException("Attribute " + field.getAttributeKey() + " not contained in dialog");
      }
      ValueFields valueFields = get(field.getAttributeKey());
      valueFields.remove(value);
      if (valueFields.isEmpty()) {
         attributes2attributeFields.remove(field.getAttributeKey());
      }
      if (log.isDebugEnabled()) {
         log.debug("Remove attribute " + field.getAttributeKey());
      }
   }

   @Override
   public boolean hasAttributeField(AttributeKey key) {
      return get(key) != null;
   }

   /**
    * Only the first field's type decides. Info forms and keys without a field are never editable.
    */
   public boolean isFieldEditable(AttributeKey attributeKey) {
      return !forInfo && hasAttributeField(attributeKey) && get(attributeKey).getFirst().getAttributeType().isEditable();
   }

   /**
    * Clears every field's error flag, then validates each through the dialog info. Putting the
    * call before && valid makes every field run even after a failure. A second pass re-reads the
    * flags, because one validator may mark other fields. Each invalid field in turn may select its
    * tab and take focus, so the last invalid field ends up focused. Tab icons are refreshed only
    * when marking.
    */
   public boolean validateDialog(boolean focusInvalidField, boolean markInvalidFields) {
      List<IValueField> validateFields = new ArrayList<IValueField>();
      Enumeration<AttributeKey> dialogAttributeKeys = attributes2attributeFields.keys();
      while (dialogAttributeKeys.hasMoreElements()) {
         Iterator<IValueField> valueFields = get(dialogAttributeKeys.nextElement()).iterator();
         while (valueFields.hasNext()) {
            IValueField field = valueFields.next();
            field.setValidationError(false);
            validateFields.add(field);
         }
      }

      Iterator<AttributeKey> keys = dialogParameter.keySet().iterator();
      while (keys.hasNext()) {
         AttributeKey key = keys.next();
         IValueField field = dialogParameter.get(key);
         field.setValidationError(false);
         validateFields.add(field);
      }
      boolean valid = true;
      IDialogInfo dialog = getDialogInfo();
      for (IValueField field : validateFields) {
         valid = dialog.validateField(field, field.getValue(), markInvalidFields) && valid;
      }

      // überprüfe alle felder noch einmal, die validierung könnte andere Felder veränderen
      for (IValueField field : validateFields) {
         valid = !field.isValidationError() && valid;
      }
      // select the tabs of the invalid fields
      if (!valid) {
         for (IValueField field : validateFields) {
            if (field.isValidationError()) {
               focusField(field, focusInvalidField, focusInvalidField);
            }
         }
      }
      if (markInvalidFields) {
         // update TabIcons
         updateTabs();
      }
      return valid;
   }

   /**
    * Climbs the component's parent chain until an ancestor is a tab of the pane, then selects that
    * tab. With the single-panel layout no tab is selected, but focus can still be requested.
    */
   protected void focusField(IValueField field, boolean selectTab, boolean focusInvalidField) {
      JComponent comp = field.getComponent();
      Container parent = comp.getParent();

      if (selectTab && tabbedPane != null) {
         int index = -1;
         while (parent != null) {
            index = tabbedPane.indexOfComponent(parent);
            if (index > -1) {
               break;
            }
            parent = parent.getParent();
         }
         if (index >= 0) {
            tabbedPane.setSelectedIndex(index);
         }
      }
      if (focusInvalidField) {
         ViewUtils.requestFocus(comp);
      }
   }

   @Override
   public void setDefaultActionButton(JButton button) {
      defaultButton = button;
   }

   /**
    * Only the first field per key is told to stop editing; every parameter field is.
    */
   @Override
   public void stopEditing() {
      Enumeration<AttributeKey> dialogAttributeKeys = attributes2attributeFields.keys();
      while (dialogAttributeKeys.hasMoreElements()) {
         AttributeKey key = dialogAttributeKeys.nextElement();
         IValueField valueField = get(key).getFirst();
         valueField.stopEditing();
      }

      Iterator<IValueField> parameter = dialogParameter.values().iterator();
      while (parameter.hasNext()) {
         IValueField valueField = parameter.next();
         valueField.stopEditing();
      }
   }

   @Override
   public void registerButton(IValueField buttonField) {
      panelButtonList.add(buttonField);
   }

   /**
    * Condition updates are suppressed so that each cleared field does not trigger a full
    * evaluation; one evaluation runs at the end. Snapshot copies let clear listeners change the
    * maps while iterating. Cleared attribute fields are marked modified and lose their error flag.
    * A failing parameter clear is logged and the rest continue. The finally resets the flag when
    * an exception escapes.
    */
   public void clearAllFields() {
      try {
         suppressConditionUpdate = true;
         // does it make sense to clear dialog parameters?
         Iterator<ValueFields> valueFieldsForAttribute = new ArrayList<ValueFields>(attributes2attributeFields.values()).iterator();
         while (valueFieldsForAttribute.hasNext()) {
            Iterator<IValueField> valueFields = valueFieldsForAttribute.next().getContent().iterator();
            while (valueFields.hasNext()) {
               AttributeField valueField = (AttributeField) valueFields.next();
               if (log.isDebugEnabled()) {
                  log.debug("clearing field with Value '" + valueField.getValue() + "'");
               }
               if (shouldBeCleared(valueField)) {
                  valueField.clear();
                  valueField.setModified(true);
                  valueField.setValidationError(false);
               }
            }
         }

         Iterator<IValueField> parameter = new ArrayList<IValueField>(dialogParameter.values()).iterator();
         while (parameter.hasNext()) {
            AttributeField valueField = (AttributeField) parameter.next();
            try {
               if (shouldBeCleared(valueField)) {
                  valueField.clear();
               }
            }
            catch (Exception e) {
               log.error(e.getMessage(), e);
            }
         }

         suppressConditionUpdate = false;
         updateConditions(null);

         // Visualisierung aktualisieren
         updateTabs();
      }
      finally {
         suppressConditionUpdate = false;
      }
   }

   /**
    * Clear-protected components are skipped. Selection lists are cleared when enabled, other
    * fields when editable.
    */
   private boolean shouldBeCleared(AttributeField valueField) {
      if (valueField.getAttributeComponent().isClearProtected()) {
         return false;
      }

      // selection lists are cleared if they are enabled, other fields if they are editable
      if (valueField.getAttributeType().isSelectionList()) {
         return valueField.getAttributeType().isEnabled();
      }

      return valueField.getAttributeType().isEditable();
   }

   /**
    * Builds a new Dialog on every call. Each attribute key takes its value, image, modified and
    * error flags from the first field. Parameters contribute only value and image, and invisible
    * presets are added as their stored Attribute objects. Attribute keys come first, then
    * parameters, then invisible presets.
    */
   @Override
   public Dialog getDialogValues() {
      Dialog dialog = new Dialog();
      Enumeration<AttributeKey> dialogAttributeKeys = attributes2attributeFields.keys();
      while (dialogAttributeKeys.hasMoreElements()) {
         AttributeKey key = dialogAttributeKeys.nextElement();
         AttributeField valueField = get(key).getFirst();
         Attribute attribute = new Attribute(key, valueField.getValue());
         attribute.setImage(valueField.getImage());
         attribute.setModified(valueField.isModified());
         attribute.setValidationError(valueField.isValidationError());
         dialog.addAttribute(attribute);
      }

      Iterator<AttributeKey> keys = dialogParameter.keySet().iterator();
      while (keys.hasNext()) {
         AttributeKey key = keys.next();
         IValueField value = dialogParameter.get(key);
         Attribute attribute = new Attribute(key, value.getValue());
         attribute.setImage(value.getImage());
         dialog.addAttribute(attribute);
      }

      keys = invisiblePresetValues.keySet().iterator();
      while (keys.hasNext()) {
         AttributeKey key = keys.next();
         dialog.addAttribute(invisiblePresetValues.get(key));
      }
      if (log.isDebugEnabled()) {
         log.debug(dialog.prettyPrint());
      }
      return dialog;
   }

   public void setDialogPresets(Dialog dialog) {
      setDialogPresets(dialog, false);
   }

   /**
    * true while the dialog presets are being applied
    */
   protected boolean inSetDialogPresets = false;

   /**
    * A null dialog leaves presetDialog and every field untouched. Otherwise each present key's
    * fields get the value, or are cleared when it is null, and take the attribute's modified flag.
    * The flag is reset only by runnables queued through invokeDelayed, so listeners reacting
    * synchronously to setValue still see it set. Propagation runs in the same delayed runnable,
    * after the reset. The finally queues another reset even if applying the presets throws.
    */
   public void setDialogPresets(Dialog dialog, boolean keepModified) {
      try {
         inSetDialogPresets = true;

         final List<AttributeField> fieldsToPropagate = new LinkedList<AttributeField>();

         if (dialog != null) {
            presetDialog = dialog;
            Iterator<Attribute> attributes = dialog.getAttributes();
            // Counts applied fields; used only in the debug messages.
            int i = 0;
            while (attributes.hasNext()) {
               Attribute attribute = attributes.next();
               if (!hasAttributeField(attribute.getKey())) {
                  continue;
               }

               Iterator<IValueField> fields = get(attribute.getKey()).getContent().iterator();
               while (fields.hasNext()) {
                  AttributeField valueField = (AttributeField) fields.next();
                  if (attribute.getValue() == null) {
                     if (log.isDebugEnabled()) {
                        log.debug(i + ". " + attribute.getKey() + " had value '" + valueField.getValue() + "' clear because new value is null");
                     }
                     valueField.clear();
                  }
                  else {
                     if (log.isDebugEnabled()) {
                        log.debug(i + ". " + attribute.getKey() + " had value '" + valueField.getValue() + "' overwritten with '" + attribute.getValue() + "'");
                     }
                     valueField.setValue(attribute);
                  }

                  // the preset values may already be modified
                  valueField.setModified(attribute.isModified());

                  i++;

                  fieldsToPropagate.add(valueField);
               }
            }
         }

         Runnable runnable = new Runnable() {
            @Override
            public void run() {
               inSetDialogPresets = false;
               propagateValueAfterSetDialogPresets(fieldsToPropagate);
            }
         };
         SwingThreadRunner.invokeDelayed(runnable);

      }
      finally {
         Runnable r = new Runnable() {
            @Override
            public void run() {
               inSetDialogPresets = false;
            }
         };
         SwingThreadRunner.invokeDelayed(r);
      }
   }

   /**
    * Notifies interested components that the initial values of the given fields are set.
    */
   protected abstract void propagateValueAfterSetDialogPresets(List<AttributeField> fields);

   private boolean hasDialogParameter(AttributeKey key) {
      return (dialogParameter.containsKey(key));
   }

   /**
    * For each field of the key, a fresh Attribute copies value, displayed value, image and
    * comparable. When old and new values are both null, nothing is set. Equal values are still
    * written but keep their modified flag; different values mark the field modified. Example: old
    * "A", new "A" leaves it unmodified, while old null, new "B" marks it modified. Keys without a
    * field are ignored.
    */
   public void setDialogAttributeValue(Attribute attribute) {
      ValueFields vf = get(attribute.getKey());
      if (vf == null) {
         return;
      }
      Iterator<IValueField> valueFields = vf.getContent().iterator();
      while (valueFields.hasNext()) {
         IValueField valueField = valueFields.next();
         Object newValue = attribute.getValue();
         Object oldValue = valueField.getValue();
         if (newValue == null && oldValue == null) {
            continue;
         }

         Attribute newAttribute = new Attribute(attribute.getKey(), attribute.getValue());
         if (attribute.hasDisplayedValue()) {
            newAttribute.setDisplayedValue(attribute.getDisplayedValue());
         }
         newAttribute.setImage(attribute.getImage());
         newAttribute.setComparable(attribute.getComparable());
         valueField.setValue(newAttribute);
         if (newValue != null && newValue.equals(oldValue)) {
            continue;
         }
         valueField.setModified(true);
      }
   }

   @Deprecated
   public void setDialogParameterValue(Attribute attribute) {
      // Touches only parameter fields and copies just the value. A change to null also counts as a
      // modification.
      if (!dialogParameter.containsKey(attribute.getKey())) {
         return;
      }
      IValueField valueField = dialogParameter.get(attribute.getKey());
      Object newValue = attribute.getValue();
      Object oldValue = valueField.getValue();
      if (newValue == null && oldValue == null) {
         return;
      }
      Attribute newAttribute = new Attribute(attribute.getKey(), newValue);
      valueField.setValue(newAttribute);
      if (newValue == null || !newValue.equals(oldValue)) {
         valueField.setModified(true);
      }
   }

   /**
    * This is used e.g. when copying a value from one field to another that should be kept,
    * independent of the shown values.
    * @param key the key of the field the value should be copied to
    * @param value specifys the value for the given key
    */
   public void setDialogAttributeValue(AttributeKey key, Object value) {
      // Without a field the value is kept as an invisible preset marked modified, replacing any
      // earlier preset for the key.
      if (hasAttributeField(key)) {
         setDialogAttributeValue(new Attribute(key, value));
      }
      else {
         Attribute attribute = new Attribute(key, value);
         attribute.setModified(true);
         invisiblePresetValues.put(key, attribute);
      }
   }

   /**
    * wie setDialogAttributeValue, nur mit Attribute
    */
   public void setDialogAttribute(AttributeKey key, Attribute value) {
      // With a field, the attribute's own key is used and the key argument is ignored. Without
      // one, a copy keyed by the attribute's own key is stored under the given key.
      if (hasAttributeField(key)) {
         setDialogAttributeValue(value);
      }
      else {
         Attribute newAttribute;
         newAttribute = new Attribute(value.getKey(), value.getValue());
         if (value.hasDisplayedValue()) {
            newAttribute.setDisplayedValue(value.getDisplayedValue());
         }
         newAttribute.setModified(true);
         invisiblePresetValues.put(key, newAttribute);
      }
   }

   /**
    * Takes the larger of the form and button bar for each dimension, then adds 25 pixels of width
    * and 10 of height. Example: form 400x300 and bar 450x40 give 475x310. buttonsComponent must
    * exist, so layoutForm must have run.
    */
   public Dimension getPreferredSize() {
      Dimension preferredFormComponentSize = formComponent.getPreferredSize();
      Dimension preferredButtonPanelSize = buttonsComponent.getPreferredSize();

      preferredFormComponentSize.width = Math.max(preferredFormComponentSize.width, preferredButtonPanelSize.width) + 25;
      preferredFormComponentSize.height = Math.max(preferredFormComponentSize.height, preferredButtonPanelSize.height) + 10;
      return preferredFormComponentSize;
   }

   @Override
   public boolean isForInfo() {
      return forInfo;
   }

   /**
    * A null entity is ignored, and attributes whose keys have no field are dropped by
    * setDialogAttributeValue.
    */
   public void setAttributes(Entity entity) {
      if (entity == null) {
         return;
      }
      Iterator<Attribute> attributes = entity.getAttributeList().iterator();
      while (attributes.hasNext()) {
         Attribute attribute = attributes.next();
         setDialogAttributeValue(attribute);
      }
   }

   /**
    * Entity attributes are applied first. Each relation attribute then gets a key whose name is
    * prefixed with "rel." while system and identifier stay unchanged, so a relation attribute
    * named "role" maps to "rel.role". Going through setDialogAttribute means relation values
    * without a field are still kept as invisible presets.
    */
   public void setHandleAttributes(EntityHandle entity) {
      if (entity == null) {
         return;
      }
      setAttributes(entity.getEntity());
      if (entity.getRelation() == null) {
         return;
      }

      Iterator<Attribute> attributes = entity.getRelation().getAttributeIterator();
      while (attributes.hasNext()) {
         Attribute attribute = attributes.next();
         AttributeKey relationKey = AttributeKey.getInstance("rel." + attribute.getKey().getName(), attribute.getKey().getSystem(), attribute.getKey().getIdentifier());
         Attribute newAttribute = new Attribute(relationKey, attribute.getValue());
         if (attribute.hasDisplayedValue()) {
            newAttribute.setDisplayedValue(attribute.getDisplayedValue());
         }
         setDialogAttribute(relationKey, newAttribute);
      }
   }

   @Override
   public FormComponent getFormModel() {
      return formModel;
   }

   /**
    * Only attributes with a field are applied, through setDialogAttributeValue. Parameters are
    * matched by key name and always marked modified, even when the value is unchanged. The default
    * button, if any, gets focus afterwards. The dialog must not be null.
    */
   public void overwriteDialogValues(Dialog dialog) {
      Iterator<Attribute> attributes = dialog.getAttributes();
      while (attributes.hasNext()) {
         Attribute attribute = attributes.next();
         if (!hasAttributeField(attribute.getKey())) {
            continue;
         }
         setDialogAttributeValue(attribute);
      }
      Iterator<AttributeKey> keys = dialogParameter.keySet().iterator();
      while (keys.hasNext()) {
         AttributeKey key = keys.next();
         IValueField value = dialogParameter.get(key);
         if (!dialog.hasAttribute(key.getName())) {
            continue;
         }
         Attribute a = dialog.getAttribute(key.getName());
         value.setValue(a);
         value.setModified(true);
      }

      if (defaultButton != null) {
         ViewUtils.requestFocus(defaultButton);
      }
   }

   @Override
   public Dialog getPresetDialog() {
      return presetDialog;
   }

   /**
    * Evaluates conditions first, then runs the on-init validators of every attribute field and
    * every button, ignoring their results. Copies of the key list and field groups let validators
    * register or remove fields during the loop. Parameter keys also resolve here, through get's
    * fallback.
    */
   public void fireOnInit() {
      updateConditions(null);
      // List of copies!
      List<Attribute> list = getDialogValues().getAttributeList();
      // iterate through defined attributes
      for (Attribute attribute : list) {
         ValueFields valueFields = get(attribute.getKey());
         if (valueFields == null) {
            continue;
         }

         ArrayList<IValueField> valueFieldsCopy = new ArrayList<IValueField>(valueFields.getContent());
         Iterator<IValueField> iterator = valueFieldsCopy.iterator();
         while (iterator.hasNext()) {
            AttributeField valueField = (AttributeField) iterator.next();
            AttributeComponent attributeComponent = valueField.getAttributeComponent();
            validate(attributeComponent.getOnInitValidators(), valueField, getDialogInfo());
         }
      }

      // and for the buttons
      for (IValueField buttonField : panelButtonList) {
         validate(buttonField.getFieldComponent().getOnInitValidators(), buttonField, getDialogInfo());
      }
   }

   @Override
   public FieldState deregisterField(IValueField field, boolean isParameter, AttributeComponent component, boolean ignoreNotContained) {
      FieldState fieldState = field.getState();
      if (!isParameter) {
         removeAttributeField(component, field, ignoreNotContained);
      }
      else {
         dialogParameter.remove(component.getAttributeKey());
      }
      return fieldState;
   }

   @Override
   public void registerField(final IValueField field, boolean isParameter, AttributeComponent component) {
      AttributeKey key = component.getAttributeKey();

      // prevent adding the same IValueField for the same key twice, if it has already been registered
      if (hasAttributeField(key) && get(key).fields.contains(field)) {
         log.info("Attribute " + key + " already contained in dialog as " + field + ", skipping");
         return;
      }

      if (!isParameter) {
         storeAttributeField(component, field, false);
      }
      else {
         dialogParameter.put(key, field);
      }

      field.getLayoutComponent().addAncestorListener(new AncestorListener() {
         @Override
         public void ancestorAdded(AncestorEvent event) {
         }

         @Override
         public void ancestorMoved(AncestorEvent event) {
            field.stopEditing();
         }

         @Override
         public void ancestorRemoved(AncestorEvent event) {
            field.stopEditing();
         }
      });

      JComponent fieldComponent = field.getComponent();
      CfgNode node = component.getNode();
      ILocal local = context.getManager().loadLocal(node);
      AttributeType type = component.getAttributeType();

      if (forInfo) {
         // whether checkboxes in info forms are filled is configurable
         if (fieldComponent instanceof JCheckBox) {
            // Unfilled checkboxes also lose their iconColor client property.
            boolean fill = GuiGetter.getBoolean(context, local, FILL_CHECKBOXES_FOR_INFO);
            ((JCheckBox) fieldComponent).setContentAreaFilled(fill);
            if (!fill) {
               fieldComponent.putClientProperty("iconColor", null);
            }
         }

         setBackground(field, GuiGetter.getColor(context, local, "input-background"));
      }
      else {
         // set the background color of the component to the color defined for required, editible/disabled fields
         boolean required = type.isRequired();
         // Fields shown as a HistoryComboBox count as editable when their type is enabled, other
         // fields when their type is editable.
         boolean editable = fieldComponent instanceof HistoryComboBox ? type.isEnabled() : type.isEditable();

         // Example: a required field that is not editable takes input-required-disabledbackground;
         // a non-required editable one takes input-background.
         String setting = required
            ? editable ? "input-required-background" : "input-required-disabledbackground" //
            : editable ? "input-background" : "input-disabledbackground";

         Color color = GuiGetter.getColor(context, local, setting);
         setBackground(field, color);
      }

      // newly created fields get the preset or entity attribute value
      if (component.getBooleanParameter("_interactively_added_", false)) {
         // The marker parameter is removed, so only the first registration after an interactive
         // add takes a value. The preset value wins over the entity value, and the field is left
         // unmodified.
         component.removeParameter("_interactively_added_");
         Attribute presetAttribute = presetDialog.getAttribute(key);
         Attribute entityAttribute = getEntityAttribute(key);
         Attribute valueAttribute = presetAttribute != null ? presetAttribute : entityAttribute;
         if (valueAttribute != null) {
            field.setValue(valueAttribute);
            field.setModified(false);
         }
      }
   }

   /**
    * Supplies the entity's value for a key, or null. It is consulted only for interactively added
    * fields without a preset.
    */
   protected abstract Attribute getEntityAttribute(AttributeKey key);

   /**
    * AttributeFields also record the color as their original background.
    */
   private void setBackground(IValueField field, Color color) {
      if (field instanceof AttributeField) {
         AttributeField attributeField = (AttributeField) field;
         attributeField.setOriginalBGColor(color);
         attributeField.setComponentBackgroundColor(color);
      }
      else {
         field.getComponent().setBackground(color);
      }
   }

   /**
    * Group of fields sharing one attribute key; the first field is the one read for values, state
    * and editability. add ignores a field already contained. getContent returns a copy, so callers
    * may change the group while iterating. getFirst casts to AttributeField and throws on an empty
    * group.
    */
   public static class ValueFields {

      private Vector<IValueField> fields = new Vector<IValueField>();

      public ValueFields() {

      }

      public ValueFields(IValueField field) {
         fields.add(field);
      }

      void add(IValueField field) {
         if (!fields.contains(field)) {
            fields.add(field);
         }
      }

      public Iterator<IValueField> iterator() {
         return fields.iterator();
      }

      public AttributeField getFirst() {
         return (AttributeField) fields.get(0);
      }

      public void remove(IValueField field) {
         if (fields.contains(field)) {
            fields.remove(field);
         }
      }

      public boolean isEmpty() {
         return fields.isEmpty();
      }

      ArrayList<IValueField> getContent() {
         return new ArrayList<IValueField>(fields);
      }
   }

   /**
    * Hidden fields are skipped, unless their validateIfHidden parameter, true by default, asks for
    * validation. The component's validators run in order and stop at the first failure. Then the
    * field's default validator runs, or the field's own validate when that default is an
    * EmptyValidator. Last, a required field without value fails with a translated message. The
    * error flag is written only when marking.
    */
   public static boolean validateValueField(IValueField field, IDialogInfo info, boolean markInvalidField, Translations translations) {
      IFieldComponent fieldComponent = field.getFieldComponent();
      if (!GridTools.isVisible(fieldComponent) && !fieldComponent.getBooleanParameter("validateIfHidden", true)) {
         return true;
      }
      boolean valid = true;
      IValueFieldValidator[] validators = fieldComponent.getOnValidateValidators();
      if (validators.length != 0) {
         int i = 0;
         while (i < validators.length && valid) {
            valid = validators[i].validate(field, info);
            i++;
         }
      }
      if (valid) {
         if (!(field.getDefaultValidator() instanceof EmptyValidator)) {
            valid = field.getDefaultValidator().validate(field, info);
         }
         else {
            valid = field.validate(info);
         }
      }
      if (valid) {
         // a required field must have a value
         if (field.getAttributeType().isRequired() && field.hasValue() == false) {
            info.error(translations.translate("view.form.validation.required.message", new String[] { field.getAttributeType().getLabel() }));
            valid = false;
         }
      }
      if (markInvalidField) {
         field.setValidationError(!valid);
      }
      return valid;
   }

   /**
    * Saves the first field's state for each attribute key, the state of every parameter, and the
    * selected tab index. Without tabs the index is 0.
    */
   public FormPanelState getState() {
      Map<AttributeKey, FieldState> map = new ConcurrentHashMap<AttributeKey, FieldState>();

      Iterator<AttributeKey> iterator = attributes2attributeFields.keySet().iterator();
      while (iterator.hasNext()) {
         AttributeKey key = iterator.next();
         ValueFields field = attributes2attributeFields.get(key);
         map.put(key, field.getFirst().getState());
      }

      Iterator<AttributeKey> parameter = dialogParameter.keySet().iterator();
      while (parameter.hasNext()) {
         AttributeKey key = parameter.next();
         IValueField field = dialogParameter.get(key);
         map.put(key, field.getState());
      }

      int index = 0;
      if (tabbedPane != null) {
         index = tabbedPane.getSelectedIndex();
      }
      return new FormPanelState(index, map);
   }

   /**
    * Every field of a key gets the same saved state; keys missing from the snapshot keep their
    * current state. Iterating over copied key sets lets restoreState callbacks change the maps.
    * The tab is selected only when the index is below the current tab count.
    */
   public void restoreState(FormPanelState panelState) {
      Iterator<AttributeKey> iterator = new ArrayList<AttributeKey>(attributes2attributeFields.keySet()).iterator();
      while (iterator.hasNext()) {
         AttributeKey key = iterator.next();
         ValueFields field = attributes2attributeFields.get(key);

         if (panelState.getAttributeStates().containsKey(key)) {
            FieldState state = panelState.getAttributeStates().get(key);
            Iterator<IValueField> fieldIterator = field.getContent().iterator();
            while (fieldIterator.hasNext()) {
               IValueField valueField = fieldIterator.next();
               valueField.restoreState(state, true);
            }
         }
      }

      Iterator<AttributeKey> parameter = new ArrayList<AttributeKey>(dialogParameter.keySet()).iterator();
      while (parameter.hasNext()) {
         AttributeKey key = parameter.next();
         IValueField field = dialogParameter.get(key);

         if (panelState.getAttributeStates().containsKey(key)) {
            FieldState state = panelState.getAttributeStates().get(key);
            field.restoreState(state, true);
         }
      }

      if (tabbedPane != null && tabbedPane.getTabCount() > panelState.getSelectedIndex()) {
         tabbedPane.setSelectedIndex(panelState.getSelectedIndex());
      }
   }

   public JButton getDefaultButton() {
      return defaultButton;
   }

   /**
    * Runs on the Swing thread and reads panelButtonList when it runs, so it acts on the list that
    * is current at that moment.
    */
   public void enableButtons(final boolean enabled) {
      SwingThreadRunner.invokeLater(new Runnable() {

         @Override
         public void run() {
            for (IValueField buttonField : panelButtonList) {
               buttonField.setEditable(enabled);
            }
         }

      });
   }

   /**
    * Reloads the form. All fields are recreated, so all listeners must be registered again.
    * If no new model is given, the field states are restored.
    */
   @Override
   public void reloadForm(FormComponent newModel) {
      try {
         suppressConditionUpdate = true;
         FormPanelState state = getState();
         panelButtonList = new ArrayList<IValueField>();
         attributes2attributeFields = new Hashtable<AttributeKey, ValueFields>();
         this.setDefaultActionButton(null);
         boolean restoreState = true;
         if (newModel != null) {
            formModel = newModel;
            // reloadForm can also be called for the same form, then the state is restored
            restoreState = false;
         }
         layoutForm(formModel, presetDialog);
         if (restoreState) {
            restoreState(state);
         }
         suppressConditionUpdate = false;
         updateConditions(null);
      }
      finally {
         suppressConditionUpdate = false;
      }
   }

   /**
    * Snapshot from getState: the selected tab index plus one FieldState per attribute or parameter
    * key.
    */
   public static class FormPanelState {

      int selectedIndex;

      Map<AttributeKey, FieldState> attributeStates;

      public FormPanelState(int selectedIndex, Map<AttributeKey, FieldState> attributeStates) {
         this.selectedIndex = selectedIndex;
         this.attributeStates = attributeStates;
      }

      public int getSelectedIndex() {
         return selectedIndex;
      }

      public Map<AttributeKey, FieldState> getAttributeStates() {
         return attributeStates;
      }

   }

   /**
    * Read-only view of the live list, so later registrations show through it.
    */
   protected List<IValueField> getButtonFields() {
      return Collections.unmodifiableList(panelButtonList);
   }

   /**
    * Returns the first button whose field component has the given name, or null.
    */
   protected IValueField getButtonField(String name) {
      List<IValueField> panelButtonList = getButtonFields();
      for (IValueField buttonField : panelButtonList) {
         if (buttonField.getFieldComponent().getName().equals(name)) {
            return buttonField;
         }
      }
      return null;
   }

   /**
    * Edit handler exposed through getEditHandler; assigned by subclasses, null otherwise.
    */
   protected IEditHandler editHandler;

   @Override
   public IEditHandler getEditHandler() {
      return editHandler;
   }

   /**
    * Conditions copied from the model at each layoutForm. The map stores the last evaluated value
    * of each, so updateConditions can detect changes.
    */
   private ArrayList<DialogCondition> conditions = new ArrayList<DialogCondition>();
   private HashMap<DialogCondition, ConditionState> conditionStates = new HashMap<DialogCondition, ConditionState>();

   /**
    * The local array shadows the field; the list is filled through this.conditions. Both
    * structures are cleared first, so no state survives from a previous model.
    */
   protected void initializeConditionStates() {
      conditions.clear();
      conditionStates.clear();
      FormComponent model = getFormModel();
      DialogCondition[] conditions = model.getConditions();
      this.conditions.addAll(Arrays.asList(conditions));
   }

   /**
    * Set during clearAllFields and reloadForm so bulk changes do not trigger a condition
    * evaluation per field.
    */
   private boolean suppressConditionUpdate;

   /**
    * Evaluates every condition. A new condition's state is seeded with the opposite of its value,
    * so the first setValue reports a change and the model is told the initial result; with
    * skipInit the seed equals the value and no initial change is reported. Any change sends the
    * model one event carrying every state and queues a tab refresh.
    */
   protected void updateConditions(IValueField field) {
      if (suppressConditionUpdate) {
         return;
      }

      FormComponent model = getFormModel();
      boolean changed = false;
      long preEval = System.currentTimeMillis();
      for (DialogCondition condition : conditions) {
         boolean value = condition.evaluate(this);
         if (!conditionStates.containsKey(condition)) {
            conditionStates.put(condition, new ConditionState(condition, condition.isSkipInit() ? value : !value));
         }
         ConditionState lastConditionState = conditionStates.get(condition);
         if (lastConditionState.setValue(value)) {
            if (log.isDebugEnabled()) {
               log.debug("changed to " + value + " ::: " + condition + " ::: triggered by " + (field == null ? "null " : "" + field.getFieldComponent()));
            }
            changed = true;
         }
      }
      long postEval = System.currentTimeMillis();
      if (log.isEnabledFor(LoggerLevel.PROFILE) && conditions.isEmpty() == false) {
         log.log(LoggerLevel.PROFILE, "Evaluated " + conditions.size() + " condition(s) in " + (postEval - preEval) + "ms ::: changed = " + changed + " ::: source = " + field);
      }
      if (changed) {
         Collection<ConditionState> values = conditionStates.values();
         ConditionChangeEvent event = new ConditionChangeEvent(field, values.toArray(new ConditionState[0]));
         model.conditionChanged(event);
         updateTabs();
      }
   }

   private TabState getState(TabComponent tabComponent) {
      return tabStates.get(tabComponent);
   }

   /**
    * Deferred to the Swing thread so tab changes never run inside the event that triggered them.
    * Without a tabbed pane it does nothing.
    */
   protected void updateTabs() {
      if (tabbedPane == null) {
         return;
      }
      // run on swing thread to avoid messing up with listeners from with events
      SwingThreadRunner.invokeLater(new Runnable() {

         @Override
         public void run() {
            doUpdateTabs();
         }
      });
   }

   /**
    * Linear search matching a pane component to its TabState. Returns null for components that are
    * not tab panels, such as the temporary dummy tab.
    */
   private TabState getTabState(Component component) {
      Collection<TabState> collection = tabStates.values();
      for (TabState tabState : collection) {
         if (component.equals(tabState.getTabPanel())) {
            return tabState;
         }
      }
      return null;
   }

   /**
    * Rebuilds the tab set in five steps. First all tab listeners are detached so they cannot fire
    * with stale indices. Hidden tabs are removed. Missing visible tabs are inserted at their model
    * position. Each visible tab then gets a new listener for its index, its enabled state and an
    * annotated icon. Finally, if the selection moved, the first tab is selected. Every model tab
    * needs a TabState, which addTabs provides.
    */
   private void doUpdateTabs() {
      // remove listeners
      Component lastSelectedComponent = tabbedPane.getSelectedComponent();
      TabComponent[] components = formModel.getTabs();
      for (TabComponent component : components) {
         TabState tabState = getState(component);
         ChangeListener listener = tabState.listener;
         if (listener != null) {
            tabbedPane.removeChangeListener(listener);
         }
         tabState.setListener(null);
      }

      // remove temporarily all tabpanels which are not visible
      int tabCount = tabbedPane.getTabCount();
      ArrayList<TabState> tabStatesToRemove = new ArrayList<TabState>();
      for (int tabIndex = 0; tabIndex < tabCount; tabIndex++) {
         Component component = tabbedPane.getComponentAt(tabIndex);
         TabState tabState = getTabState(component);
         if (tabState != null && tabState.getTabComponent().isHidden()) {
            tabStatesToRemove.add(tabState);
         }
      }
      for (TabState tabState : tabStatesToRemove) {
         tabbedPane.remove(tabState.getTabPanel());
      }

      // add needed tabs
      ArrayList<TabState> visibleTabStates = new ArrayList<TabState>();
      int currentTabIndex = 0;
      for (TabComponent tabComponent : components) {
         TabState tabState = getState(tabComponent);
         if (tabState == null) {
            continue;
         }
         if (tabComponent.isHidden()) {
            continue;
         }
         visibleTabStates.add(tabState);
         if (currentTabIndex >= tabbedPane.getTabCount()) {
            addTab(tabComponent, -1);
            tabState.setIndex(currentTabIndex);
         }
         else {
            // Example: model tabs A, B, C with B newly shown. The pane holds A and C, so at
            // position 1 it finds C instead of B and inserts B there.
            TabState currentTabState = getTabState(tabbedPane.getComponentAt(currentTabIndex));
            if (!currentTabState.getTabComponent().equals(tabState.getTabComponent())) {
               // necessary tab not present -> add it
               addTab(tabComponent, currentTabIndex);
               tabState.setIndex(currentTabIndex);
            }
         }
         currentTabIndex++;
      }

      // update tabs
      for (currentTabIndex = 0; currentTabIndex < visibleTabStates.size(); currentTabIndex++) {
         TabState tabState = visibleTabStates.get(currentTabIndex);
         TabComponent tabComponent = tabState.getTabComponent();
         if (tabState.getListener() != null) {
            tabbedPane.removeChangeListener(tabState.getListener());
         }
         addChangeListener(tabState, currentTabIndex);
         tabState.setIndex(currentTabIndex);
         tabbedPane.setEnabledAt(currentTabIndex, tabComponent.isEditable());
         tabbedPane.setIconAt(currentTabIndex, getIcon(tabComponent, true, tabbedPane.getFont(), ComponentFactory.isDarkTheme(tabbedPane)));
      }

      // Selecting a temporary dummy tab first makes the following setSelectedIndex(0) a real
      // selection change even when index 0 was already selected. The listeners registered above
      // therefore see the reset.
      if (tabbedPane.getSelectedComponent() != lastSelectedComponent && tabbedPane.getTabCount() != 0) {
         // the selected tab changed while updating,
         // set back to first available tab
         JPanel dummy = new JPanel();
         tabbedPane.addTab("", dummy);
         tabbedPane.setSelectedComponent(dummy);
         tabbedPane.setSelectedIndex(0);
         tabbedPane.remove(dummy);
      }
      tabbedPane.revalidate();
      tabbedPane.repaint();
   }

   /**
    * Replaces the tab's listener with one built for its current index; initTabListener may return
    * null.
    */
   private void addChangeListener(TabState tabState, int currentTabIndex) {
      tabState.setListener(initTabListener(tabState.getTabComponent().getNode(), tabbedPane, currentTabIndex));
      if (tabState.getListener() != null) {
         tabbedPane.addChangeListener(tabState.getListener());
      }
   }

   /**
    * Falls back to the first model tab when there is no tabbed pane or the selected component is
    * not a known tab panel.
    */
   protected TabComponent getActiveTabComponent() {
      if (tabbedPane == null) {
         return formModel.getTabs()[0];
      }
      TabState tabState = getTabState(tabbedPane.getSelectedComponent());
      if (tabState == null) {
         return formModel.getTabs()[0];
      }
      return tabState.getTabComponent();
   }

   @Override
   public void componentChanged(TabComponent component) {
      updateTabs();
   }

   /**
    * Runs every validator and ignores their results; any effect goes through the field and the
    * dialog info.
    */
   protected void validate(IValueFieldValidator[] validators, IValueField field, IDialogInfo info) {
      for (IValueFieldValidator validator : validators) {
         validator.validate(field, info);
      }
   }

   /**
    * Does nothing with the single-panel layout or an empty pane.
    */
   public void selectFirstTabIfAny() {
      if (tabbedPane != null && tabbedPane.getTabCount() > 0) {
         tabbedPane.setSelectedIndex(0);
      }
   }

   // if true, the form is laid out in the tabbedPane, otherwise a single tab panel is used
   private boolean dialogWithTabs;

   /**
    * @return true if this form is laid out with tabs
    */
   public boolean displaysTabs() {
      return dialogWithTabs;
   }

   public JTabbedPane getTabbedPane() {
      return tabbedPane;
   }

}
