/*
 * A DefaultListModel that keeps each element at most once, compared through indexOf. Inserting or
 * setting an element that is already present first removes the old entry and shifts the target
 * index. addElement ignores duplicates.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import javax.swing.DefaultListModel;

/**
 * Ensures that only one instance of an object is in the list.
 */
public class UniqueElementListModel extends DefaultListModel {
  public void setElementAt(Object element, int index) {
    // Writing an element back at its own index skips removal. For [a,b,c], setElementAt(a,2)
    // removes index 0, giving [b,c], then sets index 1, giving [b,a].
    if (indexOf(element) != index) {
      index = removeExistingAndGetNewIndex(element, index);
    }
    super.setElementAt(element, index);
  }

  public void insertElementAt(Object element, int index) {
    index = removeExistingAndGetNewIndex(element, index);
    super.insertElementAt(element, index);
  }

  public void addElement(Object element) {
    if(!contains(element)) {
      super.addElement(element);
    }
  }

  public Object set(int index, Object element) {
    if (indexOf(element) != index) {
      index = removeExistingAndGetNewIndex(element, index);
    }
    return super.set(index, element);
  }

  public void add(int index, Object element) {
    index = removeExistingAndGetNewIndex(element, index);
    super.add(index, element);
  }

  /**
   * When the old entry sat before the target, the target shifts down by one. For [a,b,c],
   * inserting a at 3 removes index 0, then inserts at 2, giving [b,c,a].
   */
  private int removeExistingAndGetNewIndex(Object element, int index) {
    int existingIndex = indexOf(element);
    if (existingIndex != -1) {
      remove(existingIndex);
      if (index > existingIndex) {
        index--;
      }
    }
    return index;
  }
}
