/*
 * Keeps one shared image listing the dragged entities' display texts and paints it just right of
 * the pointer on whichever component a drag is over, but only where the platform cannot show drag
 * images itself. createDragImage renders the image and raises the in-drag flag; drawGhostImage is
 * then called for each pointer move, erasing the previous ghost before drawing the new one;
 * setInDND(false) drops the image and repaints the last component. All state is static, so the
 * class supports one drag at a time.
 */
package com.valrotra.client.kernel.dnd;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSource;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Paints a 'ghosted' image listing the dragged entities next to the cursor where the platform does not support drag images. 
 * 
 *
 */
public final class DNDIconProvider {

   private static Logger log = Logger.getLogger(DNDIconProvider.class);
  
   /**
    * Raised by createDragImage; lowering it through setInDND also clears the image.
    */
   private static boolean isInDND = false;
   /**
    * Holds the area last covered by the ghost, so the next draw can erase it before moving.
    */
   private static BufferedImage ghostImage;
   private static Rectangle ghostBounds = new Rectangle ();
   private static JComponent lastComponent;    

   
   public static boolean isInDND() {
      return DNDIconProvider.isInDND;
   }
   
   
   public static void setInDND( final boolean inDND ) {
      if ( isInDND != inDND ) {
         log.debug("setting DND to : " + inDND );         
      }
      DNDIconProvider.isInDND = inDND;
      if ( false == isInDND ) { clearImage(); }
   }

   
   private static void refreshLastComponent () {
      if ( lastComponent != null ) {
         if ( log.isDebugEnabled() ) { log.debug("drawGhostImage ::: repainting : " + lastComponent ); }         
         lastComponent.repaint();
      }
      
   }
   
   public static void drawGhostImage ( JComponent comp, Point pt ) {
      
      // When the drag moves onto another component, the old one is repainted so no stale ghost
      // stays on it.
      if ( lastComponent != comp ) {         
         refreshLastComponent();
         if ( log.isDebugEnabled() ) { log.debug("drawGhostImage ::: painting on : " + comp ); }
         lastComponent = comp;
      }
            
      Graphics2D g2 = (Graphics2D)comp.getGraphics();
      if ( DragSource.isDragImageSupported() == false && ghostBounds != null && ghostImage != null ) {
         // The old area is erased before ghostBounds moves; reversing these steps would leave
         // trails behind the pointer.
         comp.paintImmediately(  ghostBounds.getBounds() );
         // The ghost sits 20 pixels right of and 5 above the pointer: a pointer at (100, 50) gives
         // bounds starting at (120, 45).
         ghostBounds.setRect( pt.x+20, pt.y-5, ghostImage.getWidth(), ghostImage.getHeight());
         g2.drawImage(ghostImage, AffineTransform.getTranslateInstance(pt.getX()+20, pt.getY()-5), null);
      }
      
   }
   

   public static void createDragImage ( EntitySelection nodes ) {
      if ( log.isDebugEnabled() ) { log.debug("createDragImage ::: " + nodes );}
      
      setInDND( true );
      
      // Width is fixed at 300 with 20 pixels per entity and at least 30: one entity gives 30 high,
      // three give 60.
      Rectangle dragRect = new Rectangle( 300, Math.max(30, 20*nodes.getMultiSelection().length) );

      String labelTxt = "<html><br>";
      for ( int i = 0; i <nodes.getMultiSelection().length; i++ ) {
         EntityHandle model = nodes.getMultiSelection()[i];
         labelTxt += ( model.getEntity().getDisplay()+"<br>");
      }
      
      final JLabel label = new JLabel( labelTxt, null, SwingConstants.LEFT);
     
      label.setSize( (int)dragRect.getWidth(), (int)dragRect.getHeight());
      ghostBounds = new Rectangle(new Point(0, 0), label.getSize());
      ghostImage = new BufferedImage( (int)dragRect.getWidth(), (int)dragRect.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);

      Graphics2D g2 = ghostImage.createGraphics();
      label.paint( g2 );
      g2.dispose();
      
   }
   
   
   
   private static void clearImage () {
      if ( log.isDebugEnabled() ) { log.debug("clearImage");}
      refreshLastComponent();
      // One-pixel placeholders keep ghostBounds and ghostImage non-null after the drag ends.
      ghostBounds  = new Rectangle (1, 1 );
      ghostImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);            
      lastComponent = null;
   }

   
   
}//...end of DNDIconProvider class...
