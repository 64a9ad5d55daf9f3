/*
 * Combo box for picking a row's member type, filled once from the model's types at construction.
 * Its renderer shows each type's display text with an icon built from the row value set by the
 * type cell editor. Its button children get a plain button UI with a painted gloss border. Outside
 * layout, getSize reports at least the popup's preferred width, capped at the screen width, while
 * doLayout sets a flag so the box's own children are laid out at the real size.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.ValidValueObject;
import com.jgoodies.looks.plastic.PlasticComboBoxUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.border.Border;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

public class EntitySelectionListTypeBox extends JComboBox 
{
	boolean darkTheme;
	EntitySelectionListTableModel model;
	/**
	 * Set by the type cell editor before each edit; the renderer and border build their icons from
	 * it.
	 */
	ValidValueObject vvo;
	boolean glossEnabled = true;
		
	public EntitySelectionListTypeBox(IGuiContext context, ILocal local, EntitySelectionListTableModel model, boolean darkTheme) 
	{
		// The item list is copied here; later changes to the model's types do not reach the box.
		super(model.getMemberTypes().toArray(new EntitySelectionListMemberType[0]));
		this.darkTheme = darkTheme;
		this.glossEnabled = GuiGetter.getBoolean(context, local, "entityselectionlist-gloss-enabled");
		this.model = model;
		setEditable(false);
		setFocusable(false);
		setBackground(Color.white);
		setRenderer(new TypeBoxCellRenderer());
		setUI(new WidthAdjustingComboBoxUI());
		
		// Restyles any button child, such as the combo's arrow button.
		for(int i = 0; i < getComponentCount(); i++){
			Component component = getComponent(i);
			if(component instanceof AbstractButton){
				((AbstractButton)component).setUI(new BasicButtonUI());
				((AbstractButton)component).setBorder(new TypeBoxButtonBorder());	
			}
		}
	}
	
	public void setColor(Color color){
		for(int i = 0; i < getComponentCount(); i++){
			Component component = getComponent(i);
			if(component instanceof AbstractButton){
				component.setBackground(color);
			}
		}
	}
	
	@Override
    public Dimension getSize() 
	{
        Dimension dim = super.getSize();
        
        // During layout the real size is returned, so children are not placed against the widened
        // width.
        if ( layingOut )
            return dim;
        
        BasicComboPopup popup = getPopup();
        if ( popup == null )
            return dim;
        
        int prefWidth;
        // When there are more items than visible rows the popup scrolls, so a vertical scroll
        // bar's width is added; a new scroll bar is created on each call to measure it.
        if ( getItemCount() > this.getMaximumRowCount() )
            prefWidth = popup.getPreferredSize().width + ( new JScrollBar( JScrollBar.VERTICAL ) ).getPreferredSize().width;
        else 
            prefWidth = popup.getPreferredSize().width;
        
        // Example: a box 80 wide whose popup wants 140 reports 140; a popup wider than the screen
        // is capped at the screen width.
        dim.width = Math.max( dim.width, prefWidth );
        dim.width = Math.min( dim.width, Toolkit.getDefaultToolkit().getScreenSize().width );
        
        return dim;
    }
	
	/**
	 * Returns null unless the installed UI is the width-adjusting one and its popup is a
	 * BasicComboPopup.
	 */
	private BasicComboPopup getPopup() 
	{
        BasicComboPopup bcp = null;
        ComboBoxUI ui = getUI();
        if ( ui instanceof WidthAdjustingComboBoxUI ) {
            ComboPopup popup = ( (WidthAdjustingComboBoxUI) ui ).getPopup();
            if ( popup instanceof BasicComboPopup )
                bcp = (BasicComboPopup) popup;
        }          
        return bcp;
    }
    
    private boolean layingOut = false;
    
    @Override
    public void doLayout() 
    {
    	// The flag is cleared in finally so an exception in layout cannot leave getSize stuck at
    	// the real size.
    	try {
    		layingOut = true;
    		super.doLayout();
    	}
        finally {
        	layingOut = false;
        }
    }
    
    public static class WidthAdjustingComboBoxUI extends PlasticComboBoxUI {
    
    	/**
    	 * Returns the installed popup, used to measure preferred width.
    	 */
    	public ComboPopup getPopup() {
    		return popup;
        }
    }
    
	public class TypeBoxCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			EntitySelectionListMemberType type = (EntitySelectionListMemberType)value;
			// With no value set, the default rendering from the item's toString is kept.
			if(vvo != null) {
				// Index -1 is the closed box's own display area, where only the icon is shown.
				if(index != -1) label.setText(type.getDisplay()); else label.setText("");
				label.setIcon(EntitySelectionList.buildIcon(vvo, type, label.getFont(), darkTheme));
			}
			return label;
		}
	}
	
	public class TypeBoxButtonBorder implements Border
	{
		Insets insets = new Insets(0, 1, 0, 0);
		
		private int alpha = 100;
		private Color color1 = new Color(255, 255, 255, alpha);
		private Color color2 = new Color(243, 243, 243, alpha);
		private Color color3 = new Color(237, 237, 237, alpha);
		private Color color4 = new Color(255, 255, 255, alpha);
			
		Color[] colors = {color1, color2, color3, color4};
		/**
		 * The jump between 0.50 and 0.51 splits the gloss into an upper and a lower band.
		 */
		float[] fractions = {0f, 0.50f, 0.51f, 1f};  
		
		@Override
		public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) 
		{ 
			if(glossEnabled) {
				
		    // The two 4 by 4 corner pieces are what lies outside the rounded rectangle, so
		    // subtracting them leaves a shape rounded only on its left corners.
		    RoundRectangle2D topLeftRectangle = new RoundRectangle2D.Float(x, y, width, height, 8, 8);
		    RoundRectangle2D bottomLeftRectangle = new RoundRectangle2D.Float(x, y, width, height, 8, 8);
		    Area innerArea = new Area(topLeftRectangle);
		    Area topLeftArea = new Area(new Rectangle2D.Float(x, y, 4, 4));
		    topLeftArea.subtract(innerArea);
		    innerArea = new Area(bottomLeftRectangle);
		    Area bottomLeftArea = new Area(new Rectangle2D.Float(x, y+height-4, 4, 4));
		    bottomLeftArea.subtract(innerArea);
		    innerArea = new Area(new Rectangle2D.Float(x, y, width, height));
		    innerArea.subtract(topLeftArea);
		    innerArea.subtract(bottomLeftArea);
		    
		    Graphics2D g2d = (Graphics2D)g;
		    Object oldValueAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		  
		    Area outerArea = new Area(new Rectangle2D.Float(x, y, width, height));
		    outerArea.subtract(innerArea);
		    // The cut-off corners are filled with the parent's background, or white with no
		    // parent.
		    g2d.setColor(component.getParent() != null ? component.getParent().getBackground() : Color.white);
		    g2d.fill(outerArea);
		    
		    // getHeight here is the enclosing combo box's height, as the border is an inner class
		    // of it.
		    LinearGradientPaint paint = new LinearGradientPaint(0, 0, 0, getHeight(), fractions, colors);
		    g2d.setPaint(paint);
		    g2d.fill(innerArea);
		    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldValueAntialiasing);
		    
			// The component's parent must be the type box, or the cast throws; the icon is drawn
			// at 2, 1 in the component's coordinates with the combo box's font, and only when
			// gloss is enabled.
			Icon icon = EntitySelectionList.buildIcon(vvo, ((EntitySelectionListMemberType)((EntitySelectionListTypeBox)component.getParent()).getSelectedItem()),  getFont());	
				if(icon != null) icon.paintIcon(component, g2d, 2, 1);
		}
		}
		
	    @Override
	    public Insets getBorderInsets(Component c) 
	    {
	        return insets;
	    }

	    @Override
	    public boolean isBorderOpaque() 
	    {
	        return false;
	    }
	}
}
