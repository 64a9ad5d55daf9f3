/*
 * Lets a dialog user pick an image in three ways: by typing a file path, by choosing a file, or by
 * pasting from the clipboard. A scaled preview appears above the path field. Each route goes
 * through loadImageAttribute and stores the result in currentSelectedImage, which getValue returns
 * and validate checks. createComponent must run before the other methods, because it builds the
 * text field, preview, buttons and panel that they use. Text changes reach the dialog through a
 * HistoryDocumentListener, which setValue and restoreState can suppress while they run.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.HistoryAddon;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.validator.AttributeFieldVerifier;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Can be used in a dialog similar to an {@link AttributeField}, but the value
 * type is fixed to {@link ImageAttribute}.
 */
public class ImageSelectionField extends AttributeField implements IFocusOwner {
    private static Logger log = Logger.getLogger(ImageSelectionField.class);

    /**
     * Holds the image path. It is also the component the field returns and its focus target.
     */
    private HistoryJText textfield;

    private JLabel preview;

    /**
     * A transparent image the size of the preview box, shown when no image is loaded.
     */
    private ImageIcon placeHolder;

    private JPanel layoutComponent;

    /**
     * Wraps the path text field together with the search and clear buttons.
     */
    private AddonButtonPanel<HistoryJText> selectionField;

    private HistoryDocumentListener documentListener;

    private JButton searchButton;

    private JButton clearButton;

    /**
     * Preview box width, taken from parameter x. Together with height it sizes the placeholder and
     * every preview icon.
     */
    private int width;

    private int height;

    /**
     * Stored images are shrunk only when both scaleToX and scaleToY are positive. The default of 0
     * turns shrinking off.
     */
    private int scaleToX = 0;
    private int scaleToY = 0;

    /**
     * Combined with editable in configureEnabledEditableState to decide whether the buttons are
     * shown.
     */
    private boolean enabled = true;

    private boolean editable = true;

    private IGuiContext context;

    private ILocal local;

    /**
     * Accepts jpg, gif and png. It is used both for typed paths and for the file chooser.
     */
    private ExampleFileFilter filter = new ExampleFileFilter();

    /**
     * The field's value. It stays null until an image loads, and it is reset to null whenever
     * loading fails or the path is invalid.
     */
    ImageAttribute currentSelectedImage = null;

    public ImageSelectionField() {
        // default supported files
        filter.addExtension("jpg");
        filter.addExtension("gif");
        filter.addExtension("png");
    }

    @Override
    public JComponent getComponent() {
        return textfield;
    }

    @Override
    public JComponent getLayoutComponent() {
        return layoutComponent;
    }

    @Override
    public JComponent getComponentForFocus() {
        return textfield;
    }

    @Override
    public void createComponent(Translations translations, IView parentView, IGuiContext context) {
        super.createComponent(translations, parentView, context);
        this.context = context;
        this.local = context.getManager().loadLocal(attributeComponent.getNode());

        // The listener reports changes to dialog for this field.
        documentListener = new HistoryDocumentListener(this, dialog);
        width = attributeComponent.getIntParameter("x", 100);
        height = attributeComponent.getIntParameter("y", 100);

        scaleToX = attributeComponent.getIntParameter("scaleToX", 0);
        scaleToY = attributeComponent.getIntParameter("scaleToY", 0);

        // A new ARGB BufferedImage starts with all pixels fully transparent, so this placeholder
        // shows an empty box of the configured size.
        placeHolder = new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));

        preview = ComponentFactory.LABEL.create(context, local);

        // Defaults to -1 when the parameter is absent. It is passed on unchanged to the history
        // text field.
        int maxInputLength = attributeComponent.getIntParameter("maxInputLength", -1);

        textfield = ComponentFactory.TEXT.createWithHistory(context, local, 5, attributeComponent.getAttributeKey(),
                "", "", maxInputLength, attributeComponent);
        selectionField = new AddonButtonPanel<HistoryJText>(textfield, context, local);

        String searchIcon = attributeComponent.getParameter("searchIcon", "icons/16x16/folder.png");
        // The icon path goes through translations before ResourceLoader loads it.
        searchIcon = translations.translate(searchIcon);
        searchButton = new JButton(ResourceLoader.getInstance()
                .loadImageIcon(searchIcon, Application.instance().getGuiManager().getDefaultFont()));

        String clearIcon = attributeComponent.getParameter("clearIcon", "icons/16x16/garbage_empty.png");
        clearIcon = translations.translate(clearIcon);
        clearButton = new JButton(ResourceLoader.getInstance()
                .loadImageIcon(clearIcon, Application.instance().getGuiManager().getDefaultFont()));

        layoutComponent = ComponentFactory.PANEL.create(context, local);

        // Both configure steps must run before doLayout, which places the preview and copies the
        // text field background onto the panel.
        configureTextField();
        configurePreview();

        doLayout();

        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseDirectory();
            }
        });

        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
    }

    private void configureTextField() {
        // The column count is changed only for a positive parameter. Otherwise the text field
        // keeps the width given when it was created.
        int columns = attributeComponent.getIntParameter("columns", -1);
        if (columns > 0) {
            textfield.setColumns(columns);
        }

        textfield.setHistoryEnabled(getAttributeType().isHistoryEnabled());
        textfield.setName(getAttributeType().getName());
        textfield.setInputVerifier(new AttributeFieldVerifier(this, dialog));
        textfield.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter in the path field does nothing while events are disabled. Otherwise the
                // dialog is told first, and then the configured action runs with this field's
                // validate flag.
                if (eventsDisabled) return;
                dialog.actionPerformed(ImageSelectionField.this);
                dialog.performAction(getAttributeComponent().getAction(),
                        getAttributeComponent().isValidate(),
                        (Component) e.getSource());
            }
        });

        textfield.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Navigation keys only move the caret, so they skip the reload. Every other
                // released key re-reads the file named by the current text.
                switch (e.getKeyCode()) {
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_END:
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                    return;
                default:
                    loadImageFromTextField();
                }
            }
        });

        // Only selectHistoryValue matters here: picking a history entry reloads the image from the
        // text. The other two callbacks supply nothing.
        textfield.getHistoryAddon().addHistoryEntryListener(new HistoryAddon.HistoryEntryListener() {

                    @Override
                    public ValidValueObject getValidValueObject() {
                        return null;
                    }

                    @Override
                    public void serverSuggestion(List<ValidValueObject> suggestion) {
                    }

                    @Override
                    public void selectHistoryValue(Object value) {
                        loadImageFromTextField();
                    }
                });
        textfield.addFocusListener(uiSettingsProvider);
        textfield.setUISettingsProvider(uiSettingsProvider);
        // Every text edit, including setText from setValue, clear and the chooser, reaches the
        // dialog as a deferred valueModified unless it is suppressed.
        textfield.getDocument().addDocumentListener(documentListener);

        setupImagePaste();

        ComponentFactory.configureFieldHelp(textfield, context, local, attributeComponent);
        GUIToolkit.getInstance().installDefaultCaret(textfield);

        CopyAndPastePopupAddon.install(textfield, getAttributeComponent(), context);
    }

    private void loadImageFromTextField() {
        File f = new File(textfield.getText());
        // The image is cleared before the path is checked. So a missing file or an unlisted
        // extension leaves currentSelectedImage null, and a required field fails validate.
        preview.setIcon(scaleImageImage(width, height, placeHolder));
        currentSelectedImage = null;
        if (f.exists() && filter.accept(f)) {
            // A file that exists but fails to load gives null, and the unscaled placeholder is
            // shown.
            currentSelectedImage = loadImageAttribute(f);
            if (currentSelectedImage != null) {
                preview.setIcon(
                        scaleImageImage(width, height, currentSelectedImage.getIcon(ResourceLoader.getInstance(),
                                height)));
            } else {
                preview.setIcon(placeHolder);
            }
        } else {
            if (preview.getIcon() == placeHolder) return;
            preview.setIcon(scaleImageImage(width, height, placeHolder));
        }
    }

    private void setupImagePaste() {
        InputMap imap = textfield.getInputMap();
        ActionMap map = textfield.getActionMap();

        // The paste shortcut is Ctrl+P, not Ctrl+V, so normal text paste in the field is
        // unaffected.
        imap.put(KeyStroke.getKeyStroke("ctrl P"), "paste-image");
        map.put("paste-image", new AbstractAction() {

            private final DataFlavor[] flavors = new DataFlavor[] { DataFlavor.imageFlavor };

            @Override
            public void actionPerformed(ActionEvent e) {
                Clipboard myClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = myClipboard.getContents(this);
                // Clipboard content without an image flavor is ignored, and the current value and
                // preview stay as they are.
                if (t.isDataFlavorSupported(flavors[0])) {
                    try {
                        Image i = (Image) t.getTransferData(flavors[0]);
                        // The pasted image is drawn onto an ARGB buffer of its own size so that
                        // ImageIO can write it as a PNG.
                        BufferedImage bi = new BufferedImage(i.getWidth(null), i.getHeight(null),
                                BufferedImage.TYPE_INT_ARGB);
                        Graphics g = bi.getGraphics();
                        g.drawImage(i, 0, 0, null);
                        // The image is saved to a temporary screenshot.png and loaded like a
                        // chosen file, so the scaleToX and scaleToY rules apply. The path text
                        // field is not changed.
                        File f = Application.instance().createTempViewFile("screenshot.png");
                        ImageIO.write(bi, "png", new FileOutputStream(f));
                        currentSelectedImage = loadImageAttribute(f);
                        if (currentSelectedImage != null) {
                            preview.setIcon(scaleImageImage(width, height, currentSelectedImage.getIcon(
                                    ResourceLoader.getInstance(), height)));
                        } else {
                            preview.setIcon(placeHolder);
                        }
                    } catch (UnsupportedFlavorException e1) {
                        // If reading or writing fails, the error is logged. If the failure comes
                        // before the load, currentSelectedImage keeps its earlier value.
                        log.error(e1.getMessage(), e1);
                    } catch (IOException e1) {
                        log.error(e1.getMessage(), e1);
                    }
                }
            }
        });
    }

    private void configurePreview() {
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        preview.setOpaque(true);
        // Matches the text field background so that the preview and the path field look like one
        // control.
        preview.setBackground(textfield.getBackground());
        preview.setBorder(BorderManager.createDefaultBorder(context, local, preview));
        preview.setIcon(placeHolder);
        // A click on the preview moves focus to the text field, where Ctrl+P and typing work.
        preview.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                textfield.requestFocus();
            }
        });
    }

    /**
     * This lays out the components onto the {@link #layoutComponent}.
     */
    private void doLayout() {
        selectionField.addButton(searchButton);
        selectionField.addButton(clearButton);
        // With the default of true, the search and clear buttons are shown only on mouse over.
        boolean hover = attributeComponent.getBooleanParameter("enableHover", true);
        selectionField.setButtonsVisibleOnMouseOver(hover);

        // The panel is emptied first, so a repeated call does not add the preview and the
        // selection panel twice.
        layoutComponent.removeAll();
        layoutComponent.setLayout(new BorderLayout(3, 3));
        layoutComponent.add(preview, BorderLayout.CENTER);
        layoutComponent.add(selectionField, BorderLayout.SOUTH);

        // make sure the layout component has the correct color
        layoutComponent.setBackground(textfield.getBackground());
        BorderManager.installBorder(context, local, layoutComponent, textfield);
        GUIToolkit.getInstance().installBackgoundChangeAnimator(context, local, textfield, preview);
    }

    @Override
    public boolean indicateFocus() {
        // The field shows a focus indication only when the path can actually be edited.
        return textfield.isEditable() && textfield.isEnabled();
    }

    @Override
    public boolean ownsFocus() {
        return textfield.hasFocus();
    }

    @Override
    public void doSetComponentBackgroundColor(Color color) {
        // The superclass change comes first, and then the text field gets the same color.
        super.setComponentBackgroundColor(color);
        textfield.setBackground(color);
    }

    private void chooseDirectory() {
        // The chooser takes the image filter. On approval, the chosen file's canonical path is
        // written into the text field, and the file is loaded directly, because setText does not
        // run the key listener that reloads from typed text.
        JFileChooser fileChooser = new RememberDirectoryFileChooser("DirectoryFileChooserDirectory", null);
        filter.setDescription("PNG, JPG & GIF Images");
        fileChooser.setFileFilter(filter);
        if (fileChooser.showOpenDialog(textfield) == JFileChooser.APPROVE_OPTION) {
            try {
                textfield.setText(fileChooser.getSelectedFile().getCanonicalPath());
                currentSelectedImage = loadImageAttribute(fileChooser.getSelectedFile());
                if (currentSelectedImage != null) {
                    preview.setIcon(
                            scaleImageImage(width, height, currentSelectedImage.getIcon(ResourceLoader.getInstance(),
                                    height)));
                } else {
                    preview.setIcon(placeHolder);
                }
            } catch (IOException e) {
                // getCanonicalPath can throw. In that case the error is logged, and both the text
                // and the value stay as they were.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns a width by height icon with the image centered, shrunk to fit keeping its aspect
     * ratio, and never enlarged. For example, a 400x200 image in a 100x100 box gives a scale of
     * min(0.25, 0.5) = 0.25. It is drawn at 100x50, with translateX 0 and translateY round(50 / 2)
     * = 25. A 60x40 image keeps its own size and sits at (20, 30).
     */
    private static ImageIcon scaleImageImage(int width, int height, ImageIcon value) {
        int vw = value.getIconWidth();
        int vh = value.getIconHeight();

        float scale = Math.min(width / (float) vw, (float) height / (float) vh);
        int sw = Math.round(vw * scale);
        int sh = Math.round(vh * scale);

        if (vw <= width && vh <= height) {
            sw = vw;
            sh = vh;
        }

        Image im = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) im.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int translateY = Math.round((height - sh) / 2f);
        int translateX = Math.round((width - sw) / 2f);
        g.drawImage(value.getImage(), translateX, translateY, translateX + sw, translateY + sh, 0, 0, vw, vh, null);

        // DstOut with an opaque color erases every pixel outside a rectangle with rounded corners
        // (arc 8) around the drawn image. This leaves the margins transparent and rounds the image
        // corners.
        Area outer = new Area(new Rectangle2D.Float(0, 0, im.getWidth(null), im.getHeight(null)));
        outer.subtract(new Area(new RoundRectangle2D.Float(translateX, translateY, sw, sh, 8f, 8f)));
        g.setComposite(AlphaComposite.DstOut);
        g.setColor(new Color(255, 255, 255, 255));
        g.fill(outer);

        g.dispose();
        return new ImageIcon(im);
    }

    @Override
    public Object getValue() {
        // Null until an image is chosen, pasted, typed or set, and null again after clear or an
        // invalid path.
        return currentSelectedImage;
    }

    /**
     * Returns null when loading or writing throws an IOException. With scaleToX and scaleToY above
     * zero, an image larger than both bounds is redrawn onto a scaleToX by scaleToY canvas and
     * reloaded from a temporary PNG.
     */
    private ImageAttribute loadImageAttribute(File file) {
        ImageAttribute value = new ImageAttribute();
        try {

            value.load(file);

            // Scaling happens only if both bounds are positive.
            if (scaleToX <= 0 || scaleToY <= 0) return value;

            ImageIcon selection = value.getIcon(ResourceLoader.getInstance(), height);
            // The image is kept as loaded when it fits within both bounds. Exceeding either bound
            // leads to the redraw below.
            if (selection.getIconHeight() <= scaleToY && selection.getIconWidth() <= scaleToX) return value;

            BufferedImage bi = new BufferedImage(scaleToX, scaleToY, BufferedImage.TYPE_INT_ARGB);
            Graphics g = bi.getGraphics();
            // The preview-box version of the image is drawn at the canvas origin. The canvas is
            // then written as a temporary selection.png and loaded back into value.
            ImageIcon scaled = scaleImageImage(width, height, selection);
            g.drawImage(scaled.getImage(), 0, 0, null);
            File f = Application.instance().createTempViewFile("selection.png");
            ImageIO.write(bi, "png", new FileOutputStream(f));
            value.load(f);

            return value;
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    public void setValue(Attribute attribute) {
        // Casts the attribute value to ImageAttribute, so a value of any other type throws
        // ClassCastException.
        ImageAttribute value = (ImageAttribute) attribute.getValue();
        if (value != null) {
            preview.setIcon(scaleImageImage(width, height, value.getIcon(ResourceLoader.getInstance(), height)));
            String s = AttributeValueConverter.convertValueToString(value, getAttributeType());
            // setText fires the document listener, so the dialog hears of the change unless it is
            // suppressed or events are disabled.
            textfield.setText(s);
            currentSelectedImage = value;
        } else {
            preview.setIcon(scaleImageImage(width, height, placeHolder));
            textfield.setText("");
            currentSelectedImage = null;
        }
    }

    @Override
    public void clear() {
        // Emptying the text also fires document events, which a suppressed listener ignores.
        textfield.setText("");
        preview.setIcon(scaleImageImage(width, height, placeHolder));
        currentSelectedImage = null;
    }

    @Override
    public Color getComponentBackgroundColor() {
        return textfield.getBackground();
    }

    @Override
    public void setComponentBackgroundColor(Color color) {
        // Goes through the settings provider when one exists, and otherwise applies the color
        // directly.
        if (uiSettingsProvider != null) {
            uiSettingsProvider.setComponentBackground(color);
        } else {
            doSetComponentBackgroundColor(color);
        }
    }

    @Override
    public void stopEditing() {
        super.stopEditing();
        textfield.stopEditing();
    }

    @Override
    public boolean validate(IDialogInfo form) {
        // Only a required field can fail, and it fails exactly when no image is loaded. The typed
        // text is not checked.
        if (isRequired()) {
            // empty value is not allowed.
            return currentSelectedImage != null;
        }
        return true;
    }

    @Override
    public boolean containsComponent(Container comp) {
        if (super.containsComponent(comp)) {
            return true;
        }
        // A missing history addon or popup list means only the superclass check counts. Otherwise
        // the popup list, or anything inside it, also belongs to this field.
        if (textfield.getHistoryAddon() == null) {
            return false;
        }
        if (textfield.getHistoryAddon().getPopupList() == null) {
            return false;
        }
        return textfield.getHistoryAddon().getPopupList() == comp
                || textfield.getHistoryAddon().getPopupList().isAncestorOf(comp);
    }

    @Override
    public void restoreState(final FieldState state, final boolean extendedRestore) {
        // Suppresses the document listener during the restore only while the shared static flag is
        // set. This keeps restored text from being reported as a user edit.
        HistoryDocumentListener.execute(documentListener,
                HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(),
                new Runnable() {
                    @Override
                    public void run() {
                        ImageSelectionField.super.restoreState(state, extendedRestore);
                        // store the background after restoring the state
                        if (uiSettingsProvider != null) {
                            // The background is stored after the restore so that it reflects the
                            // restored state.
                            uiSettingsProvider.storeComponentBackground(textfield.getBackground());
                        }
                    }
                });
    }

    @Override
    public void setValue(final Attribute attribute, final boolean disableEvents) {
        // The listener is suppressed only when disableEvents is true.
        HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
            @Override
            public void run() {
                ImageSelectionField.super.setValue(attribute, disableEvents);
            }
        });
    }

    @Override
    public void setEditable(boolean editable) {
        // This also changes the AttributeType that getAttributeType returns, not just this
        // component.
        getAttributeType().setEditable(editable);

        this.editable = editable;
        configureEnabledEditableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;

        if (uiSettingsProvider != null) {
            // Stores the background that results from the superclass change before the buttons and
            // panel are updated.
            uiSettingsProvider.storeComponentBackground(textfield.getBackground());
        }
        configureEnabledEditableState();
    }

    private void configureEnabledEditableState() {
        // The buttons are usable and visible only when the field is both editable and enabled. For
        // example, editable false with enabled true gives a read-only but enabled text field with
        // no buttons. A disabled field hides the whole selection panel.
        boolean state = editable && enabled;
        searchButton.setEnabled(state);
        searchButton.setVisible(state);
        clearButton.setEnabled(state);
        clearButton.setVisible(state);
        textfield.setEditable(editable);
        textfield.setEnabled(enabled);
        selectionField.setVisible(enabled);
    }
}
