/*
 * Builds the compact search bar for a JIDETable, styled from GuiGetter settings for the given
 * context and locale. The constructor reads the colors, fonts and input width, then queues
 * configure, which styles the child components and captures the search text field. install binds a
 * key that opens the bar through its installer. select colors the field by match or mismatch, and
 * resource strings go through a translation cache that all bars share.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.swing.NullPanel;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class JIDETableSearchableBar extends SearchableBar {

	private static Logger log = Logger.getLogger(JIDETableSearchableBar.class);
	private static HashMap<String, String> resources = new HashMap<String, String>();
	private IGuiContext context;
	private ILocal local;
	private Color searchableBackground;
	private Color searchableForeground;
	private Font searchableFont;
	private Color searchableInputForeground;
	private Font searchableInputFont;
	private int searchableInputColumns;
	private JTextField searchTextField;
	

	public JIDETableSearchableBar(
			final IGuiContext context, final ILocal local,
			Searchable searchable,
		    boolean compact
			) {
        super(searchable, "", compact);

        // Turning off the searchable-show-status setting changes the visible-button mask, and
        // installComponents tests that mask's status bit.
        if(!GuiGetter.getBoolean(context, local, "searchable-show-status")) {
        	setVisibleButtons(-49);
        }
        
        this.context = context;
        this.local = local;
        
		searchableBackground = GuiGetter.getColor(context, local, "searchable-background");
		searchableForeground = GuiGetter.getColor(context, local, "searchable-foreground");
		searchableFont = GuiGetter.getFont(context, local, "searchable-font");
		
		searchableInputForeground = GuiGetter.getColor(context, local, "searchable-input-foreground");
		searchableInputFont = GuiGetter.getFont(context, local, "searchable-input-font");
		
		searchableInputColumns = GuiGetter.getInt(context, local, "searchable-input-columns");
    
        setMismatchForeground(GuiGetter.getColor(context, local, "searchable-input-mismatch-background", getMismatchBackground()));        

        setBackground(searchableBackground);
        setForeground(searchableForeground);
        setFont(searchableFont);
        setOpaque(true);

        setBorder(BorderFactory.createEmptyBorder(2, 0, 1, 0));
        
        // configure goes through SwingThreadRunner.invokeDelayed instead of running inline. Until
        // it runs, searchTextField stays null, and select reads that field.
        Runnable configureTask = new Runnable() {
        	 @Override
             public void run() {
        		 JIDETableSearchableBar.this.configure(JIDETableSearchableBar.this);        		 
             }
        };
        
        SwingThreadRunner.invokeDelayed(configureTask);
        
    }
	
	@Override
	protected void installComponents() {
		super.installComponents();
		// 0x20: status button flag
	    if ((getVisibleButtons() & 0x20) == 0) {
            add(Box.createHorizontalStrut(24));
            add(new JLabel(), "vary");
        }		
	}
	
	/**
	 * Walks the children recursively. Text fields get the input color, font and column count, and
	 * the last one found becomes searchTextField. Every other component, NullPanels included, gets
	 * the bar's colors and font, and NullPanels are then searched in turn.
	 */
	private void configure(Container cont) {
		Component[] components = cont.getComponents();
		
		for(Component c : components) {			
			
			if(c instanceof JTextField) {
				searchTextField = (JTextField)c;
				c.setForeground(searchableInputForeground);
				c.setFont(searchableInputFont);
				searchTextField.setColumns(searchableInputColumns);
			}			
			else {
				c.setBackground(searchableBackground);
				c.setForeground(searchableForeground);				
				c.setFont(searchableFont);
			}
						
			if(c instanceof NullPanel) {
				configure((Container)c);
			}			
		}		
	}
	
	
    /**
     * Installs a SearchableBar that is opened through the given installer when the specified key stroke is pressed.
     *
     * @return a SearchableBar
     */
    public static JIDETableSearchableBar install(final IGuiContext context, final ILocal local, final Searchable searchable, 
    		KeyStroke openKey, final SearchableBar.Installer installer) {
        final JIDETableSearchableBar searchableBar = new JIDETableSearchableBar(context, local, searchable, true);
        // The installer must be set before the key can fire, because the action opens the bar
        // through getInstaller(). The binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the
        // searchable's own component, so the key works while focus is anywhere inside it.
        searchableBar.setInstaller(installer);
        
        ((JComponent) searchable.getComponent()).registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
            	searchableBar.getInstaller().openSearchBar(searchableBar);
            	searchableBar.focusSearchField();
            }
        }, openKey, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);        
        
        return searchableBar;
    }
    
    public JScrollPane createScrollPane() {
    	
    	 // Gives the surrounding scroll pane the bar's background, so no other color shows around
    	 // the bar.
    	 JScrollPane scroller = ComponentFactory.PANEL.createSimpleScrollPane(context, local, this);
    	 scroller.setBackground(searchableBackground);
    	 scroller.setOpaque(true);
    	 return scroller;
    }
 
    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
       
       // The fill happens after the superclass paints. Swing paints the children afterwards, so
       // they still appear on top.
       g.setColor(searchableBackground);
       g.fillRect(0, 0, getSize().width, getSize().height);
    }
    
    @Override
    protected void select(int index, String middleText, boolean fromBeginning) {
        super.select(index, middleText, fromBeginning);
        
        // An index of -1 means no match and gives the mismatch background; any other index
        // restores the look-and-feel TextField.background.
        if(index != -1) {// match
        	searchTextField.setBackground(UIDefaultsLookup.getColor("TextField.background"));
        }
        else {
        	searchTextField.setBackground(getMismatchBackground());
        }
    }
    
    @Override
    protected String getResourceString(String key) {
    	  // The map is static, so the first value resolved for a key is reused by every bar. A
    	  // translation takes precedence over the superclass string.
    	  if (resources.containsKey(key)) {
    		  return resources.get(key);
    	  }
    	  else {
    		  String value = Translations.getTranslator().hasTranslation(key) ? Translations.getTranslator().translate(key) :
    			  super.getResourceString(key);
    		  
    		  resources.put(key, value);
    		  
    		  return value;
          }
    }
    
    @Override
    public String getSearchingText() {
    	String text = super.getSearchingText();
    	// Non-empty text gets a leading '*', so "abc" becomes "*abc"; an empty search stays empty.
    	if(text.equals("")) {
    		return text;
    	}
    	else {
    		return '*' + text;
    	}
    	
    }
}
