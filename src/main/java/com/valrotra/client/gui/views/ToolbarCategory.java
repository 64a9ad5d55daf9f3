/*
 * Shows one toolbar category: configure builds its widgets with WidgetGroupBuilder from the
 * category's node and places them in a vertically scrolling pane inside the view's content. Look
 * settings come from the parent view's local combined with this node, and icons are rendered at a
 * configurable percentage of the font size. dismiss runs the dismiss actions before disposing the
 * widgets.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.toolbar.WidgetGroupBuilder;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.widgets.Widgets;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class ToolbarCategory extends AbstractSimpleView {

	  private Widgets widgets;
	  /**
	   * Percentage applied to the icon font size, read from "toolbar-category-icon-scale"; the
	   * default 100 keeps the size.
	   */
	  private int iconScale;

	protected ToolbarCategory(IView parent, ViewDescription description) {
		super(parent, description);
	}

	public ToolbarCategory(String name) {
		this(null, name);
	}

	public ToolbarCategory(IView parent, String name) {
		this(parent, new ViewDescription("widgets", name));
	}

	@Override
	  protected void initContext() throws CfgException {
	    super.initContext();
	    if(!ViewUtils.isInSubcomposite(this)) {
		    context.setAutoHidable(true);
		    context.setDockable(true);
		    context.setFloatable(true);
	    }
	    context.setMaximizable(false);
	    context.setShowTitleBar(false);
	    context.setTabbable(false);
	    context.setInitMode(4);
	    context.setInitSide(8);
	    // Same dockable settings as Toolbar except the initial index, which is 0 here and 1 there.
	    context.setInitIndex(0);
	  }

		@Override
	  public void configure(final CfgNode node) throws CfgException {
		  // cfgNode and the GUI context are set and iconScale read before super.configure, so the
		  // scale is already in place if getConfiguredIcon is reached during it.
		  this.cfgNode = node;
		  initGuiContext(node);
		  iconScale = GuiGetter.getInt(this, getLocal(), "toolbar-category-icon-scale", 100);
		  super.configure(node);
		  if(isOutline()) {
			  return;
		  }
		  
		  ILocal local = getLocalIncludingParentView();
		  
		  WidgetGroupBuilder builder = new WidgetGroupBuilder(this, local, getCfgNode());
		  widgets = builder.getWidgets();
		  
		  JScrollPane scrollPane = ComponentFactory.PANEL.createScrollPane(this, local, widgets.getComponent());
		  Border border = ComponentFactory.createBorder(this, local, "toolbar-category-content-border");
		  scrollPane.setBorder(border);
		  // Only vertical scrolling is allowed; each arrow or wheel step moves 20 pixels.
		  scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	      scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		  getContent().add(scrollPane, BorderLayout.CENTER);
		  scrollPane.addMouseListener(getViewBackgroundMouseHandler());
	  }
	
		  /**
		   * Without a parent this is the view's own local; otherwise a local is loaded from the
		   * parent's local and this view's node.
		   */
		  public ILocal getLocalIncludingParentView() {
			  IView parent = getParent();
			  if(parent == null) {
				  return getLocal();
			  }
			  return getManager().loadLocal(parent.getLocal(), getCfgNode());
		  }

	
	  @Override
	  public void updateComponentTreeUI() {
		  super.updateComponentTreeUI();	    
		  if(widgets != null) {
			  widgets.updateComponentTreeUI();
		  }
	  }
	  
	  
	    @Override
	    public void dismiss() {
	      executeOnDismiss();
	      if(widgets != null) {
	        widgets.dismiss();
	      }
	      super.dismiss();
	    }

  // scales the icon font size by the configured percentage
  @Override
  protected ImageIcon getConfiguredIcon(Font f) {
    // Float arithmetic keeps fractions: size 12 at scale 150 gives 18, and size 13 gives 19.5.
    return super.getConfiguredIcon(f.deriveFont(((float) f.getSize()) * iconScale / 100));
  }
  
}
