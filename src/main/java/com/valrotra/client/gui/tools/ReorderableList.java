/*
 * Shows a list whose entries the user can reorder, either by dragging with the mouse or by
 * pressing Ctrl+Up and Ctrl+Down on the selected entry. The list displays the same Vector that it
 * rearranges, so each move changes the displayed order, and getContent hands out a copy of that
 * order. Mouse reordering depends on the press handler storing the start index before any drag
 * events arrive.
 */
package com.valrotra.client.gui.tools;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.KeyStroke;

public class ReorderableList<T> extends JList<T> {
    private static final String ENTRY_UP = "Entry Up";
    private static final String ENTRY_DOWN = "Entry Down";

	/**
	 * Index where the current drag step started; it is set on mouse press and advanced after each
	 * move, so consecutive drag events shift one entry step by step.
	 */
	private int from;
    private final Vector<T> content;

    public ReorderableList(List<T> l) {
        this(new Vector<T>(l));
    }

    private ReorderableList(Vector<T> content) {
        super(content);
        this.content = content;
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent m) {
                from = getSelectedIndex();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent m) {
                int to = getSelectedIndex();
                if (to == from) {
                    return;
                }
                moveEntry(from, to);
                from = to;
            }
        });
        
        InputMap inputMap = getInputMap();
        inputMap.put(KeyStroke.getKeyStroke("control UP"), ENTRY_UP);
        inputMap.put(KeyStroke.getKeyStroke("control DOWN"), ENTRY_DOWN);
        
        ActionMap actionMap = getActionMap();
        actionMap.put(ENTRY_UP, new AbstractAction() {

        	@Override
            public void actionPerformed(ActionEvent e) {
                int from = getSelectedIndex();
                // A value below 1 covers both no selection (-1) and the first entry (0).
                if (from < 1) {
                    // nothing is selected
                    // or 
                    // cannot move up the first item
                    return;
                }
                moveByKeyboard(from, from - 1);
            }
        });
        
        actionMap.put(ENTRY_DOWN, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int from = getSelectedIndex();
                if (from == -1 || from == content.size() - 1) {
                    // nothing is selected
                    // or 
                    // cannot move down the last item
                    return;
                }
                moveByKeyboard(from, from + 1);
            }
        });
    }

    private void moveByKeyboard(int from, int to) {
        moveEntry(from, to);
        // The selection follows the moved entry, so repeated key presses keep moving the same
        // item.
        setSelectedIndex(to);
        ensureIndexIsVisible(to);
	}
    
	/**
	 * Removes and then reinserts, so indices shift after the removal: for [A, B, C], moving 0 to 2
	 * removes A to give [B, C], then inserts at 2 to give [B, C, A].
	 */
	private void moveEntry(int from, int to) {
        T o = content.remove(from);
        content.add(to, o);
    }
	
	public List<T> getContent() {
		return new ArrayList<T>(content);
	}
}
