/*
 * Menu item that chooses a foreground color for its HtmlAbleMenuItemUI delegate just before each
 * paint. The disabled color is used when the item is disabled, the selection color when HTML text
 * is armed, and the standard foreground otherwise. init() captures these colors from the component
 * and UIManager, and setForeground reruns it. The item also listens to its Action so tooltip
 * changes reach ComponentFactory.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IConfigurableComponent;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.HtmlAbleMenuItemUI;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;

/**
 * MenuItem replacement that is able to render HTML with its own foreground colors.
 *
 */
public class HtmlAbleMenuItem extends JMenuItem implements IConfigurableComponent, PropertyChangeListener
{
    private Color selectionForeground = null;
    private Color stdForeground = null;
    private Color disabledForeground = null;
    private boolean disableTooltip = false;
	
    public HtmlAbleMenuItem()
    {
		init();
    }
    
    public HtmlAbleMenuItem(Action a, boolean disableTooltip_){
		super(a);
		disableTooltip = disableTooltip_;
		
		// super(a) already registers this listener through the overridden setAction, so removing
		// before adding leaves exactly one registration.
		final Action action = a;
		if (action != null) {
			action.removePropertyChangeListener(this);
			action.addPropertyChangeListener(this);
		}
		
		if (disableTooltip_) ComponentFactory.setToolTip(null, this);
		
		init();
	}

    @Override
	public void setAction(Action a) {
		Action action = getAction();
		// Detaching from the previous action stops it from changing this item's tooltip after it
		// has been replaced.
		if( action!=null ) action.removePropertyChangeListener(this);
		super.setAction(a);
		if (a != null) a.addPropertyChangeListener(this);		
	}
    
    public HtmlAbleMenuItem(String text)
    {
		super(text);
		init();
    }
    
    public HtmlAbleMenuItem(String text, Icon icon)
    {
		super(text, icon);
		init();
    }
    
    public HtmlAbleMenuItem(String text, int mnemonic)
    {
		super(text, mnemonic);
		init();
    }
    
    @Override
    public void updateUI()
    {
		setUI(new HtmlAbleMenuItemUI());
    }
    
    private void init()
    {
		// These colors are snapshots taken when init() runs. Later UIManager changes are not seen
		// until setForeground or a new instance triggers init().
		stdForeground = getForeground();
		
		selectionForeground = UIManager.getColor("MenuItem.selectionForeground");
		
		disabledForeground = UIManager.getColor("MenuItem.disabledForeground");
    }
    
    @Override
    public void setForeground(final Color c)
    {
    	super.setForeground(c);
    	init();
    }
    
    @Override
    public void paint(final Graphics g)
    {
		// Colors are only pushed to an HtmlAbleMenuItemUI. If a different UI is set through setUI,
		// painting proceeds with no color change.
		if (getUI() instanceof HtmlAbleMenuItemUI)
		{
			final HtmlAbleMenuItemUI ui = (HtmlAbleMenuItemUI)getUI();
	
			if (!isEnabled())
			{
				ui.setForeground(getDisabledTextColor());
			}
			else if (BasicHTML.isHTMLString(getText()) && isArmed())
			{
			    ui.setForeground(selectionForeground);
			}
			else
			{
			    ui.setForeground(stdForeground);
			}
		}
	
		super.paint(g);
    }
    
    @Override
    public Color getDisabledTextColor()
    {
		// Used when neither UIManager nor setDisabledTextColor supplied a color. This lookup runs
		// again on every call.
		if (disabledForeground == null)
		    return GuiGetter.getColor(Application.getContext(), null, "view-disabledforeground");
		return disabledForeground;
    }
    
    @Override
    public void setDisabledTextColor(final Color color)
    {
		this.disabledForeground = color;
    }

    
    @Override
	public void propertyChange(PropertyChangeEvent evt) {
		// With tooltips disabled, every action property change clears the tooltip first.
		if (disableTooltip) ComponentFactory.setToolTip(null, this);
		if( evt.getPropertyName().equals(Action.SHORT_DESCRIPTION) ) {
			String tooltip =  (String)getAction().getValue(Action.SHORT_DESCRIPTION);
			ComponentFactory.setToolTip(tooltip, this);
		}
	}

}
