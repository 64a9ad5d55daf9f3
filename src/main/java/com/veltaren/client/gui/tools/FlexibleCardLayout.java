/*
 * Extends the AWT card layout so that navigation calls (first, next, previous, last, show) run in
 * one of three ways: straight to the superclass when not animated, at once through private helpers
 * that pick the target card and call animate when animated but unbuffered, or queued when animated
 * and buffered. In buffered mode a background AnimationQueue thread takes one queued action at a
 * time and hands it to the Swing thread, holding it back while isAnimating is set. The comps list
 * pairs each card name with its component so the helpers can map between names, components and
 * indexes.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.tools.SwingThreadRunner;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * The CardLayout can be set for two main execution functions as follows:
 * First 
 * It can either be animated or not, if not it functions just like the super cardlayout
 * Second branch
 * When animated, it can run in a buffered mode, meaning requested actions are not performed
 * concurrently but buffered in a queue and performed orderly, one at a time
 * on the Swing thread, with the queue checked every 400 ms.
 */
public class FlexibleCardLayout extends CardLayout {
   private static Logger log = Logger.getLogger( FlexibleCardLayout.class );
   
   /**
    * Created and started only when the layout is both animated and buffered; otherwise null, which
    * dismiss checks.
    */
   AnimationQueue bufferQueue;
   /**
    * Milliseconds; setAnimationDuration clamps new values to at least 500, while this initial 2000
    * is assigned directly.
    */
   protected int animationDuration = 2000;
   private Component animationPanel = null;
   /**
    * Read by the queue thread: while true, a taken action is held back instead of dispatched;
    * animate refuses to start while it is set, and animationFinished clears it.
    */
   public boolean isAnimating = false;
   private Component toShow = null;
   /**
    * Card names in registration order; originalShow uses a name's position here as the child index
    * in the parent, so the two orders must line up.
    */
   protected List<Tuple> comps = new ArrayList<Tuple>();
   private boolean animated;
   private boolean buffered;
   /**
    * While true, every navigation method runs its helper directly, bypassing both the queue and
    * the non-animated superclass path.
    */
   private boolean ignoree;
   
   /**
    * Name/component pair whose equality looks only at the name, so indexOf on the list finds an
    * entry by name whatever its component.
    */
   protected static class Tuple {
      String name;
      Component comp;
      
      public Tuple(String name, Component comp) {
         this.name = name;
         this.comp = comp;
      }
      
      public boolean equals(Object o) {
         if(o == this)
            return true;
         if(!(o instanceof Tuple))
            return false;
         return name.equals(((Tuple) o).name);
      }
   }
   
   public FlexibleCardLayout(boolean animated, boolean buffered) {
      this.animated = animated;
      this.buffered = buffered;
      if(animated && buffered) {
         bufferQueue = new AnimationQueue();
         bufferQueue.start();
      }
   }
   
   /**
    * A second registration under an existing name swaps the stored component in place, keeping the
    * entry's position, before the superclass records it too.
    */
   public void addLayoutComponent(String name, Component comp) {
       Tuple tuple = new Tuple(name, comp);
       int idx = comps.indexOf(tuple);
       if(idx == -1) {
          comps.add(tuple);
       }
       else {
          Tuple existing = comps.get(idx); 
          existing.comp = comp;
       }
       super.addLayoutComponent(name, comp);
   }

    /**
     * Matches tuples by component identity, not by name, then lets the superclass drop its own
     * record.
     */
    public void removeLayoutComponent(Component comp) {
       for(int i = 0; i < comps.size(); i++) {
          Tuple next = comps.get(i);
          if(next.comp == comp)
             comps.remove(i);
       }
       super.removeLayoutComponent(comp);
    }
   
   
   public void first(final Container parent) {
      // Checked first, so a call made while the flag is set never reaches the queue, even in
      // buffered mode.
      if(ignoree) {
         originalFirst(parent);
         return;
      }
      if(this.animated) {
         if(buffered)
            bufferedRun(new Runnable() { public void run() { originalFirst(parent); } } );
         else
            originalFirst(parent);
      } else {
         super.first(parent);
      }
   }

   private void originalFirst(Container parent) {
      synchronized (parent.getTreeLock()) {
         animate(parent, parent.getComponent(0), false);
      }
   }
   
   public void next(final Container parent) {
      if(ignoree) {
         originalNext(parent);
         return;
      }
      if(animated) {
         if(buffered)
            bufferedRun(new Runnable() { 
               public void run() { 
                  // The queued action can run well after it was queued, so it re-checks for an
                  // empty container, since the modulo in originalNext needs at least one child.
                  if(parent.getComponentCount() == 0)
                    return;
                  originalNext(parent); 
               } 
               } );
         else
            originalNext(parent);
      } else {
         super.next(parent);
      }
   }

   private void originalNext(Container parent) {
      synchronized (parent.getTreeLock()) {
         int ncomponents = parent.getComponentCount();
         // Wraps to the first card: with 3 children and card 2 visible, (2 + 1) % 3 = 0; when no
         // card is visible getCurrent gives -1 and the result is 0.
         int nextCard = (getCurrent(parent) + 1) % ncomponents;
         animate(parent, parent.getComponent(nextCard), true);
      }
   }

   public void previous(final Container parent) {
      if(ignoree) {
         originalPrevious(parent);
         return;
      }
      if(animated) {
         if(buffered)
            bufferedRun(new Runnable() { public void run() { originalPrevious(parent); } } );
         else
            originalPrevious(parent);
      } else {
         super.previous(parent);
      }
   }

   private void originalPrevious(Container parent) {
      synchronized (parent.getTreeLock()) {
         int ncomponents = parent.getComponentCount();
         int currentCard = getCurrent(parent);
         // Wraps backward: with 4 children and card 0 visible the target is 3; a -1 from
         // getCurrent also lands on the last card.
         int nextCard = currentCard > 0 ? currentCard - 1 : ncomponents - 1;
         animate(parent, parent.getComponent(nextCard), false);
      }
   }
   
   public void last(final Container parent) {
      if(ignoree) {
         originalLast(parent);
         return;
      }
      if(animated) {
         if(buffered)
            bufferedRun(new Runnable() { public void run() { originalLast(parent); } } );
         else
            originalLast(parent);
      } else {
         super.last(parent);
      }
}

   private void originalLast(Container parent) {
      synchronized (parent.getTreeLock()) {
         int ncomponents = parent.getComponentCount();
         animate(parent, parent.getComponent(ncomponents-1), true);
      }
   }
   
   public void show(final Container parent, final String name) {
      if(ignoree) {
         originalShow(parent, name);
         return;
      }
      if(animated) {
         if(buffered)
            bufferedRun(new Runnable() { public void run() { originalShow(parent, name); } } );
         else
            originalShow(parent, name);
      } else {
         super.show(parent, name);
      }
   }
   
   
   private void originalShow(Container parent, String name) {
      synchronized (parent.getTreeLock()) {
         // Unknown names are ignored; the direction is forward when the target index is at or
         // after the visible card.
         int idx = indexOf(name);
         if(idx != -1) 
            animate(parent, parent.getComponent(idx), idx >= getCurrent(parent));
      }
   }

   
   public void add(final Container parent, final Component component, final String compID) {
      // The flag is set only for the length of this call; in buffered mode the queued add runs
      // later on the Swing thread, after the flag has been cleared again.
      ignoree = true;
      if(animated && buffered)
         bufferedRun( new Runnable() { 
            public void run() { 
               parent.add(component, compID); 
            }}
      );
      else
         parent.add(component, compID);
      ignoree = false;
   }
   
 
   public void remove(final Container parent, final Component component) {
      ignoree = true;
      if(animated && buffered)
         bufferedRun( new Runnable() { public void run() { parent.remove(component); }} );
      else
         parent.remove(component);
      ignoree = false;
   }
   

   /**
    * Queues the runnable when animated and buffered, otherwise runs it at once on the caller's
    * thread.
    */
   public void bufferedRun(Runnable runnable) {
      ignoree = true;
      if(animated && buffered)
         bufferQueue.addEvent(runnable);
      else
         runnable.run();
      ignoree = false;
   }

   /**
    * Expects animationPanel to be non-null and inside a parent. Removing a visible card makes the
    * superclass layout call next on the parent, so the flag is set around the removal to make that
    * call run directly rather than be queued; the card saved in toShow is then shown by name.
    */
   public void animationFinished() {
      Container parent = animationPanel.getParent();
      Component next = toShow;
      isAnimating = false;
      toShow = null;
      ignoree = true;
      parent.remove(animationPanel);
      ignoree = false;
      animationPanel = null;
      super.show(parent, nameOf(next));
   }
   
   /**
    * Refuses to overlap animations and does nothing while the animation panel is the visible card;
    * otherwise it switches straight to the target by name through the superclass.
    */
   private void animate(Container parent, Component toGoTo, boolean direction) {
      if(isAnimating)
        throw new IllegalStateException("already animating");
     
      
      Component current = current(parent);
      if(current == animationPanel)
         return;
      
      String nextName = nameOf(toGoTo);
      String currentName = nameOf(current);
      
      super.show(parent, nextName);
      
   }
   
   

   private int indexOf(String name) {
      for(int i = 0; i < comps.size(); i++) {
         Tuple next = comps.get(i);
         if(next.name.equals(name))
            return i;
      }
      return -1;
   }
   
   private String nameOf(Component comp) {
      Iterator<Tuple> it = comps.iterator();
      while(it.hasNext()) {
         Tuple next = it.next();
         if(next.comp == comp)
            return next.name;
      }
      return null;
   }
   
   private Component current(Container parent) {
      int size = parent.getComponentCount();
      for(int i = 0; i < size; i++) {
         Component next = parent.getComponent(i);
         if(next.isVisible())
            return next;
      }
      return null;
   }
   
   /**
    * Index of the first visible child, or -1 when none is visible; current returns that same child
    * itself, or null.
    */
   private int getCurrent(Container parent) {
     int size = parent.getComponentCount();
      for(int i = 0; i < size; i++) {
         if(parent.getComponent(i).isVisible())
            return i;
      }
      return -1;
   }
   
   
   public void setAnimationDuration(int animationDuration) {
      // Clamps to a 500 ms minimum: 300 becomes 500, 2500 stays 2500.
      this.animationDuration = (animationDuration < 500 ? 500 : animationDuration);
   }
   
   /**
    * Polling worker: every 400 ms it takes at most one action off the front of the list and, once
    * isAnimating is false, posts it to the Swing thread, so actions run in order and at most one
    * per tick.
    */
   class AnimationQueue extends Thread {
      private List<Runnable> animationEvents = Collections.synchronizedList(new LinkedList<Runnable>());
      private boolean finished = false;
      
      public void addEvent(Runnable runnable) {
         animationEvents.add(runnable);
      }
      
     
      public void run() {
         Runnable currentRunnable = null;
         while(!finished) {   
            // An action already taken but held back is kept until it is dispatched, so later
            // actions wait behind it.
            if(currentRunnable == null && !animationEvents.isEmpty()) {
               currentRunnable = animationEvents.get(0);
               animationEvents.remove(0);
            }
            if(currentRunnable != null && !isAnimating) {
               SwingThreadRunner.invokeLater(currentRunnable);
               currentRunnable = null;
            }
            // Interruption is ignored; the loop ends only through setFinished, checked after each
            // sleep.
            try {  Thread.sleep(400); } catch(InterruptedException ie) {;}
         }
         
         log.debug("BufferedAnimatingCardLayoutThread for infoView finished normally");
      }
      
      public void setFinished() {
         this.finished = true;
      }
   }

   /**
    * Stops the queue thread at its next tick; does nothing for layouts created without buffering.
    */
   public void dismiss() {
	   
       try {
    	   if(bufferQueue != null)
    		   bufferQueue.setFinished();
       } catch (Throwable t) {
           log.error(t.getMessage(),t);
       }
   }
};
