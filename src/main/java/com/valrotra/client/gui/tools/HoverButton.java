package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IConfigurableComponent;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

import org.apache.log4j.Logger;

/**
 * Installing this button as a component inside a menu pulldown might impose
 * some unexpected side effects (see comments in processMouseEvent).
 *
 */
public class HoverButton extends JButton
	implements MenuElement, UIResource, IConfigurableComponent
{	
	private final static Logger log = Logger.getLogger(HoverButton.class);
	private Color disabledTextColor;
	private boolean hoverBorder = true;
	private boolean showBorder = true;
	
	private boolean showContentOnHover = false;
	private boolean noHoverIfDisabled = true;
	private boolean setOpaqueOnMouseEnter = false;
	private boolean toggleIndicator = false;
	
	private boolean mouseOverButton = false;
	private boolean clickedInPopup = false;
	private HierarchyListener hierarchyListener = null;
	private MouseListener hoverListener = null;
	
	private boolean showBorderOnHover = false;
	private boolean showStaticBorder = false;
	private boolean showPressed = false;
	private boolean showStaticBackground = false;
	private Color disabledStaticBackground;
	private Color staticBackground;
	private Color pressedBackground;
	private Border disabledStaticBorder;
	private Border staticBorder;
	private Border pressedBorder;
	private Border mouseOverBorder;
	
	/**
	 * Created lazily and then reused, so removeNotify removes the same instance that addNotify
	 * added and repeated add/remove cycles never stack duplicate listeners.
	 */
	private MouseListener getHoverListener(){
		if (hoverListener==null) hoverListener = createHoverListener();
		return hoverListener;
	}
	
	private HierarchyListener getHierarchyListener(){
		if (hierarchyListener==null) hierarchyListener = createHierarchyListener();
		return hierarchyListener;
	}
	
	
	private HierarchyListener createHierarchyListener() {
		return new HierarchyListener(){
			public void hierarchyChanged(HierarchyEvent e) {
				// forcing here state updates since 'entered' and 'exited' events might be not
				// fired in case the dock-like panel is located above the cursor and one scrolls
				// via the mousewheel
				if( (e.getChangeFlags()&HierarchyEvent.SHOWING_CHANGED) != 0 ) {
					// Recomputed from the live pointer position because entered and exited events
					// can be skipped while the panel moves under a still cursor; a hidden button
					// always counts as not hovered.
					mouseOverButton = isShowing() && mouseIsOverDisplayPanel();
					// A hidden button must not stay armed, otherwise updateState would keep it
					// opaque the next time it is shown.
					if( !isShowing() ) getModel().setArmed(false);
					updateState();
				}
			}
		};
	}

	private MouseListener createHoverListener() {
		return new MouseAdapter()
		{
			public void mouseEntered(final MouseEvent e)
			{
				HoverButton.this.mouseEntered();
			}

			public void mouseExited(final MouseEvent e)
			{
				HoverButton.this.mouseExited();
			}	
		};
	}

	@Override
	public void addNotify()
	{
		// Listeners are attached only while the button has a native peer; removeNotify undoes
		// exactly this pair.
		super.addNotify();
		
		addMouseListener(getHoverListener());
		addHierarchyListener(getHierarchyListener());
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		
		removeMouseListener(getHoverListener());
		removeHierarchyListener(getHierarchyListener());
	}

	
	public void mouseExited()
	{
		mouseOverButton = false;
		updateState();
	}

	public void mouseEntered()
	{
		mouseOverButton = true;
		updateState();
	}

	private void updateState()
	{
		if (mouseOverButton) {
			// With noHoverIfDisabled set, a disabled button under the mouse gets no filled content
			// area, though its border still follows showBorder.
			if( !isEnabled() && noHoverIfDisabled ) {
				setContentAreaFilled(false);
			}
			else {
				setContentAreaFilled(showBorder && showContentOnHover);
				if (setOpaqueOnMouseEnter) {
					setOpaque(showContentOnHover);
				}
			}			
			setBorderPainted(showBorder);		
		}
		else {
			// Away from the mouse, border and fill are shown only for a static border: hoverBorder
			// off and showBorder on.
			setBorderPainted(!hoverBorder && showBorder);
			setContentAreaFilled(!hoverBorder && showBorder);
			if (setOpaqueOnMouseEnter) {
				setOpaque(!hoverBorder && showBorder);
			}
		}
		// Runs after the hover branches, so a toggled or armed button always ends up opaque,
		// whatever hoverBorder, showBorder or setOpaqueOnMouseEnter decided above.
		if (toggleIndicator || getModel().isArmed())
		{
			setOpaque(true);
		}
	}
	
	public HoverButton(IGuiContext context, ILocal local)
	{
		this(context, local, true, "hoverbutton");
	}
	
	/**
	 * 
	 * @param installBorder - false Used to override border factory.
	 */
	public HoverButton(IGuiContext context, ILocal local, boolean installBorder)
	{
		this(context, local, installBorder, "hoverbutton");
	}
	
	public HoverButton(IGuiContext context, ILocal local, boolean installBorder, String settingPrefix)
	{
		configure(context, local, installBorder, settingPrefix);

	}
	
	public boolean isHoverBorder()
	{
		return hoverBorder;
	}

	/**
	 * Opacity and fill are applied at once, but the border painting is only updated by the next
	 * updateState call.
	 */
	public void setHoverBorder(final boolean hoverBorder)
	{
		this.hoverBorder = hoverBorder;
		setOpaque(!hoverBorder && showBorder);
		setContentAreaFilled(!hoverBorder && showBorder);
	}

	public boolean isShowBorder()
	{
		return showBorder;
	}

	public void setShowBorder(final boolean showBorder)
	{
		this.showBorder = showBorder;
		setOpaque(!hoverBorder && showBorder);
		setContentAreaFilled(!hoverBorder && showBorder);
	}

	/**
	 * enables state of button to change when mouse-over. i.e. isShowBorder() && isShowContentOnHover().
	 */
	public void setShowContentOnHover(boolean isShowContentOnHoverOn ){
		showContentOnHover = isShowContentOnHoverOn;
	}
	
	public void setNoHoverIfDisabled(boolean noHoverIfDisabled_) {
		noHoverIfDisabled = noHoverIfDisabled_;
	}
	
	
	/**
	 * If set, static opaque state will be set on mouse enter. Otherwise
	 * it is false.
	 * 
	 */
	public void setSetOpaqueOnMouseEnter(boolean docking_) {
		setOpaqueOnMouseEnter = docking_;
	}

	/**
	 * Holds the toggle-indicator state of this button. This is a state that gets
	 * set if this button is being used to show the current status of a related
	 * value. An example is a find button in the findbar that gets toggled if
	 * find is active or not. The display state of a button that gets toggled
	 * will show persisting highlighted state (opaque).
	 *
	 * @return Current toggle-indicator state.
	 */
	public boolean isToggleIndicator()
	{
		return toggleIndicator;
	}

	/**
	 * Holds the toggle-indicator state of this button. This is a state that gets
	 * set if this button is being used to show the current status of a related
	 * value. An example is a find button in the findbar that gets toggled if
	 * find is active or not. The display state of a button that gets toggled
	 * will show persisting highlighted state (opaque).
	 *
	 * @param toggleIndicator New toggle-indicator state.
	 */
	public void setToggleIndicator(final boolean toggleIndicator)
	{
		// Setting the indicator makes the button opaque right away; clearing it leaves opacity to
		// the next updateState, which keeps it opaque while the model is armed.
		this.toggleIndicator = toggleIndicator;
		setOpaque(toggleIndicator);
		invalidate();
		repaint();
	}

	
	/**
	 * check current mouse location against current displayed location
	 * @return 'true' if mouse is over the displayed location
	 */
	private boolean mouseIsOverDisplayPanel() {
		// getPointerInfo returns null when no pointer is available, so the button is then treated
		// as not hovered.
		if( MouseInfo.getPointerInfo()==null ) return false; // headless clients
		Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
		Point myLoc = getLocationOnScreen();
		// Both edges are inclusive, so a 20 pixel wide button at x=100 matches pointer x from 100
		// to 120.
		return (mouseLoc.x >= myLoc.x && mouseLoc.x <= myLoc.x + HoverButton.this.getWidth()) &&
		(mouseLoc.y >= myLoc.y && mouseLoc.y <= myLoc.y + HoverButton.this.getHeight());		
	}

	
	
	// --------------------------------------------------------------------------------------------------
	// Implementation of the MenuElement interface; this is required in case the button is added to a
	// Swing menu. This button will react on mouse release events and forwards them to its normal button
	// processing as well. Key events are simulated to trigger the button's action if the space key is pressed.
	// --------------------------------------------------------------------------------------------------
	
	/**
	 * Process mouse events forwarded from a parent class/menubar. (react onto mouse release only).
	 * 
	 *  Note: Button components that are placed onto a Java menu may have side effects since the
	 *        menu manager keeps an eye on such sub buttons.
	 *        <ul>
	 *        <li>commands of these sub buttons don't really get executed (but command listeners will
	 *        	 be triggered if result dialogs etc. get displayed).
	 *        <li>progess panels etc. don't work
	 *        </ul> 
	 */
	public void processMouseEvent( final MouseEvent mouseEvent, final MenuElement[] path, final MenuSelectionManager manager) {
		// Only the release triggers the action; press, drag and move events forwarded by the menu
		// are ignored.
		if( mouseEvent.getID() == MouseEvent.MOUSE_RELEASED ) {
			simulateClick(manager);
		}
	}

	/**
	 * Process key events forwarded from a parent class/menubar. (react onto the space key only)
	 */
	public void processKeyEvent( final KeyEvent keyEvent, final MenuElement[] path, final MenuSelectionManager manager) {
		// Space acts only while the menu manager has this element armed through
		// menuSelectionChanged.
		if( !getModel().isArmed() ) return; // just trigger if armed...
		int keyChar = keyEvent.getKeyChar();
		if( keyChar == KeyEvent.VK_SPACE ) {
			simulateClick(manager);
		}
	}
	
	/**
	 * simulate a click onto this button 
	 * @param manager the menu selection manager to be used
	 */
	private void simulateClick(final MenuSelectionManager manager) {
		// Set before doClick so action listeners can already read isClickedInPopup; it is reset
		// to false once the click has been processed.
		clickedInPopup = true; // make it visible to HoverButton listeners that this has been a forwarded mouse event
		// The menu path is cleared before the click so that anything the action opens does not
		// appear while the menu is still open.
		manager.clearSelectedPath(); // make sure to close the menu (otherwise context menus are being displayed while the menu is still open
		// doClick(0) fires the action at once, without the visible pressed delay.
		doClick(0); // trigger click (w/ no UI delay) within the menu...
		clickedInPopup = false;
		ButtonModel buttonModel = getModel();
		// Disarming after the click keeps updateState from leaving the button opaque once the menu
		// is closed.
		buttonModel.setArmed(false); // no need for further actions (i.e. user still need to open/close menu)
		updateState();
		invalidate();
		repaint();
	}
	
	public void menuSelectionChanged(final boolean isIncluded) {
		ButtonModel model = getModel();
		// The model is only written when its armed state really differs, avoiding needless change
		// events.
		if( model.isArmed()!= isIncluded ) 
			model.setArmed(isIncluded);
		updateState();
		invalidate();
		repaint();
	}
	public MenuElement[] getSubElements() {
		// A button has no submenu, so the menu manager gets an empty path below this element.
		return new MenuElement[0];
	}
	public Component getComponent() {
		return this;
	}
	
	/**
	 * true if button was clicked inside popup. Useful for HoverButton listeners to distinguish a popup click
	 * from a 'regular' click in a Swing popup menu.
	 */
	public boolean isClickedInPopup(){
		return clickedInPopup;
	}
	
	public boolean isShowContentOnHover() {
		return showContentOnHover;
	}

	/**
	 * The border is installed before opacity and fill are set; the appearance keys are then read
	 * as settingPrefix followed by suffixes such as "-showhoverborder".
	 */
	public void configure(final IGuiContext context, final ILocal local, final boolean installBorder, final String settingPrefix)
	{
		if (installBorder)
		{
			BorderManager.installBorder(context, local, this);
		}
		
		setOpaque(!hoverBorder && showBorder);
		setContentAreaFilled(!hoverBorder && showBorder);
		setRolloverEnabled(true);
		
		configureAppearance(context, local, settingPrefix);
	}
	
	private void configureAppearance(final IGuiContext context, final ILocal local, final String settingPrefix)
	{
		showBorderOnHover = GuiGetter.getBoolean(context, local, settingPrefix + "-showhoverborder");
		showStaticBorder = GuiGetter.getBoolean(context, local, settingPrefix + "-showstaticborder");
		showPressed = GuiGetter.getBoolean(context, local, settingPrefix + "-showpressed");
		showStaticBackground = GuiGetter.getBoolean(context, local, settingPrefix + "-showstaticbackground");

		// null is passed as the fallback, so these colours stay null when no setting exists.
		disabledStaticBackground = GuiGetter.getColor(context, local, settingPrefix + "-disabledstaticbackground", null);
		staticBackground = GuiGetter.getColor(context, local, settingPrefix + "-staticbackground", null);
		pressedBackground = GuiGetter.getColor(context, local, settingPrefix + "-pressedbackground", null);

		disabledStaticBorder = ComponentFactory.createBorder(context, local, settingPrefix + "-disabledstaticborder");
		staticBorder = ComponentFactory.createBorder(context, local, settingPrefix + "-staticborder");
		pressedBorder = ComponentFactory.createBorder(context, local, settingPrefix + "-pressedborder");
		mouseOverBorder = ComponentFactory.createBorder(context, local, settingPrefix + "-hoverborder");
	}

	public boolean isShowBorderOnHover() {
		return showBorderOnHover;
	}

	public boolean isShowStaticBorder() {
		return showStaticBorder;
	}

	public boolean isShowPressed() {
		return showPressed;
	}

	public boolean isShowStaticBackground() {
		return showStaticBackground;
	}

	public Color getStaticBackground() {
		return staticBackground;
	}

	public Color getDisabledStaticBackground() {
		return disabledStaticBackground;
	}
	
	public Color getPressedBackground() {
		return pressedBackground;
	}

	public void setShowBorderOnHover(boolean showMouseOverBorder_) {
		showBorderOnHover = showMouseOverBorder_;
	}

	public void setShowStaticBorder(boolean showStaticBorder_) {
		showStaticBorder = showStaticBorder_;
	}

	public void setShowPressed(boolean showPressedBorder_) {
		showPressed = showPressedBorder_;
	}

	public void setShowStaticBackground(boolean showStaticBackground_) {
		showStaticBackground = showStaticBackground_;
	}

	
	public void setDisabledStaticBackground(Color disabledStaticBackground) {
		this.disabledStaticBackground = disabledStaticBackground;
	}

	public void setStaticBackground(Color staticBackground) {
		this.staticBackground = staticBackground;
	}
	
	public void setPressedBackground(Color pressedBackground) {
		this.pressedBackground = pressedBackground;
	}


	public Border getDisabledStaticBorder() {
		return disabledStaticBorder;
	}

	public Border getStaticBorder() {
		return staticBorder;
	}

	public Border getPressedBorder() {
		return pressedBorder;
	}

	public Border getMouseOverBorder() {
		return mouseOverBorder;
	}

	
	public void setDisabledStaticBorder(Border disabledStaticBorder) {
		this.disabledStaticBorder = disabledStaticBorder;
	}

	public void setStaticBorder(Border staticBorder) {
		this.staticBorder = staticBorder;
	}

	public void setPressedBorder(Border pressedBorder) {
		this.pressedBorder = pressedBorder;
	}

	public void setMouseOverBorder(Border mouseOverBorder) {
		this.mouseOverBorder = mouseOverBorder;
	}

	
	
	public boolean isMouseOverButton() {
		return mouseOverButton;
	}

	/**
	 * Overridden to return only the locally stored colour, null until setDisabledTextColor is
	 * called.
	 */
	@Override
	public Color getDisabledTextColor()
	{
		return disabledTextColor;
	}

	@Override
	public void setDisabledTextColor(final Color disabledTextColor)
	{
		this.disabledTextColor = disabledTextColor;
	}

	
	/**
	 * Sets the flag without calling updateState, so the display only changes on the next hover,
	 * hierarchy or menu update.
	 */
	public void setMouseOverButton(boolean mouseOverButton) {
		this.mouseOverButton = mouseOverButton;
	}
	
	
}
