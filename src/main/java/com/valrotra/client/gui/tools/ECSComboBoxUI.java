/*
 * Styles a combo box from context- and local-based settings on top of the Plastic look. Colors are
 * read once at construction and applied to every popup list built later. The border, arrow button
 * and editor are set up differently for editable and non-editable boxes. Editable boxes get their
 * own arrow button layout, while a non-editable box has a flat arrow button that shows its fill
 * and border only while hovered.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.jgoodies.looks.plastic.PlasticComboBoxUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

import org.apache.log4j.Logger;

public class ECSComboBoxUI extends PlasticComboBoxUI implements IComboPopupProvider {

	private static final Logger log = Logger.getLogger(ECSComboBoxUI.class);

	private final Color foreground;
	private final Color background;
	private final Color selectionForeground;
	private final Color selectionBackground;
	private final IGuiContext context;
	private final ILocal local;
	private final AttributeKey key;

	public ECSComboBoxUI(IGuiContext context, ILocal local, AttributeKey key) {
		this.context = context;
		this.local = local;
		this.key = key;

		// Looked up once per UI instance, so later changes to these settings reach only popups of
		// a newly built UI.
		foreground = GuiGetter.getColor(context, local, "combobox-foreground");
		background = GuiGetter.getColor(context, local, "combobox-background");
		selectionForeground = GuiGetter.getColor(context, local, "combobox-selectionforeground");
		selectionBackground = GuiGetter.getColor(context, local, "combobox-selectionbackground");
	}

	@Override
	public void installUI(final JComponent c) {
		super.installUI(c);

		// The comboBox field is set by super.installUI, so this check must come after it; editable
		// boxes get their border in configureEditor instead.
		if (!comboBox.isEditable()) {
			BorderManager.installBorder(context, local, comboBox, new Insets(0, 0, 0, 0));
		}
	}

	@Override
	protected JButton createArrowButton() {
		return super.createArrowButton();
	}

	/**
	 * A non-editable box keeps the Metal layout; an editable box places its arrow button and
	 * editor here.
	 */
	private final class ECSComboBoxLayoutManager extends MetalComboBoxUI.MetalComboBoxLayoutManager {

		@Override
		public void layoutContainer(Container parent) {
			JComboBox cb = (JComboBox) parent;
			if (!cb.isEditable()) {
				super.layoutContainer(parent);
			}
			else {
				int width = cb.getWidth();
				int height = cb.getHeight();

				Insets insets = getInsets();
				int buttonWidth = arrowButton.getPreferredSize().width;
				int buttonHeight = height;
				if (arrowButton != null) {
					if (cb.getComponentOrientation().isLeftToRight()) {
						// The button is widened by twice the right inset and reaches the right
						// edge at full height. With width 100, preferred width 20 and right inset
						// 2, it gets x 76 and width 24.
						arrowButton.setBounds(width - buttonWidth - insets.right - insets.right, 0, buttonWidth + insets.right + insets.right, buttonHeight);
					}
					else {
						// Right-to-left boxes keep the preferred width and sit at the left and top
						// insets.
						arrowButton.setBounds(insets.left, insets.top, buttonWidth, buttonHeight);
					}
				}
				if (editor != null) {
					// The editor takes the value area that the base UI computes, so it does not
					// need this class's button bounds.
					editor.setBounds(rectangleForCurrentValue());
				}
			}
		}
	}
	
	@Override
	protected LayoutManager createLayoutManager() {
		return new ECSComboBoxLayoutManager();
	}

	@Override
	public void configureArrowButton() {
		super.configureArrowButton();

		int fontHeight = GuiTools.getFontHeight(arrowButton.getFont());

		ImageIcon arrowIcon;

		// The icon is sized from the font height: with a font height of 16 it is loaded at 10.
		// Non-editable boxes draw it onto a transparent icon built from 16 and 10.
		if (!comboBox.isEditable()) {
			ImageIcon transparentIcon = GuiTools.createTransparentIcon(fontHeight, fontHeight - 6);
			ImageIcon icon = ResourceLoader.getInstance().loadImageIcon("combobox.standard.dropdown.icon",
					fontHeight - 6, ComponentFactory.isDarkTheme(comboBox));
			arrowIcon = GuiTools.createAnnotatedIcon(transparentIcon, icon, new Point(0, 0),
					new Point(fontHeight - 6, fontHeight - 6));
		}
		else {
			arrowIcon = ResourceLoader.getInstance().loadImageIcon("combobox.standard.dropdown.icon",
					fontHeight - 6, ComponentFactory.isDarkTheme(comboBox));
			// An editable box's button is 14 pixels wider than its icon, so a 10-pixel icon gives
			// a 24-pixel button.
			arrowButton.setPreferredSize(new Dimension(arrowIcon.getIconWidth() + 14, arrowIcon.getIconHeight()));
		}

		// The arrow button's icon setter is not public, so it is invoked reflectively
		try {
			// getDeclaredMethod finds only methods declared on the button's own runtime class. If
			// the lookup or call fails, the trace is printed and the button keeps its existing
			// icon.
			Method setComboIcon = arrowButton.getClass().getDeclaredMethod("setComboIcon", Icon.class);
			setComboIcon.setAccessible(true);
			setComboIcon.invoke(arrowButton, arrowIcon);
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		if (comboBox.isEditable()) {
			BorderManager.installBorder(context, local, arrowButton, arrowButton);

			GUIToolkit.getInstance().installButtonHoverOnMouseOver(arrowButton);
		}
		else {
			Border border = BorderManager.createDefaultBorder(context, local, arrowButton);
			// The default border is built once only to read its insets. It is then rebuilt with
			// zero top and bottom insets so only horizontal padding remains: insets of 3, 4, 3, 4
			// become 0, 4, 0, 4.
			Insets i = border.getBorderInsets(arrowButton);
			border = BorderManager.createDefaultBorder(context, local, arrowButton, new Insets(0, i.left, 0, i.right));
			arrowButton.setBorder(border);

			if (border instanceof RoundBorder) {
				final RoundBorder roundBorder = (RoundBorder) border;
				// The round border takes the parent's background when the box is added to a
				// hierarchy. Later background changes are not followed.
				comboBox.addAncestorListener(new AncestorListener() {
					@Override
					public void ancestorAdded(AncestorEvent event) {
						Container parent = comboBox.getParent();
						if (parent != null) {
							roundBorder.setBackGroundColor(parent.getBackground());
						}
					}

					@Override
					public void ancestorMoved(AncestorEvent event) {
					}

					@Override
					public void ancestorRemoved(AncestorEvent event) {
					}
				});
			}
			// Fill and border stay hidden until the mouse enters; the listener below turns them on
			// and off.
			arrowButton.setContentAreaFilled(false);
			arrowButton.setBorderPainted(false);
			arrowButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					arrowButton.setContentAreaFilled(true);
					arrowButton.setBorderPainted(true);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					arrowButton.setContentAreaFilled(false);
					arrowButton.setBorderPainted(false);
				}
			});
		}
	}

	@Override
	public void configureEditor() {
		super.configureEditor();
		if (editor instanceof JComponent) {
			JComponent c = (JComponent) editor;
			// The editor is made borderless and see-through so the surrounding combo border and
			// background show. An editable box then gets its border installed for the combo box
			// with the editor passed in.
			c.setBorder(BorderFactory.createEmptyBorder());
			c.setOpaque(false);
			if (comboBox.isEditable()) {
				BorderManager.installBorder(context, local, comboBox, c);
			}
		}
	}

	@Override
	protected ComboPopup createPopup() {
		ComboPopup popup = super.createPopup();
		JList list = popup.getList();
		list.setBackground(background);
		list.setForeground(foreground);
		list.setSelectionBackground(selectionBackground);
		list.setSelectionForeground(selectionForeground);

		// The popup's first child is restyled only if it is a scroll pane; otherwise the list
		// keeps the default scrollbars.
		Component c = ((Container) popup).getComponent(0);
		if (c instanceof JScrollPane) {
			JScrollPane scrollpane = (JScrollPane) c;
			ComponentFactory.setECSScrollbarUI(scrollpane, context, local);
		}

		return popup;
	}

	@Override
	public ComboPopup getPopup() {
		// Each call builds and styles a new popup rather than returning the one already held by
		// this UI.
		return createPopup();
	}
}
