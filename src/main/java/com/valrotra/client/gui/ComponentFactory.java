/*
 * Builds Swing and JIDE components and styles them from the GUI manager's named style categories
 * and settings, and creates dialog value fields from the attribute-type configuration. Nested
 * factories, each exposed as one public constant, bind a component family to a category and route
 * through configureColorsAndFont. That method applies font, colors and a dark-theme client
 * property, which isDarkTheme(JComponent) reads back later. The instance methods choose a field
 * type for an attribute and instantiate the configured IValueField class reflectively. They then
 * feed it parameters, plugin injections, remembered or default values, width and tooltip, and
 * report focus loss to the dialog. Static helpers parse border descriptions from settings and
 * scale JGoodies form specs by a factor derived from reference fonts.
 */
package com.valrotra.client.gui;

import com.veltaren.client.gui.dialog.HelpSupportingTextArea;
import com.veltaren.client.gui.tools.GradientColorProvider;
import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.FieldHistoryStore;
import com.valrotra.client.gui.dialog.HistoryComboBox;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.tools.DateField;
import com.valrotra.client.gui.tools.ECSButtonUI;
import com.valrotra.client.gui.tools.ECSCheckBoxUI;
import com.valrotra.client.gui.tools.ECSScrollBarUI;
import com.valrotra.client.gui.tools.ECSTabbedPane;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;
import com.valrotra.client.gui.tools.IFieldHelpSupporter;
import com.valrotra.client.gui.tools.IUiUpdateListener;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.client.gui.tools.ShadowPopupBorder2;
import com.valrotra.client.gui.tools.TimeField;
import com.valrotra.client.gui.tools.plugininjection.ComponentPluginInjectionContext;
import com.valrotra.client.gui.tools.plugininjection.PluginInjectors;
import com.valrotra.client.gui.views.BackgroundImagePanel;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.client.plaf.ECSFixedTabbedPaneUI;
import com.valrotra.client.plaf.ExtMetalCheckBoxUI;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ICategory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plaf.ISetting;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListCellRenderer;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Instances hold the attribute-type configuration and translations that the field-building methods
 * use; the static helpers and the nested factories need neither.
 */
public class ComponentFactory
{
   private static final Logger log = Logger.getLogger(ComponentFactory.class);

   private static ImageIcon requiredIcon;
   private AttributeTypeConfiguration config;
   private Translations translations;
   /**
    * Marker that getToolTipText returns, outside development mode and outside forms, for fields
    * whose isComponentSupportingDynamicToolTip is true; it is passed to setToolTipText in place of
    * fixed text.
    */
   public static final String DYNAMIC_TOOLTIP = "<dynamic>";

   public ComponentFactory(AttributeTypeConfiguration config, Translations translations)
   {
      this.config = config;
      this.translations = translations;
   }
   
   /**
    * Scans only the direct children of the pane and returns the first title pane found. It returns
    * null when the current UI delegate added none; nested containers are not searched.
    */
   public static BasicCollapsiblePaneTitlePane getTitlePane(CollapsiblePane collaps)
   {
      Component[] components = collaps.getComponents();
      for(Component component : components)
      {
         if(component instanceof BasicCollapsiblePaneTitlePane)
         {
            return (BasicCollapsiblePaneTitlePane) component;
         }
      }
      return null;
   }
   
   /**
    * Applies the optional minsize and prefsize child dimensions. A null node or a missing child
    * leaves that size untouched, and errors from Getter.getDimension surface as CfgException.
    */
   public static void configureSize(CfgNode node, JComponent panel) throws CfgException
   {
      if(node == null)
      {
         return;
      }
      if(node.hasChild("minsize"))
      {
         panel.setMinimumSize(Getter.getDimension(node, "minsize"));
      }
      if(node.hasChild("prefsize"))
      {
         panel.setPreferredSize(Getter.getDimension(node, "prefsize"));
      }
   }

   /**
    * Like the panel variant, but it also resizes the dialog. When both children exist, setSize
    * runs twice and prefsize decides the initial size because it is applied last.
    */
   public static void configureSize(CfgNode node, JDialog dialog) throws CfgException
   {
      if(node == null)
      {
         return;
      }
      if(node.hasChild("minsize"))
      {
         dialog.setSize(Getter.getDimension(node, "minsize"));
         dialog.setMinimumSize(Getter.getDimension(node, "minsize"));
      }
      if(node.hasChild("prefsize"))
      {
         dialog.setSize(Getter.getDimension(node, "prefsize"));
         dialog.setPreferredSize(Getter.getDimension(node, "prefsize"));
      }
   }

   /**
    * Blank text becomes null, which removes the tooltip instead of showing an empty one.
    */
   public static void setToolTip(String tooltip, JComponent component)
   {
      component.setToolTipText(getCleanToolTip(tooltip));
   }
   
   /**
    * Trims the text and maps null, empty or whitespace-only input to null; for example "  Name "
    * becomes "Name" and "   " becomes null.
    */
   public static String getCleanToolTip(String tooltip)
   {
      if (tooltip == null)
      {
         return null;
      } 
      String trimmed = tooltip.trim();
      return trimmed.isEmpty() ? null : trimmed;
   }
   
   /**
    * For a null type, returns a fixed warning text so the UI shows the configuration problem;
    * otherwise returns the type's name.
    */
   public static String getTooltipText(AttributeType attrType)
   {
      String tooltipText;
      if (attrType != null)
      {
         tooltipText = attrType.getName();
      }
      else
      {
         tooltipText = "Configuration Warning: attribute type is null!!!";
      }
      
      return tooltipText;
   }

   /**
    * Shared core of the nested factories. It sets the font first, then colors (plus caret and
    * disabled colors for text components), then stores the category's theme-dark setting as the
    * dark-theme client property. It returns the same component so callers can cast it back to its
    * concrete type.
    */
   public static JComponent configureColorsAndFont(JComponent component, IGuiContext context, ILocal local, ICategory category)
   {
      IGuiManager manager = context.getManager();

      configureFont(component, manager, context, local, category);
      
      configureColors(component, manager, context, local, category);
      
      checkAndSetDarkTheme(component, context, local, category.getName());
      return component;
   }

   /**
    * Uses the view background with the dialog group-header colors and font. Only the separator
    * itself receives them; configureRecursive hands its descendants null values.
    */
   public static void configureJGoodiesSeparatorForDialog(IGuiContext context, ILocal local, JComponent separator) 
   {
      configureRecursive(separator, GuiGetter.getColor(context, local, "view-background"), GuiGetter.getColor(context, local, "dialog-groupheader-foreground"), GuiGetter.getFont(context, local, "dialog-groupheader-font"));
   }
   
   /**
    * Same as the dialog variant, but with the history group-header foreground and font.
    */
   public static void configureJGoodiesSeparatorForHistory(IGuiContext context, ILocal local, JComponent separator) 
   {
      configureRecursive(separator, GuiGetter.getColor(context, local, "view-background"), GuiGetter.getColor(context, local, "history-groupheader-foreground"), GuiGetter.getFont(context, local, "history-groupheader-font"));
   }


   /**
    * Styles only JPanel and JLabel nodes: labels become opaque so their background paints, and
    * panels become transparent. A node that is not a JComponent stops the walk for its whole
    * subtree.
    */
   private static void configureRecursive(Component parent, Color background, Color foreground, Font font)
   {
      if (!(parent instanceof JComponent))
      {
         return;
      }
      JComponent component = (JComponent) parent;

      if (component instanceof JPanel || component instanceof JLabel)
      {
         component.setBackground(background);
         component.setForeground(foreground);
         component.setFont(font);
         component.setOpaque(component instanceof JLabel);
      }

      // children get null values so they inherit from their parent
      Component[] children = component.getComponents();
      for (Component child : children)
      {
         configureRecursive(child, null, null, null);
      }
   }

   /**
    * Reads background and foreground from the category. Text components also get the caret in the
    * foreground color so it stays visible on the configured background. They get a disabled text
    * color only when the category defines a disabledforeground entry.
    */
   public static void configureColors(Component component, IGuiManager manager, IGuiContext context, ILocal local, ICategory category)
   {
      Color background = GuiGetter.getColor(context, local, manager.toSetting(category, "background"));
      Color foreground = GuiGetter.getColor(context, local, manager.toSetting(category, "foreground"));
      component.setBackground(background);
      component.setForeground(foreground);
      if (component instanceof JTextComponent)
      {
         JTextComponent textComponent = (JTextComponent) component;

         if (category.hasEntry("disabledforeground"))
         {
            textComponent.setDisabledTextColor(GuiGetter.getColor(context, local, manager.toSetting(category, "disabledforeground")));
         }
         textComponent.setCaretColor(foreground);
      }

      // After the plain colors, components implementing IConfigurableComponent also receive the
      // category's disabledforeground.
      configureConfigurable(component, context.getManager(), context, local, category);
   }

   public static void configureFont(JComponent component, IGuiManager manager, IGuiContext context, ILocal local, ICategory category)
   {
      component.setFont(GuiGetter.getFont(context, local, manager.toSetting(category, "font")));
   }

   /**
    * Resolves the category's font setting without touching any component.
    */
   public static Font getFont(IGuiManager manager, IGuiContext context, ILocal local, ICategory category)
   {
      return GuiGetter.getFont(context, local, manager.toSetting(category, "font"));
   }

   /**
    * Does nothing for components that do not implement IConfigurableComponent.
    */
   private static void configureConfigurable(Component component, IGuiManager manager, IGuiContext context, ILocal local, ICategory category)
   {
      if (!(component instanceof IConfigurableComponent))
      {
         return;
      }

      IConfigurableComponent configurable = (IConfigurableComponent) component;
      configurable.setDisabledTextColor(GuiGetter.getColor(context, local, manager.toSetting(category, "disabledforeground")));

   }

   /**
    * Shared tab-pane factory. Its constructor is private, and this constant is the only instance
    * created here; the other nested factories follow the same pattern.
    */
   public static final TabbedComponentFactory TABBED = new TabbedComponentFactory();

   /**
    * Paints the chooser's direct children and their direct children with the background, two
    * levels deep. Combo boxes at the second level keep their own background, and deeper
    * descendants are not visited.
    */
   public static void configure(JFileChooser filechooser, Color background)
   {
      Component[] components = filechooser.getComponents();
      for (Component component : components)
      {
         component.setBackground(background);
         if (component instanceof Container)
         {
            Component[] subComponents = ((Container) component).getComponents();
            for (Component subComponent : subComponents)
            {
               if (!(subComponent instanceof JComboBox))
               {
                  subComponent.setBackground(background);
               }
            }
         }
      }
   }

   /**
    * The image attribute and the gradient attribute are independent, so both may be applied. A
    * gradient needs exactly six comma-separated values x1,y1,color1,x2,y2,color2, read with
    * Float.valueOf and Color.decode. For example, 0,0,#87D37C,1000,0,#26A65B runs from x 0 to x
    * 1000 at constant y.
    */
   public static void configureBackgroundImagePanel(BackgroundImagePanel widgetGrid, CfgNode node)
   {
      if (node.hasAttribute("backgroundImage"))
      {
         widgetGrid.setImage(ResourceLoader.getInstance().loadImage(node.getAttribute("backgroundImage")));
         widgetGrid.setStyle(1);
         widgetGrid.setImageAlignmentX(0f);
      }

      if (node.hasAttribute("backgroundGradient"))
      {
         String gradient = node.getAttribute("backgroundGradient");
         // Any other count, such as five values, is rejected in the else branch. Any parse error
         // inside the try block is rethrown with the offending node and the usage text.
         String[] split = gradient.split(",");
         if (split.length == 6)
         {
            try
            {
               widgetGrid.setPaint(new GradientPaint(Float.valueOf(split[0]), Float.valueOf(split[1]), Color.decode(split[2]), Float.valueOf(split[3]), Float.valueOf(split[4]), Color.decode(split[5])));
            }
            catch(Throwable e)
            {
               throw new CfgRuntimeException(node, e.getMessage() + ":Invalid backgroundGradient " + gradient + ". Usage: x,y,color,x,y,color2 example 0,0,#87D37C,1000,0,#26A65B");
            }
         }
         else
         {
            throw new CfgRuntimeException(node, "Invalid backgroundGradient " + gradient + ". Usage: x,y,color,x,y,color2 example 0,0,#87D37C,1000,0,#26A65B");
         }
      }
   }

   /**
    * Looks the category up by name and reads its theme-dark boolean through the GUI settings for
    * this context and locale.
    */
   public static boolean isDarkTheme(IGuiContext context, ILocal local, String categoryName)
   {
      ICategory category = context.getManager().getCategory(categoryName);
      ISetting setting = context.getManager().toSetting(category, "theme-dark");
      boolean darkTheme = GuiGetter.getBoolean(context, local, setting);
      return darkTheme;
   }

   /**
    * Stores the flag as the dark-theme client property, so later code can ask the component
    * through isDarkTheme(JComponent) without needing the context.
    */
   public static boolean checkAndSetDarkTheme(JComponent component, IGuiContext context, ILocal local, String categoryName)
   {
      boolean darkTheme = isDarkTheme(context, local, categoryName);
      component.putClientProperty("dark-theme", darkTheme);
      return darkTheme;
   }

   /**
    * Components that never passed through checkAndSetDarkTheme lack the property. They are logged
    * with a warning and treated as not dark.
    */
   public static boolean isDarkTheme(JComponent component)
   {
      Object darkThemeProperty = component.getClientProperty("dark-theme");
      if (darkThemeProperty instanceof Boolean)
      {
         return ((Boolean) darkThemeProperty).booleanValue();
      }
      else
      {
         log.warn("##########################################################################");
         log.warn("missing dark-theme property ::: " + component);
         log.warn("##########################################################################");
         return false;
      }
   }

   public static class TabbedComponentFactory
   {
      private TabbedComponentFactory()
      {
      }
      
      /**
       * Styles any component with the tabbed category.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("tabbed"));
      }
      
      /**
       * Sets the jgoodies.embeddedTabs and jgoodies.noContentBorder client properties, which are
       * read by JGoodies look and feels, and returns the same pane.
       */
      private JTabbedPane decorate(JTabbedPane tabbedPane, boolean embedTabs, boolean removeContentBorder)
      {
         tabbedPane.putClientProperty("jgoodies.embeddedTabs", embedTabs);
         tabbedPane.putClientProperty("jgoodies.noContentBorder", removeContentBorder);
         return tabbedPane;
      }

      /**
       * The custom UI is installed before styling. The bold font is derived after configure, so it
       * builds on the category font instead of being replaced by it. Tabs are not embedded, and
       * the content border is removed.
       */
      public ECSTabbedPane create(IGuiContext context, ILocal local, boolean viewContainer)
      {
         ECSTabbedPane tabbedPane = new ECSTabbedPane();
         tabbedPane.setUI(new ECSFixedTabbedPaneUI(context, local, viewContainer));
         configure(tabbedPane, context, local);
         tabbedPane.setFont(tabbedPane.getFont().deriveFont(Font.BOLD));
         decorate(tabbedPane, false, true);
         return tabbedPane;
      }

      /**
       * Styles the pane through configureJide, then installs a GradientColorProvider built from
       * the selected top and bottom colors and the unselected foreground.
       */
      public JideTabbedPane createJide(IGuiContext context, ILocal local, final Color selectectedTabTopBackground, final Color selectedTabBottomBackground, Color unselectedTabBackground, Color unselectedTabForeground)
      {
         JideTabbedPane tabbedPane = new JideTabbedPane();
         configureJide(tabbedPane, context, local, false, true);
         decorate(tabbedPane, false, true);
         tabbedPane.setTabColorProvider(new GradientColorProvider(tabbedPane, selectectedTabTopBackground, selectedTabBottomBackground, unselectedTabForeground));
         return tabbedPane;
      }

      /**
       * Plain JTabbedPane, styled with the tabbed category and decorated as the caller chooses.
       */
      public JTabbedPane create(IGuiContext context, ILocal local, boolean embedTabs, boolean removeContentBorder)
      {
         JTabbedPane tabbedPane = new JTabbedPane();
         configure(tabbedPane, context, local);
         decorate(tabbedPane, embedTabs, removeContentBorder);
         return tabbedPane;
      }

      /**
       * Unlike configure, sets only background and font from the tabbed category and does not set
       * foreground or the dark-theme property. It then applies GuiSettings.configureTab before the
       * fixed JIDE options below, so those options win for any property both touch.
       */
      public JideTabbedPane configureJide(JideTabbedPane tabbedPane, IGuiContext context, ILocal local, boolean embedTabs, boolean removeContentBorder)
      {
         ICategory category = context.getManager().getCategory("tabbed");
         IGuiManager manager = context.getManager();
         ComponentFactory.configureConfigurable(tabbedPane, context.getManager(), context, local, category);
         tabbedPane.setBackground(GuiGetter.getColor(context, local, manager.toSetting(category, "background")));
         ComponentFactory.configureFont(tabbedPane, manager, context, local, category);
         decorate(tabbedPane, embedTabs, removeContentBorder);


         // Runs after the category styling and before the hard-coded JIDE options that follow.
         GuiSettings.configureTab(tabbedPane);

         // JIDE TABBEDPANE
         tabbedPane.setUseDefaultShowCloseButtonOnTab(false);     // don't use the default close button setting
         tabbedPane.setShowCloseButton(false);                   // hide the close button
         tabbedPane.setUseDefaultShowIconsOnTab(false);           // don't use the default icon setting
         tabbedPane.setShowIconsOnTab(true);                     // show the icons
         tabbedPane.setHideOneTab(false);                         // don't hide one tab
         tabbedPane.setTabResizeMode(4);
         tabbedPane.setTabEditingAllowed(false);                  // disallow editing

         return tabbedPane;
      }
   }

   public static final LabelComponentFactory LABEL = new LabelComponentFactory();
   
   public static class LabelComponentFactory
   {
      private LabelComponentFactory()
      {
      }

      /**
       * Styles any component with the label category.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("label"));
      }
      
      /**
       * Every label overload ends in the four-argument create, so every label is styled with the
       * label category.
       */
      public JLabel create(IGuiContext context, ILocal local)
      {
         return create(context, local, (String) null, (Icon) null);
      }

      public JLabel create(IGuiContext context, ILocal local, String title)
      {
         return create(context, local, title, null);
      }

      public JLabel create(IGuiContext context, ILocal local, Icon icon)
      {
         return create(context, local, null, icon);
      }


      /**
       * A null title or icon leaves the JLabel default of empty text or no icon. Styling runs
       * last, after text and icon are in place.
       */
      public JLabel create(IGuiContext context, ILocal local, String title, Icon icon)
      {
         JLabel component = new JLabel();
         if (title != null)
         {
            component.setText(title);
         }
         if (icon != null)
         {
            component.setIcon(icon);
         }
         return (JLabel) configure(component, context, local);
      }

      /**
       * alignment is a SwingConstants horizontal value and is applied after styling.
       */
      public JLabel create(IGuiContext context, ILocal local, String title, Icon icon, int alignment)
      {
         JLabel component = create(context, local, title, icon);
         component.setHorizontalAlignment(alignment);
         return component;
      }

      /**
       * Creates the label first so that isDarkTheme(label) finds the dark-theme property set by
       * configure. The icon font is derived from the label's own font. The label is visible only
       * for required attribute types.
       */
      public JLabel createRequiredIcon(IGuiContext context, ILocal local, AttributeType attrType)
      {
         JLabel label = create(context, local, (String) null, (Icon) null);
         Font font = label.getFont();
         ImageIcon requiredIcon = ComponentFactory.getRequiredIcon(font.deriveFont(font.getSize() - 2), isDarkTheme(label));
         label.setIcon(requiredIcon);
         label.setVisible(attrType.isRequired());
         return label;
      }

      /**
       * Uses the caller's font and theme flag instead of reading them from a freshly styled label;
       * visibility again follows isRequired.
       */
      public JLabel createRequiredIcon(IGuiContext context, ILocal local, AttributeType attrType, Font font, boolean darkTheme)
      {
         JLabel label = create(context, local, (String) null, ComponentFactory.getRequiredIcon(font, darkTheme));
         label.setVisible(attrType.isRequired());
         return label;

      }
   }

   public static final PanelComponentFactory PANEL = new PanelComponentFactory();
   
   public static class PanelComponentFactory
   {
      private PanelComponentFactory()
      {
      }

      /**
       * Styles any component with the panel category.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("panel"));
      }
      
      /**
       * The scroll pane and its viewport take the scrollpane category, and both bars take the
       * scrollbar category; then the custom scrollbar UI is installed. With configureContent set,
       * the viewport and its first child are restyled with the content category, which replaces
       * the viewport's scrollpane colors. An empty or missing viewport is skipped.
       */
      public JScrollPane configure(JScrollPane component, IGuiContext context, ILocal local, boolean configureContent, String contentCategory)
      {
         IGuiManager manager = context.getManager();
         JViewport viewport = component.getViewport();
         ICategory scrollbar = manager.getCategory("scrollbar");
         ICategory scrollpane = manager.getCategory("scrollpane");
         ComponentFactory.configureColorsAndFont(component, context, local, scrollpane);
         ComponentFactory.configureColors(viewport,  manager, context, local, scrollpane);
         ComponentFactory.configureColors(component.getHorizontalScrollBar(),  manager, context, local, scrollbar);
         ComponentFactory.configureColors(component.getVerticalScrollBar(),  manager, context, local, scrollbar);
         ComponentFactory.setECSScrollbarUI(component, context, local);
         if (configureContent)
         {
         	if (viewport != null && viewport.getComponentCount() != 0)
            {
               Component content = viewport.getComponent(0);
               // An explicit contentCategory wins; otherwise the category is picked from the
               // content's type.
               ICategory category = getCategory(manager, content, contentCategory);
               ComponentFactory.configureColors(viewport, manager, context, local, category);
               ComponentFactory.configureColors(content, manager, context, local, category);
            }
         }
         return component;
      }
      
      public JPanel create(IGuiContext context, ILocal local)
      {
         return create(context, local, null);
      }

      /**
       * A null layout keeps JPanel's default layout manager.
       */
      public JPanel create(IGuiContext context, ILocal local, LayoutManager layout)
      {
         JPanel component = layout == null ? new JPanel() : new JPanel(layout);

         return (JPanel) ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("panel"));
      }

      /**
       * A null content yields an empty scroll pane. Otherwise the content is wrapped and then
       * styled through configure with configureContent on.
       */
      public JScrollPane createScrollPane(IGuiContext context, ILocal local, Component content)
      {
         JScrollPane component = content == null ? new JScrollPane() : new JScrollPane(content);

         return configure(component, context, local);
      }
      
      /**
       * The pane and its viewport are made transparent and borderless before configure. The colors
       * configure sets on them are not filled in by the standard UI delegates because the
       * components are not opaque. The content itself is still styled with its chosen category.
       */
      public SimpleScrollPane createSimpleScrollPane(IGuiContext context, ILocal local, Component content)
      {
         SimpleScrollPane component = new SimpleScrollPane(content);
         component.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         component.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
         component.setScrollOnRollover(true);
         component.setBorder(BorderFactory.createEmptyBorder());
         component.setOpaque(false);
         component.getViewport().setOpaque(false);
         return (SimpleScrollPane) configure(component, context, local);
      }
      
      /**
       * Shorthand that also styles the content, choosing its category from the content's type.
       */
      public JScrollPane configure(JScrollPane component, IGuiContext context, ILocal local)
      {
         return configure(component, context, local, true, null);
      }
      
      /**
       * Shorthand that also styles the content, using the named category for it.
       */
      public JScrollPane configure(JScrollPane component, IGuiContext context, ILocal local, String category)
      {
         return configure(component, context, local, true, category);
      }
      
      /**
       * Fills the upper-right corner beside the column header with a borderless panel in
       * tableheader colors, so the gap above the vertical scrollbar matches the header.
       */
      public void addTableCorner(JScrollPane component, IGuiContext context, ILocal local)
      {
         JPanel corner = new JPanel();
         ComponentFactory.configureColorsAndFont(corner, context, local, context.getManager().getCategory("tableheader"));
         corner.setBorder(BorderFactory.createEmptyBorder());
         component.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner);
      }
      
      /**
       * The anonymous subclass calls the listener after each updateUI, that is, each time the UI
       * delegate is replaced. This lets callers reapply settings that a look-and-feel change would
       * reset. A null listener is allowed.
       */
      public CollapsiblePane createCollapsible(IGuiContext context, ILocal local, final IUiUpdateListener uiUpdateListener)
      {
         CollapsiblePane pane = new CollapsiblePane()
         {
            @Override
            public void updateUI()
            {
               super.updateUI();
               if (uiUpdateListener != null)
               {
                  uiUpdateListener.uiUpdated(this);
               }
            }
         };
         configure(pane, context, local);
         configureTitleBar(pane, context, local);
         return pane;
      }
      
      /**
       * Only the pane background is set, from the collapsible-background setting.
       */
      public void configureTitleBar(CollapsiblePane pane, IGuiContext context, ILocal local)
      {
         pane.setBackground(GuiGetter.getColor(context, local, "collapsible-background"));
      }
      
      public JScrollPane createScrollPane(IGuiContext context, ILocal local, Component content, boolean configureContent, String categoryName)
      {
         JScrollPane component = content == null ? new JScrollPane() : new JScrollPane(content);
         return configure(component, context, local, configureContent, categoryName);
      }

      /**
       * The divider is styled only when the UI is a BasicSplitPaneUI or a subclass of it. Its
       * border flag value 3 equals what getSides returns for north plus south.
       */
      public JSplitPane createSplitPane(IGuiContext context, ILocal local, int orientation, Component c1, Component c2)
      {
         JSplitPane component = new JSplitPane(orientation, c1, c2);
         SplitPaneUI splitUI = component.getUI();
         if (splitUI instanceof BasicSplitPaneUI)
         {
            BasicSplitPaneDivider div = ((BasicSplitPaneUI)splitUI).getDivider();
            div.setBackground(GuiGetter.getColor(context, local, "splitpane-dividerbackground"));
            div.setBorder(new PartialLineBorder(Color.lightGray.darker(), 1, 3));
         }
         
         return (JSplitPane) ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("splitpane"));
      }

      /**
       * Variant without the UI listener; it uses the panel category like the other collapsible
       * variant.
       */
      public CollapsiblePane createCollapsible(IGuiContext context, ILocal local)
      {
         CollapsiblePane component = new CollapsiblePane();
         ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("panel"));
         configureTitleBar(component, context, local);
         return component;
      }

      /**
       * Toolbars use the view category, not the panel category.
       */
      public JToolBar createToolbar(IGuiContext context, ILocal local)
      {
         return (JToolBar) ComponentFactory.configureColorsAndFont(new JToolBar(), context, local, context.getManager().getCategory("view"));
      }

      /**
       * An explicit category name wins. Otherwise input-like content (table, tree, list or text
       * area) gets input, and everything else gets view. For example, a JTable with a null name
       * maps to input, and a JPanel maps to view.
       */
      private ICategory getCategory(IGuiManager manager, Component c, String defaultCategory)
      {
         if (defaultCategory != null)
         {
            return manager.getCategory(defaultCategory);
         }
         else if (c instanceof JTable || c instanceof JTree || c instanceof JList || c instanceof JTextArea)
         {
            return manager.getCategory("input");					
         }
         else
         {
            return manager.getCategory("view");
         }	
      }
   }

   /**
    * Delegates with a null context, which makes the next method fall back to the application's
    * context and locale.
    */
   public static void setECSScrollbarUI(JScrollPane component)
   {
      setECSScrollbarUI(component, null, null);
   }

   /**
    * If no context is available, even from Application, default ECSScrollBarUI instances are
    * installed and no settings are read. Otherwise every bar gets its own configured UI instance.
    * A null bar is skipped.
    */
   public static void setECSScrollbarUI(JScrollPane component, IGuiContext context, ILocal local)
   {
      if (context == null)
      {
         context = Application.getContext();
         local = Application.getLocal();
      }
      JScrollBar verticalScrollBar = component.getVerticalScrollBar();
      JScrollBar horizontalScrollBar = component.getHorizontalScrollBar();
      if (context == null)
      {
         if (verticalScrollBar != null)
         {
            verticalScrollBar.setUI(new ECSScrollBarUI());
         }
         if (horizontalScrollBar != null)
         {
            horizontalScrollBar.setUI(new ECSScrollBarUI());
         }
         return;
      }
      boolean showButtons = GuiGetter.getBoolean(context, local, "scrollbar-show-buttons", false);
      int size = GuiGetter.getInt(context, local, "scrollbar-size", 10);
      // The bar is never thinner than the default font size: a configured 10 with a 14-point
      // default font gives 14, and 16 with a 12-point font stays 16.
      size = Math.max(size, Application.instance().getGuiManager().getDefaultFont().getSize());
      Color thumb = GuiGetter.getColor(context, local, "scrollbar-thumb");
      Color thumbHighlight = GuiGetter.getColor(context, local, "scrollbar-thumb-highlight");
      Color highlight1 = GuiGetter.getColor(context, local, "scrollbar-highlight-gradient-1");
      Color highlight2 = GuiGetter.getColor(context, local, "scrollbar-highlight-gradient-2");
      Color highlight3 = GuiGetter.getColor(context, local, "scrollbar-highlight-gradient-3");
      Color highlight4 = GuiGetter.getColor(context, local, "scrollbar-highlight-gradient-4");
      Color background = GuiGetter.getColor(context, local, "scrollbar-background");
      if (verticalScrollBar != null)
      {
         verticalScrollBar.setBackground(background);
         verticalScrollBar.setUI(new ECSScrollBarUI(showButtons, size, thumb, thumbHighlight, highlight1, highlight2, highlight3, highlight4, Color.LIGHT_GRAY.brighter()));
      }
      if (horizontalScrollBar != null)
      {
         horizontalScrollBar.setBackground(background);
         horizontalScrollBar.setUI(new ECSScrollBarUI(showButtons, size, thumb, thumbHighlight, highlight1, highlight2, highlight3, highlight4, Color.LIGHT_GRAY.brighter()));
      }
   }

   public static final ButtonComponentFactory BUTTON = new ButtonComponentFactory();

   public static class ButtonComponentFactory
   {
      private ButtonComponentFactory()
      {
      }
      
      /**
       * Styles any component with the button category.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("button"));
      }

      /**
       * The action is set after the UI, so the button takes its name, icon and enabled state from
       * the action. The ECSButtonUI installed by create(context, local, null, null) is replaced by
       * a new instance here.
       */
      public JButton create(IGuiContext context, ILocal local, Action action)
      {
         JButton component = create(context, local, null, null);
         component.setUI(new ECSButtonUI(context, local));
         component.setAction(action);
         return component;
      }

      /**
       * Null name or icon leaves the button default; the ECS UI is installed before the button
       * category styling is applied.
       */
      public JButton create(IGuiContext context, ILocal local, String name, Icon icon)
      {
         JButton component = new JButton();
         if (name != null)
         {
            component.setText(name);
         }
         if (icon != null)
         {
            component.setIcon(icon);
         }
         component.setUI(new ECSButtonUI(context, local));
         return (JButton) ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("button"));
      }
      
      public JButton create(IGuiContext context, ILocal local)
      {
         return create(context, local, null, null);
      }

      /**
       * Only when a checkbox-background setting exists is that color placed in the iconColor
       * client property for ExtMetalCheckBoxUI, and the box made transparent. A non-editable box
       * is disabled, and its border is never painted.
       */
      public JCheckBox createCheckBox(IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         JCheckBox component = new JCheckBox();
         Color background = GuiGetter.getColor(context, local, "checkbox-background", null);
         if (background != null)
         {
            component.setUI(new ExtMetalCheckBoxUI());
            component.putClientProperty("iconColor", background);
            component.setOpaque(false);
         }
         
         component.setEnabled(isEditable);
         ComponentFactory.setToolTip(tooltipText, component);
         component.setBorderPainted(false);
         return (JCheckBox) ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("checkbox"));
      }
   }

   public static final ListComponentFactory LIST = new ListComponentFactory();
   
   public static class ListComponentFactory
   {
      private ListComponentFactory()
      {
      }
      
      /**
       * Styles any component with the list category.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("list"));
      }
      
      public JList create(IGuiContext context, ILocal local)
      {
         return (JList<?>) configure(new JList<>(), context, local);
      }
      
      /**
       * Reads the row count from the new list's model and caps the visible row count at five. A
       * non-editable list is disabled.
       */
      public JList create(IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         JList list = new JList<>();
         
         configure(list, context, local);
         
         int numberOfRows = list.getModel().getSize();
         list.setVisibleRowCount(Math.min(numberOfRows, 5));
         list.setEnabled(isEditable);
         ComponentFactory.setToolTip(tooltipText, list);

         return list;
      }
      
      /**
       * Delegates unchanged to createCheckBoxList.
       */
      public CheckBoxList createCheckoxList(IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         return createCheckBoxList(context, local, tooltipText, isEditable);
      }
      
      /**
       * Cell renderer whose check box uses the checkbox font and an ECSCheckBoxUI with additional
       * width. The check box is opaque but has content-area filling turned off.
       */
      private static class CheckBoxListCellRendererExt extends CheckBoxListCellRenderer
      {
       
         /**
          * Wraps an existing cell renderer, then adjusts the inherited _checkBox.
          */
         public CheckBoxListCellRendererExt(ListCellRenderer listCellRenderer, IGuiContext context, ILocal local)
         {
            super(listCellRenderer);
            adjustCheckBox(context, local);
         }
         
         private void adjustCheckBox(IGuiContext context, ILocal local)
         {
            ComponentFactory.configureFont(_checkBox, context.getManager(), context, local, context.getManager().getCategory("checkbox"));
            ECSCheckBoxUI ui = new ECSCheckBoxUI(context, local);
            ui.setAdditionalWidth(true);
            _checkBox.setUI(ui);
            _checkBox.setOpaque(true);
            _checkBox.setContentAreaFilled(false);
         }
         
         public CheckBoxListCellRendererExt(IGuiContext context, ILocal local)
         {
            adjustCheckBox(context, local);
         }
         
         @Override
         protected void customizeDefaultCellRenderer(final Object value)
         {
            super.customizeDefaultCellRenderer(value);
         }
         
         protected Insets getCheckBoxInsets()
         {
            return _checkBox.getInsets();
         }
      }
      
      /**
       * Check box list whose clickable check area reaches hotspot pixels in from the leading edge
       * of each cell.
       */
      private static class CheckBoxListExt extends CheckBoxList
      {
         /**
          * Width of the clickable check area, fixed at construction from the renderer size and the
          * checkbox font.
          */
         private final int hotspot;
         
         /**
          * The renderer is replaced after the superclass constructor has run. hotspot is the
          * renderer's preferred width minus a fifth of the checkbox font height, but never less
          * than its preferred height. For example, width 30, height 20 and font height 15 give
          * offset 3 and max(27, 20) = 27.
          */
         public CheckBoxListExt(IGuiContext context, ILocal local)
         {
            _listCellRenderer = new CheckBoxListCellRendererExt(context, local);
            int fontHeight = GuiTools.getFontHeight(GuiGetter.getFont(context, local, "checkbox-font"));
            int offset = fontHeight / 5;
            hotspot = Math.max(_listCellRenderer.getPreferredSize().width - offset, _listCellRenderer.getPreferredSize().height);
         }
         
         @Override
         protected Handler createHandler()
         {
            // Only the check-area test changes; all other mouse handling comes from the superclass
            // handler.
            return new Handler(this)
            {
               @Override
               protected boolean clicksInCheckBox(MouseEvent mouseEvent)
               {
                  // locationToIndex returns the closest row, or -1 for an empty list, where
                  // getCellBounds yields null and the click does not count as a check box click.
                  // Left-to-right lists test x < cell.x + hotspot; right-to-left lists test x >
                  // right edge - hotspot.
                  int index = _list.locationToIndex(mouseEvent.getPoint());
                  Rectangle rect = _list.getCellBounds(index, index);
                  return (rect != null && (_list.getComponentOrientation().isLeftToRight() ? (mouseEvent.getX() < rect.x + hotspot) : (mouseEvent.getX() > rect.x + rect.width - hotspot)));
               }
            };
         }
      }

      /**
       * Same setup as the plain list create, but it builds a CheckBoxListExt with the widened
       * check area.
       */
      public CheckBoxList createCheckBoxList(IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         CheckBoxList list = new CheckBoxListExt(context, local);
         
         configure(list, context, local);
         
         int numberOfRows = list.getModel().getSize();
         list.setVisibleRowCount(Math.min(numberOfRows, 5));
         list.setEnabled(isEditable);
         ComponentFactory.setToolTip(tooltipText, list);

         return list;
      }
   }

   public static final TextComponentFactory TEXT = new TextComponentFactory();

   public static class TextComponentFactory
   {
      private TextComponentFactory()
      {
      }
      
      /**
       * Styles any component with the text category.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("text"));
      }
      
      public JTextField create(IGuiContext context, ILocal local, int columns)
      {
         return (JTextField) configure(new JTextField(columns), context, local);
      }

      public JTextField create(IGuiContext context, ILocal local, String text)
      {
         return (JTextField) configure(new JTextField(text), context, local);
      }

      /**
       * Uses five columns, with no maximum length and no parameter provider.
       */
      public HistoryJText createWithHistory(IGuiContext context, ILocal local, AttributeKey key, String historyContext, String historyLanguage)
      {
         return (HistoryJText) configure(new HistoryJText(key, 5/* columns */, historyContext, historyLanguage), context, local);
      }

      /**
       * Passes -1 as maxLength, which is then forwarded with a null parameter provider.
       */
      public HistoryJText createWithHistory(IGuiContext context, ILocal local, int columns, AttributeKey key, String historyContext, String historyLanguage)
      {
         return createWithHistory(context, local, columns, key, historyContext, historyLanguage, -1);
      }

      public HistoryJText createWithHistory(IGuiContext context, ILocal local, int columns, AttributeKey key, String historyContext, String historyLanguage, int maxLength)
      {
         return (HistoryJText) configure(new HistoryJText(key, columns, historyContext, historyLanguage, maxLength, null), context, local);
      }
      
      public HistoryJText createWithHistory(IGuiContext context, ILocal local, int columns, AttributeKey key, String historyContext, String historyLanguage, int maxLength, IParameterProvider attributeParameter)
      {
         return (HistoryJText) configure(new HistoryJText(key, columns, historyContext, historyLanguage, maxLength, attributeParameter), context, local);
      }

      /**
       * Password fields use the same text category as plain text fields.
       */
      public JPasswordField createPassword(IGuiContext context, ILocal local)
      {
         return (JPasswordField) configure(new JPasswordField(), context, local);
      }

      public JTextArea createArea(IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         return configureArea(new JTextArea(), context, local, tooltipText, isEditable);
      }

      public HelpSupportingTextArea createAreaWithFieldHelp(IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         HelpSupportingTextArea textArea = new HelpSupportingTextArea();
         configureArea(textArea, context, local, tooltipText, isEditable);
         return textArea;
      }
      
      /**
       * Lines do not wrap, but the word-wrap style is already set, so turning on line wrap alone
       * breaks at word boundaries. Editability follows the flag, the tooltip is cleaned, and the
       * row count is capped at five.
       */
      public JTextArea configureArea(JTextArea component, IGuiContext context, ILocal local, String tooltipText, boolean isEditable)
      {
         component.setLineWrap(false);
         component.setWrapStyleWord(true);
         component.setEditable(isEditable);
         configure(component, context, local);
         ComponentFactory.setToolTip(tooltipText, component);
         component.setRows(Math.min(component.getRows(), 5));
         return component;
      }
   }

   public static final TableComponentFactory TABLE = new TableComponentFactory();
   
   public static class TableComponentFactory
   {
      private TableComponentFactory()
      {
      }
      
      /**
       * The table body and its header are styled separately: the table category for the component
       * and tableheader for the JTableHeader.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("table"));
         
         if (component instanceof JTable)
         {
            JTable table = (JTable)component;
            ComponentFactory.configureColorsAndFont(table.getTableHeader(), context, local, context.getManager().getCategory("tableheader"));
         }

         return component;
      }
      
      /**
       * Sets a viewport width of 100 and 16 pixels per row, for up to five rows: 3 rows give a
       * height of 48, and 8 rows give 80. A non-editable table is disabled.
       */
      public void decorate(JTable table, String tooltipText, boolean isEditable)
      {
         int numberOfRows = table.getModel().getRowCount();
         table.setPreferredScrollableViewportSize(new Dimension(100, 16 * Math.min(5, numberOfRows)));
         table.setEnabled(isEditable);
         ComponentFactory.setToolTip(tooltipText, table);
      }
      
      public JTable create(IGuiContext context, ILocal local)
      {
         JTable table = new JTable();
         configure(table, context, local);
         return table;
      }

      public JTable create(IGuiContext context, ILocal local, TableModel model)
      {
         JTable table = new JTable(model);
         configure(table, context, local);
         return table;
      }

      public JTable create(IGuiContext context, ILocal local, Object[][] rowData, Object[] columnNames)
      {
         JTable table = new JTable(rowData, columnNames);
         configure(table, context, local);
         return table;
      }

      /**
       * The model is set after construction, and styling comes last so that it also reaches the
       * sortable table's header.
       */
      public JTable createSortable(IGuiContext context, ILocal local, TableModel model)
      {
         JTable table = new SortableTable();
         table.setModel(model);
         configure(table, context, local);
         return table;
      }

      public JTable createSortable(IGuiContext context, ILocal local, Object[][] rowData, Object[] columnNames)
      {
         JTable table = new SortableTable(rowData, columnNames);
         configure(table, context, local);
         return table;
      }
   }

   public static final MenuComponentFactory MENU = new MenuComponentFactory();
   
   public static class MenuComponentFactory
   {
      private MenuComponentFactory()
      {
      }
      
      /**
       * Entries missing from the category come back as null, which the walk treats as leaving that
       * property unchanged.
       */
      public void configureRecursive(Component component, IGuiContext context, ILocal local, String categoryName)
      {
         ICategory category = context.getManager().getCategory(categoryName);
         configureRecursive(component, 
               getColor(context, local, category, "background"), 
               getColor(context, local, category, "foreground"), 
               getColor(context, local, category, "disabledforeground"), 
               getFont(context, local, category, "font"));
      }

      private static Color getColor(IGuiContext context, ILocal local, ICategory category, String entry)
      {
         return GuiGetter.getColor(context, local, context.getManager().toSetting(category, entry), null);
      }

      private static Font getFont(IGuiContext context, ILocal local, ICategory category, String entry)
      {
         return GuiGetter.getFont(context, local, context.getManager().toSetting(category, entry), null);
      }

      /**
       * A JMenu gets plain variants of the colors through GuiTools.getPlainColor; then the walk
       * continues into its popup menu instead of the menu's own children. Popup separators get an
       * empty border. Direct separator children are replaced in place by a JSeparator and are not
       * visited themselves.
       */
      private void configureRecursive(Component parent, Color background, Color foreground, Color disabledForeground, Font font)
      {
         log.debug(parent);
         if (!(parent instanceof JComponent))
         {
            return; // abort
         }
         JComponent component = (JComponent) parent;
         if (component instanceof JMenu)
         {
            if (background != null)
            {
               component.setBackground(GuiTools.getPlainColor(background));
            }
            if (foreground != null)
            {
               component.setForeground(GuiTools.getPlainColor(foreground));
            }

            if (font != null)
            {
               component.setFont(font);
            }

            // Menu items live in the popup menu, so from here on the popup is the node being
            // styled and walked.
            component = ((JMenu) component).getPopupMenu();
         }


         // The disabled color reaches only components implementing IConfigurableComponent.
         if (disabledForeground != null)
         {
            if (component instanceof IConfigurableComponent)
            {
               ((IConfigurableComponent) component).setDisabledTextColor(disabledForeground);
            }
         }

         if (component instanceof JPopupMenu.Separator)
         {
            component.setBorder(BorderFactory.createEmptyBorder());
         }
         
         // For a JMenu these now apply to its popup, using the unmodified colors rather than their
         // plain variants.
         if (background != null)
         {
            component.setBackground(background);
         }
         if (foreground != null)
         {
            component.setForeground(foreground);
         }

         if (font != null)
         {
            component.setFont(font);
         }

         // getComponents returns a copy, so replacing a child below keeps the index valid, and
         // remove followed by add at i keeps the child order.
         Component[] children = component.getComponents();
         for (int i = 0; i < children.length; i++)
         {
            Component child = children[i];
            if (child instanceof JPopupMenu.Separator)
            {
               component.remove(i);
               JSeparator separator = new JSeparator();
               component.add(separator, i);
            }
            else
            {
               configureRecursive(child, background, foreground, disabledForeground, font);
            }
         }
      }

      /**
       * Styles the menu with the menubar category, then flattens font and colors with the plain
       * helpers and gives the popup the shared line border.
       */
      public JMenu configureForDesktop(JMenu menu, IGuiContext context, ILocal local)
      {
         configureForDesktop((JComponent) menu, context, local);
         menu.setFont(GuiTools.getPlainFont(menu.getFont()));
         menu.setBackground(GuiTools.getPlainColor(menu.getBackground()));
         menu.setForeground(GuiTools.getPlainColor(menu.getForeground()));
         menu.getPopupMenu().setBorder(ComponentFactory.MENU.createBorder());
         return menu;
      }

      public JComponent configureForDesktop(JComponent component, IGuiContext context, ILocal local)
      {
         // Desktop menus, menu bars and menu items share the menubar category.
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("menubar"));
      }

      public JComponent configureForContext(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("contextmenu"));
      }

      public JComponent configureForViewMenu(JComponent component, IGuiContext context, ILocal local)
      {
         return ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("view"));
      }

      /**
       * The mnemonic argument is a translation key. Its translation must be exactly one character
       * and is uppercased, so "f" sets F. A null mnemonic leaves the menu without one.
       */
      public JMenu createDesktopMenu(IGuiContext context, ILocal local, Icon icon, String name, String mnemonic)
      {
         JMenu menu = configureForDesktop(new JMenu(name), context, local);
         if (icon != null)
         {
            menu.setIcon(icon);
         }
         if (mnemonic == null)
         {
            return menu;
         }
         mnemonic = Translations.get(mnemonic);
         // Any other length, including empty, throws.
         if (mnemonic.length() != 1)
         {
            throw new CfgRuntimeException("mnemonic needs to be a on character key");
         }

         menu.setMnemonic(Character.toUpperCase(mnemonic.charAt(0)));

         return menu;
      }

      public JMenuBar createDesktopMenuBar(IGuiContext context, ILocal local)
      {
         JMenuBar menuBar = new JMenuBar();
         configureForDesktop(menuBar, context, local);
         // Clears the border after styling, so the bar has none.
         menuBar.setBorder(null);
         return menuBar;
      }

      public HtmlAbleMenuItem createDesktopMenuItem(IGuiContext context, ILocal local, Action action)
      {
         // The item's second argument is the negated show-tooltip-in-desktop-menu setting, which
         // defaults to true; context and view items pass false instead.
         return (HtmlAbleMenuItem) configureForDesktop(new HtmlAbleMenuItem(action, !Application.instance().getBooleanSetting("show-tooltip-in-desktop-menu", true)), context, local);
      }

      /**
       * The left inset is 24 when contextmenu-separator-icongap is true and 0 otherwise. Like the
       * context separator, this desktop separator reads the contextmenu colors.
       */
      public JComponent createDesktopMenuSeparator(IGuiContext context, ILocal local)
      {
         boolean iconGap = GuiGetter.getBoolean(context, local, "contextmenu-separator-icongap");
         SeparatorPanel separatorPanel = new SeparatorPanel(new Insets(0, iconGap ? 24 : 0, 0, 0), 20, false);
         separatorPanel.setBackground(GuiGetter.getColor(context, local, "contextmenu-background"));
         separatorPanel.setForeground(GuiGetter.getColor(context, local, "contextmenu-separatorforeground"));
         return separatorPanel;
      }

      /**
       * Applies the contextmenu styling and a line border on the popup, then plain font and
       * colors. The icon is set only when one is given.
       */
      public JMenu createContextMenu(IGuiContext context, ILocal local, Icon icon, String name)
      {
         JMenu menu = new JMenu(name);
         configureForContext(menu, context, local);
         menu.getPopupMenu().setBorder(ComponentFactory.MENU.createBorder());
         if (icon != null)
         {
            menu.setIcon(icon);
         }

         menu.setFont(GuiTools.getPlainFont(menu.getFont()));
         menu.setBackground(GuiTools.getPlainColor(menu.getBackground()));
         menu.setForeground(GuiTools.getPlainColor(menu.getForeground()));

         return menu;
      }


      /**
       * Same steps as createContextMenu, applied directly to a stand-alone popup menu.
       */
      public JPopupMenu createPopupMenu(IGuiContext context, ILocal local, String name)
      {
         JPopupMenu menu = new JPopupMenu(name);
         configureForContext(menu, context, local);
         menu.setBorder(ComponentFactory.MENU.createBorder());
         menu.setFont(GuiTools.getPlainFont(menu.getFont()));
         menu.setBackground(GuiTools.getPlainColor(menu.getBackground()));
         menu.setForeground(GuiTools.getPlainColor(menu.getForeground()));
         return menu;
      }

      public HtmlAbleMenuItem createContextMenuItem(IGuiContext context, ILocal local, Action action)
      {
         return (HtmlAbleMenuItem) configureForContext(new HtmlAbleMenuItem(action, false), context, local);
      }

      /**
       * Title-only context item with no action attached.
       */
      public HtmlAbleMenuItem createContextMenuItem(IGuiContext context, ILocal local, String title)
      {
         return (HtmlAbleMenuItem) configureForContext(new HtmlAbleMenuItem(title), context, local);
      }

      /**
       * View menu items take the view category instead of contextmenu.
       */
      public HtmlAbleMenuItem createViewMenuItem(IGuiContext context, ILocal local, Action action)
      {
         return (HtmlAbleMenuItem) configureForViewMenu(new HtmlAbleMenuItem(action, false), context, local);
      }

      /**
       * Identical to createDesktopMenuSeparator, with the same settings and insets.
       */
      public JComponent createContextMenuSeparator(IGuiContext context, ILocal local)
      {
         boolean iconGap = GuiGetter.getBoolean(context, local, "contextmenu-separator-icongap");
         SeparatorPanel separatorPanel = new SeparatorPanel(new Insets(0, iconGap ? 24 : 0, 0, 0), 20, false);
         separatorPanel.setBackground(GuiGetter.getColor(context, local, "contextmenu-background"));
         separatorPanel.setForeground(GuiGetter.getColor(context, local, "contextmenu-separatorforeground"));
         return separatorPanel;
      }
      
      /**
       * Same border as ComponentFactory.createLineBorder, a single line in darker light gray.
       */
      public Border createBorder()
      {
         return ComponentFactory.createLineBorder();
      }
   }

   public static final ComboBoxComponentFactory COMBO = new ComboBoxComponentFactory();
   
   public static class ComboBoxComponentFactory
   {
      private ComboBoxComponentFactory()
      {
      }
      
      /**
       * An editable combo's editor is a separate text component, so it also receives the combobox
       * colors; editors that are not text components are left alone.
       */
      public JComponent configure(JComponent component, IGuiContext context, ILocal local)
      {
         ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("combobox"));

         if (component instanceof JComboBox)
         {
            JComboBox<?> comboBox = (JComboBox<?>)component;
            Component editorComponent = comboBox.getEditor().getEditorComponent();
            if (editorComponent instanceof JTextComponent)
            {
               JTextComponent textComponent = (JTextComponent) editorComponent;
               ComponentFactory.configureColors(textComponent, context.getManager(), context, local, context.getManager().getCategory("combobox"));
            }
         }

         return component;
      }
      
      /**
       * The component takes the datetime category, but its text editor still takes the combobox
       * colors.
       */
      public JComponent configureDateTime(JComponent component, IGuiContext context, ILocal local)
      {
         ComponentFactory.configureColorsAndFont(component, context, local, context.getManager().getCategory("datetime"));
        
         if (component instanceof JComboBox)
         {
            JComboBox<?> comboBox = (JComboBox<?>)component;
            Component editorComponent = comboBox.getEditor().getEditorComponent();
            if (editorComponent instanceof JTextComponent)
            {
               JTextComponent textComponent = (JTextComponent) editorComponent;
               ComponentFactory.configureColors(textComponent, context.getManager(), context, local, context.getManager().getCategory("combobox"));
            }
         }
         return component;
      }
      
      public JComboBox create(IGuiContext context, ILocal local)
      {
         return (JComboBox<?>) configure(new JComboBox<>(), context, local);
      }

      public DateField createForDate(IGuiContext context, ILocal local)
      {
         return createForDate(context, local, false);
      }
      
      /**
       * The field, its popup button and its editor component are each styled with
       * configureDateTime; the editor component must be a JComponent for the cast.
       */
      public DateField createForDate(IGuiContext context, ILocal local, boolean shortDate)
      {
         DateField dateField = new DateField(shortDate, context, local);
         configureDateTime(dateField, context, local);
         configureDateTime(dateField.getPopupButton(), context, local);
         configureDateTime((JComponent)dateField.getEditor().getEditorComponent(), context, local);
         return dateField;
      }

      public TimeField createForTime(IGuiContext context, ILocal local)
      {
         return createForTime(context, local, false);
      }
      
      /**
       * Same three-part styling as createForDate; hoursOnly is passed to the TimeField.
       */
      public TimeField createForTime(IGuiContext context, ILocal local, boolean hoursOnly)
      {
         TimeField timeField = new TimeField(context, local, hoursOnly);
         configureDateTime(timeField, context, local);
         configureDateTime(timeField.getPopupButton(), context, local);
         configureDateTime((JComponent)timeField.getEditor().getEditorComponent(), context, local);
         return timeField;
      }

      /**
       * No width adjustment, a maxWidth of -1, and no parameter provider.
       */
      public HistoryComboBox createWithHistory(IGuiContext context, ILocal local, AttributeKey key, String historyContext, String historyLanguage)
      {
         return createWithHistory(context, local, key, historyContext, historyLanguage, false, -1);
      }
      
      public HistoryComboBox createWithHistory(IGuiContext context, ILocal local, AttributeKey key, String historyContext, String historyLanguage, boolean adjustWidth, int maxWidth)
      {
         return (HistoryComboBox) configure(new HistoryComboBox(key, historyContext, historyLanguage, adjustWidth, maxWidth, null), context, local);
      }

      public HistoryComboBox createWithHistory(IGuiContext context, ILocal local, AttributeKey key, String historyContext, String historyLanguage, boolean adjustWidth, int maxWidth, IParameterProvider attributeParameter)
      {
         return (HistoryComboBox) configure(new HistoryComboBox(key, historyContext, historyLanguage, adjustWidth, maxWidth, attributeParameter), context, local);
      }
   }

   /**
    * True when the attribute-type configuration has an entry for this type name; such an entry
    * takes precedence in createAttributeField.
    */
   public boolean hasCustomAttributeType(String type)
   {
      CfgNode result = config.getAttributeTypeConfig(type);
      return  result != null;
   }

   /**
    * Picks celleditorclass when building a cell editor and the entry has it, else readonlyclass
    * when read-only and the entry has it, else class. The class needs a public no-argument
    * constructor, and reflection failures propagate to the caller. Default parameters come from
    * the entry's parameter children.
    */
   private IValueField createValueField(String type, boolean readonly, boolean cellEditor) throws Exception
   {
      CfgNode result = config.getAttributeTypeConfig(type);
      if (result == null)
         throw new CfgRuntimeException("unable to find mapping entry for IValueField " + type + " in attributetypes.xml");

      Class field;
      if (cellEditor && result.hasAttribute("celleditorclass"))
      {
         field = ResourceLoader.getInstance().classForName(result.getAttribute("celleditorclass"));
      }
      else if (readonly && result.hasAttribute("readonlyclass"))
      {
         field = ResourceLoader.getInstance().classForName(result.getAttribute("readonlyclass"));
      }
      else
      {
         field = ResourceLoader.getInstance().classForName(result.getAttribute("class"));
      }
      IValueField newInstance = (IValueField)field.getConstructor().newInstance();
      newInstance.setDefaultParameter(constructParameterMap(result));
      return newInstance;
   }

   /**
    * Each parameter child maps its name to its value attribute, or to the child node itself when
    * it has none, so nested configuration reaches the field. A repeated name keeps the last child,
    * and ConcurrentHashMap rejects null keys and values.
    */
   Map<String, Object> constructParameterMap(CfgNode node)
   {
      Map<String, Object> defaultParameter = new ConcurrentHashMap<String, Object>();
      CfgNode[] parameterNodes = node.getChildren("parameter");
      for (CfgNode child : parameterNodes)
      {
         if (child.hasAttribute("value"))
         {
            defaultParameter.put(child.getAttribute("name"), child.getAttribute("value"));
         }
         else
         {
            defaultParameter.put(child.getAttribute("name"), child);
         }
      }
      return defaultParameter;
   }

   /**
    * The order matters. Default parameters and plugin injection come before setFieldComponent and
    * createComponent, so the component is built with them. Width is set once the layout component
    * exists. A default value is applied after a remembered one and replaces it when both apply.
    */
   public AttributeField createAttributeValueField(String type, AttributeComponent attributeComponent, boolean readonly, boolean cellEditor, final IDialogInfo dialog, IView view, IGuiContext context)
   {
      try
      {
         // A configured class that is not an AttributeField throws ClassCastException here, which
         // the outer catch wraps like any other failure.
         final AttributeField valueField = (AttributeField) createValueField(type, readonly, cellEditor);
         attributeComponent.setFieldDefaultParameter(valueField.getDefaultParameter());
         injectParameter(attributeComponent, valueField);
         valueField.setFieldComponent(attributeComponent, dialog);
         valueField.createComponent(translations, view, context);
         setPreferredWidth(attributeComponent, valueField);
         try
         {
            // The remembered value is looked up by attribute key and remember name in
            // FieldHistoryStore, and the field is marked modified.
            if (attributeComponent.isRememberLastValue())
            {
               // Restore previously typed value.
               Attribute value = FieldHistoryStore.getInstance().getObject(attributeComponent.getAttributeKey(), attributeComponent.getRememberLastValueName());
               valueField.setValue(value);
               valueField.setModified(true);
            }
            // Defaults are applied only to text-field types; defaults starting with ${ or equal to
            // unknown are skipped.
            if (attributeComponent.getAttributeType().getDefaultValue().hasValue() &&
                  attributeComponent.getAttributeType().isTextField() &&
                  // ignore default values with parameters
                  ! attributeComponent.getAttributeType().getDefaultValue().getStringValue().startsWith("${") &&
                  (! attributeComponent.getAttributeType().getDefaultValue().getStringValue().equals("unknown")))
            {
               valueField.setValue(attributeComponent.getAttributeType().getDefaultValue());
               valueField.setModified(true);
            }
         }
         catch(Throwable t)
         {
            // Failures while restoring values are only logged, and the field is still returned.
            log.error(t.getMessage(), t);
         }
   
         // Read-only fields ignore the type's editable and enabled flags.
         if (readonly)
         {
            valueField.configureForReadOnly();
         }
         else
         {
            valueField.setEditable(attributeComponent.getAttributeType().isEditable());
            valueField.setEnabled(attributeComponent.getAttributeType().isEnabled());
         }
         String ttt = getToolTipText(attributeComponent, valueField, view);
         valueField.setToolTipText(ttt);
         
         // For combo boxes, focus sits in the editor, so a listener is added there as well as on
         // the combo itself. Temporary focus losses, such as a switch to another window, are
         // ignored, and nothing fires while the field has events disabled.
         if (valueField.getComponentForFocus() instanceof JComboBox)
         {
            ((JComboBox<?>)valueField.getComponentForFocus()).getEditor().getEditorComponent().addFocusListener(new FocusAdapter()
            {
               @Override
               public void focusLost(FocusEvent e)
               {
                  if (valueField.isEventsDisabled())
                  {
                     return;
                  }
                  if (!e.isTemporary())
                  {
                     dialog.focusLost(valueField);
                  }
               }
            });
         }

         valueField.getComponentForFocus().addFocusListener(new FocusAdapter()
         {
            @Override
            public void focusLost(FocusEvent e)
            {
               if (valueField.isEventsDisabled())
               {
                  return;
               }
               if (!e.isTemporary())
               {
                  dialog.focusLost(valueField);
               }
            }
         });
         
         return valueField;
      }
      catch (Exception e)
      {
         log.error("unable to instantiate IValueField for type " + type);
         throw new CfgRuntimeException("unable to instantiate IValueField for type " + type, e);
      }
   }

   /**
    * Lets plugins adjust the field and component; plugin failures are logged and do not stop field
    * creation.
    */
   private void injectParameter(final IFieldComponent attributeComponent, IValueField valueField)
   {
      try {
         PluginInjectors.COMPONENT.execute(new ComponentPluginInjectionContext(valueField, attributeComponent));
      }
      catch (CommandException e)
      {
         log.error(e.getMessage(), e);
      }
   }

   /**
    * Development mode shows the description and the attribute key, as "Description ::: key", or
    * just the key. In a form, the description is shown only when it differs from the label.
    * Elsewhere, fields that support it get the DYNAMIC_TOOLTIP marker and the others get none.
    */
   private String getToolTipText(AttributeComponent attributeComponent, AttributeField valueField, IView view)
   {
      String description = translations.translate(attributeComponent.getAttributeType().getDescription());
      String display = translations.translate(attributeComponent.getAttributeType().getLabel());
      if (Application.isDevelopment())
      {
         return (description == null? "" : description + " ::: ") + attributeComponent.getAttributeKey();
      }
      if(view instanceof IForm)
      {
        return (description != null && !description.equals(display) ? getCleanToolTip(description) : null);
      }
      return valueField.isComponentSupportingDynamicToolTip() ? DYNAMIC_TOOLTIP : null;
   }

   /**
    * Like createAttributeValueField, but it never uses the cell-editor class and sets no values,
    * editability or dynamic tooltip. It listens on getComponent, and its focus-lost callback also
    * fires for temporary focus losses.
    */
   public IValueField createNonAttributeValueField(String type, IFieldComponent component, boolean readonly, final IDialogInfo dialog, IView view, IGuiContext context)
   {
      try
      {
         final IValueField valueField = createValueField(type, readonly, false);
         component.setFieldDefaultParameter(valueField.getDefaultParameter());
         injectParameter(component, valueField);
         valueField.setFieldComponent(component, dialog);
         valueField.createComponent(translations, view, context);
         setPreferredWidth(component, valueField);

         // The description is translated with a warning label that names the component, then
         // cleaned before it becomes the tooltip.
         setToolTip(translations.translateWithWarning(component.getDescription(), "description of component" + component.getName()), valueField.getComponent());

         valueField.getComponent().addFocusListener(new FocusAdapter()
         {
            @Override
            public void focusLost(FocusEvent e)
            {
               if (valueField.isEventsDisabled())
               {
                  return;
               }
               dialog.focusLost(valueField);
            }
         });

         return valueField;
      }
      catch (Exception e)
      {
         log.error("unable to instantiate IValueField for type " + type);
         throw new CfgRuntimeException("unable to instantiate IValueField for type " + type, e);
      }
   }

   public AttributeField createAttributeField(AttributeComponent attributeComponent, boolean readonly, boolean cellEditor, IDialogInfo dialog, IView view, IGuiContext context)
   {
      return createAttributeField(attributeComponent, readonly, cellEditor, dialog, view, context, null);
   }

   /**
    * Decision order: a configured custom type by name; then a text field, or a read-only type that
    * shallBeStringed accepts; then selection list, date, boolean, table, map and list; textfield
    * as the fallback. textfieldOverride replaces only a resolved textfield, not a textarea or
    * other types.
    */
   public AttributeField createAttributeField(AttributeComponent attributeComponent, boolean readonly, boolean cellEditor, IDialogInfo dialog, IView view, IGuiContext context, String textfieldOverride)
   {
      AttributeType attributeType = attributeComponent.getAttributeType();
      if (attributeType == null)
      {
         // A null type is replaced by a plain string type, so a field can still be built.
         attributeType = new AttributeType("", "string", "", "100", false, false);
      }
      String fieldtype;
      if (hasCustomAttributeType(attributeType.getType()))
      {
         fieldtype = attributeType.getType();
      }
      else if (attributeType.isTextField() || readonly && shallBeStringed(attributeType))
      {
         // The && binds before ||, so shallBeStringed counts only for read-only fields. A text
         // type with more than one row, for example 3, becomes textarea.
         fieldtype = (attributeType.getRows() > 1 ? "textarea" : "textfield");
      }
      else
      {
         // A selection list that is also boolean falls through to checkbox.
         if (attributeType.isSelectionList() && !attributeType.isBoolean())
         {
            fieldtype = "combobox";
         }
         else if (attributeType.isDate())
         {
            fieldtype = "datefield";
         }
         else if (attributeType.isBoolean())
         {
            fieldtype = "checkbox";
         }
         else if (attributeType.isTable())
         {
            fieldtype = "table";
         }
         else if (attributeType.isMap())
         {
            fieldtype = "selectionlist";
         }
         else if (attributeType.isList())
         {
            fieldtype = "stringlist";
         }
         else
         {
            log.warn("Unknown/unmapped attribute type '" + attributeType.getType() + "', using textfield field.");
            fieldtype = "textfield";
         }
      }
      if ("textfield".equals(fieldtype) && textfieldOverride != null)
      {
         fieldtype = textfieldOverride;
      }
      return createAttributeValueField(fieldtype, attributeComponent, readonly, cellEditor, dialog, view, context);
   }

   /**
    * Decides which types a read-only field shows as plain text. Selection lists always qualify,
    * and they are checked first, so even boolean ones do. Booleans, lists, tables and
    * multi-selections never qualify, and anything else does; for example, a read-only date becomes
    * a text field.
    */
   private static boolean shallBeStringed(AttributeType attrType)
   {
      if (attrType.isSelectionList()) return true;
      if (attrType.isBoolean()) return false;
      if (attrType.isList()) return false;
      if (attrType.isTable()) return false;
      if (attrType.isMultiSelection()) return false;
      return true;
   }

   /**
    * Shadow border on the outside, line border on the inside.
    */
   public static Border createViewBorder(Color shadowBackground)
   {
      return BorderFactory.createCompoundBorder(new ShadowPopupBorder2(shadowBackground), createLineBorder());
   }

   public static Border createViewBorder(Color shadowBackground, boolean withShadow)
   {
      return withShadow ? createViewBorder(shadowBackground) : createLineBorder();
   }
   
   public static Border createLineBorder()
   {
      return BorderFactory.createLineBorder(Color.lightGray.darker());
   }
   
   public static void configureFieldHelp(IFieldHelpSupporter field, IGuiContext context, ILocal local, AttributeComponent attributeComponent) 
   {
      // Reads the fieldhelp parameter, which is null when absent, and translates it with a warning
      // label.
      String helpText = context.getManager().getTranslations().translateWithWarning(attributeComponent.getParameter("fieldhelp", null), "attribute fieldhelp");
      configureFieldHelp(field, context, local, helpText);
   }
   

   public static void configureFieldHelp(IFieldHelpSupporter field, IGuiContext context, ILocal local, String helpText) 
   {
      // The help text color and the italic flag come from the dialog-fieldhelp settings.
      field.configureFieldHelp(helpText, 
            GuiGetter.getColor(context, local, "dialog-fieldhelp-color"),
            GuiGetter.getBoolean(context, local, "dialog-fieldhelp-italic"));
   }
   
   public static void setRequiredIcon(String iconPath, Font f)
   {
      setRequiredIcon(iconPath, f, false);
   }
   
   /**
    * Loads the icon through ResourceLoader for the font and theme and stores it in the static
    * field.
    */
   public static void setRequiredIcon(String iconPath, Font f, boolean darkTheme)
   {
      requiredIcon = ResourceLoader.getInstance().loadImageIcon(iconPath, f, darkTheme);
   }

   public static ImageIcon getRequiredIcon()
   {
      return getRequiredIcon(Application.instance().getGuiManager().getDefaultFont(), false);
   }
   
   /**
    * The icon path comes from the dialog-required-icon setting, with a built-in default. The icon
    * is loaded through ResourceLoader for the font and theme on each call, using the application's
    * context rather than a caller's.
    */
   public static ImageIcon getRequiredIcon(Font f, boolean darkTheme)
   {
      String requiredicon = GuiGetter.getString(Application.getContext(), Application.getLocal(), "dialog-required-icon", "icons/16x16/icon-required.png");
      return ResourceLoader.getInstance().loadImageIcon(requiredicon, f, darkTheme);
   }
   
   /**
    * Runs later through SwingThreadRunner, and the selected index is read when the task runs, so
    * it reflects the selection at that moment. Unselected tabs get null, which returns them to the
    * default foreground.
    */
   public static void setForeground(final JTabbedPane tabbedPane, final Color selectedColor)
   {
      Runnable runnable = new Runnable()
      {
         @Override
         public void run()
         {
            int tabCount = tabbedPane.getTabCount();
            for (int i = 0; i < tabCount; i++)
            {
               tabbedPane.setForegroundAt(i, tabbedPane.getSelectedIndex() == i ? selectedColor : null);
            }
         }
      };
      SwingThreadRunner.invokeLater(runnable);
   }
   
   /**
    * Optional explicit manager; getGuiManager falls back to the application's manager when this is
    * null.
    */
   private IGuiManager guiManager;

   public void setGuiManager(IGuiManager guiManager)
   {
      this.guiManager = guiManager;
   }
   
   /**
    * Returns null when no manager was set and the application is not initialized.
    */
   public IGuiManager getGuiManager()
   {
      if (guiManager == null && Application.isInitialized())
      {
         return Application.instance().getGuiManager();
      }
      return guiManager;
   }
   
   /**
    * Clears all three references. The field-building methods read config and translations, and
    * this class has no setter for either.
    */
   public void reset()
   {
      guiManager = null;
      translations = null;
      config = null;
   }

   /**
    * fieldPreferredWidth is read as pixels, or as dialog units when it ends in dlu; "120dlu" goes
    * through Sizes.dialogUnitXAsPixel against the layout component. The current preferred height
    * is kept. A missing node or attribute changes nothing, and a non-number is logged and ignored.
    */
   private void setPreferredWidth(IFieldComponent fieldComponent, IValueField valueField)
   {
      CfgNode node = fieldComponent.getNode();
      String prefWidthString = null;
      if (node != null)
      {
         if (node.hasAttribute("fieldPreferredWidth"))
         {
            prefWidthString = node.getAttribute("fieldPreferredWidth");
         }
      }
      if (prefWidthString == null)
      {
         return;
      }         
      JComponent component = valueField.getLayoutComponent();
      try
      {
         int prefWidth;
         // Strips the three-letter suffix, so "120dlu" parses as 120 before conversion.
         if (prefWidthString.endsWith("dlu"))
         {
            int dluX = Integer.valueOf(prefWidthString.substring(0, prefWidthString.length() - 3)).intValue();
            prefWidth = Sizes.dialogUnitXAsPixel(dluX, component);
         }
         else
         {
            prefWidth = Integer.valueOf(prefWidthString).intValue();
         }
         Dimension oldPrefSize = component.getPreferredSize();
         Dimension newPrefSize = new Dimension(prefWidth, oldPrefSize.height);
         valueField.setPreferredSize(newPrefSize);
      }
      catch(NumberFormatException e)
      {
         log.error("Error determining preferredWidth for " + fieldComponent + ": " + prefWidthString, e);
      }
      
      
   }

   /**
    * Returns null when focus colors are turned off, so callers must handle having no provider.
    */
   public static IInputUISettingsProvider createUISettingsProvider(final IGuiContext context, final ILocal local, final IFocusOwner owner)
   {
      return GuiSettings.isInputUseFocusColor() ? new InputUISettingsProvider(context, local, owner) : null;
   }
   
   /**
    * An empty setting means no border. Parse exceptions are logged and yield null, as does an
    * unknown border type, which is logged as a warning.
    */
   public static Border createBorder(IGuiContext context, ILocal local, String settingName)
   {
      String borderDescription = GuiGetter.getString(context, local, settingName);
      if ("".equals(borderDescription))
      {
         return null;
      }
      try
      {
         Border border = getBorder(context, local, borderDescription);
         if (border == null)
         {
            log.warn("Unable to parse border from " + settingName + " => " + borderDescription);
         }
         return border;
      }
      catch (Exception e)
      {
         log.error("Error creating border from " + settingName + " => " + borderDescription, e);
         return null;
      }
   }
   
   /**
    * A description of the form outer(inner) becomes a compound border with the outer border
    * outside. Only the first ( splits, so a(b(c)) nests recursively. Other descriptions are parsed
    * into parameters with | as the separator: insets, color, thickness (default 1), sides, and
    * type (default empty).
    */
   private static Border getBorder(IGuiContext context, ILocal local, String borderDescription)
   {
      int openP = borderDescription.indexOf("(");
      if (openP != -1 && borderDescription.endsWith(")"))
      {
         String innerDescription = borderDescription.substring(openP + 1, borderDescription.length() - 1);
         String outerDescription = borderDescription.substring(0, openP);
         Border innerBorder = getBorder(context, local, innerDescription);
         Border outerBorder = getBorder(context, local, outerDescription);
         return BorderFactory.createCompoundBorder(outerBorder, innerBorder);
      }
      Map<String, String> borderParameter = StringUtils.parseParameters(borderDescription, "|");
      Insets i = GuiTools.getInsets(borderParameter.get("insets"));
      String color = borderParameter.get("color");
      Color c = null;
      if (color != null)
      {
         // A color in square brackets names a setting. Otherwise the value goes to Color.decode,
         // falling back to a named color from the manager when decoding fails.
         if (color.startsWith("[") && color.endsWith("]"))
         {
            c = GuiGetter.getColor(context, local, color.substring(1, color.length() - 1));
         }
         else
         {
            try
            {
               c = Color.decode(color);
            }
            catch (NumberFormatException e)
            {
               c = context.getManager().getColor(color);
            }
         }
      }
      int thickness = Integer.parseInt(borderParameter.getOrDefault("thickness", "1"));
      String type = borderParameter.get("type");
      if (type == null)
      {
         type = "empty";
      }
      // line uses color and thickness, matte uses the insets and color, partialline uses color,
      // thickness and sides (default all), and any other type gives null.
      switch(type)
      {
         case "empty":
            return BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right);
         case "line":
            return BorderFactory.createLineBorder(c, thickness);
         case "matte":
            return BorderFactory.createMatteBorder(i.top, i.left, i.bottom, i.right, c);
         case "partialline":
            String sidesString = borderParameter.getOrDefault("sides", "all").toLowerCase(Locale.ENGLISH);
            PartialLineBorder border = new PartialLineBorder(c, thickness, getSides(sidesString));
            return border;
         default:
            return null;
      }
   }
   
   // bit flags for the sides of a PartialLineBorder
   private static int getSides(String sidesString)
   {
      // Each listed side ORs in its bits: north 1, south 2, east 4, west 8, horizontal 3, vertical
      // 12, all 15. "north,east" gives 5, repeats change nothing, and an unknown name throws.
      int sides = 0;
      for (String side : StringUtils.parseString(sidesString, ","))
      {
         switch(side)
         {
            case "all":
               sides |= 0xf;
               break;
            case "east":
               sides |= 4;
               break;
            case "horizontal":
               sides |= 3;
               break;
            case "north":
               sides |= 1;
               break;
            case "south":
               sides |= 2;
               break;
            case "vertical":
               sides |= 0xc;
               break;
            case "west":
               sides |= 8;
               break;
            default:
               throw new CfgRuntimeException("Unsupported partial side: " + side);
         }
      }   
      return sides;
   }
   
   /**
    * Matches each run of decimal digits inside a form spec.
    */
   private static final Pattern numberPattern = Pattern.compile("\\d+");
   
   /**
    * Math.round rounds halves up: 3 at a factor of 1.5 gives 4.5, which becomes 5.
    */
   private static int scale(int value, double scalingFactor)
   {
      return (int)Math.round(value * scalingFactor);
   }
   
   /**
    * Specs without any digit are returned unchanged. Otherwise each comma-separated spec is split
    * at colons and each part trimmed, and every digit run in a part is scaled. Parts are rejoined
    * with ":" and specs with ", ", so factor 2 turns "4dlu, pref, 10px" into "8dlu, pref, 20px".
    */
   public static String scaleFormSpec(double scalingFactor, String originalTotalSpec)
   {
      if (!numberPattern.matcher(originalTotalSpec).find())
      {
         return originalTotalSpec;
      }
      
      List<String> scaledSpecs = new ArrayList<>();
      for (String originalSingleSpec : StringUtils.parseString(originalTotalSpec, ",", true))
      {
         List<String> scaledComponents = new ArrayList<>();
         for (String originalComponent : StringUtils.parseString(originalSingleSpec, ":"))
         {
            String trimmedOriginalComponent = originalComponent.trim();
            Matcher m = numberPattern.matcher(trimmedOriginalComponent);
            String scaledComponent = trimmedOriginalComponent;
            // Parts that start with g or G keep their numbers unscaled.
            if (!trimmedOriginalComponent.toLowerCase(Locale.ENGLISH).startsWith("g"))
            {
               StringBuffer scaledBuffer = new StringBuffer();
               while (m.find())
               {
                  String originalStringValue = m.group();
                  int originalValue = Integer.parseInt(originalStringValue);
                  int scaledValue = scale(originalValue, scalingFactor);
                  // Each pass replaces the digit run the matcher just found; a scaled value that
                  // itself reads as a later match is not revisited because the matcher keeps
                  // scanning the original text. Example: factor 1.5 turns "4dlu" into "6dlu".
                  m.appendReplacement(scaledBuffer, Integer.toString(scaledValue));
               }
               m.appendTail(scaledBuffer);
               scaledComponent = scaledBuffer.toString();
            }
            scaledComponents.add(scaledComponent);
         }
         String scaledSingleSpec = StringUtils.getReadableList(scaledComponents, ":");
         scaledSpecs.add(scaledSingleSpec);
      }
      String scaledSpec = StringUtils.getReadableList(scaledSpecs, ", ");
      return scaledSpec;
   }
   
   /**
    * No reference settings means a factor of 1.0; otherwise the manager returns the largest
    * scaling factor among the referenced fonts.
    */
   public static double determineScalingFactor(IGuiContext context, ILocal local, String... referenceFontSettings) 
   {
      if (referenceFontSettings == null || referenceFontSettings.length == 0)
      {
         return 1.0;
      }
      Font[] fonts = new Font[referenceFontSettings.length];
      for (int i = 0; i < referenceFontSettings.length; i++)
      {
         String referenceFontSetting = referenceFontSettings[i];
         fonts[i] = GuiGetter.getFont(context, local, referenceFontSetting);
      }
      return context.getManager().getMaxScalingFactor(fonts);
   }
   
   /**
    * A factor of exactly 1.0 builds the layout from the raw specs without parsing them.
    */
   public static FormLayout createScaledFormLayout(IGuiContext context, ILocal local, String columnSpecs, String rowSpecs, String... referenceFontSettings)
   {
      double scalingFactor = determineScalingFactor(context, local, referenceFontSettings);
      if (scalingFactor == 1.0)
      {
         return new FormLayout(columnSpecs, rowSpecs);
      }
      return createScaledFormLayout(columnSpecs, rowSpecs, scalingFactor);
   }
   
   /**
    * Scales the column and row specs with the same factor before building the layout.
    */
   public static FormLayout createScaledFormLayout(String columnSpecs, String rowSpecs, double scalingFactor)
   {
      return new FormLayout(scaleFormSpec(scalingFactor, columnSpecs), scaleFormSpec(scalingFactor, rowSpecs));
   }
}
