/*
 * Declares the callbacks for selection, expansion, popup and drag-and-drop events on tree paths of
 * a tree table; it holds only abstract method signatures.
 */
package com.veltaren.client.gui;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.kernel.EntitySelection;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

public interface MouseRecognizer {

    public abstract void clickOnNode(final TreePath path);

    public abstract void reselectNode(final TreePath firstPath);

    public abstract void doubleClickOnNode(final TreePath path);

    public abstract void expandNodeHandle(final TreePath clickedPath);

    public abstract void hideNodeHandle(final TreePath clickedPath);

    public abstract void cleanRelationAndInfoArea(final boolean leftArea);

    public abstract void unselectNode(final TreePath path);

    /**
     * Receives the dragged objects as an EntitySelection together with the target path, the drop
     * point and the component dropped on.
     */
    public abstract void dnd(final EntitySelection movedObjects, final TreePath target, final Point dropPt, final Component treeTable);

    public abstract void selectNodeMult(final TreePath path);

    /**
     * Receives the clicked path, the mouse event, a single-object flag and the list of first
     * paths.
     */
    public abstract void handlePopup(final TreePath clickedPath, final MouseEvent me, final boolean singleObjectOnClick, final List<TreePath> firstPaths);

    public abstract void selectNode(final TreePath path);

    /**
     * Receives the first selected path separately from the full array of selected paths.
     */
    public abstract void selectionChanged(final TreePath firstPath, final TreePath[] paths);

    public abstract void unselectAll();

    public abstract void dropFile(final TreePath path, final EntityTreeNode entityTreeNode, final List<File> filePaths, final Point location, final JComponent component);

    public abstract void expandCollapsableRow(final EntityTreeNode node, final BrowserConfig config, final String name);

    public abstract void dropString(TreePath path, EntityTreeNode entityTreeNode, String selectedObjects);

}
