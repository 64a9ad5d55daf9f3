/*
 * Builds a side toolbar view whose center is a vertical JideSplitPane holding a category container
 * (default, outlook or collapsible style) plus optional top and bottom views. configure returns
 * early in outline mode. Otherwise it reads icon size and animation settings, creates the
 * container, split and content panel, then fills them from either an old-style "configuration"
 * child or new-style "top", "bottom" and "categories" children before configuring the container.
 * Top and bottom views are wrapped in a ViewContainer, either a collapsible pane or a plain titled
 * panel, and go into the split when flexible or beside it otherwise. Adding, removing, selecting
 * and retitling categories after configuration are queued with SwingThreadRunner.invokeLater, and
 * selection changes in the container come back through stateChanged.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.toolbar.CollapsibleToolbarContainer;
import com.veltaren.client.gui.toolbar.DefaultToolbarContainer;
import com.veltaren.client.gui.toolbar.OutlookToolbarContainer;
import com.veltaren.client.gui.toolbar.WidgetGroupBuilder;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.AnimationSupport;
import com.valrotra.client.gui.tools.VsNetCollapsiblePaneUIWithoutContentBorder;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeVisitor;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

class Toolbar extends AbstractMultipleView implements IToolbar, ChangeListener {
	
	private static Logger log = Logger.getLogger(Toolbar.class);
	
	/**
	 * Holds the category buttons and their content; stays null when configure returns early in
	 * outline mode, which is why dismiss and updateComponentTreeUI test it.
	 */
	private IToolbarContainer container;

    private static final String SEPARATOR_CHAR = ",";

    /**
     * Animation timing read from the configuration node and passed to every collapsible pane built
     * in getViewContainer.
     */
    private int initDelay, steps, stepDelay;
	
	/**
	 * Vertical split that holds the container component and any flexible top or bottom view, in
	 * the order they are added.
	 */
	private JideSplitPane split;
	
	/**
	 * When true, small icons are used for pane titles, tab icons and getIcon.
	 */
	private boolean smallIcons;
	
	private MouseListener popupHandler;
	    
	/**
	 * Panel inside the view's content that holds the split at CENTER and any non-flexible top or
	 * bottom view at NORTH or SOUTH.
	 */
	private JPanel realContent;

	/**
	 * Wrappers for the top and bottom views, used to expand or retitle them; bottom is only set by
	 * the new-style configuration.
	 */
	private ViewContainer top, bottom;

	/**
	 * The top and bottom views themselves, compared by identity to route showContainedView and
	 * updateDisplay to a wrapper instead of the container.
	 */
	private IView topView, bottomView;
	
	protected Toolbar(IView parent, ViewDescription description) {
		super(parent, description);
	}

	public Toolbar(String name) {
		this(null, name);
	}
	
	public Toolbar(IView parent, String name) {
		this(parent, new ViewDescription("toolbar", name));
	}

	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		
		if(isOutline()) {
			return;
		}
		
		ILocal local = getLocal();
		
		smallIcons = WidgetGroupBuilder.isButtonSmallIcons(this, local, true);
		
	    initAnimationParameters(node);
	    
	    popupHandler = new MultipleViewPopupHandler(this);
		  
	    // The container must exist before configureOldStyle or configureNewStyle, since both add
	    // its component to the split.
	    container = createToolbarContainer();
	    container.getComponent().setBorder(BorderFactory.createEmptyBorder());

	    container.addChangeListener(this);

	    split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		split.setShowGripper(true);
		split.setBorder(BorderFactory.createEmptyBorder());
		  
		// realContent is added before the style-specific configuration because addView places
		// non-flexible views into it.
		realContent = ComponentFactory.PANEL.create(this, local, new BorderLayout());
		getContent().add(realContent, BorderLayout.CENTER);
		getContentPanel().add(split, BorderLayout.CENTER);
		  
	    // A "configuration" child selects the older layout; otherwise the node is read in the
	    // top/bottom/categories form.
	    if(node.hasChild("configuration")) {
	    	configureOldStyle(node.getChild("configuration"));
	    } else {
	    	configureNewStyle(node);
	    }

	    // Runs last so the topBorder and bottomBorder defaults reflect whether a top or bottom
	    // view was actually created.
	    container.configure(node, 
	    		Getter.getBooleanAttribute(node, "topBorder", hasTopView()),
	    		Getter.getBooleanAttribute(node, "bottomBorder", hasBottomView()));
	  }

	/**
	 * Works on a copy when repository references are enabled, otherwise on the node itself;
	 * "button" children become categories and all other children are gathered into one top view.
	 */
	private void configureOldStyle(final CfgNode orgConfiguration) throws CfgException {
		  CfgNode configuration = CfgProperties.isUseRepositoryReferences()? orgConfiguration.copy(null, true) : orgConfiguration;
		  final ArrayList<CfgNode> topNodes = new ArrayList<>();
		  final ArrayList<CfgNode> contentNodes = new ArrayList<>();
		  configuration.visitChildren(new NodeVisitor() {
			public void visit(CfgNode node) {
				if(node.getKey().equals("button")) {
					CfgNode copy = node.copyWithNewKey("toolbarcategory");
					contentNodes.add(copy); 
					// Example: for a toolbar named "main", a second button named "Files" becomes a
					// category with display "Files" and name "main.2", because the counter is read
					// after the add.
					String name = copy.getAttribute("name");
					copy.setAttribute("display", name);
					copy.setAttribute("name", getDescription().getName() + "." + contentNodes.size());
				} else {
					topNodes.add(node.copy(null));
				}
			}
		});
		  
		// The synthetic top node sets no "flexible" attribute, so this top view goes to the
		// content panel's NORTH rather than into the split.
		if(!topNodes.isEmpty()) {
			addTopView(configuration, topNodes);
		}

		split.add(container.getComponent(), "vary");
		IViewFactory viewFactory = getPerspective().getViewFactory();
		  // Categories are loaded after the container is in the split; this layout never creates a
		  // bottom view.
		  for(CfgNode contentNode : contentNodes) {
			  loadChildView(viewFactory, contentNode);
		  }
	}
	  
	/**
	 * Wraps the collected nodes in a "top" node with one "toolbarcategory" child named
	 * "<toolbar>.top", with no collapse, border or title and insets 8,8,8,0, then builds it like a
	 * new-style top view.
	 */
	private void addTopView(CfgNode node, ArrayList<CfgNode> topNodes) throws CfgException {
		CfgNode topNode = new ListNode("top", node);
		topNode.setAttribute("collapsible", "false");
		topNode.setAttribute("border", "false");
		topNode.setAttribute("title", "false");
		topNode.setAttribute("insets", "8,8,8,0");

		CfgNode viewNode = new ListNode("toolbarcategory");
		viewNode.setAttribute("name", getDescription().getName() + ".top");
		viewNode.setAttribute("display", "");
		viewNode.setAttribute("icon", "");
		topNode.addChild(viewNode);
		
		for(CfgNode n : topNodes) {
			viewNode.addChild(n);
		}
		top = createChildView(topNode, BorderLayout.NORTH, true);
	}

	/**
	 * Order matters: a flexible top view enters the split before the container and a flexible
	 * bottom view after it, so they sit above and below the categories.
	 */
	private void configureNewStyle(CfgNode node) throws CfgException {
		top = createChildViewIfAny(node, "top", BorderLayout.NORTH, true);
		split.add(container.getComponent(), "vary");
		bottom = createChildViewIfAny(node, "bottom", BorderLayout.SOUTH, false);
		if(node.hasChild("categories")) {
			loadContent(node.getChild("categories"));
		}
	}
	
	private IToolbarContainer createToolbarContainer() throws CfgException {
        CfgNode cfgNode = getCfgNode();
		// The style is matched case-insensitively, so "Outlook" selects the outlook container; a
		// missing attribute means "default" and any other value throws CfgException naming it.
		String style = cfgNode.getAttribute("style", "default").toLowerCase(Locale.ENGLISH);
		if(style.equals("default")) {
			return new DefaultToolbarContainer(this, popupHandler);
		} else if(style.equals("outlook")) {
			return new OutlookToolbarContainer(this, popupHandler);
		} else if(style.equals("collapsible")) {
			return new CollapsibleToolbarContainer(this, popupHandler);
		} else {
			throw new CfgException(cfgNode, "Unknown style: " + style);
		}
	}

	private void initAnimationParameters(CfgNode node) {
		    AnimationSupport.AnimationParameters animationParameters = AnimationSupport.getAnimationParameters(node, SEPARATOR_CHAR);

		    initDelay = animationParameters.initDelay;
		    steps = animationParameters.steps;
		    stepDelay = animationParameters.stepDelay;
	}
		  
	  private ViewContainer createChildViewIfAny(CfgNode node, String key, String position, boolean assignToTopView) throws CfgException {
	    return node.hasChild(key)? createChildView(node.getChild(key), position, assignToTopView) : null;
	  }

	  private ViewContainer createChildView(CfgNode child, String position, boolean assignToTopView) throws CfgException {
		// Only the first child of the top or bottom node becomes the view; the node itself
		// supplies the layout attributes read in addView and getViewContainer.
		IView childView = getPerspective().getViewFactory().get(getPerspective(), this, child.getChildAt(0));
	    if(assignToTopView) {
	    	topView = childView;
	    } else {
	    	bottomView = childView;
	    }
	    return addView(split, child, childView, position);
	  }
	  
	  private ViewContainer addView(JideSplitPane split, CfgNode node, IView view, String position) {
	    // Flexible views go into the split with the "flexible" constraint; others are placed in
	    // the content panel at the given BorderLayout position.
	    boolean flexible = Getter.getBooleanAttribute(node, "flexible", false);
	    ViewContainer container = getViewContainer(node, view, flexible);
	    if(flexible) {
	      split.add(container.getComponent(), "flexible");
	    } else {
	      getContentPanel().add(container.getComponent(), position);
	    }
	    return container;
	  }

	private JPanel getContentPanel() {
		return realContent;
	}

	private ViewContainer getViewContainer(CfgNode node, IView view, boolean flexible) {
	    ILocal local = getManager().loadLocal(getLocal(), view.getCfgNode());
	    
	    // Defaults: title, border and emphasized on, separator and collapsed off, and collapsible
	    // on unless the view is flexible.
	    boolean title = Getter.getBooleanAttribute(node, "title", true);
	    boolean border = Getter.getBooleanAttribute(node, "border", true);
	    boolean separator = Getter.getBooleanAttribute(node, "separator", false);
	    boolean collapsible = Getter.getBooleanAttribute(node, "collapsible", !flexible);
	    boolean collapsed = Getter.getBooleanAttribute(node, "collapsed", false);
	    boolean emphasized = Getter.getBooleanAttribute(node, "emphasized", true);	    
	      	    
	    Border toolbarBorder = ComponentFactory.createBorder(this, local, "toolbar-border");

	    Color additionalTitleBackground = GuiGetter.getColor(this, local, "toolbar-additionalview-titlebackground");
	    
	    if(collapsible) {
		    // The pane's icon follows smallIcons, unlike the plain title label, which always uses
		    // the regular icon.
		    CollapsiblePane pane = new CollapsiblePane(view.getDisplay(), smallIcons ? view.getSmallIcon() : view.getIcon());
		    ComponentFactory.PANEL.configureTitleBar(pane, this, local);
		    pane.setBackground(additionalTitleBackground);
		    pane.setStyle(0);
		    pane.setBorder(border && toolbarBorder != null? toolbarBorder : BorderFactory.createEmptyBorder());
		    pane.setContentAreaFilled(false);
		    pane.setFocusPainted(false);

		    pane.getContentPane().setLayout(new BorderLayout());
		    pane.getContentPane().setBorder(getBorder(node));
	        if(separator) {
	          pane.getContentPane().add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
	        }

	        pane.getContentPane().add(view.getContent(), BorderLayout.CENTER);
		    
		    pane.setShowExpandButton(true);
		    pane.setInitDelay(initDelay);
		    pane.setSteps(steps);
		    pane.setStepDelay(stepDelay);
		    pane.setEmphasized(emphasized);
		    pane.setCollapsible(true);
		    // A veto of the initial collapsed state is caught here so configuration continues with
		    // the pane's current state.
		    try {
		      pane.setCollapsed(collapsed);
		    } catch (PropertyVetoException e) {
		      e.printStackTrace();
		    }
		    // uses pane border instead of using its own change of border
	        pane.setUI(new VsNetCollapsiblePaneUIWithoutContentBorder());
		    
		    return createCollapsibleContainer(view, pane);
	    } else {
		    JPanel panel = new JPanel(new BorderLayout());
		    
		    // Stays null when title is false, so the plain container's updateDisplay then has
		    // nothing to update.
		    JLabel titleLabel = null;
		    if(title) {
			    titleLabel = ComponentFactory.LABEL.create(this, local, view.getDisplay(), view.getIcon(), SwingConstants.LEFT);
			    ComponentFactory.BUTTON.configure(titleLabel, this, local);
			    titleLabel.setBackground(additionalTitleBackground);
			    
			    // Vertical category orientation centers the icon above the text; otherwise the
			    // icon sits left of left-aligned text.
			    if(WidgetGroupBuilder.isVerticalCategoryOrientation(this)) {
				    titleLabel.setVerticalAlignment(JLabel.TOP);
			        titleLabel.setVerticalTextPosition(JLabel.BOTTOM);
			        titleLabel.setHorizontalAlignment(JLabel.CENTER);
			        titleLabel.setHorizontalTextPosition(JLabel.CENTER);
			    } else {
				    titleLabel.setVerticalAlignment(JLabel.CENTER);
			        titleLabel.setVerticalTextPosition(JLabel.CENTER);
			        titleLabel.setHorizontalTextPosition(JLabel.RIGHT);
				    titleLabel.setHorizontalAlignment(JLabel.LEFT);
			    }
			    
			    titleLabel.setBorder(BorderFactory.createEmptyBorder(4,7,3,8));
			    titleLabel.setOpaque(true);
			    panel.add(titleLabel, BorderLayout.NORTH);
		    }
		    
		    // Outer border is the toolbar border (or empty when disabled or undefined), inner
		    // border is the configured insets.
		    panel.setBorder(BorderFactory.createCompoundBorder( 
		    		border && toolbarBorder != null? toolbarBorder : BorderFactory.createEmptyBorder(), 
		    		getBorder(node)));
		    panel.setOpaque(false);
		    panel.add(view.getContent(), BorderLayout.CENTER);
		    
		    return createNonCollapsibleContainer(view, panel, titleLabel);
	    }    
	  }
	  
	  /**
	   * showContent expands the pane only if it is collapsed; updateDisplay refreshes title and
	   * icon from the view.
	   */
	  private ViewContainer createCollapsibleContainer(final IView content, final CollapsiblePane pane) {
		  return new ViewContainer() {			
			public void updateDisplay() {
			    pane.setTitle(content.getDisplay());
			    pane.setIcon(smallIcons ? content.getSmallIcon() : content.getIcon());				
			}
			public void showContent() {
				if(pane.isCollapsed()) {
					pane.collapse(false);
				}
			}
			public JComponent getComponent() {
				return pane;
			}
		};
	  }

	  /**
	   * showContent does nothing since a plain panel is never hidden; updateDisplay only touches
	   * the title label when one was built.
	   */
	  private ViewContainer createNonCollapsibleContainer(final IView content, final JPanel container, final JLabel title) {
		  return new ViewContainer() {			
			public void updateDisplay() {
				if(title != null) {
					title.setText(content.getDisplay());
					title.setIcon(smallIcons ? content.getSmallIcon() : content.getIcon());
				}
			}
			public void showContent() {}

			public JComponent getComponent() {
				return container;
			}
		 };
	   }

	  private Border getBorder(CfgNode node) {
		  // Reads "insets" as four comma-separated integers in top, left, bottom, right order;
		  // "8,8,8,0" gives 8 pixels on top, left and bottom and none on the right.
		  String insetsText = node.getAttribute("insets", "0,0,0,0");
		    String[] values = StringUtils.parseString(insetsText, SEPARATOR_CHAR);
		    int top = Integer.parseInt(values[0]);
		    int left = Integer.parseInt(values[1]);
		    int bottom = Integer.parseInt(values[2]);
		    int right = Integer.parseInt(values[3]);
		    return BorderFactory.createEmptyBorder(top, left, bottom, right);
	  }



	@Override
	  protected void initContext() throws CfgException {
	    super.initContext();
	    // Outside a subcomposite the dockable may auto-hide, dock and float; in every case it
	    // cannot be maximized, shows no title bar and is not tabbed.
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
	    context.setInitIndex(1);
	  }

	  @Override
	  public void dismiss() {
	    // container is null when configure ran in outline mode.
	    if(container != null) {
	      container.removeChangeListener(this);
	    }
	    super.dismiss();
	  }
	  
	  private int getIndex(IView view) {
		  // Returns -1 when the view's content is not in the container, for example a top or
		  // bottom view.
		  return container.indexOfComponent(view.getContent());
	  }

	  /**
	   * Called by the container when its selection changes; after notifying listeners it waits for
	   * pending Swing work and then queues a repaint of the content panel.
	   */
	  public void stateChanged(ChangeEvent e) {
		  fireCurrentViewChanged();
		  
		    // let pending Swing updates finish, then repaint
		    SwingThreadRunner.waitForSwingUpdate();
		    
		    Runnable runnable = new Runnable() {
			@Override
			public void run() {
				 getContentPanel().repaint();
			}
		  };
		  SwingThreadRunner.invokeLater(runnable);
	  }
	  
	  @Override
	  public void removeContent(final IView view) {
		  Runnable runnable = new Runnable() {
				@Override
				public void run() {
					container.remove(view.getContent());
				}
			  };
			  SwingThreadRunner.invokeLater(runnable);
		  }

	  @Override
	  public void showContainedView(final IView view) {
		  Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Top and bottom views are shown through their wrapper, which expands a collapsed
				// pane; any other view is selected in the container.
				if(topView == view) {
					top.showContent();
				} else if(bottomView == view) {
					bottom.showContent();
				} else {
					container.setSelectedComponent(view.getContent(), true);
				}
			}
		  };
		  SwingThreadRunner.invokeLater(runnable);
	  }

	  @Override
	  public void add(final IView view, final String name, final Icon icon, final String description) {
		  // containedViews changes at once but the tab is added later on the Swing thread, so
		  // until then getIndex returns -1 for this view.
		  containedViews.add(view);
		  Runnable runnable = new Runnable() {
				@Override
				public void run() {
					container.addTab(name, icon, view.getContent(), description, view.getCfgNode());
				}
			  };
			  SwingThreadRunner.invokeLater(runnable);
		  }

	  @Override
	  protected Icon getIcon(IView child) {
		  return smallIcons ? child.getSmallIcon() : child.getIcon();
	  }

	  @Override
	  public IView getCurrentView() {
		int selectedIndex = container.getSelectedIndex();
		// -1 means nothing is selected, so no current view is returned.
		if(selectedIndex == -1) {
			return null;
		} else {
			return getView(container.getComponentAt(selectedIndex));
		}
	  }

	  @Override
	  public boolean isDndHandlerForChildren() {
		  return false;
	  }
	  
	  @Override
	  public void remove(IView view) {
		  // The view leaves containedViews now; its component is removed later through
		  // removeContent.
		  containedViews.remove(view);
		  removeContent(view);
	  }

	  @Override
	  public void updateDisplay(final IView child) {
		  adjustDisplay(child);
	  }

	  /**
	   * Top and bottom views refresh through their wrapper; other views use the index captured
	   * now, and a view not in the container is ignored.
	   */
	  private void adjustDisplay(final IView child) {
		  if(topView == child) {
			  adjustDisplay(top);
		  } else if(bottomView == child) {
			  adjustDisplay(bottom);
		  } else {
			  final int index = getIndex(child);
			  if(index == -1) {
				  return;
			  }
			  Runnable runnable = new Runnable() {
				@Override
				public void run() {
					container.setIconAt(index, smallIcons ? child.getSmallIcon() : child.getIcon());
				    container.setTitleAt(index, child.getDisplay());
				}
			  };
			  SwingThreadRunner.invokeLater(runnable);
		  }
	  }
	  
	  private void adjustDisplay(final ViewContainer container) {
		  Runnable runnable = new Runnable() {
			@Override
			public void run() {
				container.updateDisplay();
			}
		  };
		  SwingThreadRunner.invokeLater(runnable);
	  }

	  public ICategory getActiveCategory() {
		  return getCurrentView();
	  }
	  
	  @Override
	  public void setActiveCategoryIndex(final int index) {
		  // Out-of-range indexes are clamped to the last button: with 3 buttons, index 5 selects
		  // index 2; with no buttons nothing changes.
		  if(isOutline()) {
			  return;
		  }
		  Runnable runnable = new Runnable() {
			@Override
			public void run() {
				  if(index < container.getButtonCount()) {
					  container.setSelectedIndex(index, false);
				  } else if(container.getButtonCount() > 0){
					  container.setSelectedIndex(container.getButtonCount() - 1, false);
				  }				
			}
		  };
		  SwingThreadRunner.invokeLater(runnable);
	  }

		@Override
		protected Collection<IView> collectContainedViews() {
			// Top and bottom views are built through createChildView rather than add, so they are
			// appended here to the superclass's collection.
			Collection<IView> collection = super.collectContainedViews();
			if(hasTopView()) {
				collection.add(topView);
			}
			if(hasBottomView()) {
				collection.add(bottomView);
			}
			return collection;
		}

		@Override
		protected IView[] getViewsToActivate() {
			// Entries are null where there is no top view, no selection or no bottom view.
			return new IView[]{topView, getCurrentView(), bottomView};
		}

		@Override
		public void updateComponentTreeUI() {
			super.updateComponentTreeUI();
			if(hasTopView()) {
				topView.updateComponentTreeUI();
			}
			if(hasBottomView()) {
				bottomView.updateComponentTreeUI();
			}
			// container is null when configure ran in outline mode.
			if(container != null) {
				container.updateComponentTreeUI();
			}
		}

		private boolean hasTopView() {
			return topView != null;
		}

		private boolean hasBottomView() {
			return bottomView != null;
		}

	/**
	 * Common handle over the collapsible-pane and plain-panel wrappers, so top and bottom views
	 * are shown and retitled the same way.
	 */
	private static interface ViewContainer {
		public void showContent();
		public void updateDisplay();
		public JComponent getComponent();
	}
	
}
