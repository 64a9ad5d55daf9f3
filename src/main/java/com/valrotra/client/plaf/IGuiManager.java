package com.valrotra.client.plaf;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.IWidgetFactory;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Font;

/**
 * Global parameters and format description
 */
public interface IGuiManager {

	public IBrand getBrand();

	public boolean hasTheme(String name);

	public ITheme getTheme(String name);

	public ITheme[] getThemes();

	public ITheme getTheme();

	public void setTheme(ITheme theme);

	public boolean hasFace(String name);

	public IFace getFace(String name);

	public IFace[] getFaces();

	public IFace getDefaultFace();

	public void setDefaultFace(IFace face);

	public boolean hasCategory(String name);

	/**
	 * Throws IllegalArgumentException for an unknown name, unlike toSetting(String), which returns
	 * null.
	 */
	public ICategory getCategory(String name);

	public ICategory[] getCategories();

	/**
	 * Names take the form "category-entry"; an unknown or dash-less name yields null.
	 */
	public ISetting toSetting(String name);

	public ISetting toSetting(ICategory category, String entryName);

	public ISetting toSetting(ICategory category, String entryName, EntryType type);

	public ILocal loadLocal(CfgNode node);

	/**
	 * Returns default_local unchanged when node has no "ui" settings to merge.
	 */
	public ILocal loadLocal(ILocal default_local, CfgNode node);

	public ILocal loadLocal(CfgNode node, boolean duplicateOverride);

	public void reset();

	public void initialize(CfgNode node) throws CfgException;

	public void dump(IView view);

	public IGuiContext createDefaultContext();

	public boolean hasColor(String name);

	public Color getColor(String name);

	public boolean hasFont(String name);

	public Font getFont(String name);

	void loadColors(CfgNode node) throws CfgException;

	void loadFonts(CfgNode node) throws CfgException;

	/**
	 * A face of the current theme takes precedence over a global face.
	 */
	IFace resolveFace(String name);

	/**
	 * set the default font as passed via XML <p/> This is used with the method {@link com.valrotra.tools.GuiTools#deriveFont(java.awt.Font,
	 * java.awt.Font, int, boolean)}
	 *
	 * @param font default font
	 */
	public void setDefaultFont(Font font);

	/**
	 * get the default resize as used to derive the input font
	 *
	 * @return resize
	 * @see #deriveFont(java.awt.Font, boolean)
	 */
	public int getDefaultResize();

	/**
	 * set the default resize as passed via XML <p/> This is used with the method {@link com.valrotra.tools.GuiTools#deriveFont(java.awt.Font,
	 * java.awt.Font, int, boolean)}
	 *
	 * @param defaultResize
	 * @see #deriveFont(java.awt.Font, boolean)
	 */
	public void setDefaultResize(int defaultResize);

	/**
	 * derive the passed font using the default resize and default font (using {@link com.valrotra.tools.GuiTools#deriveFont(java.awt.Font,
	 * java.awt.Font, int, boolean)}, see there for more information)
	 *
	 * @param font input font
	 * @return resized font
	 */
	public Font deriveFont(Font font, boolean relative);

	/**
	 * get the default font of the gui
	 *
	 * @return font
	 */
	public Font getDefaultFont();

	public Translations getTranslations();

	public ResourceLoader getResourceLoader();

	public IWidgetFactory getWidgetFactory();

	/**
	 * Meaningful only while the current theme defines a resize.
	 */
	public int getThemeDefaultResize();

	public int getBaseFontSize();

	public int getActualResize();

	/**
	 * Scaling relative to size 12; 1 when unresized.
	 */
	public double getMaxScalingFactor(Font... fonts);
}
