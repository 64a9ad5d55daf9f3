/*
 * Supplies the input behaviour of MultipleFileSelectionField: a right-click popup menu on the text
 * field, file drops onto it, and an add-on-focus-loss hook. The popup offers two actions. One
 * pastes files named by clipboard text or listed in the clipboard, and the other saves a clipboard
 * image as a PNG in the view directory. Every path ends by adding FileWithNaming entries to the
 * shared list model, named by the file's own name. Failures to read the clipboard or write the
 * image are logged and do not reach the caller.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection;

import com.valrotra.client.Application;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HistoryJTextWithBackgroundText;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.translator.Translations;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

public class MultipleFileSelectionInputListener implements MouseListener, DropTargetListener, FocusListener {

    private static Logger logger = Logger.getLogger(MultipleFileSelectionInputListener.class);
    /**
     * These references are shared with the owning field: the listener writes into list's model and
     * calls back into field when focus is lost.
     */
    protected HistoryJTextWithBackgroundText textField;
    protected MultipleFileSelectionField field;
    protected HorizontalListWithInput list;

    protected JMenuItem menuItemInsert;
    protected JMenuItem menuItemInsertClipboardImage;
    protected JPopupMenu popupMenu;

    /**
     * The popup menu and its two items are built once here and reused on every right-click.
     */
    public MultipleFileSelectionInputListener(HistoryJTextWithBackgroundText textField, HorizontalListWithInput list,
                                              IGuiContext context, ILocal local, MultipleFileSelectionField field) {
        this.textField = textField;
        this.list = list;
        this.field = field;
        this.popupMenu = ComponentFactory.MENU.createPopupMenu(context, local, "ContextMenuFileInput");
        this.menuItemInsert = ComponentFactory.MENU.createContextMenuItem(context, local,
                Translations.get("contextmenu.multiObjectTextField.insert"));
        this.menuItemInsertClipboardImage = ComponentFactory.MENU.createContextMenuItem(context, local,
                Translations.get("contextmenu.multiObjectTextField.insertClipboardImage"));

        this.popupMenu.add(menuItemInsert);
        this.popupMenu.add(menuItemInsertClipboardImage);

        this.menuItemInsert.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performPasteAction();
            }
        });
        this.menuItemInsertClipboardImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performImagePaste();
            }
        });

    }

    /**
     * Screenshot - image is added to the list.
     */
    protected void performImagePaste() {
        // Does nothing unless the clipboard currently offers image data.
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        if (t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            try {
                BufferedImage clipboard = (BufferedImage) t.getTransferData(DataFlavor.imageFlavor);
                File path = Application.instance().getViewDirectory();
                // The file name is the current time to the second, so two pastes within the same
                // second resolve to the same path in the view directory.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String fileName = formatter.format(new Date());
                File fileTosave = new File(path.getPath(), fileName + ".png");
                ImageIO.write(clipboard, "png", fileTosave);
                // The entry is added only after ImageIO.write returns; an IOException skips the
                // add and is logged.
                list.getModel().addElement(new FileWithNaming(fileTosave, fileTosave.getName()));
            } catch (UnsupportedFlavorException e) {
                logger.error(e.getMessage(), e);

            } catch (IOException e) {
                logger.error(e.getMessage(), e);

            }
        }
    }

    /**
     * Paste - strings and file lists from the clipboard are added to the multiselect-List.
     */
    protected void performPasteAction() {
        // Handles each offered flavor in turn, so clipboard content offered both as text and as a
        // file list goes through both branches.
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            DataFlavor[] flavors = clipboard.getAvailableDataFlavors();
            for (DataFlavor flavor : flavors) {
                if (flavor.equals(DataFlavor.stringFlavor)) {
                    String stringFlavorContent = String.valueOf(clipboard.getData(DataFlavor.stringFlavor));
                    if (stringFlavorContent != null) {
                        // The whole clipboard text is treated as one path, and it is added only if
                        // it names an existing regular file.
                        File f = new File(stringFlavorContent);
                        if (f.exists() && f.isFile()) {
                            list.getModel().addElement(new FileWithNaming(f, f.getName()));
                        }
                    }
                } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    Transferable t = clipboard.getContents(null);
                    List<File> input = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                    // Files from a file-list flavor are added without any existence check, unlike
                    // the text branch.
                    for (File inputFile : input) {
                        list.getModel().addElement(new FileWithNaming(inputFile, inputFile.getName()));
                    }
                }
            }
        } catch (UnsupportedFlavorException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // BUTTON3 is the secondary (usually right) mouse button; the menu opens at the click point
        // in text-field coordinates.
        if (e.getButton() == MouseEvent.BUTTON3) {
            popupMenu.show(textField, e.getX(), e.getY());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    /**
     * The drag callbacks need no handling here; only the final drop changes the list.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {

    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {

    }

    @Override
    public void dragExit(DropTargetEvent dte) {

    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        Transferable t = dtde.getTransferable();
        try {
            // The drop is accepted before its data is read, because the transfer data can be
            // fetched only after acceptance. Only the file-list flavor is requested, so other
            // drops end in a logged UnsupportedFlavorException.
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            List<File> content = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            for (File f : content) {
                list.getModel().addElement(new FileWithNaming(f, f.getName()));

            }
        } catch (UnsupportedFlavorException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {

    }

    /**
     * This is called when the textfield loses focus, for insertion of the written filename in the multiselect-list.
     * @param e
     */
    @Override
    public void focusLost(FocusEvent e) {
        // The same validation as Space or Enter applies: a typed path that is not an existing file
        // stays in the text field.
        field.addValueFromTextFieldIfValid();
    }


}
