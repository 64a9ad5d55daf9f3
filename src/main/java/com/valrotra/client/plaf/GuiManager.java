/*
 * Keeps the GUI's named registries of colors, fonts, categories, faces and themes, plus a default
 * brand. initialize fills them from a metaui configuration node and then a gui node. Color and
 * font lookups ignore case because the queried name is lowercased with the English locale. A
 * current theme and a default face are chosen through setters; while unset, the getters fall back
 * to the "gray" theme and the "default" face, which initialize registers if the configuration
 * lacks them. Setting a theme reads its default font and font resize, which then take precedence
 * when fonts are derived.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.IWidgetFactory;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GuiManager implements IGuiManager {

	private static Logger log = Logger.getLogger(GuiManager.class);

	/**
	 * Keys are stored exactly as add receives them. Lookups lowercase the queried name, so only
	 * lowercase keys can be found; loadColors and loadFonts lowercase names before adding.
	 */
	private HashMap<String, Color> colors = new HashMap<String, Color>();
	private HashMap<String, Font> fonts = new HashMap<String, Font>();
	private HashMap<String, ITheme> themes = new HashMap<String, ITheme>();
	private HashMap<String, IFace> faces = new HashMap<String, IFace>();
	private HashMap<String, ICategory> categories = new HashMap<String, ICategory>();
	private IBrand brand;
	private ITheme theme;
	private IFace face;
	/**
	 * Set through setDefaultFont. getDefaultFont returns it only while themeDefaultFont is null.
	 */
	private Font defaultFont = null;
	private int defaultResize = 0;
	// values from theme
	private Font themeDefaultFont = null;
	/**
	 * A separate flag is needed because any int, including 0, can be a real theme resize.
	 * getDefaultResize uses themeDefaultResize only while this is true.
	 */
	private boolean hasThemeDefaultResize = false;
	private int themeDefaultResize = 0;
	private int baseFontSize;

	/**
	 * Null means the getter falls back to the global translator; the resource loader and widget
	 * factory below fall back to their singletons in the same way.
	 */
	private Translations translations;
	private ResourceLoader resourceLoader;
	private IWidgetFactory widgetFactory;

    /**
     * Built by initFromMetaUi. It stays null when the configuration has no metaui/metaui node, and
     * reset sets it back to null.
     */
    private Brand defaultBrand;

	public GuiManager() {
	}

	/**
	 * Returns the brand built from the metaui settings, not the brand field.
	 */
	public IBrand getBrand() {
        return defaultBrand;
	}

	public boolean hasTheme(String name) {
		return themes.containsKey(name);
	}

	public ITheme getTheme(String name) {
		return themes.get(name);
	}

	/**
	 * The array follows HashMap iteration order, not registration order.
	 */
	public ITheme[] getThemes() {
		Collection<ITheme> values = themes.values();
		return values.toArray(new ITheme[0]);
	}

	/**
	 * Before initialize has registered "gray", this may return null.
	 */
	public ITheme getTheme() {
		return (theme == null) ? getTheme("gray") : theme;
	}

	/**
	 * Only the flag is cleared here, so themeDefaultResize keeps its old number until a theme that
	 * defines the setting replaces it.
	 */
	public void setTheme(ITheme theme) {
		// reset theme values
		themeDefaultFont = null;
		hasThemeDefaultResize = false;

		if (theme != null) {
			// set font and resize when available
			ISetting clientDefaultResizeSetting = toSetting("client-default-font-resize");
			if (theme.contains(clientDefaultResizeSetting)) {
				// The theme must store an Integer for this setting; the cast unboxes it into an
				// int.
				themeDefaultResize = (Integer) theme.get(clientDefaultResizeSetting);
				hasThemeDefaultResize = true;
			}
			ISetting clientDefaultFontSetting = toSetting("client-default-font");
			if (theme.contains(clientDefaultFontSetting)) {
				Font font = (Font) theme.get(clientDefaultFontSetting);
				themeDefaultFont = font;
			}
		}
		this.theme = theme;
	}

	public boolean hasFace(String name) {
		return faces.containsKey(name);
	}

	public IFace getFace(String name) {
		return faces.get(name);
	}

	public IFace resolveFace(String name) {
		// A face defined inside the current theme wins over a globally registered face with the
		// same name.
		return getTheme().hasFace(name) ? getTheme().getFace(name) : getFace(name);
	}

	public IFace[] getFaces() {
		Collection<IFace> values = faces.values();
		return values.toArray(new IFace[0]);
	}

	public IFace getDefaultFace() {
		return (face == null) ? getFace("default") : face;
	}

	public void setDefaultFace(IFace face) {
		this.face = face;
	}

	public boolean hasCategory(String name) {
		return categories.containsKey(name);
	}

	public ICategory getCategory(String name) {
		// Unlike getFace and getTheme, an unknown name throws here instead of returning null.
		if (!hasCategory(name)) {
			throw new IllegalArgumentException("Unknown category: " + name);
		}
		return categories.get(name);
	}

	public ICategory[] getCategories() {
		Collection<ICategory> values = categories.values();
		return values.toArray(new ICategory[0]);
	}

	public boolean hasColor(String name) {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale.
		return colors.containsKey(name.toLowerCase(Locale.ENGLISH));
	}

	public Color getColor(String name) {
		if (!hasColor(name)) {
			throw new IllegalArgumentException("unknown color: " + name);
		}
		return colors.get(name.toLowerCase(Locale.ENGLISH));
	}

	public boolean hasFont(String name) {
		return fonts.containsKey(name.toLowerCase(Locale.ENGLISH));
	}

	public Font getFont(String name) {
		if (!hasFont(name)) {
			throw new IllegalArgumentException("unknown font: " + name);
		}
		return fonts.get(name.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Merges the node's "ui" children and loads them without duplicate override. It returns null
	 * for a null node, for a failed merge (which it logs), and when the merge yields no node,
	 * because the two-argument overload returns null for null.
	 */
	public ILocal loadLocal(CfgNode node) {
		if (node == null) {
			return null;
		}
		try {
			return loadLocal(CfgTools.getMergedNode(node, "ui"), false);
		}
		catch (CfgException e) {
			log.error("Error during ui node access", e);
			return null;
		}
	}

	public ILocal loadLocal(ILocal base, CfgNode node) {
		if (base == null) {
			return loadLocal(node);
		}
		try {
			CfgNode mergedUiNode = CfgTools.getMergedNode(node, "ui");
			if (mergedUiNode == null) {
				return base;
			}
			// base must be a Local, or the ClassCastException is not caught here. The clone is
			// what gets modified, so the caller's base keeps its settings.
			Local merged = (Local) base.clone();
			// Passes the theme field directly, not getTheme(), so the "gray" fallback does not
			// apply here. Settings from the node are loaded with override set to true.
			merged.loadSettings(this, theme, mergedUiNode, true);
			return merged;
		}
		catch (CloneNotSupportedException e) {
			// If the base cannot be cloned, the node is ignored and the base is returned
			// unchanged.
			return base;
		}
		catch (CfgException e) {
			log.error("Error during node merge", e);
			return null;
		}
		catch (NullPointerException e) {
			log.error("Error during node merge", e);
			return null;
		}
	}

	public ILocal loadLocal(CfgNode node, boolean duplicateOverride) {
		if (node == null) {
			return null;
		}
		return Local.load(this, node, duplicateOverride);
	}

	/**
	 * Returns null instead of throwing when the name has no hyphen, the category is unknown, or
	 * the category has no such entry. Only a null name throws. StringUtils splits the name at "-"
	 * into a category name and an entry name.
	 */
	public ISetting toSetting(String name) {

		if (name == null) {
			throw new IllegalArgumentException("name may not be null");
		}

		if (!name.contains("-")) {
			return null;
		}

		String categoryName = StringUtils.getFirstComponent(name, "-");
		String entryName = StringUtils.getButFirstComponent(name, "-");

		if (!hasCategory(categoryName)) {
			return null;
		}

		ICategory category = getCategory(categoryName);
		IEntry entry = category.getEntry(entryName);

		if (entry == null) {
			return null;
		}
		return new Setting(category, entry);
	}

	public ISetting toSetting(ICategory category, String entryName) {
		return toSetting(category, entryName, null);
	}

	/**
	 * Unlike the string form, a missing entry or a type mismatch throws. A null type skips the
	 * type check.
	 */
	public ISetting toSetting(ICategory category, String entryName, EntryType type) {
		if (!category.hasEntry(entryName)) {
			throw new IllegalArgumentException(category + " doesn't have entry " + entryName);
		}

		IEntry categoryEntry = category.getEntry(entryName);
		if (type != null && categoryEntry.getType() != type) {
			throw new IllegalArgumentException(categoryEntry + " has not required type " + type);
		}
		return new Setting(category, categoryEntry);
	}

	/**
	 * Translations, resource loader, widget factory, base font size and the number in
	 * themeDefaultResize keep their values.
	 */
	public void reset() {
		colors.clear();
		fonts.clear();
		defaultBrand = null;
		themes.clear();
		faces.clear();
		categories.clear();
		brand = null;
		theme = null;
		face = null;
		defaultFont = null;
		defaultResize = 0;
		themeDefaultFont = null;
		hasThemeDefaultResize = false;
	}

	/**
	 * metaui is processed before gui, so colors, fonts and categories are registered before faces
	 * and themes are loaded. Calling this again without reset throws IllegalArgumentException on
	 * any repeated face, theme, category or font name.
	 */
	public void initialize(CfgNode node) throws CfgException {
		if (node.canResolve("metaui/metaui")) {
			initFromMetaUi(node.get("metaui/metaui"));
		}

		if (node.hasChild("gui")) {
			initFromGui(node.getChild("gui"));
		}

		// A face or theme that the configuration already defined under these names is kept as it
		// is.
		if (!hasFace("default")) {
			add(new Face("default"));
		}

		if (!hasTheme("gray")) {
			add(new Theme("gray"));
		}
	}

	public void dump(IView view) {
		log.debug("====================");
		log.debug(view.getDisplay() + " (" + view.getDebugDescription() + ")");
		log.debug("====================");
		log.debug(view.getFace());
		ILocal local = view.getLocal();
		if (local != null) {
			log.debug(local.toString());
		}
		log.debug("====================");
	}

	private void initFromGui(CfgNode node) throws CfgException {
		// load faces and subfaces in two separate loops to prevent loading a subface which references a still missing face
		if (node.hasChild("faces")) {
			Collection<CfgNode> children = node.getChild("faces").getChildren();

			// Keys without a dot are plain faces. They are all added before any subface is loaded.
			for (CfgNode child : children) {
				if (!child.getKey().contains(".")) {
					add(Face.load(this, null, child.getChild("face"), child.getKey()));
				}
			}

			for (CfgNode child : children) {
				String key = child.getKey();
				// A dotted key is split by StringUtils into a perspective part and a subface name.
				if (key.contains(".")) {
					String perspective = StringUtils.getFirstComponent(key, ".");
					String name = StringUtils.getButFirstComponent(key, ".");
					add(Subface.load(this, null, child.getChild("face"), name, perspective));
				}
			}
		}

		if (node.hasChild("themes")) {
			Collection<CfgNode> children = node.getChild("themes").getChildren();

			// Themes are loaded only after every face and subface is registered.
			for (CfgNode child : children) {
				add(Theme.load(this, child.getChild("theme"), child.getKey()));
			}
		}
	}

	/**
	 * Returns null for zero matching children and the child for exactly one; two or more throw
	 * CfgException naming the key.
	 */
	private CfgNode getUniqueChildNode(CfgNode node, String childKey) throws CfgException {
		CfgNode[] children = node.getChildren(childKey);
		switch (children.length) {
			case 0:
				return null;

			case 1:
				return children[0];

			default:
				throw new CfgException(node, "Only one <" + childKey + "> node supported in metaui");
		}
	}

	private void initFromMetaUi(CfgNode metaui) throws CfgException {
		CfgNode colors = getUniqueChildNode(metaui, "colors");
		if (colors != null) {
			loadColors(colors);
		}

		CfgNode fonts = getUniqueChildNode(metaui, "fonts");
		if (fonts != null) {
			loadFonts(fonts);
		}

		CfgNode categories = getUniqueChildNode(metaui, "categories");
		if (categories != null) {
			loadCategories(categories);
		}

		CfgNode settings = getUniqueChildNode(metaui, "settings");

		// create default brand node
		CfgNode brandNode = new ListNode("brand");

		if (settings != null) {
			brandNode.addChild(settings.copy(brandNode));
			log.debug("loading brand from metaui/settings");
		}
		else {
			brandNode.addChild(new ListNode("settings"));
			log.info("creating empty brand");
		}

        defaultBrand = Brand.load(this, brandNode, "default");
	}

	/**
	 * Register all colors in the cfg node
	 *
	 * @param node node containing color nodes
	 * @throws CfgException configuration exception
	 */
	public void loadColors(CfgNode node) throws CfgException {
		if (node == null)
			return;
		CfgNode[] children = node.getChildren("color");
		for (CfgNode child : children) {
			// first load, then add. If color is reference to another color this reference must be available
			Color color = (Color) EntryType.COLOR.valueOf(this, theme, child);
			// The name attribute is lowercased. The override attribute defaults to false;
			// redefining a name with an equal color is still accepted.
			add(color, child.getAttribute("name").toLowerCase(Locale.ENGLISH), Getter.getBooleanAttribute(child, "override", false));
		}
	}

	/**
	 * Register all fonts in the cfg node
	 *
	 * @param node node containing font nodes
	 * @throws CfgException configuration exception
	 */
	public void loadFonts(CfgNode node) throws CfgException {
		if (node == null)
			return;
		CfgNode[] children = node.getChildren("font");

		for (CfgNode child : children) {
			// just register fonts to load, no need to add it to the local list -> ResourceLoader will manage
			if (child.hasAttribute("load")) {
				ResourceLoader.getInstance().registerFont(child.getAttribute("load"));
			}
			else {
				// first load, then add. If font is reference to another font this reference must be available
				Font font = (Font) EntryType.FONT.valueOf(this, theme, child);
				add(font, child.getAttribute("name").toLowerCase(Locale.ENGLISH));
			}
		}
	}

	public void loadCategories(CfgNode node) throws CfgException {
		CfgNode[] children = node.getChildren("category");
		for (CfgNode child : children) {
			// Any category whose name is already registered makes add throw.
			add(Category.load(this, child));
		}
	}

	/**
	 * An existing name is replaced only when override is true or the new color equals the stored
	 * one; otherwise this throws. For example, registering "bg" twice with the same Color value
	 * passes, while a different value without override fails.
	 */
	void add(Color color, String name, boolean override) {
		if (hasColor(name)) {
			if (override || getColor(name).equals(color)) {
				if (log.isEnabledFor(Level.TRACE)) {
					log.trace("overriding [" + name + ", " + getColor(name) + "] with [" + name + ", " + color);
				}
			}
			else {
				throw new IllegalArgumentException("color " + name + " already registered");
			}
		}
		else {
			if (log.isEnabledFor(Level.TRACE)) {
				log.trace("adding [" + name + ", " + color + "]");
			}
		}
		colors.put(name, color);
	}

	/**
	 * Fonts have no override, so any repeated name throws.
	 */
	void add(Font font, String name) {
		if (hasFont(name)) {
			throw new IllegalArgumentException("font " + name + " already registered");
		}
		if (log.isEnabledFor(Level.TRACE)) {
			log.trace("adding [" + name + ", " + font + "]");
		}
		fonts.put(name, font);
	}

	void add(ITheme theme) {
		if (theme == null)
			throw new IllegalArgumentException("theme may not be null");
		// Both checks are needed: the name check catches a different theme object under a used
		// name, and containsValue (a linear scan using equals) catches an equal theme under
		// another name.
		if (themes.containsKey(theme.getName()))
			throw new IllegalArgumentException("theme with name " + theme.getName() + " already registered");
		if (themes.containsValue(theme))
			throw new IllegalArgumentException(theme + " already registered");

		if (log.isEnabledFor(Level.TRACE)) {
			log.trace("adding " + theme);
		}

		themes.put(theme.getName(), theme);
	}

	void add(IFace face) {
		if (face == null)
			throw new IllegalArgumentException("face may not be null");
		// Same rules as for themes: a null face, a used name, or an equal face already present
		// throws.
		if (faces.containsKey(face.getName()))
			throw new IllegalArgumentException("face with name " + face.getName() + " already registered");
		if (faces.containsValue(face))
			throw new IllegalArgumentException(face + " already registered");

		if (log.isEnabledFor(Level.TRACE)) {
			log.trace("adding " + face);
		}

		faces.put(face.getName(), face);
	}

	void add(ICategory category) {
		if (category == null)
			throw new IllegalArgumentException("category may not be null");
		// Same rules as for themes and faces.
		if (categories.containsKey(category.getName()))
			throw new IllegalArgumentException("category with name " + category.getName() + " already registered");
		if (categories.containsValue(category))
			throw new IllegalArgumentException(category + " already registered");

		if (log.isEnabledFor(Level.TRACE)) {
			log.trace("adding " + category);
		}

		categories.put(category.getName(), category);
	}

	public IGuiContext createDefaultContext() {
		return new IGuiContext() {

			public IFace getFace() {
				// The face is resolved on every call, so later calls to setTheme or setDefaultFace
				// show up in contexts created earlier.
				return resolveFace(getDefaultFace().getName());
			}

			public IGuiManager getManager() {
				return GuiManager.this;
			}
		};
	}

	public Font deriveFont(Font font, boolean ignoreResize) {
		// Passes the effective default font and resize, preferring the theme's values, to
		// GuiTools.deriveFont.
		return GuiTools.deriveFont(font, getDefaultFont(), getDefaultResize(), ignoreResize);
	}

	/**
	 * set the default font as passed via XML <p/> This is used with the method {@link
	 * GuiTools#deriveFont(Font, Font, int, boolean)}
	 *
	 * @param defaultFont default font
	 */
	public void setDefaultFont(Font defaultFont) {
		this.defaultFont = defaultFont;
	}

	/**
	 * get the default font of the gui
	 *
	 * @return font
	 */
	public Font getDefaultFont() {
		return (themeDefaultFont != null) ? themeDefaultFont : defaultFont;
	}

	/**
	 * get the default resize as passed via XML
	 *
	 * @return resize
	 */
	public int getDefaultResize() {
		// When the theme defines a resize, its value wins even if it is 0.
		return (hasThemeDefaultResize) ? themeDefaultResize : this.defaultResize;
	}

	/**
	 * set the default resize as passed via XML <p/> This is used with the method {@link
	 * GuiTools#deriveFont(Font, Font, int, boolean)}
	 *
	 * @param defaultResize default resize
	 */
	public void setDefaultResize(int defaultResize) {
		this.defaultResize = defaultResize;
	}

	public void setTranslations(Translations translations) {
		this.translations = translations;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void setWidgetFactory(IWidgetFactory widgetFactory) {
		this.widgetFactory = widgetFactory;
	}

	@Override
	public Translations getTranslations() {
		return (translations == null) ? Translations.getTranslator() : translations;
	}

	@Override
	public ResourceLoader getResourceLoader() {
		return (resourceLoader == null) ? ResourceLoader.getInstance() : resourceLoader;
	}

	@Override
	public IWidgetFactory getWidgetFactory() {
		return (widgetFactory == null) ? WidgetFactory.instance() : widgetFactory;
	}

	@Override
	public int getThemeDefaultResize() {
		// Returns the number last read from any theme, even when the current theme defines no
		// resize.
		return this.themeDefaultResize;
	}

	@Override
	public int getBaseFontSize() {
		return this.baseFontSize;
	}

	@Override
	public int getActualResize() {
		// Returns only the directly set resize and ignores the theme's value.
		return defaultResize;
	}

	@Override
	public double getMaxScalingFactor(Font... fonts) {
		// Reads the defaultFont field, not getDefaultFont(), so the theme font is ignored and
		// defaultFont must be set. For example, a 14pt default font gives totalResize 2.
		int totalResize = this.defaultFont.getSize() - 12;	// total resize compared to the normal default font size of 12 (default default)
		if (totalResize == 0) {
			return 1;
		} else {
			if (fonts.length == 1) {
				return this.getScalingFactor(totalResize, fonts[0]);
			} else {
				// With several fonts the largest ratio wins. With no fonts and a nonzero resize,
				// the result is 0.
				double maxScaling = 0;
				for (Font font : fonts) {
					maxScaling = Math.max(this.getScalingFactor(totalResize, font), maxScaling);
				}
				return maxScaling;
			}

		}
	}

	private double getScalingFactor(int totalResize, Font font) {
		int currentSize = font.getSize();
		// The original size is the current size minus the resize. With totalResize 2, a 10pt font
		// gives 10 / 8 = 1.25. A font whose size equals totalResize divides by zero, which yields
		// Infinity in double arithmetic.
		int originalSize = currentSize - totalResize;
		return ((double)currentSize) / ((double)originalSize);
	}

	public void setBaseFontSize(int baseFontSize) {
		this.baseFontSize = baseFontSize;
	}

}
