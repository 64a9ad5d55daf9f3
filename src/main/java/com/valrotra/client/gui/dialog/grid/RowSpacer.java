/*
 * Creates and places the filler panels for one grid row in a JGoodies form: five panels stacked at
 * vertical offsets -2 to 2 around the row's base spacer position, plus one inter-row spacer that
 * is placed separately. Visibility is switched by group, with one flag for the four label
 * spreaders and spacers and another for the component spreader and the inter-row spacer. The
 * constructor creates all six hidden, and add places them with a builder.
 */
package com.valrotra.client.gui.dialog.grid;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;

class RowSpacer
{
/*
====================================================
	fields
====================================================
*/
   private JPanel northLabelSpreader;
   private JPanel northLabelComponentSpacer;

   private JComponent componentSpreader;

   private JPanel southLabelComponentSpacer;
   private JPanel southLabelSpreader;

   private JPanel interRowSpacer;
   /**
    * Row number used both to create the component spreader and to compute where each spacer is
    * placed.
    */
   private int index;
/*
====================================================
	constructor
====================================================
*/
   public RowSpacer(int index, boolean smallRowGap, String interRowSpacing)
   {
      this.index = index;
      this.northLabelSpreader = _GridTools.createInterRowSpacer(smallRowGap);
      this.northLabelComponentSpacer = _GridTools.createIntraRowSpacer();
      this.componentSpreader = _GridTools.createComponentSpreader(true, index);
      this.southLabelComponentSpacer = _GridTools.createIntraRowSpacer();
      this.southLabelSpreader = _GridTools.createInterRowSpacer(smallRowGap);
      this.interRowSpacer = _GridTools.createInterRowSpacer(smallRowGap, interRowSpacing);
      init(true, true);
   }

   /**
    * hideSpacers controls the four label spacers and spreaders, and hideEmpty controls the
    * component spreader and the inter-row spacer; the constructor's init(true, true) hides all
    * six.
    */
   public void init(boolean hideSpacers, boolean hideEmpty)
   {
      northLabelSpreader.setVisible(!hideSpacers);
      northLabelComponentSpacer.setVisible(!hideSpacers);
      componentSpreader.setVisible(!hideEmpty);
      southLabelComponentSpacer.setVisible(!hideSpacers);
      southLabelSpreader.setVisible(!hideSpacers);
      interRowSpacer.setVisible(!hideEmpty);
   }

   public void setInterRowSpacerVisible(boolean visible){
      this.interRowSpacer.setVisible(visible);
   }

   /**
    * pre=true switches the north spacer at offset -1, and false switches the south one at offset
    * +1.
    */
   public void setLabelComponentSpacerVisible(boolean visible, boolean pre){
      (pre ? this.northLabelComponentSpacer : this.southLabelComponentSpacer).setVisible(visible);
   }

   public void add(DefaultFormBuilder builder)
   {
      // Offsets run north to south around the base position; the component spreader at offset 0 is
      // right-aligned horizontally ("r, d"), while the others use default alignment.
      CellConstraints cc = new CellConstraints();
      addIntercomponentSpacer(builder, index, -2, northLabelSpreader, cc, "d, d");
      addIntercomponentSpacer(builder, index, -1, northLabelComponentSpacer, cc, "d, d");
      addIntercomponentSpacer(builder, index, 0, componentSpreader, cc, "r, d");
      addIntercomponentSpacer(builder, index, 1, southLabelComponentSpacer, cc, "d, d");
      addIntercomponentSpacer(builder, index, 2, southLabelSpreader, cc, "d, d");
      
      _GridTools.addRowSpacer(builder, cc, index, interRowSpacer);
   }

   private void addIntercomponentSpacer(DefaultFormBuilder builder, int index, int dy, JComponent iconSpacer, CellConstraints cc, String constraints)
   {
      // Each position is the row's base spacer position moved only vertically by dy.
      Point position = _GridTools.getBasicIntercomponentSpacerPosition(true, index);
      position.translate(0, dy);
      _GridTools.add(builder, iconSpacer, cc.xy(position.x, position.y, constraints));
   }
}
