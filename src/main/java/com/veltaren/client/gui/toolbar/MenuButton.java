/*
 * Builds a split button: the action button sits in the centre and an open button sits on the east
 * side. A PopupMouseListener on the open button shows the menu entries. Picking an entry moves
 * that entry's action, and for commands a font-scaled icon, onto the action button, so it repeats
 * the last choice. setMouseOver drives the hover look of both halves together.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.kernel.Command;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

class MenuButton extends JPanel implements ActionListener {
   private static Logger log=Logger.getLogger(MenuButton.class);
   
   private final JButton menuOpenButton;
   private JButton menuActionButton; 
   private int scalePercentage; 
   private PopupMouseListener popupListener;
   
   MenuButton(JButton actionButton,JButton openButton,List<JMenuItem> entries,int scalePercentage){
      menuOpenButton=openButton;
      menuActionButton=actionButton;
      this.scalePercentage=scalePercentage;
      setLayout(new BorderLayout());
      add(menuActionButton,BorderLayout.CENTER);
      add(menuOpenButton,BorderLayout.EAST);
      // The listener gets both buttons and the entries; showMenu hands off to it.
      popupListener=new PopupMouseListener(menuOpenButton,menuActionButton,entries);
      menuOpenButton.addMouseListener(popupListener);
      for(JMenuItem action:entries){
         // Listening on every entry lets actionPerformed copy the chosen action onto the action
         // button.
         action.addActionListener(this);
      }
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      if(e.getSource() instanceof JMenuItem){
         JMenuItem item=(JMenuItem)e.getSource();
         menuActionButton.setAction(item.getAction());
         if(item.getAction() instanceof Command.CommandAction){
            Command.CommandAction c=(Command.CommandAction)item.getAction();
            Font f=menuActionButton.getFont();
            // The icon size comes from the action button's font scaled by scalePercentage, and the
            // icon variant depends on whether the button uses a dark theme.
            menuActionButton.setIcon(c.getIcon(WidgetGroupBuilder.scaleFont(f,scalePercentage),ComponentFactory.isDarkTheme(menuActionButton)));
         }
         menuActionButton.revalidate();
         revalidate();
      }
   }

    public void showMenu(){
        popupListener.showMenu();
    }
	/**
	 * Both halves are switched to hover or normal together, and each is repainted, so the split
	 * button looks like one control; halves that are not HoverButtons are only repainted.
	 */
	public void setMouseOver(boolean mouseOver) {
		if(menuActionButton instanceof HoverButton){
			HoverButton button=(HoverButton) menuActionButton;
			if(mouseOver){
				button.mouseEntered();
			}
			else{
				button.mouseExited();
			}
		}
		if(menuOpenButton instanceof HoverButton){
			HoverButton button=(HoverButton) menuOpenButton;
			if(mouseOver){
				button.mouseEntered();
			}
			else{
				button.mouseExited();
			}
		}
		menuActionButton.repaint();
		menuOpenButton.repaint();
	}
}
