/*
 * Provides an input panel for picking one entity: a history text field with autocomplete, an icon
 * label on the west side, and optional search and clear buttons. The committed choice is held as a
 * ValidValueObject in value, and getValue only returns it while the field text still equals its
 * displayed value. Server suggestions from the history addon paint grey ghost text after the typed
 * text and keep one pending suggestion in uniqueServerSuggestion. Tab, Enter or focus loss commit
 * that suggestion through setValue. setValue and clear notify the registered
 * IEntitySelectionListener instances, clear with null. The icon label switches between the entity
 * icon, a loading or edit icon while typing, and an error icon when focus leaves with unmatched
 * text.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.HistoryAddon;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.EventListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

/**
 * Extends the button panel around a HistoryJText, so component and getField both refer to the text
 * field built in the constructor.
 */
@SuppressWarnings("serial")
public class EntitySelection extends AddonButtonPanel<HistoryJText>
{

   private static Logger log = Logger.getLogger(EntitySelection.class);
   /**
    * Chooses between the rotating loader icon and a static edit icon. While it is false,
    * loaderIcon is never created, so every use of loaderIcon is guarded by this flag.
    */
   boolean annimationEnabled = false;
   /**
    * One-shot flag: focusGained reads it to skip the select-all step, then always resets it to
    * false.
    */
   boolean skipSelectAllOnFocusGained = false;

   public void setSkipSelectAllOnFocusGained ()
   {
      skipSelectAllOnFocusGained = true;
   }

   /**
    * Listeners receive each newly committed value, and null when a previous value is cleared.
    */
   public interface IEntitySelectionListener extends EventListener
   {
      public void newValidValueObject ( ValidValueObject value );
   }

   /**
    * Each parameter, bundle and default triple is passed to GuiTools.getIcon to resolve the
    * search, clear and edit icons.
    */
   private static final String PARAMETER_SEARCHICON = "searchIcon";
   private static final String BUNDLE_SEARCHICON = "entityselection.searchicon";
   private static final String DEFAULT_SEARCHICON = "entityselection.DEFAULT_SEARCHICON.icon";

   private static final String PARAMETER_CLEARICON = "clearIcon";
   private static final String BUNDLE_CLEARICON = "entityselection.clearicon";
   private static final String DEFAULT_CLEARICON = "entityselection.DEFAULT_CLEARICON.icon";

   private static final String PARAMETER_EDIT_ICON = "editIcon";
   private static final String BUNDLE_EDIT_ICON = "entityselection.editicon";
   private static final String DEFAULT_EDIT_ICON = "entityselection.DEFAULT_EDIT_ICON.icon";

   private IGuiContext context;
   private ILocal local;

   /**
    * A spinner icon that repaints its label as the angle advances. Each 100 ms timer tick adds
    * 2π/10 (36 degrees), so one full turn takes about ten ticks, or one second.
    */
   protected static class RotatingIcon implements Icon
   {
      private double angle = 0.2;

      private BufferedImage im;
      private JLabel component;
      private ActionListener timerListener = new ActionListener()
      {

         @Override
         public void actionPerformed ( ActionEvent e )
         {
            // Queues the angle change and repaint on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
               
               @Override
               public void run()
               {
                  angle += 2 * Math.PI / 10.0;
                  // Wraps the angle back to 0. Starting at 0.2 and adding about 0.628 per tick,
                  // the tenth tick reaches about 6.48, which is at least 2π, so the angle resets.
                  if (angle >= 2 * Math.PI) angle = 0f;
                  component.repaint();
               }
            });
         }
         
      };
      private Timer timer = new Timer(100, timerListener); 
      
      public void startTimer ()
      {
         timer.start();
      }

      public void stopTimer ()
      {
         timer.stop();
      }

      public RotatingIcon(Image image, JLabel iconLabel)
      {
         // Copies the image into an ARGB buffer so its size and pixels are fixed. The image must
         // already be loaded, or getWidth(null) returns -1.
         im = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
         im.getGraphics().drawImage(image, 0, 0, null);
         component = iconLabel;
      }

      public int getIconHeight()
      {
         return im.getHeight(null);
      }

      public int getIconWidth()
      {
         return im.getWidth(null);
      }

      public void paintIcon ( Component c, Graphics g, int x, int y )
      {
         Graphics2D g2d = (Graphics2D) g;

         // rotate around the center of the icon
         g2d.rotate(angle, x + im.getWidth() / 2f, y + im.getHeight() / 2f);
         // Rotates around the icon's centre, so the spinner turns in place instead of swinging
         // around the corner at x, y.
         g2d.drawImage(im, x, y, null);

      }
   };

   /**
    * Holds the IEntitySelectionListener registrations used by fireNewValidValueObject.
    */
   private EventListenerList eventListenerList = new EventListenerList();

   protected String selectionListCommand;
   protected AttributeField entitySelectionField;
   /**
    * Holds the running search command so that a new search click or stopEditing can abort it
    * first.
    */
   protected Command queryCommand = null;
   private JLabel loaderIconLabel = new JLabel();
   private RotatingIcon loaderIcon;
   private Icon emptyIcon;
   private ImageIcon errorIcon;
   private HistoryJText historyField;
   /**
    * A pending suggestion from the server that has not been committed yet. It is committed on Tab,
    * Enter or focus loss, and cleared by any other key press or by clear.
    */
   private ValidValueObject uniqueServerSuggestion = null;
   /**
    * The last committed value. It is not reset while the user edits the text, which is why
    * getValue compares it against the current text.
    */
   private ValidValueObject value;
   protected String entityIcon;
   private JButton searchButton;
   private JButton clearButton;

   /**
    * Ghost text painted just after the end of the typed text, or null when nothing is shown.
    */
   private String backgroundText = null;
   private Color backgroundTextColor = Color.GRAY;
   private boolean setValueOnHistorySelect = true;
   /**
    * An off-screen text field used only as a painter for the ghost text in paintComponent.
    */
   private JTextField backgroundTextRenderer = new JTextField();
   /**
    * enabled and editable are combined: the buttons and the field help are active only when both
    * are true.
    */
   private boolean enabled = true;
   private boolean editable = true;

   /**
    * Reads the searchButton and clearButton parameters. Only the exact string "true", which is
    * also the default, turns a button on.
    */
   public EntitySelection(final IGuiContext context, final ILocal local, final String selectionListCommand,
            final AttributeField entitySelectionField)
   {
      this(context, local, selectionListCommand, entitySelectionField, 
            "true".equals(entitySelectionField.getAttributeComponent().getParameter("searchButton", "true")), 
            "true".equals(entitySelectionField.getAttributeComponent().getParameter("clearButton", "true")));
   }
   
   public EntitySelection(final IGuiContext context, final ILocal local, final String selectionListCommand,
         final AttributeField entitySelectionField, boolean searchButton, boolean clearButton)
   {
      // The superclass receives a 20-column history field whose parameter lookups are delegated to
      // the attribute component.
      super(ComponentFactory.TEXT.createWithHistory(
            context, 
            local, 
            20, 
            entitySelectionField.getAttributeComponent().getAttributeKey(), 
            "", 
            "", 
            -1,
            new IParameterProvider()
            {
               @Override
               public String getParameter ( String name, String defaultValue )
               {
                  return entitySelectionField.getAttributeComponent().getParameter(name, defaultValue);
               }
            }), 
            context, 
            local);
      
      this.context = context;
      this.local = local;
      this.selectionListCommand = selectionListCommand;
      this.entitySelectionField = entitySelectionField;

      ComponentFactory.checkAndSetDarkTheme(loaderIconLabel, context, local, "input");
      
      ((HistoryJText) component).setHistoryEnabled(entitySelectionField.getAttributeType().isHistoryEnabled());
      
      ComponentFactory.PANEL.configure(this, context, local);
      ComponentFactory.TEXT.configure(component, context, local);
      
      // Order matters here. The renderer setup reads getBorder, which the panel configuration
      // above is expected to set. setupHistoryField must run before the icon label setup and the
      // error icon load, because both read historyField's font.
      setupBackgroundTextRenderer();
      setupHistoryField();

      setupLoadingIconLabel();
      
      errorIcon = ResourceLoader.getInstance().loadImageIcon(
            "entityselection.ERROR.icon", 
            historyField.getFont(),
            ComponentFactory.isDarkTheme(historyField));

      if (searchButton)
         addSearchButton();
      
      if (clearButton)
         addClearButton();
   }

   private void setupBackgroundTextRenderer ()
   {
      if (backgroundTextRenderer == null)
      {
         backgroundTextRenderer = new JTextField();
      }
      backgroundTextRenderer.setForeground(backgroundTextColor);
      backgroundTextRenderer.setOpaque(false);
      // Copies only the top and bottom border insets, so the ghost text lines up vertically with
      // the field's own text.
      Insets i = getBorder().getBorderInsets(this);
      backgroundTextRenderer.setBorder(BorderFactory.createEmptyBorder(i.top, 0, i.bottom, 0));
   }

   private void setupLoadingIconLabel ()
   {
      // The loader image is built even when animation is off, but it is only used for
      // RotatingIcon.
      BufferedImage loaderImage = buildLoaderImage();

      if(annimationEnabled)
         loaderIcon = new RotatingIcon(loaderImage, loaderIconLabel);
      else
      {
         String iconParameter = entitySelectionField.getAttributeComponent().getParameter(PARAMETER_EDIT_ICON, null);
         emptyIcon = GuiTools.getIcon(iconParameter, BUNDLE_EDIT_ICON, DEFAULT_EDIT_ICON, historyField.getFont(),
               ComponentFactory.isDarkTheme(historyField));
      }
      add(loaderIconLabel, BorderLayout.WEST);

      // Clicking the icon moves focus to the text field, unless the field is disabled.
      loaderIconLabel.addMouseListener(new MouseAdapter() {
         public void mousePressed ( MouseEvent e )
         {
            if(!historyField.isEnabled()) return;
            
            historyField.requestFocus();
         }
      });
   }

   /**
    * Draws ten dots on a circle of radius 40 around the centre of a 100x100 canvas. Each dot grows
    * and darkens in turn: dot 0 sits at angle 0, centre (90,50), radius 1, gray level 1.0; dot 9
    * sits at 324 degrees, radius 1+9×0.9=9.1, gray level about 0.1. The canvas is then scaled down
    * to 16x16.
    */
   private BufferedImage buildLoaderImage ()
   {
      BufferedImage loaderImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
      int circles = 10;
      double angle = 0;
      double angleRate = Math.PI * 2 / (double) circles;
      double maxRadius = 10;
      double radius = 1;
      double radiusStep = (maxRadius - radius) / (double) circles;
      double circleRadius = 50 - maxRadius;
      float color = 1;
      float colorStep = 1 / (float) circles;

      Graphics2D g = (Graphics2D) loaderImage.getGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

      for (int i = 0; i < circles; i++)
      {
         double x = 50 + Math.cos(angle) * circleRadius - radius;
         double y = 50 + Math.sin(angle) * circleRadius - radius;

         double cX = 50 + Math.cos(angle) * circleRadius;
         double cY = 50 + Math.sin(angle) * circleRadius;

         // Each dot shades from its gray level at 30% of its radius to opaque white at the edge.
         RadialGradientPaint radialPaint = new RadialGradientPaint((float) cX, (float) cY, (float) radius, new float[]
         { 0.3f, 1 }, new Color[]
         { new Color(color, color, color), new Color(255, 255, 255, 255) });
         g.setPaint(radialPaint);
         Ellipse2D ellipse = new Ellipse2D.Double(x, y, 2 * radius, 2 * radius);

         g.fill(ellipse);
         angle += angleRate;
         radius += radiusStep;
         color -= colorStep;
      }

      BufferedImage outPut = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D outPutGraphic = (Graphics2D) outPut.getGraphics();
      outPutGraphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      outPutGraphic.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      outPutGraphic.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      // Scales the whole 100x100 source rectangle into the 16x16 destination.
      outPutGraphic.drawImage(loaderImage, 0, 0, 16, 16, 0, 0, 100, 100, null);
      return outPut;
   }

   private void setupHistoryField ()
   {
      historyField = (HistoryJText) getField();
      historyField.getHistoryAddon().setAutoCompleteInfo(entitySelectionField.getDialogInfo());
      // Limits the history to ValidValueObject entries, which selectHistoryValue relies on when it
      // commits a selection.
      historyField.getHistoryAddon().setStoreOnlyValidValueObjects(true);
      historyField.getHistoryAddon().setLayoutComponent(this, true);
      
      setShowFieldHelp(true);

      configureHistoryFieldListeners();
   }

   /**
    * Shows the attribute's field help when show is true, otherwise clears it by passing an empty
    * text.
    */
   private void setShowFieldHelp ( boolean show )
   {
      if(show)
      {
         ComponentFactory.configureFieldHelp(historyField, context, local, entitySelectionField.getAttributeComponent());
      }
      else
         historyField.configureFieldHelp("", Color.gray, false);
   }

   private void configureHistoryFieldListeners ()
   {
      // Only acts when a value has been committed. If the text now differs from that value, the
      // loading or edit icon is shown. If the text matches again, the entity icon is restored.
      historyField.addKeyListener(new KeyAdapter() {
         public void keyReleased ( KeyEvent e )
         {
            if (value == null)
            {
               return;
            }
            if (!value.getDisplayedValue().equals(historyField.getText()))
            {
               // Keeps the label's preferred width from shrinking when a narrower icon replaces a
               // wider one, so the text field does not jump sideways.
               Dimension oldSize = loaderIconLabel.getPreferredSize();
               if (annimationEnabled)
               {
                  loaderIconLabel.setIcon(loaderIcon);
                  loaderIcon.startTimer();
               }
               else
               {
                  loaderIconLabel.setIcon(emptyIcon);
               }

               Dimension newSize = loaderIconLabel.getPreferredSize();
               if (oldSize.width > newSize.width)
               {
                  loaderIconLabel.setPreferredSize(oldSize);
               }
            }
            else
            {
               if (annimationEnabled) loaderIcon.stopTimer();
               Icon ic = null;
               // entityIcon takes precedence over the value's own image, the same order setValue
               // uses.
               if (entityIcon != null)
               {
                  ic = ResourceLoader.getInstance().loadImageIcon(entityIcon, loaderIconLabel.getFont(),
                        ComponentFactory.isDarkTheme(loaderIconLabel));
               }
               else if (value.getImage() != null)
               {
                  ic = value.getImage().getIcon(ResourceLoader.getInstance(), loaderIconLabel.getFont(),
                        ComponentFactory.isDarkTheme(loaderIconLabel));
               }

               if (ic != null)
               {
                  loaderIconLabel.setIcon(ic);
               }
            }
         }

         // Any key press removes the ghost text. Enter is left to the action listener. Tab commits
         // the pending suggestion. Shift keeps it. Every other key discards it, because the text
         // is about to change.
         public void keyPressed ( KeyEvent e )
         {
            setBackgroundText(null);
            if (e.getKeyCode() == KeyEvent.VK_ENTER) return;
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
               if (uniqueServerSuggestion != null) setValue(uniqueServerSuggestion);
               return;
            }
            if (e.getKeyCode() == KeyEvent.VK_SHIFT) return;
            setUniqueServerSuggestion ( null );
         }

      });

      // Enter fires this action event, which commits the pending suggestion.
      historyField.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed ( ActionEvent e )
         {
            if (uniqueServerSuggestion != null) setValue(uniqueServerSuggestion);
         }
      });

      historyField.addFocusListener(new FocusAdapter() {

         public void focusLost ( FocusEvent e )
         {
            // The pending suggestion is committed first, so the checks below see its text in the
            // field.
            if (uniqueServerSuggestion != null) setValue(uniqueServerSuggestion);
            if (annimationEnabled) loaderIcon.stopTimer();
            // Empty text on focus loss clears the icon and the value. Non-empty text that matches
            // no committed value shows the error icon.
            if (historyField.getText().equals(""))
            {
               loaderIconLabel.setIcon(null);
               loaderIconLabel.setBorder(null);
               clear();
            }
            else
            {
               if (value != null && !historyField.getText().equals(value.getDisplayedValue()))
               {
                  loaderIconLabel.setIcon(errorIcon);
               }
               else if (value == null && !historyField.getText().equals(""))
               {
                  loaderIconLabel.setIcon(errorIcon);
               }
            }
            setBackgroundText(null);
            historyField.setCaretPosition(0);
         }

         public void focusGained ( FocusEvent e )
         {
            // Read-only or disabled fields keep their current icon and selection.
            if(!((HistoryJText)getField()).isEditable() || !((HistoryJText)getField()).isEnabled())
            {
               return;
            }
            // Equivalent to: no committed value, or the text differs from the committed display.
            if (value == null || (value != null && (historyField.getText().equals("") 
                  || !historyField.getText().equals(value.getDisplayedValue()))))
            {
               if (annimationEnabled)
               {
                  loaderIconLabel.setIcon(loaderIcon);
                  loaderIcon.startTimer();
               }
               else
               {
                  loaderIconLabel.setIcon(emptyIcon);
               }
            }
            // Five pixels of right padding separate the icon from the text.
            loaderIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            // Selects all the text so typing replaces it, unless the one-shot skip flag was set.
            if(!skipSelectAllOnFocusGained)
            {
               historyField.setSelectionStart(0);
               historyField.setSelectionEnd(historyField.getText().length());
            }
            skipSelectAllOnFocusGained = false;
         }
      });

      historyField.getHistoryAddon().setHistoryEntryListener(new HistoryAddon.HistoryEntryListener() {

         @Override
         public void selectHistoryValue ( Object value )
         {
            // When history selection is switched off, the event is ignored completely and the
            // ghost text stays.
            if(!setValueOnHistorySelect)
            {
               return;
            }
            if (value instanceof ValidValueObject)
            {
               ValidValueObject suggestion = (ValidValueObject) value;
               setValue(suggestion);
            }
            setBackgroundText(null);
         }

         @SuppressWarnings ( "deprecation" )
         @Override
         public void serverSuggestion ( List<ValidValueObject> suggestions )
         {
            // With exactly one suggestion, typed "ber" against "Berlin" matches case-insensitively
            // as a prefix, so the ghost shows the rest, "lin". A non-prefix match shows "
            // <Berlin>" instead. An exact case-insensitive match is committed at once.
            if (suggestions.size() == 1)
            {
               ValidValueObject suggestion = suggestions.get(0);
               if (suggestion.getDisplayedValue().toLowerCase().startsWith(historyField.getText().toLowerCase()))
               {
                  setBackgroundText(suggestion.getDisplayedValue().substring(historyField.getText().length()));
               }
               else
               {
                  setBackgroundText(" <" + suggestion.getDisplayedValue() + ">");
               }
               setUniqueServerSuggestion ( suggestion );
               if (suggestion.getDisplayedValue().toLowerCase().equals(historyField.getText().toLowerCase()))
               {
                  setValue(suggestion);
               }
            }
            else
            {
               // With several suggestions, the first exact case-insensitive match is committed. If
               // none matches, the earlier ghost text and pending suggestion are left unchanged.
               // An empty list also ends up here.
               for (ValidValueObject suggestion : suggestions)
               {
                  if (suggestion.getDisplayedValue().toLowerCase().equals(historyField.getText().toLowerCase()))
                  {
                     setBackgroundText(" <" + suggestion.getDisplayedValue() + ">");
                     setUniqueServerSuggestion ( suggestion );
                     setValue(suggestion);
                     break;
                  }
               }
            }

         }

         @Override
         public ValidValueObject getValidValueObject ()
         {
            // Returns getValue, so the addon sees null while the text differs from the committed
            // value.
            return getValue();
         }
      });

   }

   protected void setBackgroundText ( String backgroundText )
   {
      this.backgroundText = backgroundText;
      // Repaints so paintComponent draws or removes the ghost text.
      repaint();
   }

   private void setUniqueServerSuggestion ( ValidValueObject uniqueServerSuggestion )
   {
      this.uniqueServerSuggestion = uniqueServerSuggestion;
   }

   /**
    * Builds the clear button. It is not focusable, so clicking it leaves keyboard focus where it
    * was, which clear then inspects through hasFocus.
    */
   private void createClearButton ()
   {
      String iconParameter = entitySelectionField.getAttributeComponent().getParameter(PARAMETER_CLEARICON, null);
      ImageIcon icon = GuiTools.getIcon(iconParameter, BUNDLE_CLEARICON, DEFAULT_CLEARICON, historyField.getFont(),
            ComponentFactory.isDarkTheme(historyField));

      clearButton = new JButton();
      clearButton.setToolTipText(Translations.get("text.field.entityselection.button.clear"));
      clearButton.setText("");
      clearButton.setIcon(icon);
      clearButton.setFocusable(false);
      clearButton.addActionListener(new ActionListener() {
         public void actionPerformed ( ActionEvent e )
         {
            clear();
         }
      });
   }

   private void createSearchButton ()
   {
      String iconParameter = entitySelectionField.getAttributeComponent().getParameter(PARAMETER_SEARCHICON, null);
      ImageIcon icon = GuiTools.getIcon(iconParameter, BUNDLE_SEARCHICON, DEFAULT_SEARCHICON, historyField.getFont(),
            ComponentFactory.isDarkTheme(historyField));
      
      searchButton = new JButton();
      searchButton.setToolTipText(Translations.get("text.field.entityselection.button.select"));
      searchButton.setText("");
      searchButton.setIcon(icon);
      searchButton.setFocusable(false);
      searchButton.addActionListener(new ActionListener() {
         public void actionPerformed ( ActionEvent e )
         {
            // Aborts any search still running before starting a new one, so only one search
            // command is active at a time.
            if (queryCommand != null)
            {
               queryCommand.getCommandContext().commandAbortExternal();
               queryCommand = null;
            }

            queryCommand = CommandFactory.getInstance().get(selectionListCommand);
            // The command receives the attribute parameters nested under "queryCommand", the
            // dialog info, and this panel itself.
            queryCommand.getParameter().setNestedParameter("queryCommand",
                  entitySelectionField.getAttributeComponent().getParameterMap());
            
            queryCommand.getParameter().setParameter("IDialogInfo", entitySelectionField.getDialogInfo());
            queryCommand.getParameter().setParameter("entitySelection", EntitySelection.this);
            
            // Source handles are passed only when the dialog has a selected handle.
            if(entitySelectionField.getDialogInfo() != null && entitySelectionField.getDialogInfo().getSelectedHandle() != null)
            {
               queryCommand.getParameter().setSourceHandles(
                     new com.valrotra.client.kernel.EntitySelection(entitySelectionField.getDialogInfo().getSelectedHandle()));
            }
            
            queryCommand.execute();
         }
      });
   }

   @Override
   public void setBorder ( Border border )
   {
      super.setBorder(border);
      // During the superclass constructor this override can run before the field initializers, so
      // backgroundTextRenderer may still be null.
      if (backgroundTextRenderer != null)
      {
         Insets i = getBorder().getBorderInsets(this);
         backgroundTextRenderer.setBorder(BorderFactory.createEmptyBorder(i.top, 0, i.bottom, 0));
      }
   }

   @Override
   protected void paintComponent ( Graphics g )
   {
      Graphics2D g2d = (Graphics2D) g;
      super.paintComponent(g);
      if (backgroundText != null && historyField != null)
      {
         try
         {

            // modelToView gives the caret rectangle at the end of the text. Adding the field's x
            // offset gives the panel x where the ghost text begins. The translation is undone
            // after painting, so later painting is not shifted.
            Rectangle lastPos = historyField.getUI().modelToView(historyField, historyField.getText().length());
            // The renderer is sized to this panel's bounds, and its border adds only vertical
            // insets.
            backgroundTextRenderer.setBounds(getBounds());
            backgroundTextRenderer.setText(backgroundText);
            int x = historyField.getBounds().x + lastPos.x;
            g2d.translate(x, 0);
            backgroundTextRenderer.paint(g2d);
            g2d.translate(-x, 0);
         }
         catch(BadLocationException e)
         {
         }
      }

   }

   public ValidValueObject getUniqueServerSuggestion ()
   {
      return uniqueServerSuggestion;
   }

   public void addEntitySelectionListener ( IEntitySelectionListener listener )
   {
      eventListenerList.add(IEntitySelectionListener.class, listener);
   }

   /**
    * Reuses an existing button that has no parent yet, does nothing if the button is already
    * added, and otherwise creates a new one.
    */
   public void addSearchButton ()
   {
      if (searchButton != null)
      {
         if (isAncestorOf(searchButton)) return;
         addButton(searchButton);
      }
      else
      {
         createSearchButton();
         addButton(searchButton);
      }
   }

   /**
    * Reuses an existing clear button that has no parent yet, does nothing if it is already added,
    * and otherwise creates it, just like addSearchButton.
    */
   public void addClearButton ()
   {
      if (clearButton != null)
      {
         if (isAncestorOf(clearButton)) return;
         addButton(clearButton);
      }
      else
      {
         createClearButton();
         addButton(clearButton);
      }
   }

   public void removeSearchButton ()
   {
      if (searchButton == null) return;
      // The button is dropped as well as removed, so a later add creates a fresh one.
      remove(searchButton);
      searchButton = null;
      revalidate();
      repaint();
   }

   public void removeClearButton ()
   {
      if (clearButton == null) return;
      // The clear button is dropped as well as removed, so a later addClearButton creates a fresh
      // one with a new listener.
      remove(clearButton);
      clearButton = null;
      revalidate();
      repaint();
   }

   public void removeEntitySelectionListener ( IEntitySelectionListener listener )
   {
      eventListenerList.remove(IEntitySelectionListener.class, listener);
   }

   public IEntitySelectionListener[] getEntitySelectionListeners ()
   {
      return eventListenerList.getListeners(IEntitySelectionListener.class);
   }

   public JButton getSearchButton ()
   {
      return searchButton;
   }

   public JButton getClearButton ()
   {
      return clearButton;
   }

   public ValidValueObject getValue ()
   {
      // A value of "Berlin" with field text "Berlinx" returns null. Only text equal to the
      // committed display returns the value.
      if (value != null && historyField.getText().equals(value.getDisplayedValue())) return value;
      return null;
   }

   public void setBackgroundTextColor ( Color backgroundTextColor )
   {
      // Null is rejected. The color reaches the renderer in setupBackgroundTextRenderer.
      if (backgroundTextColor == null) throw new NullPointerException("BackgroundTextColor can't be null");
      this.backgroundTextColor = backgroundTextColor;
   }

   public void setChangeValueOnHistorySelect ( boolean set )
   {
      this.setValueOnHistorySelect = set;
   }

   public void setEditable ( boolean editable )
   {
      // The buttons follow the combined state, for example editable but disabled leaves both
      // buttons off.
      this.editable = editable;
      historyField.setEditable(editable);
      if (searchButton != null) searchButton.setEnabled(enabled && editable);
      if (clearButton != null) clearButton.setEnabled(enabled && editable);
      setShowFieldHelp(enabled && editable);
   }

   @Override
   public void setEnabled ( boolean enabled )
   {
      this.enabled = enabled;
      historyField.setEnabled(enabled);
      // A disabled field also loses focusability, so it can't be reached by keyboard.
      historyField.setFocusable(enabled);
      if (searchButton != null) searchButton.setEnabled(enabled && editable);
      if (clearButton != null) clearButton.setEnabled(enabled && editable);
      setShowFieldHelp(enabled && editable);
   }

   public void setValue ( Entity e )
   {
      // Uses the entity's own display text and icon.
      final String display = e.getDisplay();
      final ImageAttribute icon = e.getIcon();
      setValue(e, display, icon);
   }

   public void setValue ( Entity e, final String display, final ImageAttribute icon )
   {
      // A null display or icon falls back to the entity's own. The validation and modified flags
      // are set after setValue, so listeners notified during it still see the old flags.
      setValue(new ValidValueObject(display == null ? e.getDisplay() : display, e.getID(), icon == null ? e.getIcon() : icon));
      entitySelectionField.setValidationError(false);
      entitySelectionField.setModified(true);
   }

   public void setValue ( ValidValueObject value )
   {

      // Compares against getValue, not the raw field, so a value whose text was edited away can be
      // committed again.
      if (value != null && value.equals(this.getValue())) return;
      // Replacing a committed A with B notifies listeners twice: first null from clear, then B.
      // Passing null only clears.
      clear();
      if (value == null) return;
      // Stops a running spinner; the timer exists only when animation is on.
      if (annimationEnabled) loaderIcon.stopTimer();
      historyField.setText(value.getDisplayedValue());
      this.value = value;
      // With neither an entity icon nor an image, the label keeps whatever clear left on it.
      if (value.getImage() != null || entityIcon != null)
      {
         Icon ic;
         if (entityIcon != null)
         {
            ic = ResourceLoader.getInstance().loadImageIcon(entityIcon, loaderIconLabel.getFont(),
                  ComponentFactory.isDarkTheme(loaderIconLabel));
         }
         else
         {
            ic = value.getImage().getIcon(ResourceLoader.getInstance(), loaderIconLabel.getFont(),
                  ComponentFactory.isDarkTheme(loaderIconLabel));
         }
         loaderIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
         loaderIconLabel.setIcon(ic);
      }
      fireNewValidValueObject(value);
   }

   protected void fireNewValidValueObject ( ValidValueObject value )
   {
      // Iterates the array from getListeners, so listeners added or removed during notification
      // don't affect this pass.
      for (IEntitySelectionListener listener : getEntitySelectionListeners())
         listener.newValidValueObject(value);
   }

   /**
    * Make the 'valid entity' icon visible or invisible.
    * @param visible
    */
   public void setValidValueIconVisible ( boolean visible )
   {
      if (visible)
      {
         // Checks for the label first so it is never added twice.
         if (!isAncestorOf(loaderIconLabel))
            add(loaderIconLabel, BorderLayout.WEST);
      }
      else
      {
         remove(loaderIconLabel);
      }
   }

   public void stopEditing ()
   {
      // Aborts a running search and closes an open history popup.
      if (queryCommand != null)
      {
         queryCommand.getCommandContext().commandAbortExternal();
         queryCommand = null;
      }
      if (historyField.getHistoryAddon().isVisible())
      {
         historyField.getHistoryAddon().hidePopup ( false );
      }
   }

   public void displayLoadingIcon ()
   {
      // Shows the spinner when animation is on, otherwise the static edit icon.
      if(annimationEnabled)
      {
         loaderIconLabel.setIcon(loaderIcon);
         loaderIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
         loaderIcon.startTimer();
      }
      else
      {
         loaderIconLabel.setIcon(emptyIcon);
      }
   }
   
   public void clear()
   {
      // When the field has focus, the loading or edit icon is shown, because focusLost will later
      // set the final icon. Otherwise the icon and its padding are removed.
      if(!((HistoryJText)component).hasFocus())
      {
         loaderIconLabel.setBorder(null);
         loaderIconLabel.setIcon(null);
      }
      else
      {
         // if the JTextField have the focus while we clear show a loading icon for focus loss will follow
         displayLoadingIcon();
      }
      backgroundText = null;
      uniqueServerSuggestion = null;
      historyField.setText("");
      // Listeners hear null only when a value was committed, so repeated clears don't notify
      // again.
      if (value != null)
      {
         value = null;
         fireNewValidValueObject(value);
      }
   }
   
   /**
    * The provider is also registered as a focus listener on the field, so it must be a
    * FocusListener. Nothing is registered while historyField is null.
    */
   public void setUISettingsProvider ( IInputUISettingsProvider uiSettingsProvider )
   {
      if(historyField != null)
      {
         ((HistoryJText)component).addFocusListener(uiSettingsProvider);
         historyField.setUISettingsProvider(uiSettingsProvider);
      }
   }
   
   public String getEntityIcon ()
   {
      return entityIcon;
   }

   /**
    * Takes effect on the next setValue or key release; the icon currently shown is not refreshed.
    */
   public void setEntityIcon ( String entityIcon )
   {
      this.entityIcon = entityIcon;
   }

   public HistoryJText getHistoryField ()
   {
      return historyField;
   }

}
