/*
 * Wraps one input component in a BorderLayout panel, placing it in the centre with a row of small
 * icon buttons on the right and, once a command has been added, a drop-down menu button on the
 * left. Commands added through addCommand become items of a popup menu that the menu button opens;
 * choosing one makes it the active command, sets the menu button's icon and tooltip and notifies
 * every registered ICommandChangedListener. Buttons added together with a Command are enabled or
 * disabled from that command's availability whenever updateCommandStates runs. A set of extra
 * components can be shown and hidden by a toggle button, and it has to be installed after all
 * other buttons, because addButton refuses once it exists. The button row can also be kept hidden
 * until the pointer is over the panel or the field has focus.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.FieldHistoryStore;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Panel that groups a text input control (text field or combo box) with an
 * optional panel showing additional components
 * 
 */
public class AddonButtonPanel<T extends JComponent> extends JPanel implements ICommandStateListener
{
  private final static Logger log = Logger.getLogger(AddonButtonPanel.class);

	/**
	 * Field initializers such as menuButton, buttonsPanel and triangle have already run when this
	 * body starts, which is why menuButton can be themed at once. The wrapped component goes in
	 * CENTER and the buttons row in EAST. The menu button is only added to WEST by the first
	 * addCommand call.
	 */
	public AddonButtonPanel(final T component, IGuiContext context, ILocal local)
	{
		this.component = component;
		
		ComponentFactory.checkAndSetDarkTheme(menuButton, context, local, "button");
	
    // Builds a downward-pointing triangle 4 units wide and 3 high at the origin;
    // menuButton.paintComponent later moves it into place next to its right edge.
    triangle.moveTo(0.0f, 0.0f);
    triangle.lineTo(4.0f, 0.0f);
    triangle.lineTo(2.0f, 3.0f);
    triangle.closePath();
		
		BorderLayout layout = new BorderLayout();
		this.setLayout(layout);
		layout.setHgap(0);

		this.setBackground(component.getBackground());
		component.setOpaque(false);		
		this.add(component, BorderLayout.CENTER);
		
		buttonsPanel.setOpaque(false);
    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
		this.add(buttonsPanel, BorderLayout.EAST);
    
		// A press on the menu button while this popup is open cancels it first, and the recorded
		// time lets the button's press handler tell that case apart.
		popUpMenu = ComponentFactory.MENU.createPopupMenu(context, local, null);
		popUpMenu.addPopupMenuListener(new PopupMenuListener()
    {
      @Override
      public void popupMenuCanceled(PopupMenuEvent e)
      {
        popUpCanceled = new Date();
      }
      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
    });
		
		GUIToolkit.getInstance().installBackgoundChangeAnimator(context, local, component, this);
		// Passing true lets a HistoryJText lay out its history addon with the field as the first
		// element; addCommand calls this again with false once the menu button sits in front.
		configHistoryJText(true);
		
		component.addFocusListener(new FocusListener() 
		{
		  @Override
		  public void focusGained(FocusEvent e) 
		  {
		    // These handlers only act in mouse-over mode. Otherwise the button row keeps the
		    // visibility set by setButtonsVisibleOnMouseOver.
		    if(!buttonsVisibleOnMouseOver)
		    {
		      return;
		    }
		    if(component instanceof JTextComponent) 
		    {
		      JTextComponent textComponent = (JTextComponent) component;
		      // A text component shows its buttons only when it is both enabled and editable, so a
		      // read-only field never reveals them.
		      if (textComponent.isEnabled() && textComponent.isEditable()) 
		      {
		        buttonsPanel.setVisible(true);
		      }
		    } 
		    else if (component.isEnabled())
		    {
		      buttonsPanel.setVisible(true);
		    }
		  }
		  
		  @Override
		  public void focusLost(FocusEvent e) 
		  {
		    if(!buttonsVisibleOnMouseOver)
		    {
		      return;
		    }
		    // The pointer position is converted into this panel's coordinates, and the row stays
		    // visible while the pointer is still over the panel; mouseExited then hides it once
		    // focus is gone too.
		    Point p = MouseInfo.getPointerInfo().getLocation();
		    SwingUtilities.convertPointFromScreen(p, AddonButtonPanel.this);
		    if(!AddonButtonPanel.this.contains(p)) {
		      buttonsPanel.setVisible(false);
		    }
		  }
		});
		// The visible border goes on the whole panel and the field's own border is cleared, so the
		// field and its buttons appear framed as one control.
		BorderManager.installBorder(context, local, this, component);
		component.setBorder(BorderFactory.createEmptyBorder());
	}

	public JPanel getButtonsPanel() {
    return buttonsPanel;
  }

  /**
   * Shared listener that setButtonsVisibleOnMouseOver attaches to the panel and all of its
   * children, and addButton attaches to later buttons. Between them, the row stays visible while
   * the pointer is over the panel or the field has focus.
   */
  private final MouseAdapter mouseButtonListener = new MouseAdapter() 
  {
	 @Override
	 public void mouseEntered(MouseEvent e) 
	  {
	    if(component instanceof JTextComponent) 
      {
        JTextComponent textComponent = (JTextComponent) component;
        if (textComponent.isEnabled() && textComponent.isEditable()) 
        {
          buttonsPanel.setVisible(true);
        }
	    }
	    else if (component.isEnabled())
	    {
	      buttonsPanel.setVisible(true);
	    }
	  }
	
	  @Override
	  public void mouseExited(MouseEvent e) 
	  {
	    // Leaving the pointer area hides the row only when the field is not focused; the focusLost
	    // handler covers the opposite case.
	    if(!component.hasFocus()) {
	      buttonsPanel.setVisible(false);
	    }
	  }
	};

  private void configHistoryJText(boolean beginWithComponent)
  {
    if(component instanceof HistoryJText)
    {
      HistoryJText history = (HistoryJText)component;
      history.getHistoryAddon().setLayoutComponent(this, beginWithComponent);
    }
  }
	
  /**
   * Hover icon for a button. It takes an ARGB snapshot of the source icon and brightens it step by
   * step while the pointer is over the button. It can also draw faded vertical lines at the
   * button's left and right edges.
   */
  protected class RolloverIcon implements Icon{

    private final JButton button;
    private final BufferedImage icon;
    private BufferedImage display;
    /**
     * Brightness offset added to every colour channel of the snapshot. It stays between 0 and 40.
     */
    private float scaleFactor = 0;
    private boolean up = false;
    
    private Boolean paintLeftBorder = false;
    private Boolean paintRightBorder = false;
    
    public void setPaintBorders(Boolean paintBorder)
    {
      paintLeftBorder = paintBorder;
      paintRightBorder = paintBorder;
    }
    
    public void setPaintLeftBorder(Boolean paintLeftBorder)
    {
      this.paintLeftBorder = paintLeftBorder;
    }

    public void setPaintRightBorder(Boolean paintRightBorder)
    {
      this.paintRightBorder = paintRightBorder;
    }
    
    private final ActionListener timerListener = new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        // On each timer tick the offset rises by 1 while hovering. Starting from 0, it reaches the
        // cap of 40 after 40 ticks of the 1 ms timer, and the timer then stops.
        if(!up) 
        {
          scaleFactor -= 1;
        }
        else 
        {
          scaleFactor += 1;
        }
        
        if(scaleFactor < 0) 
        {
          timer.stop();
          scaleFactor = 0;
        }
        if(scaleFactor > 40) 
        {
          timer.stop();
          scaleFactor = 40;
        }
        
        // A RescaleOp with one scale factor and one offset changes only the colour bands of an
        // ARGB image, so transparency is kept. For example, an offset of 40 turns the colour
        // (100,100,100) into (140,140,140).
        RescaleOp op = new RescaleOp(1.0f, scaleFactor, null);
        // The snapshot is copied into a fresh image before filtering, so the offsets never add up
        // on the stored original.
        display = new BufferedImage(icon.getWidth(), icon.getHeight(), BufferedImage.TYPE_INT_ARGB);
        display.getGraphics().drawImage(icon, 0, 0, null);
        
        op.filter(display, display);
        button.repaint();
        
      }
    };
    
    private final Timer timer = new Timer(1, timerListener);
    
    public RolloverIcon(Icon icon, JButton button)
    {
      if(icon == null)
        throw new NullPointerException("Icon can't be null");
      BufferedImage iconImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      icon.paintIcon(null, iconImage.createGraphics(), 0, 0); 
      this.icon = iconImage;
      // Entering the button starts the brighten animation. Leaving it resets the offset and stops
      // the timer.
      button.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseEntered(MouseEvent e)
        {
          up = true;
          timer.start();
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
          up = false;
          scaleFactor = 0;
          timer.stop();
        }

      });
      this.button = button;
    }
    @Override
    public int getIconHeight()
    {
      return icon.getHeight();
    }
    @Override
    public int getIconWidth()
    {
      return icon.getWidth();
    }
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      Graphics2D g2d = ((Graphics2D) g);
      
      // Together the two gradients run from transparent grey at the top to light grey at
      // mid-height and back to transparent at the bottom. Each separator line is drawn in these
      // two halves.
      GradientPaint bgBackgroundToLightGray =  new GradientPaint(0f, 0f, new Color(192, 192, 192, 0), 0f, c.getHeight() / 2f, Color.LIGHT_GRAY);
      GradientPaint bgLightGrayBackground =  new GradientPaint(0f, c.getHeight() / 2f, Color.LIGHT_GRAY, 0f, c.getHeight(), new Color(192, 192, 192, 0));
      
      g2d.drawImage(display, x, y, null);    
      if(paintLeftBorder)
      {
        g2d.setPaint(bgBackgroundToLightGray);
        g2d.draw(new Line2D.Float(0, 0, 0, getHeight()/2f));  
        g2d.setPaint(bgLightGrayBackground);
        g2d.draw(new Line2D.Float(0, c.getHeight()/2f, 0, c.getHeight()));      
      }
      if(paintRightBorder)      
      {
        g2d.setPaint(bgBackgroundToLightGray);
        g2d.draw(new Line2D.Float(c.getWidth() - 1, 0, c.getWidth() - 1, getHeight()/2f));  
        g2d.setPaint(bgLightGrayBackground);        
        g2d.draw(new Line2D.Float(c.getWidth() - 1, c.getHeight()/2f, c.getWidth() - 1, c.getHeight()));      
      }
    }
  }
  
  /**
   * Pressed-state icon made from the button's current icon. Without a background it is the icon
   * darkened by an offset of 50 on each colour channel. With a background it is the undarkened
   * icon over a fill that fades to light grey at mid-height.
   */
  protected static class PressedIcon implements Icon 
  {
    private Icon ic = null;
    private boolean paintBackground = false;
    
    public PressedIcon(JButton button, boolean paintBackground) 
    {
      Icon icon = button.getIcon();
      if(icon == null)
        throw new NullPointerException("Icon can't be null");
      
      // The icon is rendered once into an ARGB image here, so the darkening is computed in the
      // constructor and not on every paint.
      BufferedImage iconImage = new BufferedImage(icon.getIconWidth(), 
          icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
     
      icon.paintIcon(null, iconImage.createGraphics(), 0, 0);
      
      if(!paintBackground){
        RescaleOp op = new RescaleOp(1.0f, -50, null);
        op.filter(iconImage, iconImage);
      }
      ic = new ImageIcon(iconImage);
      this.paintBackground = paintBackground;
    }
    
    @Override
    public int getIconHeight() {
      return ic.getIconHeight();
    }

    @Override
    public int getIconWidth() 
    {
      return ic.getIconWidth();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) 
    {
      
      if(paintBackground) {
        Graphics2D g2d = ((Graphics2D) g);
        
        GradientPaint bgBackgroundToLightGray =  new GradientPaint(0f, 0f, new Color(192, 192, 192, 0), 0f, c.getHeight() / 2f, Color.LIGHT_GRAY);
        GradientPaint bgLightGrayBackground =  new GradientPaint(0f, c.getHeight() / 2f, Color.LIGHT_GRAY, 0f, c.getHeight(), new Color(192, 192, 192, 0));
        g2d.setPaint(bgBackgroundToLightGray);
        // The upper half fades in from transparent to light grey and the lower half fades back
        // out, giving the button a soft grey band centred vertically.
        g2d.fillRect(0, 0, c.getWidth(), c.getHeight()/2);
        g2d.setPaint(bgLightGrayBackground);
        g2d.fillRect(0, c.getHeight()/2, c.getWidth(), c.getHeight());
      }
      ic.paintIcon(c, g, x, y);
    }
  }
  
	/**
	 * Lets a client react to toggling of the extra content. Returning false from either
	 * will-method stops that change. The two other methods are called after the components'
	 * visibility has changed.
	 */
	public interface ExtraContentListener
	{
		boolean willShowExtraContent();
		void extraContentShown();
		boolean willHideExtraContent();
		void extraContentHidden();
	}
	
	/**
	 * Holds the ICommandChangedListener instances that are notified when the active command
	 * changes.
	 */
	private final EventListenerList commandListener = new EventListenerList();
	protected JPanel buttonsPanel  = new JPanel() {
    @Override
    protected void paintComponent(Graphics g)
    {
      // When enabled and the row is not empty, a faded vertical line is drawn at x 0 of the row,
      // which is the border between the field and its buttons.
      if(showRightSeparator && buttonsPanel.getComponentCount() != 0)
      {
        Graphics2D g2d = ((Graphics2D) g);
        
        GradientPaint bgBackgroundToLightGray =  new GradientPaint(0f, 0f, new Color(192, 192, 192, 0), 0f, getHeight() / 2f, Color.LIGHT_GRAY);
        GradientPaint bgLightGrayBackground =  new GradientPaint(0f, getHeight() / 2f, Color.LIGHT_GRAY, 0f, getHeight(), new Color(192, 192, 192, 0));
        
        super.paintComponent(g);    
        
        g2d.setPaint(bgBackgroundToLightGray);
        g2d.draw(new Line2D.Float(0, 0, 0, getHeight()/2f));  
        g2d.setPaint(bgLightGrayBackground);
        g2d.draw(new Line2D.Float(0, getHeight()/2f, 0, getHeight()));      
      }    
      else
        super.paintComponent(g);
          
    }
  };
	private final JPopupMenu popUpMenu;
	/**
	 * Time of the last popup cancellation. The menu button's press handler compares it with the
	 * current time.
	 */
	private Date popUpCanceled = new Date();
	
	protected Command activeCommand = null;
	protected CfgNode activeCommandNode;
  /**
   * Stays -1 until the first command is added. After that it is the menu position of the active
   * command.
   */
  protected int activeCommandIndex = -1;
  
  private final GeneralPath triangle = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);

  protected T component = null;
  
	private boolean showRightSeparator = false;
  private boolean clearComponent = true;
	
	private Icon showExtraContentIcon = null;
	private Icon hideExtraContentIcon = null;
	private String showExtraContentTooltip = null;
	private String hideExtraContentTooltip = null;
	private List<JComponent> extraContent  = null;
	private JButton toggleExtraContentButton  = null;
	private boolean extraContentVisible;
	private ExtraContentListener extraContentListener;
	
  /**
   * Created lazily by the first addButton call that passes a command, and only then is this panel
   * registered as a command state listener.
   */
  protected HashMap<Command,JButton> buttonMap = null;
	/**
	 * Maps each added command to its position in the popup menu. setActiveCommand(Command,
	 * CfgNode) uses it both to check membership and to find the index.
	 */
	protected WeakHashMap<Command, Integer> commandIndices = new WeakHashMap<>();
	
  @Override
  public void requestFocus() {
    component.requestFocus();
  }
  
	protected JButton menuButton = new JButton()
	{
	  {
      // The 15-pixel right padding leaves room for the drop-down triangle, which paintComponent
      // places 10.5 pixels from the right edge.
      setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 15));
      setBorderPainted(false);
      setFocusPainted(false);
      setBackground(null);
      setOpaque(false);
      setContentAreaFilled(false);
	  	
      addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(final MouseEvent e)
        {
          // The check is deferred with invokeLater, so it runs after a popup cancellation caused
          // by this same press has been recorded. A press within 10 ms of a cancel therefore only
          // closes the menu instead of opening it again.
          SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                Date time = new Date();
                if(time.getTime() - popUpCanceled.getTime() >= 10) {
                  // The popup is made at least as wide as the whole panel and is shown directly
                  // below it, starting at its left edge.
                  int preferredWidth = Math.max(popUpMenu.getPreferredSize().width, AddonButtonPanel.this.getWidth());
                  popUpMenu.setPreferredSize(new Dimension(preferredWidth, popUpMenu.getPreferredSize().height));
                  popUpMenu.show(AddonButtonPanel.this, 0, AddonButtonPanel.this.getHeight());
                  repaint();
                }                
              }
          });
          
        }
      });
      
	  }
    
    @Override
    public void paintComponent(Graphics g) 
    {
      Graphics2D g2d = (Graphics2D) g;
      GradientPaint bgBackgroundToLightGray =  new GradientPaint(0f, 0f, new Color(192, 192, 192, 0), 0f, getHeight() / 2f, Color.LIGHT_GRAY);
      GradientPaint bgLightGrayBackground =  new GradientPaint(0f, getHeight() / 2f, Color.LIGHT_GRAY, 0f, getHeight(), new Color(192, 192, 192, 0));
      

      super.paintComponent(g);
      
      
      // Subtracting the shape's current bounds origin makes the translation place the triangle at
      // an absolute spot, so repeated paints do not drift. For a 30x20 button the bounds start at
      // x 30-10.5 = 19.5 and y (20-1.5)/2 = 9.25.
      Rectangle2D bounds = triangle.getBounds2D();
      float x = (float) (getWidth() - 10.5f - bounds.getX());
      float y = (float) ((getHeight() - 1.5f)/2 - bounds.getY());

      AffineTransform transform = new AffineTransform();
      transform.translate(x, y);
      triangle.transform(transform);

      // Antialiasing is switched on only to draw the triangle, and the previous hint is restored
      // so the edge line drawn next is unaffected.
      Object oldAntialias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g.setColor(Color.LIGHT_GRAY);
      g2d.fill(triangle);
      g.setColor(Color.DARK_GRAY);
      g2d.draw(triangle);

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);

      // While the popup is open, the right edge line is drawn in solid light grey. Otherwise it
      // uses the same fading gradient as the other separators.
      if(popUpMenu.isShowing()){
        g.setColor(Color.LIGHT_GRAY);
        g2d.draw(new Line2D.Float(getWidth() - 1, 0, getWidth() - 1, getHeight()));   
      }
      else {
        g2d.setPaint(bgBackgroundToLightGray);
        g2d.draw(new Line2D.Float(getWidth() - 1, 0, getWidth() - 1, getHeight()/2f));   
        g2d.setPaint(bgLightGrayBackground);
        g2d.draw(new Line2D.Float(getWidth() - 1, getHeight()/2f, getWidth() - 1, getHeight()));   
      }
    }
	};
	
	
	@Override
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2d = ((Graphics2D) g);
    super.paintComponent(g);
    GradientPaint bgBackgroundToLightGray =  new GradientPaint(0f, 0f, new Color(192, 192, 192, 0), 0f, getHeight() / 2f, Color.LIGHT_GRAY);
    GradientPaint bgLightGrayBackground =  new GradientPaint(0f, getHeight() / 2f, Color.LIGHT_GRAY, 0f, getHeight(), new Color(192, 192, 192, 0));
    // While the popup is open, the area from the left edge up to the menu button's right edge gets
    // a grey band. This highlights the menu button together with the open menu.
    if( popUpMenu.isShowing() ) {
      g2d.setPaint(bgBackgroundToLightGray);
      Rectangle menuButtonBounds = menuButton.getBounds();
      int widthButton = menuButtonBounds.x+menuButtonBounds.width;
      g2d.fillRect(0, 0, widthButton, getHeight()/2);       
      g2d.setPaint(bgLightGrayBackground);
      g2d.fillRect(0, getHeight()/2, widthButton, getHeight()/2);
    }
  }

  public T getField() {
		return component;
	}

	public JButton getMenuButton() {
		return menuButton;
	}
	
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
	}

	public void addButton(JButton button) {
		addButton(button, false);		
	}
	
  /**
   * Adds a button without a command, so its enabled state is not tied to command availability.
   */
  public void addButton(JButton button, boolean showborder) {
    addButton(button, showborder, null);   
  }

	/**
	 * Puts a separator between two extra components. Its height is taken from the row's current
	 * height.
	 */
	private void addSeparator()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(true);
    panel.setBackground(Color.GREEN);
    SeparatorPanel separator = new SeparatorPanel(new Insets(0,5,0,5), buttonsPanel.getHeight(), true);
    separator.setGradient(true);
    separator.setBackground(new Color(192, 192, 192, 0));
    separator.setForeground(Color.LIGHT_GRAY);
    panel.add(separator, BorderLayout.CENTER);
    buttonsPanel.add(panel);
  }
  
  /**
   * Adds a toggle button and then the given components to the button row, each starting hidden. It
   * must be called after every other addButton call: addButton throws once extra content exists,
   * and a second call to this method throws as well. Null icons or tooltips fall back to the
   * built-in arrow icons and translation keys.
   */
  public void setExpandableExtraContent(boolean initiallyExpanded, 
  		Icon expandIcon, String expandTooltip, 
  		Icon collapseIcon, String collapseTooltip, final ExtraContentListener listener, JComponent... components)
  {
  	this.showExtraContentIcon =  expandIcon == null 
  			? ResourceLoader.getInstance().loadImageIcon("icons/16x16/navigate_right2.png", component.getFont()) 
  			: expandIcon;
  	this.showExtraContentTooltip = ComponentFactory.getCleanToolTip(Translations.get(expandTooltip == null ? "addonbuttonpanel.expand" : expandTooltip));
  	this.hideExtraContentIcon = collapseIcon == null 
  			? ResourceLoader.getInstance().loadImageIcon("icons/16x16/navigate_left2.png", component.getFont()) 
  	    : collapseIcon;
  	this.hideExtraContentTooltip = ComponentFactory.getCleanToolTip(Translations.get(collapseTooltip == null ? "addonbuttonpanel.collapse" : collapseTooltip));
	  if(this.extraContent != null) {
	    throw new IllegalStateException("expandable extra content already set");
	  }
	  
	  toggleExtraContentButton = new JButton();
	  // The toggle asks the listener, if there is one, before every change. A false answer leaves
	  // the components as they are.
	  toggleExtraContentButton.addActionListener(new ActionListener()
  {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if(extraContentVisible) {
          if(listener == null || listener.willHideExtraContent()) {
          	setExtraContentVisible(false);
          }
        }
        else {
          if(listener == null || listener.willShowExtraContent()) {
          	setExtraContentVisible(true);
          }
        }
      }
    });
	  // The toggle is added before extraContent is assigned, because addButton throws once
	  // extraContent is no longer null.
	  addButton(toggleExtraContentButton);
	  this.extraContent = new LinkedList<JComponent>();
	  
	  // A 1-pixel-wide helper panel as tall as the tallest extra component gives the row that
	  // height even while the components are hidden.
	  int maxHeight = 0;
	  for(JComponent component:components) {
	    maxHeight = Math.max(maxHeight, component.getPreferredSize().height);
	  }
	  
	  // create a helper panel to set the correct height to show a vertical separator 
	  JPanel helperPanel = new JPanel();
    helperPanel.setPreferredSize(new Dimension(1, maxHeight));
    helperPanel.setOpaque(false);
    buttonsPanel.add(helperPanel);
	  
	  for(JComponent component:components) {
	  	// A separator goes before every extra component except the first. Three components
	  	// therefore get two separators.
	  	if(!extraContent.isEmpty())
	  	{
	  	  addSeparator();
      }
	    buttonsPanel.add(component);
	    extraContent.add(component);
	    // initiate all components as not visible, as it will be set 
	    // correctly in the next step
	    component.setVisible(false);
	  }
	  // The flag is set to the opposite of the wanted state so that setExtraContentVisible does
	  // not return early, and the components, icon and tooltip are really applied the first time.
	  this.extraContentVisible = !initiallyExpanded;
	  setExtraContentVisible(initiallyExpanded);

		// The listener is stored only after the initial visibility has been applied, so that first
		// change does not call extraContentShown or extraContentHidden.
		this.extraContentListener = listener;
	}

  public boolean isExtraContentVisible() {
    return extraContentVisible;
  }
  
  /**
   * Before setExpandableExtraContent has run, extraContent and the toggle button are still null.
   * Setting the same state again does nothing.
   */
  public void setExtraContentVisible(boolean extraContentVisible) 
  {
    if(this.extraContentVisible == extraContentVisible) {
      return;
    }
    this.extraContentVisible = extraContentVisible;
    for(JComponent component:extraContent) {
      component.setVisible(extraContentVisible);
    }
		// The rollover state is cleared, and the pressed and rollover icons are rebuilt from the
		// new icon. Otherwise the button would keep showing hover images made from the previous
		// icon.
		toggleExtraContentButton.getModel().setRollover(false);

		// When the content is visible, the button shows the collapse icon and tooltip. When it is
		// hidden, it shows the expand ones.
		Icon icon = extraContentVisible ? hideExtraContentIcon : showExtraContentIcon;
		toggleExtraContentButton.setIcon(icon); 
    toggleExtraContentButton.setToolTipText(extraContentVisible ? hideExtraContentTooltip : showExtraContentTooltip);
    boolean showborder = false;
    toggleExtraContentButton.setPressedIcon(new PressedIcon(toggleExtraContentButton, showborder));

    RolloverIcon rollOverIcon = new RolloverIcon(icon, toggleExtraContentButton);
    rollOverIcon.setPaintBorders(showborder);
    toggleExtraContentButton.setRolloverIcon(rollOverIcon);
    
    // The relayout of the button row is queued through SwingThreadRunner, and the listener is
    // notified after the components' visibility has changed.
    SwingThreadRunner.waitForSwingUpdate();
    SwingThreadRunner.invokeLater(new Runnable() {
      @Override
      public void run() {
        buttonsPanel.invalidate();
        buttonsPanel.revalidate();
        buttonsPanel.repaint();
      }
    });
    if(extraContentListener == null) {
      return;
    }
    if(extraContentVisible) {
    	extraContentListener.extraContentShown();
    }
    else {
    	extraContentListener.extraContentHidden();
    }
  }
  
	/**
	 * A non-null command ties the button's enabled state to command.isAvailable(), both now and on
	 * every later updateCommandStates call. Adding the same command again replaces its button in
	 * the map.
	 */
	public void addButton(JButton button, boolean showborder, Command command) {
    if(this.extraContent != null) {
      throw new IllegalStateException("expandable extra content already set");
    }
    if(command != null)
    {
      if(this.buttonMap == null)
      {
        buttonMap = new HashMap<Command, JButton>(3);
        CommandFactory.addStateListener(this);
      }
      this.buttonMap.put(command, button);
      button.setEnabled(command.isAvailable());
    }
	 	buttonsPanel.add(button);
	 	button.setOpaque(false);
	 	button.setBackground(null);
	 	// The left padding is 5 pixels when the row already held another component and 2 pixels
	 	// for the first one.
	 	button.setBorder(BorderFactory.createEmptyBorder(0,buttonsPanel.getComponentCount()>1?5:2,0,2));
	 	button.setFocusable(false);
		button.setContentAreaFilled(false);

    Icon icon = button.getIcon();
	 	// Pressed and rollover icons are only installed when the button already has an icon,
	 	// because both icon classes throw on a null icon.
	 	if(icon != null) {
	 	  button.setPressedIcon(new PressedIcon(button, showborder));
	 	  RolloverIcon rollOverIcon = new RolloverIcon(icon, button); 
	 	  rollOverIcon.setPaintBorders(showborder);
	 	  button.setRolloverIcon(rollOverIcon);
	 	}

		// Buttons added after mouse-over mode was switched on get the hover listener here, since
		// setButtonsVisibleOnMouseOver only reached the components that existed at that time.
		if(buttonsVisibleOnMouseOver) 
		{
			button.addMouseListener(mouseButtonListener);
		}
		
	 	revalidate();
	 	repaint();
	}
	
	/**
	 * Walks the component tree depth-first, so the hover listener also fires over nested children
	 * that would otherwise take the mouse events.
	 */
	private void addButtonMouseListener(Component c)
	{
	  c.addMouseListener(mouseButtonListener);
    if (c instanceof Container) 
    {
      for (Component child : ((Container) c).getComponents()) 
      {
        addButtonMouseListener(child);
      }
    }
	}

	private void removeButtonMouseListener(Component c)
  {
    c.removeMouseListener(mouseButtonListener);
    if (c instanceof Container) 
    {
      for (Component child : ((Container) c).getComponents()) 
      {
        removeButtonMouseListener(child);
      }
    }
  }
  private boolean buttonsVisibleOnMouseOver = false;
  
  /**
   * Switching the mode on hides the row and fixes the preferred size at its current value, so the
   * parent layout does not change when the row appears and disappears. Switching it off shows the
   * row again and returns to a computed preferred size.
   */
  public void setButtonsVisibleOnMouseOver(boolean visible) {
    buttonsVisibleOnMouseOver = visible;
    buttonsPanel.setVisible(!visible);
    
    if(visible)
    {
      setPreferredSize(getPreferredSize());
      addButtonMouseListener(this);
    }
    else
    {
      setPreferredSize(null);
      removeButtonMouseListener(this);
    }
  }

  /**
   * Only text components can be made read-only. Other component types ignore this call.
   */
  public void setEditable(boolean editable) {
    if(component instanceof JTextComponent) 
    {
      JTextComponent field = (JTextComponent) component;
      field.setEditable(editable);
    } 
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    component.setEnabled(enabled);
  }

	private Icon getIcon (Command command, Font font, boolean darkTheme)
  {
     return command.getConfiguration().getIcon (font, darkTheme);
  }

	private static String getDisplay (Command command)
	{
		return command.getConfiguration().getDisplay();
	}

	public void addCommand(final CfgNode commandNode, final Command command)
  {
	  addCommand(commandNode, command, null, null);
	}
	
	/**
	 * The new item's index is the number of menu entries before it, so the first command gets 0
	 * and the next one 1. The first command added becomes active, and it puts the menu button on
	 * the left of the panel.
	 */
	public void addCommand(final CfgNode commandNode, final Command command, IGuiContext context, ILocal local) 
	{
		command.isAvailable();
		final JMenuItem item = new JMenuItem(getDisplay(command));
		if(context!=null)
		  ComponentFactory.MENU.configureForContext(item, context, local);
		item.setIcon(getIcon (command, item.getFont(), ComponentFactory.isDarkTheme(item)));
		final int commandIndex = popUpMenu.getSubElements().length;
		commandIndices.put(command,commandIndex);
		// The listener captures the command, its node and its index, so choosing the item later
		// restores all three together.
		item.addActionListener(new ActionListener()
		{
		  final Command cmd = command;
		  final CfgNode cmdNode = commandNode;
		  
			@Override
			public void actionPerformed(ActionEvent e)
			{
			  menuButton.setIcon (getIcon (command, menuButton.getFont(), ComponentFactory.isDarkTheme(component)));
			  activeCommand = cmd;
			  activeCommandNode = cmdNode;
			  activeCommandIndex = commandIndex; 
				menuButton.setToolTipText(getDisplay(command));
				for(ICommandChangedListener listener:commandListener.getListeners(ICommandChangedListener.class))
				{
					listener.activeCommandChanged(cmd);
				}
				
				// Selecting a command empties a JTextField unless setClearComponent(false) was
				// called, and then moves focus back to the field.
				if(clearComponent && component instanceof JTextField)
				{
	        ((JTextField)component).setText("");
				}
				component.requestFocus();
			}
		});
		
		popUpMenu.add(item);
		if(activeCommand == null)
		{
		  menuButton.setIcon (getIcon (command, menuButton.getFont(), ComponentFactory.isDarkTheme(this.component)));
			activeCommand = command;
			activeCommandNode = commandNode;
      activeCommandIndex = commandIndex;
			menuButton.setToolTipText(getDisplay(command));
			add(menuButton, BorderLayout.WEST);
			menuButtonShown = true;
		  for(ICommandChangedListener listener:commandListener.getListeners(ICommandChangedListener.class))
	    {
	      listener.activeCommandChanged(activeCommand);
	    }	
		  configHistoryJText(false);
      // Now that the menu button sits on the left, the field gets a 5-pixel left gap so its text
      // does not touch the button.
      this.component.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
		}
	}
	
	private boolean menuButtonShown = false;
	public boolean isMenuButtonShown()
	{
		return menuButtonShown;
	}
	
	public Command getActiveCommand()
	{
		return activeCommand;
	}
	
	public CfgNode getActiveCommandNode()
	{
	  return activeCommandNode;
	}
	
	/**
	 * Unlike choosing a menu item, this does not clear the field or move focus. It throws for a
	 * command that was never added through addCommand.
	 */
	public void setActiveCommand(Command command, CfgNode commandNode)
	{
	  if(!commandIndices.containsKey(command))
	  {
	    throw new IllegalArgumentException("Command "+command+" is not contained");
	  }
		activeCommand = command;
		activeCommandNode = commandNode;
    activeCommandIndex = commandIndices.get(command);
		menuButton.setIcon (getIcon (command, menuButton.getFont(), ComponentFactory.isDarkTheme(component)));
    menuButton.setToolTipText(getDisplay(command));
		for(ICommandChangedListener listener:commandListener.getListeners(ICommandChangedListener.class))
		{
			listener.activeCommandChanged(activeCommand);
		}
	}
	
	public void addActiveCommandListener(ICommandChangedListener listener)
	{
		commandListener.add(ICommandChangedListener.class, listener);
	}
	
	public void removeActiveCommandListener(ICommandChangedListener listener)
	{
		commandListener.remove(ICommandChangedListener.class, listener);
	}
	
  /**
   * Runs only when at least one button was added with a command. Each such button is enabled or
   * disabled from its command's current availability.
   */
  @Override
  public void updateCommandStates()
  {
    if(buttonMap == null)
    {
      return;
    }
    for(Command command:buttonMap.keySet())
    {
      buttonMap.get(command).setEnabled(command.isAvailable());
    }
  }

  public void setClearComponent(boolean clearComponent)
  {
    this.clearComponent = clearComponent;
  }
  
  public void setShowRightSeparator(boolean showRightSeparator)
  {
    this.showRightSeparator=showRightSeparator;
  }

	/**
	 * Works by clicking the menu item, so it has every effect of a user choosing it, including
	 * clearing the field and moving focus. An empty menu only logs an error. An out-of-range index
	 * falls back to the first command.
	 */
	public void setActiveCommand(int commandIndex)
	{
    MenuElement[] subElements = popUpMenu.getSubElements();
    if (subElements.length == 0) {
      log.error("Invalid command index " + commandIndex + ", no commands available");
      return;
    }
    if (commandIndex < 0 || commandIndex >= subElements.length) {
      log.warn("Invalid command index " + commandIndex + ", using first command");
      commandIndex = 0;
    }
    // The cast works because addCommand only ever adds JMenuItem entries to this popup.
    JMenuItem item = (JMenuItem) subElements[commandIndex].getComponent();
    item.doClick();		
	}
	
	public int getActiveCommandIndex()
	{
		return activeCommandIndex;
	}
	
	/**
   * helper method to save the active command in a field history
   */
  public void storeActiveCommand(AttributeKey key, String name, IView view, IPerspective perspective)
  {
    // The store key joins the name, the view name and the perspective name with "@", leaving a
    // part empty when it is null. For example, name "search" with no view and no perspective gives
    // "search@@".
    String nameInStore = name + "@" + (view == null ? "" : view.getDescription().getName()) + "@"
        + (perspective == null ? "" : perspective.getPerspectiveName());
    int index = getActiveCommandIndex();
    FieldHistoryStore.getInstance().storeObject(key, nameInStore, new Attribute(Integer.valueOf(index)));
  }
  
  /**
   * helper method to restore the active command from a field history
   */
  public int restoreActiveCommand(AttributeKey key, String name, IView view, IPerspective perspective, int defaultIndex)
  {
    String nameInStore = name + "@" + (view==null ? "" : view.getDescription().getName()) + "@" + (perspective == null ? "" : perspective.getPerspectiveName());
    
    Attribute attribute = FieldHistoryStore.getInstance().getObject(key, nameInStore);
    
    // Any value that is not an Integer, such as one that was never stored, leaves defaultIndex in
    // place.
    Object lastSearchCommand = attribute.getValue();
    int index = defaultIndex;
    if (lastSearchCommand instanceof Integer)
    {
      index = ((Integer) lastSearchCommand).intValue();
    } 
    else
    {
      log.debug("no last value found, using default: " + index);
    }
    // The returned index is the stored or default value, even when setActiveCommand had to fall
    // back to the first command because that index was out of range.
    setActiveCommand(index);
    return index;
  }

  public T getComponent()
  {
    return component;
  }
  
	/**
	 * The null checks are needed because the superclass constructor can ask for the preferred size
	 * before the fields are set.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();
    if(component != null && buttonsPanel != null)
    {
      // The gap between the panel's height and the field's height, such as border insets, is also
      // added to the button row's height. For example, a panel of 24, a field of 20 and a row of
      // 26 give max(24, 26+4) = 30.
      int offset = preferredSize.height-component.getPreferredSize().height;
      return new Dimension(preferredSize.width, Math.max(preferredSize.height, buttonsPanel.getPreferredSize().height+offset));
    }
		return preferredSize;
	}
}
