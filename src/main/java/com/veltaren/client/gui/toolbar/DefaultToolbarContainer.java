/*
 * Provides a toolbar built on a FloorTabbedPane whose tab headers are HoverButtons, wrapped in a
 * panel that the view embeds. Tab buttons are made in createButton from the view's configuration.
 * A change listener restyles every button whenever the selection changes. configure sets the
 * border flags and the animation timing that the restyling and the pane depend on. Most other
 * members pass straight through to the tabbed pane.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.AnimationSupport;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IToolbarContainer;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.jidesoft.pane.FloorTabbedPane;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultToolbarContainer implements IToolbarContainer,ChangeListener {
   private static final String SEPARATOR = ",";
   private Color backgroundColor;
   private Color foregroundColor;
   private Color activeBackground;
   private Color activeForeground;
   private final IView parent;
   private JPanel panel;
   private FloorTabbedPane container;
   private boolean borderAtTop;
   private boolean borderAtBottom;
   private final Border categoryTopBorder;
   private final Border categoryBorder;
   private final Border categoryBottomBorder;

   //Button model that never reports a selected state
   private static class NoSelectionButtonModel extends DefaultButtonModel {
      @Override
      public boolean isSelected() {
         return false;
      }
   }
   
   public DefaultToolbarContainer(final IView parent,final MouseListener popupHandler) {
      this.parent=parent;
      final CfgNode configNode=parent.getCfgNode();
      // The anonymous subclass overrides createButton so every tab header is a HoverButton, built
      // from the configuration node of its category where one is found.
      container=new FloorTabbedPane() {
         private CfgNode getNodeForCategory() {
            // Two configuration layouts are read: a "configuration" child holding "button" nodes,
            // or a "categories" child holding "toolbarcategory" nodes; if neither node is found,
            // buttonNode stays null.
            boolean oldStyle=configNode.hasChild("configuration");
            CfgNode node=configNode.hasChild("configuration") ? configNode.getChild("configuration") : CfgTools.getChild(configNode,"categories");
            CfgNode buttonNode=null;
            if(node!=null) {
               CfgNode[] buttonNodes=node.getChildren(oldStyle ? "button" : "toolbarcategory");
               int tabCount=getTabCount();
               // The node is picked by the current tab count: with 2 tabs and 3 category nodes,
               // buttonNodes[1] is used; once the count reaches the node count, null is returned
               // and the caller falls back.
               if(tabCount < buttonNodes.length) {
                  buttonNode=buttonNodes[tabCount-1];
               }
            }
            return buttonNode;
         }

         @Override
         protected AbstractButton createButton(Action action) {
            CfgNode buttonNode=getNodeForCategory();
            // When no category node matched, the view's own configuration node is used instead.
            final HoverButton categoryButton=WidgetGroupBuilder.createCategoryButton(parent,buttonNode != null ? buttonNode : DefaultToolbarContainer.this.parent.getCfgNode(),action);
            // The always-unselected model keeps the button from drawing a selected look; the
            // active tab is shown only through the colours and borders set in upateState.
            categoryButton.setModel(new NoSelectionButtonModel());
            categoryButton.addMouseListener(popupHandler);
            // Moving the button under a still pointer sends no enter or exit events, so the hover
            // state is worked out again from the pointer position in button coordinates.
            categoryButton.addComponentListener(new ComponentAdapter() {
               public void componentMoved(ComponentEvent e) {
                  Point location=MouseInfo.getPointerInfo().getLocation();
                  if(location == null) {
                     return;
                  }
                  SwingUtilities.convertPointFromScreen(location,categoryButton);
                  Dimension size=categoryButton.getSize();
                  categoryButton.setMouseOverButton(location.x >= 0 && location.x < size.width  && location.y >= 0 && location.y < size.height);
               }
            });
            return categoryButton;
         }
      };
      container.setBorder(BorderFactory.createEmptyBorder());
      ILocal local=parent.getLocal();
      backgroundColor=GuiGetter.getColor(parent,local,"view-background");
      foregroundColor=GuiGetter.getColor(parent,local,"view-foreground");
      activeBackground=GuiGetter.getColor(parent,local,"toolbar-activecategory-background");
      activeForeground=GuiGetter.getColor(parent,local,"toolbar-activecategory-foreground");
      Color borderColor=GuiGetter.getColor(parent,local,"toolbar-category-border-color");
      // The three borders share colour and thickness and differ only in the last argument;
      // getBorder picks one per button position.
      categoryTopBorder=new PartialLineBorder(borderColor,1,1);                  
      categoryBorder=new PartialLineBorder(borderColor,1,3);                  
      categoryBottomBorder=new PartialLineBorder(borderColor,1,2);                  
      panel=ComponentFactory.PANEL.create(parent,local,new BorderLayout());
      panel.add(container,BorderLayout.CENTER);
      panel.setBorder(BorderFactory.createEmptyBorder());
      // Registering this object as a listener makes every selection change restyle all tab
      // buttons.
      container.addChangeListener(this);
   }
   
   @Override
   public void stateChanged(ChangeEvent e){
      upateState();
   }

   /**
    * Buttons up to and including the selected one get the bottom variant, and buttons after it get
    * the top variant. The first button (when borderAtTop) and the last one (when borderAtBottom)
    * get the full border instead. Example with 4 buttons and selection 1: index 0 gives
    * categoryBorder or categoryBottomBorder, index 1 gives categoryBottomBorder, index 2 gives
    * categoryTopBorder, and index 3 gives categoryBorder or categoryTopBorder.
    */
   private Border getBorder(int currentIndex,int selectedIndex,int total){
      if(currentIndex <= selectedIndex){
         return (currentIndex==0 && borderAtTop) ? categoryBorder : categoryBottomBorder;
      }else{
         return ((currentIndex + 1)==total && borderAtBottom) ? categoryBorder : categoryTopBorder;
      }
   }

   private void upateState(){
      // The selection and the button list are read now, on the calling thread; the runnable
      // applies them later through SwingThreadRunner.
      final int selectedIndex=getSelectedIndex();
      final Vector<AbstractButton> buttons=container.getButtons();
      Runnable runnable=new Runnable(){
         @Override
         public void run(){
            final int totalCategories=buttons.size();
            for(int i=0;i < totalCategories;i++){
               // The cast holds for buttons made by createButton, which always returns a
               // HoverButton.
               HoverButton button=(HoverButton)buttons.get(i);
               button.setForeground(i==selectedIndex ? activeForeground : foregroundColor);
               button.setStaticBackground(i==selectedIndex ? activeBackground : backgroundColor);
               Border border=getBorder(i,selectedIndex,totalCategories);
               // The same border is used for the static, hover, disabled and pressed states, so
               // the outline does not change on interaction.
               button.setStaticBorder(border);
               button.setMouseOverBorder(border);
               button.setDisabledStaticBorder(border);
               button.setPressedBorder(border);
            }
            panel.revalidate();
         }
      };
      SwingThreadRunner.invokeLater(runnable);
   }

   @Override
   public JComponent getComponent() {
      return panel;
   }


   @Override
   public void configure(CfgNode node,boolean borderAtTop,boolean borderAtBottom) throws CfgException {
      this.borderAtTop=borderAtTop;
      this.borderAtBottom=borderAtBottom;
      // The node's animation settings are parsed using SEPARATOR and passed to the pane's start
      // delay, step count and step delay.
      AnimationSupport.AnimationParameters animationParameters=AnimationSupport.getAnimationParameters(node,SEPARATOR);
      container.setInitDelay(animationParameters.initDelay);
      container.setSteps(animationParameters.steps);
      container.setStepDelay(animationParameters.stepDelay);
      // The styles are refreshed because the border flags just set change what getBorder returns.
      upateState();
   }

   @Override
   public void addChangeListener(ChangeListener listener) {
      container.addChangeListener(listener);
   }


   @Override
   public void addTab(String name, Icon icon, Component component, String description, CfgNode node) {
      container.addTab(name, icon, component, ComponentFactory.getCleanToolTip(description));
   }


   @Override
   public Component getComponentAt(int index) {
      return container.getComponentAt(index);
   }


   @Override
   public int getSelectedIndex() {
      return container.getSelectedIndex();
   }


   @Override
   public int indexOfComponent(Component component) {
      return container.indexOfComponent(component);
   }


   @Override
   public void remove(Component component) {
      container.remove(component);
   }


   @Override
   public void removeChangeListener(ChangeListener listener) {
      container.removeChangeListener(listener);
   }


   @Override
   public void setIconAt(int index, Icon icon) {
      container.setIconAt(index, icon);      
   }


   @Override
   public void updateComponentTreeUI() {
      SwingUtilities.updateComponentTreeUI(container);      
   }


   @Override
   public void setSelectedComponent(Component component,boolean show) {
      container.setSelectedComponent(component);
   }

   @Override
   public void setSelectedIndex(int index, boolean show) {
      container.setSelectedIndex(index);
   }

   @Override
   public int getButtonCount() {
      return container.getTabCount();
   }

   @Override
   public void setTitleAt(int index, String title) {
      container.setTitleAt(index, title);
   }

}
