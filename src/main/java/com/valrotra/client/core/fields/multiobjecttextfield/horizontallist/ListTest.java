/*
 * Opens a small window with a wrapping horizontal list of 20 random text pieces, puts the hover
 * delete icon on it, and adds a button below the list.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;

public class ListTest {
  public static void main(String[] args) {
    JFrame frame = new JFrame();
    Dimension dim = new Dimension(500, 200);
    frame.setSize(dim);
    frame.setPreferredSize(dim);
    JList list = new JList(new DefaultListModel());
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    list.setVisibleRowCount(6);
    Icon deleteIcon = new ImageIcon("D:\\Users\\sampleuser\\arbeitsplatz\\iris-6.6.00b-20595\\workspace_fix\\trunk.modules\\iris\\base\\resources\\icons\\16x16\\error.png");
    MouseOverDelete.install(list, deleteIcon);

    // Setting a renderer after install keeps the delete icon: the cellRenderer property listener
    // makes this renderer the wrapped inner one and puts the wrapper back on the list.
    list.setCellRenderer(new DefaultListCellRenderer());
    fillWithRandomValues(list, 20);

    frame.add(list, BorderLayout.CENTER);
    frame.add(new JButton("Test"), BorderLayout.SOUTH);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }

  private static void fillWithRandomValues(JList list, int numberOfValues) {
    String source = "asfiaponfknefoneasainfÃ¼amfpineogbponÃ¼Ã¤iofbnsodakngosbpkgnsoubgisngisiugboiesngoihwogi";
    for(int i = 0; i < numberOfValues; i++) {
      // The start index stays below source.length() - 10 and the length is 3 to 9, so start +
      // length never passes the end of the string.
      int start = (int) (Math.random() * (source.length() - 10));
      int length = 3 + (int) (Math.random() * 7);
      ((DefaultListModel)list.getModel()).addElement(source.substring(start, start + length));
    }
  }
}
