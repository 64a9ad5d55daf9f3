/*
 * Builds a login screen from configuration as a JGoodies FormLayout grid. createContent reads the
 * "grid" node, and createGrid walks that node's children, placing labels, nested grids and one
 * dialog form into cells. Top-level "area" nodes are not components; GridLoginPanel records them
 * and paints them as rectangles. The dialogFound field is shared across the recursive createGrid
 * calls, so the single-dialog rule covers nested grids too. Cell positions are 1-based and are
 * checked against the grid size before use, and colors are resolved through getColor.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugUtils;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class GridLoginView extends AbstractLoginView
{
   private static Logger log = Logger.getLogger( GridLoginView.class );
   
   /**
    * Top-level grid panel; the dialog's resize listener also reads it.
    */
   private GridLoginPanel panel;
   private CellConstraints cc = new CellConstraints();
   /**
    * Set once the dialog node has been placed, and checked by createContent after the whole tree
    * is built.
    */
   private boolean dialogFound = false;
   
   public GridLoginView(IView parent, ViewDescription description)
   {
      super(parent, description);
   }
   
   public GridLoginView(IView parent, String constraints)
   {
      this(parent, new ViewDescription("login", constraints));
   }

   @Override
   protected JPanel createContent() throws CfgException
   {
      CfgNode node = getCfgNode();
      
      // Cleared first so a later call does not inherit the flag from an earlier build.
      dialogFound = false;
      panel = createGrid(node.getChild("grid"), true);
      // Checked only after recursion ends, so a dialog inside a nested grid also satisfies it.
      if (!dialogFound)
         throw new CfgException(node, "Missing dialog element");
      return panel;
   }
   
   private GridLoginPanel createGrid(CfgNode grid, boolean topLevel) throws CfgException
   {
      // Both default to "p", a single preferred-size column and row, when the attribute is
      // missing.
      String columns = grid.getAttribute("columns", "p");
      String rows = grid.getAttribute("rows", "p");
      FormLayout layout;
      // Any failure to parse the column or row spec is rethrown as a configuration error.
      try {
         layout = new FormLayout(columns, rows);
      } catch(Exception e) {
         throw new CfgException("Error creating formlayout", e);
      }
      // These counts bound the pos/dim checks for this grid's children only.
      int columnCount = layout.getColumnCount();
      int rowCount = layout.getRowCount();
      // Each grid, nested ones included, gets its own panel, so debug lines and areas belong to
      // that grid alone.
      GridLoginPanel panel = new GridLoginPanel(layout, Getter.getBooleanAttribute(grid, "debug", false));
      ComponentFactory.PANEL.configure(panel, this, getLocal());
      DefaultFormBuilder builder = new DefaultFormBuilder(layout, panel);
      
      
      Collection<CfgNode> children = grid.getChildren();
      for (CfgNode child : children)
      {
         String key = child.getKey();
         if (key.equals("dialog"))
         {
            // The flag is the shared field, so a second dialog anywhere in the tree is rejected,
            // even one in another nested grid.
            if (dialogFound)
               throw new CfgException(grid, "Only one dialog element allowed");
            CfgNode dialog = CfgTools.getChild(grid, "dialog");
            ILocal local = getManager().loadLocal(getLocal(), dialog);
            addDialog(dialog, builder, this, local, columnCount, rowCount);
            dialogFound = true;
            continue;
         }
         
         // Each non-dialog child gets its own local, loaded on top of this view's local.
         ILocal local = getManager().loadLocal(getLocal(), child);
         // Areas are handled only in the top-level grid; in a nested grid an area node falls
         // through to the last branch and is logged and skipped.
         if (key.equals("area") && topLevel)
         {
            Point pos = CfgTools.getPoint(child, "pos", null, false);
            Point dim = CfgTools.getPoint(child, "dim", "1, 1", true);
            if (!arePosAndDimValid(pos, dim, columnCount, rowCount))
               throw new CfgException(child, "Invalid pos/dim");
            
            String fill = child.getAttribute("fill", null);
            String border = child.getAttribute("border", null);
            // The area is not added to the builder; the panel paints it later from the layout's
            // cell origins.
            panel.addArea(pos, dim, this, local, Getter.getBooleanAttribute(child, "top", false), fill, border);
         }
         else if (key.equals("label"))
         {
            String text = getTranslations().translate(child.getAttribute("text", ""));
            String iconPath = child.getAttribute("icon", null);
            JLabel label = ComponentFactory.LABEL.create(this, local, text, null);
            // An icon is loaded only when the icon attribute is given, and the label's font is
            // passed to the loader.
            ImageIcon imageIcon = iconPath==null?null:ResourceLoader.getInstance().loadImageIcon(iconPath, label.getFont());
            if (imageIcon!=null)
            {
               label.setIcon(imageIcon);
            }
            add(builder, label, this, local, child, columnCount, rowCount);
         }
         else if (key.equals("grid"))
         {
            JPanel component = createGrid(child, false);
            // Made opaque so the nested grid paints its own background; an opaque attribute on the
            // node can still turn that off in add.
            component.setOpaque(true);
            add(builder, component, this, local, child, columnCount, rowCount);
         }
         else
         {
            log.warn("skipping unsupported node\n" + CfgTools.toString(child));
         }
      }
      
      return panel;
   }
   
   private void addDialog(CfgNode dialog, DefaultFormBuilder builder, IGuiContext context, ILocal local, int columns, int rows) throws CfgException
   {
      // The dialog cell holds the existing form component from formPanel, padded by 10 pixels on
      // each side.
      JComponent component = formPanel.getFormComponent();
      Border emptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
      component.setBorder(emptyBorder);
      // When the form changes size, the top-level grid drops its cached layout and is laid out and
      // painted again, so its rows and columns follow the form. The listener reads the panel field
      // when it fires, and by then that field holds the top-level panel assigned in createContent.
      component.addComponentListener(
            new ComponentAdapter()
            {
               @Override
               public void componentResized(ComponentEvent e)
               {
                  panel.reset();
                  panel.doLayout();
                  panel.revalidate();
                  panel.repaint();
               }
            }
         );
      add(builder, component, context, local, dialog, columns, rows);
   }
   
   /**
    * Positions are 1-based, and the span must end inside the grid. With 3 columns, pos.x 2 and
    * dim.x 2 end at column 3 and pass; dim.x 3 would end at column 4 and fail.
    */
   private boolean arePosAndDimValid(Point pos, Point dim, int columns, int rows)
   {
      return (pos.x >= 1 && pos.y >= 1 && dim.x >= 1 && dim.y >= 1 && pos.x <= columns && pos.y <= rows && pos.x + dim.x - 1 <= columns && pos.y + dim.y - 1 <= rows);
   }
   
   private void add(DefaultFormBuilder builder, JComponent component, IGuiContext context, ILocal local, CfgNode node, int columnCount, int rowCount) throws CfgException
   {
      Point pos = CfgTools.getPoint(node, "pos", null, false);
      Point dim = CfgTools.getPoint(node, "dim", "1, 1", true);
      if (!arePosAndDimValid(pos, dim, columnCount, rowCount))
         throw new CfgException(node, "Invalid pos/dim");
      // Both alignments default to "d", the default alignment code. They are joined horizontal
      // first, so "f" and "c" give "f, c".
      String verticalAlignment = node.getAttribute("verticalAlignment", "d");
      String horizontalAlignment = node.getAttribute("horizontalAlignment", "d");
      Color color = getColor(context, local, node.getAttribute("border", null));
      if (color != null)
      {
         Border border = BorderFactory.createLineBorder(color);
         // The line border goes outside any existing border, such as the dialog's 10-pixel
         // padding, which stays inside it; an empty border is used when the component has none.
         Border compBorder = (component.getBorder()==null)?BorderFactory.createEmptyBorder():component.getBorder();
         component.setBorder(BorderFactory.createCompoundBorder(border, compBorder));
      }
      // Without an opaque attribute, the component keeps its current opacity.
      component.setOpaque(Getter.getBooleanAttribute(node, "opaque", component.isOpaque()));
      builder.add(component, cc.xywh(pos.x, pos.y, dim.x, dim.y, horizontalAlignment + ", " + verticalAlignment));
   }

   @Override
   protected void initSettings(CfgNode node) 
   {
      
   }
   
   /**
    * Grid panel that paints configured areas beneath or above its child components and, in debug
    * mode, red lines at every column and row origin.
    */
   static class GridLoginPanel extends JPanel
   {
      private ArrayList<Area> areas = new ArrayList<>();
      private boolean debug;
      
      public GridLoginPanel(FormLayout layout, boolean debug)
      {
         super(layout);
         this.debug = debug;
      }
      
      void addArea(Point pos, Point dim, IGuiContext context, ILocal local, boolean top, String fill, String border)
      {
         // Every area is stored with top set to false, so only the paintComponent pass draws it,
         // beneath the children.
         areas.add(new Area(pos, dim, context, local, false, fill, border));
      }

      private void paintGrid(Graphics g)
      {
         if (!(this.getLayout() instanceof FormLayout))
            return;
          
         // The origins come from the layout's current computation, so the lines match the cells on
         // screen.
         FormLayout.LayoutInfo layoutInfo = FormDebugUtils.getLayoutInfo(this);
         int left = layoutInfo.getX();
         int top = layoutInfo.getY();
         int width = layoutInfo.getWidth();
         int height = layoutInfo.getHeight();
         g.setColor(Color.RED);
         for (int col=0;col<layoutInfo.columnOrigins.length;col++)
            g.fillRect(layoutInfo.columnOrigins[col], top, 1, height);
         for (int row=0;row<layoutInfo.rowOrigins.length;row++)
            g.fillRect(left, layoutInfo.rowOrigins[row], width, 1);
      }
      
      @Override
      protected void paintComponent(Graphics g)
      {
         // The background is painted first, then the areas, then the debug lines, all before the
         // children are painted over them.
         super.paintComponent(g);
         paintAreas(g, false);
         if (this.debug)
            paintGrid(g);
      }
      
      private void paintAreas(Graphics g, boolean top)
      {
         FormLayout.LayoutInfo info = FormDebugUtils.getLayoutInfo(this);
         for (Area area : areas)
            area.paint(g, info, top);
      }
      
      @Override
      public void paint(Graphics g)
      {
         // super.paint paints the background, border and children; areas flagged top are drawn
         // afterwards so they sit over the children.
         super.paint(g);
         paintAreas(g, true);
      }
      
      public void reset()
      {
         // Drops FormLayout's cached sizes so the next layout measures the components again, which
         // is needed after the dialog form resizes.
         if (getLayout() instanceof FormLayout)
         {
            FormLayout layout = (FormLayout) getLayout();
            layout.invalidateLayout(this);
         }
      }
   }
   
   /**
    * Resolves a color spec in three steps. First it tries a numeric value that Color.decode
    * accepts, such as "#FF0000" or "0xFF0000". Failing that, it uses a color the manager knows by
    * that name, and otherwise asks GuiGetter with the given local. A null spec yields null,
    * meaning no color.
    */
   private static Color getColor(IGuiContext context, ILocal local, String color)
   {
      if (color == null)
      {
         return null;
      }
      try
      {
         return Color.decode(color);
      }
      catch(NumberFormatException e)
      {
         if (context.getManager().hasColor(color))
         {
            return context.getManager().getColor(color);
         }
         return GuiGetter.getColor(context, local, color);
      }
   }
   
   /**
    * One configured rectangle, kept as a 1-based cell position and span; its colors are resolved
    * once, at construction.
    */
   static class Area
   {
      private Color background;
      private Color foreground;
      private int x, y, w, h;
      private boolean top;
      private boolean fill, border;
      
      public Area(Point pos, Point dim, IGuiContext context, ILocal local, boolean top, String fill, String border) 
      {
         this.top = top;
         // Fill and border are switched on whenever their attribute is present, whatever its
         // value.
         this.fill = (fill != null);
         this.border = (border != null);
         this.x = pos.x;
         this.y = pos.y;
         this.w = dim.x;
         this.h = dim.y;
         background = this.fill?getColor(context, local, fill):null;
         foreground = this.border?getColor(context, local, border):null;
      }
      
      public void paint(Graphics g, FormLayout.LayoutInfo info, boolean top)
      {
         // Each area paints in exactly one of the two passes, the one matching its top flag.
         if (this.top != top)
            return;

         // Pixel bounds come from the origin arrays: the left edge is the origin of the area's
         // first column and the right edge is the origin just past its last. For x 2 and w 2 that
         // is columnOrigins[1] to columnOrigins[3]. The pos/dim check keeps that index no larger
         // than the column count.
         int x = info.columnOrigins[this.x-1];
         int y = info.rowOrigins[this.y-1];
         int w = info.columnOrigins[this.x + this.w-1] - x;
         int h = info.rowOrigins[this.y + this.h-1] - y;
         if (this.fill)
         {
            g.setColor(this.background);
            g.fillRect(x, y, w, h);
         }
         if (this.border)
         {
            g.setColor(this.foreground);
            // drawRect covers one pixel more than w and h, so the outline touches the first pixel
            // of the next cell.
            g.drawRect(x, y, w, h);
         }
      }
      
      @Override
      public String toString()
      {
         return "Area[" + x + ", " + y + "/ " + w + ", " + h + "]";
      }

   }

}
