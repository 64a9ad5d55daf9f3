/*
 * Shows an AbstractAlert for a view, anchored at one corner of a given component. configure sets
 * matching JIDE show and hide animations, turns off focus requests and return of focus, and
 * anchors both animations at the corner's screen point from getEdgePoint. createContent supplies a
 * padded label with the hint's text and an icon that follows the current theme.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.jidesoft.animation.CustomAnimation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * An alert which is showed around a specified component.
 */
public class ViewAlert extends AbstractAlert {
	/**
	 * Corner codes understood by getEdgePoint; any other value is treated as UPPER_LEFT.
	 */
	public final static int UPPER_LEFT  = 0;
	public final static int UPPER_RIGHT = 1;
	public final static int LOWER_RIGHT = 2;
	public final static int LOWER_LEFT  = 3;

	private final Hint hint;
	
	private final Component component;
	private final int edge;
	
	public ViewAlert(IView view, Component component, int edge, Hint hint){
		// The view face's name is passed to the superclass along with the view.
		super(view, view.getFace().getName(), 2000);
		this.hint      = hint;
		this.component = component;
		this.edge      = edge;
	}
	
	
	@Override
	protected Point configure() {
		// The show and hide animations share effect, smoothness and speed, and differ only in
		// type.
		CustomAnimation showAnimation = new CustomAnimation();
		showAnimation.setType(0);
		showAnimation.setEffect(101);
		showAnimation.setSmoothness(20);
		showAnimation.setSpeed(25);

		CustomAnimation hideAnimation = new CustomAnimation();
		hideAnimation.setType(1);
		hideAnimation.setEffect(101);
		hideAnimation.setSmoothness(20);
		hideAnimation.setSpeed(25);

        this.setShowAnimation(showAnimation);
        this.setHideAnimation(hideAnimation);
        this.setRequestFocusEnabled(false);
        this.setReturnFocusToOwner(false);

		// getLocationOnScreen requires the component to be showing on screen, so configure must
		// run while it is displayed.
		Point p = getEdgePoint(this.component, this.edge);
		
		// The show animation starts from the corner and the hide animation ends there, so the
		// alert appears from and returns to the same point.
		showAnimation.setStartLocation(p);
		hideAnimation.setEndLocation(p);
		
		return p;
	}

	
	/**
	 * Translate a specified point of a specified component to its screen absolute position.
	 */
	public static Point getEdgePoint(Component component, int edge) {
		// For a component at screen position (100, 50) with size 200x30, LOWER_RIGHT gives (300,
		// 80) and UPPER_RIGHT gives (300, 50).
		Rectangle bounds = component.getBounds();
		Point p = new Point(component.getLocationOnScreen());
		if(edge == ViewAlert.UPPER_RIGHT)
			p.x += bounds.width;
		else if(edge == ViewAlert.LOWER_RIGHT){
			p.x += bounds.width;
			p.y += bounds.height;
		}else if(edge == ViewAlert.LOWER_LEFT){
			p.y += bounds.height;
		}
		return p;
	}

	
	@Override
	protected Component createContent(IGuiContext context, ILocal local) {
	    JLabel label = ComponentFactory.LABEL.create(context, local, hint.getText(), null);
		// The icon is requested with the label's font and whether a dark theme is active, so it
		// matches the label's text style.
		label.setIcon(hint.getIcon(label.getFont(), ComponentFactory.isDarkTheme(label)));
		// Adds 4 pixels of empty space on every side of the label's text and icon.
		label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		return label;
	}
}
