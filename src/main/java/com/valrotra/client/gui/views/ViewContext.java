/*
 * Holds the docking, title and icon settings of one view and pushes them onto a JIDE
 * DockableFrame. configure fills the docking flags and initial placement once a merged "ui" node
 * exists, and setDockableFrame then applies the flags, titles, icon, placement and size to the
 * frame. configureTitlebar chooses between the frame's own title bar and its tabbed parent's tab
 * area, based on tab count, GuiSettings and whether the view is an outline. The under-construction
 * flag changes the display text, the tooltip and the small icon, and the overlay icon is cached in
 * ucIcon until the flag or the small icon changes.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class ViewContext implements IViewContext {
	private static Logger log = Logger.getLogger(ViewContext.class);

	private IView view;
	private CfgNode uiNode;
	private DockableFrame dockableFrame;
	private String display;
	private String toolTipText;
	private Icon icon;
	private Icon smallIcon;
	/**
	 * Cached under-construction icon, built lazily by getSmallIcon; setSmallIcon and
	 * setUnderConstruction reset it to null so it is rebuilt from current state.
	 */
	private Icon ucIcon = null;
	private Font headerFont;
	private boolean hidable = true; 
	private boolean autoHidable = true;
	private boolean showTitleBar = true;
	private boolean floatable = true;
	private boolean maximizable = true;
	private boolean dockable = true;
	private boolean tabbable = true;
	private boolean underConstruction = false;
	/**
	 * The three init placement values stay 0 unless configure or a setter assigns them.
	 */
	private int initSide;
	private int initIndex;
	private int initMode;


	public ViewContext(IView view) {
		this.view = view;
	}

	public void configure(CfgNode node) throws CfgException {
		// A null result skips all docking settings, keeps the field defaults and leaves uiNode
		// null, which setDockableFrame later hands to ComponentFactory.configureSize.
		uiNode = CfgTools.getMergedNode(node, "ui");
		if (uiNode != null) {
			if (log.isDebugEnabled()) {
			}
	
			// Values are read through GuiGetter from the view and its local, not from uiNode
			// itself; the current field value is passed as the default argument, so the
			// initializers above act as defaults.
			setHidable(GuiGetter.getBoolean(view, getLocal(), "docking-hidable", hidable));
			setAutoHidable(GuiGetter.getBoolean(view, getLocal(), "docking-autohidable", autoHidable));
			setShowTitleBar(GuiGetter.getBoolean(view, getLocal(), "docking-show-title", showTitleBar));
			setFloatable(GuiGetter.getBoolean(view, getLocal(), "docking-floatable", floatable));
			setMaximizable(GuiGetter.getBoolean(view, getLocal(), "docking-maximizable", maximizable));
			setDockable(GuiGetter.getBoolean(view, getLocal(), "docking-dockable", dockable));
			setTabbable(GuiGetter.getBoolean(view, getLocal(), "docking-tabbable", tabbable));
	
			// The mode and side strings go through ViewUtils converters, with the current int
			// value passed as the second argument.
			setInitMode(ViewUtils.stringToInitMode(GuiGetter.getString(view, getLocal(), "docking-init-mode", null), initMode));
			setInitSide(ViewUtils.stringToInitSide(GuiGetter.getString(view, getLocal(), "docking-init-side", null), initSide));
			setInitIndex(GuiGetter.getInt(view, getLocal(), "docking-init-index", initIndex));
		}
	}
	
	private ILocal getLocal() {
		return view.getLocal();
	}

	@Override
	public boolean isAutoHidable() {
		return autoHidable;
	}

	public void setAutoHidable(boolean autoHidable) {
		this.autoHidable = autoHidable;
	}

	@Override
	public boolean isDockable() {
		return dockable;
	}

	public void setDockable(boolean dockable) {
		this.dockable = dockable;
	}

	@Override
	public boolean isFloatable() {
		return floatable;
	}

	public void setFloatable(boolean floatable) {
		this.floatable = floatable;
	}

	@Override
	public boolean isHidable() {
		return hidable;
	}

	public void setHidable(boolean hidable) {
		this.hidable = hidable;
	}

	@Override
	public boolean isMaximizable() {
		return maximizable;
	}

	public void setMaximizable(boolean maximizable) {
		this.maximizable = maximizable;
	}

	@Override
	public boolean isShowTitleBar() {
		return showTitleBar;
	}

	@Override
	public void setShowTitleBar(boolean showTitleBar) {
		this.showTitleBar = showTitleBar;
	}

	@Override
	public DockableFrame getDockableFrame() {
		return dockableFrame;
	}

	/**
	 * The field must be assigned first, because configureFrame and configureTitlebar dereference
	 * dockableFrame without a null check.
	 */
	public void setDockableFrame(DockableFrame dockableFrame) {
		this.dockableFrame = dockableFrame;
		configureFrame();
		configureFrameTitles();
		// The icon is set only when non-null, so a frame keeps any icon it already has;
		// configureFrameIcon, by contrast, also sets null.
		Icon icon = getSmallIcon();
		if (icon != null) {
			dockableFrame.setFrameIcon(icon);
		}
		dockableFrame.setInitMode(getInitMode());
		dockableFrame.setInitSide(getInitSide());
		dockableFrame.setInitIndex(getInitIndex());
		dockableFrame.setAvailable(true);
		// A size configuration error is only logged, so the frame still ends up configured and
		// available.
		try {
			ComponentFactory.configureSize(uiNode, dockableFrame);
		} catch (CfgException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	
	public void configureFrameTitles() {
		if (hasDockableFrame()) {
			if(headerFont!=null) {
				dockableFrame.setFont(headerFont);
			}
			// getDisplay already applies under-construction marking, and the same text is used for
			// the title, side title and tab title.
			final String display = getDisplay();


			dockableFrame.setTitle(display);
			dockableFrame.setSideTitle(display);
			dockableFrame.setTabTitle(display);

			ComponentFactory.setToolTip(getToolTipText(), dockableFrame);
		}
	}

	public void configureFrameIcon() {
		if (hasDockableFrame()) {
			dockableFrame.setFrameIcon(getSmallIcon());
		}
	}

	/**
	 * Has no hasDockableFrame guard, so it must only be called after a frame has been set.
	 */
	@Override
	public void configureFrame() {
		dockableFrame.setAutohidable(isAutoHidable());
		dockableFrame.setDockable(isDockable());
		dockableFrame.setFloatable(isFloatable());
		dockableFrame.setHidable(isHidable());
		dockableFrame.setMaximizable(isMaximizable());
		dockableFrame.setTabDockAllowed(isTabbable());
		// -1 sets every bit of the available-buttons mask.
		dockableFrame.setAvailableButtons(-1);

		configureTitlebar();
	}

	@Override
	public void configureTitlebar() {
		// Only frames inside a JideTabbedPane are adjusted; any other frame keeps its title bar
		// state untouched.
		JideTabbedPane parent = ViewUtils.getTabbedParent(dockableFrame);
		if (parent == null) {
			return;
		}

		boolean isSingleTab = parent.getTabCount() == 1;

		// In replace-titlebar mode the frame never shows its own title bar, and the tab area
		// appears only from two tabs on.
		if (GuiSettings.isDockingReplaceTitlebar()) {
			parent.setHideOneTab(true);
			parent.setShowTabArea(!isSingleTab);
			dockableFrame.setShowTitleBar(false);
			return;
		}

		// With single-tab hiding off, hideOneTab is forced on when the title bar is disabled and
		// otherwise follows the maximized state.
		if (!GuiSettings.isHideSingleTab()) {
			if (!isShowTitleBar()) {
				parent.setHideOneTab(true);
			} else {
				parent.setHideOneTab(dockableFrame.isMaximized());
			}
		}
		
		// Example: showTitleBar true, one tab, not maximized, hide-single-tab off gives hideOneTab
		// false, so the title bar is off and the single tab shows instead.
		dockableFrame.setShowTitleBar(isShowTitleBar() && isSingleTab && parent.isHideOneTab());
		if (!dockableFrame.isShowTitleBar() && GuiSettings.isHideSingleTab()) {
			parent.setHideOneTab(true);
		}
		
		if (view != null) {
			// An outline view gets its title bar back only if it has none yet, is not autohidden,
			// sits alone in its pane and is active.
			if (view.isOutline()) {
				if (dockableFrame.isShowTitleBar()) {
					return;
				}
				if (dockableFrame.isAutohide()) {
					return;
				}
				if (!isSingleTab) {
					return;
				}
				if (!dockableFrame.isActive()) {
					return;
				}
				dockableFrame.setShowTitleBar(true);
			}
		}
	}

	@Override
	public String getDisplay() {
		// The under-construction check goes through view.getContext(), not this object's field.
		return (view != null && view.getContext().isUnderConstruction()) ? ViewUtils.getUnderConstructionDisplay(display) : display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	@Override
	public String getToolTipText() {
		// An explicit tooltip takes precedence; otherwise the display text is used, and both are
		// wrapped in the under-construction description when that flag is set.
		if (toolTipText != null) {
			return (view != null && view.getContext().isUnderConstruction()) ? ViewUtils.getUnderConstructionDescription(toolTipText) : toolTipText;
		}
		return (view != null && view.getContext().isUnderConstruction()) ? ViewUtils.getUnderConstructionDescription(display) : display;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	@Override
	public boolean isTabbable() {
		return tabbable;
	}

	public void setTabbable(boolean tabbable) {
		this.tabbable = tabbable;
	}

	@Override
	public Icon getIcon() {
		// Falls back to the small icon when no large icon is set.
		return icon == null ? smallIcon : icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	@Override
	public Icon getSmallIcon() {
		// When under construction, the overlay is built from the icon field rather than from
		// smallIcon, and is cached.
		if (!underConstruction) {
			return smallIcon;
		}
		if (ucIcon == null) {
			ucIcon = getUnderConstructionIcon(icon);
		}
		return ucIcon;
	}
	
	/**
	 * An ImageIcon gets the overlay composited at size 16; any other icon, including null, yields
	 * the plain overlay image.
	 */
	private static Icon getUnderConstructionIcon(Icon icon) {
		ResourceLoader loader = ResourceLoader.getInstance();
		Icon result;
		if (icon instanceof ImageIcon) {
			result = loader.loadAndCacheOverlayedIcon(
					Translations.get("underconstruction.overlay"), 
					(ImageIcon)icon, 
					Translations.get("underconstruction.overlay"), 
					16);
		} else {
			result = loader.loadImageIcon(Translations.get("underconstruction.overlay"));
		}
		return result;
	}

	public void setSmallIcon(Icon smallIcon) {
		this.smallIcon = smallIcon;
		this.ucIcon = null;
	}

	@Override
	public int getInitIndex() {
		return initIndex;
	}

	public void setInitIndex(int initIndex) {
		this.initIndex = initIndex;
	}

	@Override
	public int getInitMode() {
		return initMode;
	}

	public void setInitMode(int initMode) {
		this.initMode = initMode;
	}

	@Override
	public int getInitSide() {
		return initSide;
	}

	@Override
	public void setUnderConstruction(boolean underConstruction) {
		this.underConstruction = underConstruction;
		this.ucIcon = null;
	}

	public void setInitSide(int initSide) {
		this.initSide = initSide;
	}

	/**
	 * Leaves showTitleBar unchanged, and takes effect on a frame only once configureFrame runs
	 * again.
	 */
	public void disableAllDocking() {
		setAutoHidable(false);
		setDockable(false);
		setFloatable(false);
		setHidable(false);
		setMaximizable(false);
		setTabbable(false);
	}

	/**
	 * Inside a subcomposite only maximizing and tab docking remain allowed; views elsewhere keep
	 * their current flags.
	 */
	public void configureDockingForSubcomposites() {
		if (ViewUtils.isInSubcomposite(view)) {
			setAutoHidable(false);
			setDockable(false);
			setFloatable(false);
			setHidable(false);
			setMaximizable(true);
			setTabbable(true);
		}
	}

	@Override
	public boolean hasDockableFrame() {
		return dockableFrame != null;
	}

	public CfgNode getUiNode() {
		return uiNode;
	}
	
	@Override
	public Font getHeaderFont() {
		return headerFont;
	}

	public void setHeaderFont(Font headerFont) {
		this.headerFont = headerFont;
	}

	@Override
	public boolean isUnderConstruction() {
		return underConstruction;
	}
}
