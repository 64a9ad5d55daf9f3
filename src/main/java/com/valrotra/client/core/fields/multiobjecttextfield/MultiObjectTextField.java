/*
 * Base for a dialog attribute field whose value is a horizontal list of objects with an input
 * component at its end. createComponent reads colours and theme, builds the popup and click
 * commands from the field's configuration node, then creates the list and wires buttons, the mouse
 * listener, the border and the delete icon. Clicks and popups find the list item under the pointer
 * and copy the list, index and item into the command's parameters before running it or showing the
 * menu. Every change to the list model marks the field modified and notifies the dialog.
 * Subclasses provide the input component.
 */
package com.valrotra.client.core.fields.multiobjecttextfield;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.MouseOverDelete;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

public abstract class MultiObjectTextField extends AttributeField
{
   private static final Logger log = Logger.getLogger(MultiObjectTextField.class);

   /**
    * Parameter names under which the list, the item index, the item value and this field are
    * handed to commands.
    */
   public static final String COMMAND_PARAMETER_LIST = "list";
   public static final String COMMAND_PARAMETER_INDEX = "index";
   public static final String COMMAND_PARAMETER_VALUE = "value";
   public static final String COMMAND_PARAMETER_FIELD = "field";

   /**
    * Delete icon lookup: the attribute parameter named deleteIcon, then the translation key, then
    * the default icon.
    */
   protected static final String DELETEICON_DEFAULT = "field.multiObjectTextField.DEFAULT_DELETE.icon";
   protected static final String DELETEICON_PARAMETER = "deleteIcon";
   protected static final String DELETEICON_KEY = "field.multiObjectTextField.delete.icon";

   // ==============================================================================
   // Attributes
   // ==============================================================================
   protected JPopupMenu popupMenu;
   /**
    * Either stays null when its configuration section is missing, and the click is then ignored.
    */
   protected Command onClickCommand, onDoubleClickCommand;

   protected HorizontalListWithInput list;

   protected IGuiContext context;
   protected ILocal local;
   /**
    * Both colours are read in createComponent; setEditable switches between them.
    */
   protected Color enabledBackground;
   protected Color disabledBackground;
   protected boolean darkTheme;

   public MultiObjectTextField()
   {
      super();
   }

   @Override
   public HorizontalListWithInput getComponent()
   {
      return list;
   }

   public void clear()
   {
      list.getModel().clear();
   }

   /**
    * Disabling the list also swaps its background to the disabled colour; this is the only place
    * the background changes.
    */
   public void setEditable(boolean editable)
   {
      list.setEnabled(editable);

      if(editable)
         list.setBackground(enabledBackground);
      else
         list.setBackground(disabledBackground);
   }

   // ==============================================================================
   // Element creation
   // ==============================================================================

   @Override
   public void createComponent(Translations localization, IView view, IGuiContext context)
   {
      super.createComponent(localization, view, context);
      this.context = context;
      // context must be stored before this, since local and everything built later depend on it.
      local = context.getManager().loadLocal(attributeComponent.getNode());

      enabledBackground = GuiGetter.getColor(context, local, "input-background");
      disabledBackground = GuiGetter.getColor(context, local, "input-disabledbackground");
      darkTheme = ComponentFactory.isDarkTheme(context, local , "input");

      // Runs before the list exists, so commands loaded here get only the field parameter; the
      // list, index and value are added at click time.
      loadCommands();

      // The list field must be set before configureList, because addButtons and loadIcon read
      // list, not the argument.
      list = new HorizontalListWithInput();
      configureList(list);

      // Added, removed and changed events are all handled the same way: mark modified, clear any
      // validation error, and notify the dialog.
      list.getModel().addListDataListener(new ListDataListener()
      {
         public void intervalAdded(ListDataEvent e)
         {
            setModified(true);
            setValidationError(false);
            dialog.valueModified(MultiObjectTextField.this);
         }

         public void intervalRemoved(ListDataEvent e)
         {
            setModified(true);
            setValidationError(false);
            dialog.valueModified(MultiObjectTextField.this);
         }

         public void contentsChanged(ListDataEvent e)
         {
            setModified(true);
            setValidationError(false);
            dialog.valueModified(MultiObjectTextField.this);
         }
      });
   }

   protected void configureList(HorizontalListWithInput list)
   {
      JComponent inputComponent = createInputComponent();
      AddonButtonPanel addonButtonPanel = new AddonButtonPanel(inputComponent, context, local);
      // The panel is given the border the input component has after uninstallBorder, so one border
      // frames the input and its buttons.
      BorderManager.uninstallBorder(context, local, addonButtonPanel, inputComponent);
      addonButtonPanel.setBorder(inputComponent.getBorder());
      addButtons(addonButtonPanel);

      list.setInputComponent(addonButtonPanel);
      list.setHideInputWhileDisabled(false);

      // Left clicks and right clicks on the list reach executeOnClick, executeOnDoubleClick and
      // showPopup through this listener.
      list.addMouseListener(new MultiObjectTextCommandMouseListener(this));
      BorderManager.installBorder(context, local, list);

      Icon deleteIcon = loadIcon(DELETEICON_PARAMETER, DELETEICON_KEY, DELETEICON_DEFAULT);
      MouseOverDelete.install(list, deleteIcon);
   }

   protected void addButtons(AddonButtonPanel buttonPanel)
   {
      CfgNode e = attributeComponent.getNode();
      if(e.hasChild("buttons"))
      {
         CfgNode buttons = e.get("buttons");
         // The check is exact and case-sensitive: only "true" turns it on, so "TRUE" or a missing
         // attribute leaves buttons always visible.
         boolean visibleOnMouseOver = "true".equals(buttons.getAttribute("visibleOnMouseOver", "false"));
         buttonPanel.setButtonsVisibleOnMouseOver(visibleOnMouseOver);
         for(CfgNode section: buttons.getChildren())
         {
            String key = section.getKey();
            if("command".equals(key))
            {
               // Button commands get the field and the whole list but no index or value, since
               // they are not tied to one item.
               Command cmd = CommandElementLoader.getCommand(section, false, "", new String[0]);
               cmd.getParameter().setParameter(COMMAND_PARAMETER_FIELD, this);
               cmd.getParameter().setParameter(COMMAND_PARAMETER_LIST, list);
               JButton button = new JButton(cmd.getAction());
               button.setIcon(cmd.getAction().getIcon(list.getFont(), darkTheme));
               buttonPanel.addButton(button);
            }
            else
            {
               // Any child other than command is logged and skipped.
               log.warn("Unknown buttons item: " + key);
            }
         }
      }
   }

   protected abstract JComponent createInputComponent();

   protected Icon loadIcon(String iconParameter, String iconTranslationKey, String defaultIcon)
   {
      // Null when the attribute has no such parameter; GuiTools then falls back to the translation
      // key and the default.
      String iconFromParameter = getAttributeComponent().getParameter(iconParameter, null);
      return GuiTools.getIcon(iconFromParameter, iconTranslationKey, defaultIcon, list.getFont(), darkTheme);
   }

   protected void loadCommands()
   {
      CfgNode e = attributeComponent.getNode();
      // Each of the three sections is optional and is loaded on its own.
      if(e.hasChild("popupmenu"))
      {
         CfgNode popupmenu = e.get("popupmenu");
         popupMenu = createPopupFromCfg(context, local, popupmenu);
      }

      if(e.hasChild("onclick"))
      {
         CfgNode onclick = e.get("onclick");
         // Only the child named command inside onclick is read.
         onClickCommand = CommandElementLoader.getCommand(onclick.get("command"), false, "", new String[0]);
         onClickCommand.getParameter().setParameter(COMMAND_PARAMETER_FIELD, this);
      }

      if(e.hasChild("ondoubleclick"))
      {
         CfgNode onDoubleClick = e.get("ondoubleclick");
         onDoubleClickCommand = CommandElementLoader.getCommand(onDoubleClick.get("command"), false, "", new String[0]);
         onDoubleClickCommand.getParameter().setParameter(COMMAND_PARAMETER_FIELD, this);
      }
   }

   protected JPopupMenu createPopupFromCfg(IGuiContext context, ILocal local, CfgNode popupmenu)
   {
      JPopupMenu popupMenu = ComponentFactory.MENU.createPopupMenu(context, local, "");

      for(CfgNode n: popupmenu.getChildren())
      {
         String key = n.getKey();
         if("command".equals(key))
         {
            // load command
            Command cmd = CommandElementLoader.getCommand(n, false, "", new String[0]);
            // set command parameter
            cmd.getParameter().setParameter(COMMAND_PARAMETER_FIELD, this);
            // add menu entry
            popupMenu.add(ComponentFactory.MENU.createContextMenuItem(context, local, cmd.getAction()));
         }
         else if("separator".equals(key))
         {
            // add menu entry
            popupMenu.add((Component) ComponentFactory.MENU.createContextMenuSeparator(context, local));
         }
         else
         {
            log.warn("Unknown popup item: " + key);
         }
      }

      return popupMenu;
   }

   public void executeOnClick(Point where)
   {
      executeCommand(onClickCommand, where);
   }

   public void executeOnDoubleClick(Point where)
   {
      executeCommand(onDoubleClickCommand, where);
   }

   protected void executeCommand(Command cmd, Point where)
   {
      if(cmd != null)
      {
         // A result of -1 means no item was found at the point, and the command is not run.
         int index = getComponent().locationToIndex(where);
         if(index != -1)
         {
            Object item = getComponent().getModel().getElementAt(index);
            // The same Command instance is reused for every click, so its parameters are
            // overwritten each time with the current item.
            updateCommandParameter(cmd, list, index, item);
            cmd.execute();
         }
      }
   }

   public void showPopup(Point where)
   {
      if(popupMenu != null)
      {
         int index = getComponent().locationToIndex(where);
         if(index != -1)
         {
            // The parameters are set before the menu appears, so the chosen entry acts on the item
            // that was right-clicked.
            updatePopupCommandParameter(popupMenu, list, index);
            popupMenu.show(list, where.x, where.y);
         }
      }
   }

   /**
    * Update the command parameters of the commands in a popup menu.
    *
    * @param popupMenu
    *           the popup menu
    * @param list
    *           the list
    * @param index
    *           the item index in the list
    */
   protected void updatePopupCommandParameter(JPopupMenu popupMenu, HorizontalListWithInput list, int index)
   {
      Object item = getComponent().getModel().getElementAt(index);
      for(MenuElement menuElement: popupMenu.getSubElements())
      {
         // Separators and entries whose action is not a CommandAction are left untouched.
         if(menuElement instanceof JMenuItem)
         {
            Action action = ((JMenuItem) menuElement).getAction();
            if(action instanceof Command.CommandAction)
            {
               Command cmd = ((Command.CommandAction) action).getCommand();
               updateCommandParameter(cmd, list, index, item);
            }
         }
      }
   }

   /**
    * Any earlier list, index and value on the command are replaced. The field parameter set at
    * load time stays.
    */
   protected void updateCommandParameter(Command cmd, HorizontalListWithInput list, int index, Object item)
   {
      // set list as parameter
      cmd.getParameter().setParameter(COMMAND_PARAMETER_LIST, list);
      // set index as parameter
      cmd.getParameter().setParameter(COMMAND_PARAMETER_INDEX, index);
      // set item as parameter
      cmd.getParameter().setParameter(COMMAND_PARAMETER_VALUE, item);
   }
}
