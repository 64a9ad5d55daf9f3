package com.valrotra.tools;

import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for plain resources and in this context also for class loading. For resource loading we
 * have 2 sources: the class path of this class and a list of additional URLs (jar files or
 * directories of modules).
 * The loading of
 * <ul>
 * <li>
 * Images</li>
 * <li>
 * Fonts</li>
 * <li>
 * Resource bundles</li>
 * <li>
 * plain resources</li>
 * </ul>
 * is handled here.
 */
public class ResourceLoader {
    private static final Logger log = LoggerFactory.getLogger(ResourceLoader.class);

    private static volatile ResourceLoader instance;
    private List<URL> urls;
    /**
     * Group 1 is the height after the "x", group 2 the optional theme after "_", group 3 the file
     * name; a leading "!" or "/" is allowed. For "icons/24x24_dark/a.png" this gives "24", "dark"
     * and "a.png"; for "icons/16x16/a.png" the theme group is empty.
     */
    private static final Pattern pattern = Pattern.compile("!?/?icons/\\d*x(\\d*)_?(.*?)/(.+)");
    /** class loader with list of additional URL from which only resources can be loaded */
    private URLClassLoader urlOnlyResourceLoader = new URLClassLoader(new URL[]{}, null);
    /** class loader with list of additional URL + standard as parent */
    private URLClassLoader resourceLoader = new URLClassLoader(new URL[]{});
    private ClassLoader parentClassLoader = ResourceLoader.class.getClassLoader();
    private Translations translations;

    private String getTranslation(String resourceName) {
        return (translations == null) ? Translations.get(resourceName) : translations.translate(resourceName);
    }

    public void setTranslations(Translations translations) {
        this.translations = translations;
    }

    public void appendClassLoader(URL url) {
        if (urls != null && urls.contains(url)) {
            log.trace("appendClassLoader ::: {} already contained", url);
            return;
        }
        if (log.isDebugEnabled()) {
            log.trace("appendClassLoader ::: {}", url);
        }
        LinkedList<URL> newUrls;
        if (urls != null) {
            newUrls = new LinkedList<>(urls);
        } else {
            newUrls = new LinkedList<>();
        }
        // The new URL goes to the front, so the most recently added module is searched first and
        // can shadow resources of earlier ones.
        newUrls.add(0, url);

        // The URL list is copied before this call because reset() clears the current list. It also
        // empties the icon cache and drops the translations, so icons cached from the old module
        // set are not reused.
        reset();

        // This loader has a null parent, so it only sees the module URLs. getResourceUrl and
        // getBundle use it to prefer module content over the class path.
        this.urlOnlyResourceLoader = new URLClassLoader(newUrls.toArray(new URL[0]), null);
        // This loader has the same URLs but with the parent class loader behind them, so classes
        // and resources from the standard class path stay reachable.
        this.resourceLoader = new URLClassLoader(newUrls.toArray(new URL[0]), this.parentClassLoader);
        // The field is assigned last, after reset() has cleared the old list.
        this.urls = newUrls;
    }

    /**
     * The instance is created lazily on first use. resetInstance() sets it back to null, so the
     * next call builds a fresh loader with no module URLs.
     */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public ImageIcon loadImageIcon(String resourceName) {
        return loadImageIcon(resourceName, -1);
    }

    private String stripLeadingSeparator(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Returns a url to an resource.
     *
     * @param resourceName
     *            resource to look for, must be a complete path
     * @return source url
     *
     * @throws MalformedURLException
     */
    public URL getResourceUrl(String resourceName) throws MalformedURLException {
        return getResourceUrl(resourceName, null, null);
    }

    /**
     * The lookup order is: module URLs with a leading "/", module URLs without it, then this
     * class's loader with and without it. Only when all of these fail is an all-lowercase name
     * tried.
     */
    private URL getResourceUrl(String resourceName, String replace, String replaceWith)
                    throws MalformedURLException {
        if (resourceName == null || resourceName.isEmpty()) {
            return null;
        }
        // The name is translated before the replacement and the "/" prefix are applied, so
        // translations map plain names to other resource paths.
        resourceName = getTranslation(resourceName);
        if ((replace != null) && (replaceWith != null)) {
            resourceName = resourceName.replaceAll(replace, replaceWith);
        }
        if (!resourceName.startsWith("/")) {
            resourceName = "/" + resourceName;
        }
        if (resourceName.contains("\\")) {
            log.error("resource name {} should contain / instead of \\", resourceName);
        }
        // The module-only loader is tried first, so a resource in a module wins over one with the
        // same path on the class path.
        URL result = urlOnlyResourceLoader.getResource(resourceName);
        if (result == null) {
            // A ClassLoader resolves names without a leading "/", so this second attempt is the
            // one that normally matches for a class loader.
            result = urlOnlyResourceLoader.getResource(stripLeadingSeparator(resourceName));
        }
        if (result == null) {
            // Class.getResource treats a leading "/" as absolute; without it the name is resolved
            // relative to this class's package.
            result = getClass().getResource(resourceName);
        }
        if (result == null) {
            result = getClass().getResource(stripLeadingSeparator(resourceName));
        }
        // The retry runs at most once: the lowercased name equals its own lowercase form, so this
        // branch is not taken again. It goes through the public overload, so no replacement is
        // applied on the retry.
        if (result == null && !resourceName.toLowerCase(Locale.ENGLISH).equals(resourceName)) {
            if (log.isDebugEnabled()) {
                log.debug("Try lowercase resource name {}", resourceName.toLowerCase(Locale.ENGLISH));
            }
            return getResourceUrl(resourceName.toLowerCase(Locale.ENGLISH));
        }
        return result;
    }

    /**
     * JavaFX is reached through reflection, so this class still loads without JavaFX on the class
     * path. In that case the method returns false.
     */
    public boolean loadFontForFx(String resourceName) {
        if (resourceName == null) {
            return false;
        }
        try {
            final URL url = getInstance().getResourceUrl(resourceName);
            if (url == null && !Strings.isEmpty(resourceName)) {
                log.warn("Requested resource [{}] could not be resolved.", resourceName);
            }
            if (url == null) {
                return false;
            }

            try {
                // A ClassNotFoundException here only means JavaFX is missing. It is caught below
                // without logging, and the method falls through to return false.
                Class<?> fxFontClass = Class.forName("javafx.scene.text.Font");
                Method method = fxFontClass.getMethod("loadFont", InputStream.class, double.class);

                InputStream in = url.openStream();
                // loadFont is static, hence the null target. The font is loaded at size 12.0, and
                // a null result counts as failure.
                Object o = method.invoke(null, in, 12.0);
                in.close();
                return (o != null);
            } catch (@SuppressWarnings("unused") ClassNotFoundException cnfe) {
                // ignore, JavaFX is not available
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return false;
    }

    public Font loadFontForSwing(String resourceName) {
        if (resourceName == null) {
            return null;
        }
        try {
            final URL url = getResourceUrl(resourceName);
            if (url == null && !resourceName.isEmpty()) {
                log.warn("Requested resource [{}] could not be resolved.", resourceName);
            }
            if (url == null) {
                return null;
            }

            InputStream in = url.openStream();
            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
            in.close();
            return font;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * A JavaFX failure is only logged. The return value reflects the Swing font alone: it must
     * load and it must be accepted by the local graphics environment.
     */
    public boolean registerFont(String resourceName) {
        boolean loadedFxFont = loadFontForFx(resourceName);
        if (!loadedFxFont) {
            log.warn("font could not be loaded for JavaFX: {}", resourceName);
        }

        Font loadedSwingFont = loadFontForSwing(resourceName);
        if (loadedSwingFont == null) {
            log.warn("font could not be registered, font was not loaded: {}", resourceName);
            return false;
        }

        boolean registered = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(loadedSwingFont);
        if (registered) {
            log.debug("registered {} as {}", resourceName, loadedSwingFont);
        } else {
            log.warn("loaded font could not be registered: {}, {}", resourceName, loadedSwingFont);
        }
        return registered;
    }

    public Image loadImage(String resourceName) {
        if (resourceName == null) {
            return null;
        }
        // The name is translated here and again inside getResourceUrl.
        resourceName = getTranslation(resourceName);
        try {
            final URL url = getResourceUrl(resourceName);
            if (url == null) {
                if (resourceName != null && !resourceName.equals("")) {
                    log.warn("Requested resource [{}] could not be resolved.", resourceName);
                }
                return null;
            }

            InputStream in = url.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return Toolkit.getDefaultToolkit().createImage(out.toByteArray());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     *
     * @param bundleFile
     * @param locale
     * @return resource bundle for requested locale and bundle name
     */
    public ResourceBundle getBundle(final String bundleFile, final Locale locale) {
        // Bundles are looked up in three steps: module URLs only, then module URLs with the parent
        // loader behind them, then the parent loader alone. A MissingResourceException from the
        // last step reaches the caller.
        try {
            if (log.isDebugEnabled()) {
                log.debug("Load resource bundle {} ({}) from module class path.", bundleFile, locale);
            }
            return ResourceBundle.getBundle(bundleFile, locale, urlOnlyResourceLoader);

        } catch (final MissingResourceException mre) {
            if (log.isDebugEnabled()) {
                log.debug("Resource bundle {} ({}) not found in additional class loader path.", bundleFile, locale);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Load resource bundle {} ({}) from class loader path.", bundleFile, locale);
        }
        try {
            return ResourceBundle.getBundle(bundleFile, locale, resourceLoader);

        } catch (final MissingResourceException mre) {
            // as last resort try the parent class loader
            return ResourceBundle.getBundle(bundleFile, locale, parentClassLoader);
        }
    }

    /**
     * Returns a matching class based on it's name and based on the internal classloader
     *
     * @param name
     * @return loaded class
     * @throws ClassNotFoundException
     */
    public Class classForName(final String name) throws ClassNotFoundException {
        // try to load the class with the resource loader, then with the context class loader
        // and finally with the class loader of this class

        ClassLoader loader = getResourceLoader();
        // Classes are looked up in three steps: the module loader (with the parent behind it),
        // then the thread context class loader, then the loader of this class. Class
        // initialisation is requested in the first two steps.
        try {
            return Class.forName(name, true, loader);
        } catch (final ClassNotFoundException cnfe) {
            if (log.isDebugEnabled()) {
                log.debug("Try to load class {} with current class loader.", name);
            }
            try {
                return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
            } catch (final ClassNotFoundException cnfe2) {
                if (log.isDebugEnabled()) {
                    log.debug("Try to load class {} with system class loader.", name);
                }
                return Class.forName(name);
            }
        }
    }

    /**
     *
     * @return classloader which can be used for resources
     */
    public ClassLoader getResourceLoader() {
        return resourceLoader;
    }

    /**
     * Resets the list of modules which are considered for loading resources, clears the icon cache
     * and the translations.
     */
    public void reset() {
        // The new loaders hold no URLs, so after a reset only the parent class loader and this
        // class's own resources are found.
        this.urlOnlyResourceLoader = new URLClassLoader(new URL[]{}, null);
        this.resourceLoader = new URLClassLoader(new URL[]{}, parentClassLoader);
        if (this.urls != null) {
            this.urls.clear();
        }
        this.iconCache.clear();
        this.translations = null;
    }

    @Deprecated
    public static void dumpProperties(Logger log, Properties properties) {
        // Names are sorted and padded to 40 characters so the logged values line up.
        List<String> names = new ArrayList<>(properties.stringPropertyNames());
        Collections.sort(names);
        for (String name : names) {
            StringBuilder indentedName = new StringBuilder(name);
            while (indentedName.length() < 40) {
                indentedName.append(" ");
            }
            String value = properties.getProperty(name);
            // Values of names containing "assword" after the first character are masked, which
            // covers both "password" and "Password" inside longer names.
            if (name.indexOf("assword") > 0) {
                value = "********";
            }
            log.info("{} = '{}'", indentedName, value);
        }
    }

    /**
     * A property is copied only when the defaults contain it. An existing value in newProperties
     * is left unchanged if there is no default.
     */
    public static void setProperty(String name, Properties newProperties, Properties defaultProperties) {
        if ((defaultProperties.getProperty(name)) != null) {
            newProperties.setProperty(name, defaultProperties.getProperty(name));
        }
    }

    /**
     * Parent classloader for the additional classloader which allows access to resources in the
     * modules.
     * The classloader is used as parent of the resourceLoader, which uses the same URLs as the
     * urlOnlyResourceLoader.
     *
     * @param parentClassLoader
     */
    public void setParentClassLoader(ClassLoader parentClassLoader) {
        // Only resourceLoader is rebuilt, with the URLs of the module-only loader. The module-only
        // loader keeps its null parent.
        this.parentClassLoader = parentClassLoader;
        this.resourceLoader = new URLClassLoader(this.urlOnlyResourceLoader.getURLs(), parentClassLoader);
    }

    public ClassLoader getParentClassLoader() {
        return parentClassLoader;
    }

    /**
     * reset() runs on the old instance before it is dropped, so its cache and loaders are cleared
     * for any caller still holding a reference to it.
     */
    public static void resetInstance() {
        if (instance != null) {
            instance.reset();
        }
        instance = null;
    }

    public boolean isDebugIconScalings() {
        return debugIconScalings;
    }

    public void setDebugIconScalings(boolean debugIconScalings) {
        this.debugIconScalings = debugIconScalings;
    }

    public boolean isDebugBrightIcons() {
        return debugBrightIcons;
    }

    public void setDebugBrightIcons(boolean debugBrightIcons) {
        this.debugBrightIcons = debugBrightIcons;
    }

    public boolean isGenerateBrightIcons() {
        return generateBrightIcons;
    }

    public void setGenerateBrightIcons(boolean generateBrightIcons) {
        this.generateBrightIcons = generateBrightIcons;
    }

    public BrightIconMissingAction getBrightIconMissingAction() {
        return brightIconMissingAction;
    }

    public void setBrightIconMissingAction(BrightIconMissingAction brightIconMissingAction) {
        this.brightIconMissingAction = brightIconMissingAction;
    }

    /**
     * Loads a icon with a specific size from the resources.
     *
     * @param resourceName
     *            resource with the icon (tries to get the adapt icon size by using font metrics)
     * @param f
     *            used font, requested height is not the height of the resource but the size of the icon in the specified
     *            label. If
     *            the icons in the module are available in the requested size (and theme can be set
     *            as part of the file name) it will be used from thereby not changing the size, if
     *            the icon is larger than the requested size it will be scaled down and if it's
     *            smaller than the requested size it will be scaled up.
     * @return loaded icon scaled to match the height of the label or null if the resource could not
     *         be resolved.
     */
    @Deprecated
    public ImageIcon loadImageIcon(String resourceName, Font f) {
        return loadImageIcon(resourceName, f, false);
    }

    /**
     * Loads a icon with a specific size from the resources.
     *
     * @param resourceName
     *            resource with the icon (tries to get the adapt icon size by using font metrics)
     * @param f
     *            used font, requested height is not the height of the resource but the size of the icon in the specified
     *            label. If
     *            the icons in the module are available in the requested size (and theme can be set
     *            as part of the file name) it will be used from thereby not changing the size, if
     *            the icon is larger than the requested size it will be scaled down and if it's
     *            smaller than the requested size it will be scaled up.
     * @return loaded icon scaled to match the height of the label or null if the resource could not
     *         be resolved.
     */
    public ImageIcon loadImageIcon(String resourceName, Font f, boolean isDarkTheme) {
        if (f == null) {
            return loadImageIcon(resourceName, -1, isDarkTheme);
        }
        // The requested icon height is the line height of the font, so an icon matches the text it
        // sits next to.
        final FontMetrics m = GuiTools.getFontMetrics(f);
        return loadImageIcon(resourceName, m.getHeight(), isDarkTheme);
    }

    /**
     * Loads a icon with a specific size from the resources.
     *
     * @param fullResourceName
     *            resource with the icon (you can append a theme as part of the name, the path must
     *            match icons/height x width_theme/name for theme support), the following parts can
     *            be added:
     *            <ul>
     *            <li>
     *            scaling specification: if the name starts with ! the icon will not be scaled
     *            <li>
     *            overlay icon specification: |overlayicon=icon|pos=XxY|dim=XxY The overlay icon will
     *            be added at position pos with the dimension dim.
     *            <li>
     *            If the overlay icon points to a non existing icon a warning icon will be used as
     *            overlay.
     *            </ul>
     *            Sample
     *            <ul>
     *            <li>
     *            icon file path:icons/24x24/filename.png</li>
     *            <li>
     *            icon configuration:
     *            icons/24x24/robot.png|overlayicon=icons/12x12/warning.png|pos=20x-24|dim=12x12
     *            </li>
     *            </ul>
     *
     * @param y
     *            defines the requested height, -1 if the icon should not be scaled
     * @return adapted icon Returns null if the resource could not be resolved
     **/
    @Deprecated
    public ImageIcon loadImageIcon(String fullResourceName, int y) {
        return loadImageIcon(fullResourceName, y, false);
    }

    public ImageIcon loadImageIcon(String fullResourceName, int y, boolean isDarkTheme) {
        if (fullResourceName == null || fullResourceName.trim().isEmpty()) {
            return null;
        }
        boolean scaledKey = false;
        // The "!" is removed before the translation lookup, so translation keys are written
        // without it. It is added back afterwards so that loadAndCache sees that no scaling is
        // allowed.
        if (fullResourceName.startsWith("!")) {
            scaledKey = true;
            fullResourceName = fullResourceName.substring(1);
        }

        String translatedResourceName = getTranslation(fullResourceName);
        if (translatedResourceName == null) {
            return null;
        }
        if (scaledKey && !translatedResourceName.startsWith("!")) {
            translatedResourceName = "!" + translatedResourceName;
        }
        String baseName = translatedResourceName;
        // The base name ends at the first "|". Overlay parts are handled separately, and the base
        // alone is translated once more, so it may itself be a translation key.
        if (baseName.indexOf("|") > 0) {
            baseName = baseName.substring(0, baseName.indexOf("|"));
            baseName = getTranslation(baseName);
        }

        // When the path carries a size, that size becomes the reference for overlay positions. For
        // "icons/24x24/robot.png" the reference is 24, whatever height was requested.
        final Matcher m = pattern.matcher(baseName);
        int scalingReferenceY = y;
        if (m.find()) {
            scalingReferenceY = Integer.parseInt(m.group(1));
        }

        ImageIcon baseIcon = loadAndCache(baseName, y, isDarkTheme);
        // Splitting "base|overlayicon=a|pos=1x2|overlayicon=b" gives the base at index 0 and one
        // entry per overlay, such as "a|pos=1x2". Each overlay is painted onto the result of the
        // one before.
        String[] overlaySpecifications = translatedResourceName.split("\\|overlayicon=");
        // we need to add the overlays start with index 1 (0 is the icon name itself)
        for (int i = 1; i < overlaySpecifications.length; i++) {
            String overlaySpecification = overlaySpecifications[i];
            baseIcon = loadAndCacheOverlayedIcon(
                            translatedResourceName,
                            baseIcon,
                            overlaySpecification,
                            scalingReferenceY,
                            isDarkTheme);
        }

        return baseIcon;
    }

    /**
     * @param theme
     *            may be null
     */
    private ImageIcon loadRelativeIconViaUrl(
                    String resourceName,
                    boolean scalingAllowed,
                    int y,
                    String theme) {
        if (!isImageFile(resourceName)) {
            return null;
        }
        try {
            // The requested height is tried first, then larger sizes (only when scaling is
            // allowed), then smaller ones. The first size folder that holds the file wins.
            for (Integer integer : getSortedList(y, scalingAllowed)) {
                // The size is used for both width and height of the folder name, such as
                // "icons/24x24_dark/a.png".
                String path = "icons/" + integer + "x" + integer
                                + ((theme != null) ? "_" + theme : "")
                                + "/" + resourceName;
                final java.net.URL url = getResourceUrl(path);
                if (url == null) {
                    // nothing found, but this is ok since other themes and sizes may be available.
                    continue;
                }

                ImageIcon icon = new ImageIcon(url);
                // A resource is accepted when either of its sides matches the folder size; only a
                // mismatch on both sides is logged.
                if (icon.getIconWidth() != integer && icon.getIconHeight() != integer) {
                    log.warn(
                                    "Icon resource {} does neither have a height or width of {} pixel. Please resize or move icon to another folder",
                                    path, integer);
                }
                if (!scalingAllowed) {
                    return icon;
                }

                // if the requested height is larger than the resource height by at most 12.5 %
                // the resource is used without scaling
                if (y > integer && y - integer <= y / 8) {
                    return icon;
                }
                if (integer + 1 < y) {
                    log.warn(
                                    "UP scaling icon resource: {} from {} to height {} please add icon for a higher resolution for better icon display.",
                                    path, integer, y);
                }
                // Negative sizes mean the image did not load. Returning null here stops the search
                // instead of trying other sizes.
                if (icon.getIconHeight() < 0 || icon.getIconWidth() < 0) {
                    log.warn("Icon {} has negative height or width.", path);
                    return null;
                }
                return GuiTools.resize(icon, -1, y, false);
            }
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    private static boolean isImageFile(String resourceName) {
        return resourceName.endsWith(".png")
                        || resourceName.endsWith(".gif")
                        || resourceName.endsWith(".bmp")
                        || resourceName.endsWith(".jpeg")
                        || resourceName.endsWith(".jpg");
    }

    private ImageIcon loadIconViaUrl(String resourceName) {
        // A blank name returns null without logging, unlike a name with an unknown extension.
        if (resourceName.trim().isEmpty()) {
            return null;
        }
        if (!isImageFile(resourceName)) {
            log.warn(
                            "Referenced resource {} does not end with png, gif, bmp or jpeg/jpg, icon reference does not point to a image file?",
                            resourceName);
            return null;
        }
        try {
            final java.net.URL url = getResourceUrl(resourceName);
            if (url == null) {
                return null;
            }
            return new ImageIcon(url);
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * "_bright" is added to the last folder: "icons/16x16/a.png" becomes
     * "icons/16x16_bright/a.png".
     */
    private String getBright(String baseName) {
        return StringUtils.getButLastComponent(baseName, "/")
                + "_bright/"
                + StringUtils.getLastComponent(baseName, "/");
    }

    private ImageIcon loadAndCache(
                    String fullResourceNameWithScalingInfo,
                    int y,
                    boolean tryBright) {
        // The static Translations.get is used here, not the instance translations set through
        // setTranslations.
        fullResourceNameWithScalingInfo = Translations.get(fullResourceNameWithScalingInfo);

        // The key joins the height with the name, e.g. "24%%%24%%%icons/16x16/a.png". Any "!" or
        // "#" prefix is still part of the key, so scaled and unscaled requests are cached
        // separately.
        String key = y + "%%%" + y + "%%%"
                        + fullResourceNameWithScalingInfo;
        // getBright works on the whole key, so bright and normal variants of the same icon are
        // cached under different keys.
        String brightKey = (tryBright) ? getBright(key) : key;

        // for bright do we already have a light icon for the requested resource?
        // or do not bright we have an icon already?
        if (tryBright) {
            // A cached null is not found by containsKey, so an icon that failed to load is looked
            // up again on every call.
            if (iconCache.containsKey(brightKey)) {
                return iconCache.get(brightKey);
            }
        } else if (iconCache.containsKey(key)) {
            return iconCache.get(key);
        }

        ImageIcon icon;

        // these flags are needed for cases the user wants that there is no scaling or does not want
        // to get the bright icon
        boolean scalingAllowed = true;
        boolean brightAllowed = true;
        String fullResourceName = fullResourceNameWithScalingInfo;
        // "!" turns off scaling and "#" turns off the bright variant. Both "!#name" and "#!name"
        // are accepted, which is why "!" is checked both before and after "#".
        if (fullResourceName.startsWith("!")) {
            scalingAllowed = false;
            fullResourceName = fullResourceName.substring(1);
        }
        if (fullResourceName.startsWith("#")) {
            brightAllowed = false;
            fullResourceName = fullResourceName.substring(1);
        }
        if (fullResourceName.startsWith("!")) {
            scalingAllowed = false;
            fullResourceName = fullResourceName.substring(1);
        }
        if (fullResourceName.trim().isEmpty()) {
            return null;
        }

        if (tryBright && brightAllowed) {
            // if we want to use a bright icon
            ImageIcon brightIcon;
            // generation of bright icons is disabled by default
            if (generateBrightIcons) {
                brightIcon = loadImageIcon(y, scalingAllowed, fullResourceName,
                        true);
                brightIcon = GuiTools.invertImage(brightIcon);
                icon = brightIcon;
                log.warn(
                                "Generated bright icon resource for : {}",
                                fullResourceName);
            } else {
                String bright = getBright(fullResourceName);
                brightIcon = loadImageIcon(y, scalingAllowed, bright, false);
                if (brightIcon == null) {
                    log.warn(
                            ">>> Missing bright icon resource: {} <<<",
                            bright);
                    // With GENERATE the missing bright icon is made by inverting the normal icon,
                    // with WARNING a warning icon is shown, and with any other value the normal
                    // icon is used.
                    switch (this.brightIconMissingAction) {
                        case GENERATE:
                            if (this.isDebugBrightIcons()) {
                                log.info(
                                        ">>> Generated bright icon resource for: {} <<<",
                                        fullResourceName);
                            }
                            brightIcon = loadImageIcon(y, scalingAllowed, fullResourceName,
                                    true);
                            brightIcon = GuiTools.invertImage(brightIcon);
                            icon = brightIcon;
                            break;
                        case WARNING:
                            icon = loadImageIcon(y, scalingAllowed, "icons/16x16/warning.png",
                                    true);
                            break;
                        default:
                            if (this.isDebugBrightIcons()) {
                                log.info(
                                        ">>> Using standard icon instead: {} <<<",
                                        fullResourceName);
                            }
                            icon = loadImageIcon(y, scalingAllowed, fullResourceName, true);
                            break;
                    }
                } else {
                    if (this.isDebugBrightIcons()) {
                        log.info("Using bright icon resource: {}", bright);
                    }
                    icon = brightIcon;
                }
            }

            // The result, including a warning or fallback icon, is cached under the bright key, so
            // later calls do not search again.
            iconCache.put(brightKey, icon);
        } else {
            icon = loadImageIcon(y, scalingAllowed, fullResourceName, true);
            iconCache.put(key, icon);
        }
        return icon;
    }

    private ImageIcon loadImageIcon(
                    int y,
                    boolean scalingAllowed,
                    String fullResourceName,
                    boolean useWarningIfNotFound) {

        ImageIcon icon;
        final Matcher m = pattern.matcher(fullResourceName);
        // Sized paths are only searched across size folders when a positive height is requested. A
        // height of -1 loads the exact path as given.
        if (y > 0 && m.find()) {
            @SuppressWarnings({"unused", "RedundantSuppression"})
            int x = Integer.parseInt(m.group(1));
            String theme = m.group(2);
            String relativeResourceName = m.group(3);
            // An empty theme becomes null, so no "_" suffix is added to the folder name.
            if (theme.trim().isEmpty()) {
                theme = null;
            }
            // The resource name matches the icons/<size>x<size>[_theme]/ layout ->
            // try the available sizes of the icon.
            icon = loadRelativeIconViaUrl(relativeResourceName, scalingAllowed, y, theme);
        } else {
            icon = loadIconViaUrl(fullResourceName);
            if (y > 0) {
                if (scalingAllowed && icon != null && icon.getIconHeight() > 0) {
                    icon = GuiTools.resize(icon, -1, y, false);
                }
            }
        }
        // If the size search found nothing, the exact path is tried as given. The result is scaled
        // to y only when scaling is allowed and the image has a positive height.
        if (icon == null) {
            icon = loadIconViaUrl(fullResourceName);
            if (y > 0) {
                if (scalingAllowed && icon != null && icon.getIconHeight() > 0) {
                    icon = GuiTools.resize(icon, -1, y, false);
                }
            }
            if (icon == null) {
                if (!isImageFile(fullResourceName)) {
                    log.warn(
                                    "Requested icon resource '{}' does not end with png, gif, bmp or jpeg/jpg, icon reference does not point to a image file?",
                                    fullResourceName);
                } else if (useWarningIfNotFound) {
                    log.warn(
                                    "Requested icon resource '{}' could not be resolved, using default icons/16x16/warning.png.",
                                    fullResourceName);
                } else {
                    log.warn(
                                    "Requested icon resource '{}' could not be resolved",
                                    fullResourceName);
                }
                // The warning icon replaces the missing icon only when useWarningIfNotFound is
                // set; otherwise null is returned and cached by the caller.
                if (useWarningIfNotFound) {
                    icon = loadIconViaUrl("icons/16x16/warning.png");
                }
            }
        }
        return icon;
    }

    /** cache of loaded icons, keyed by requested size and resource name */
    private final Map<String, ImageIcon> iconCache = new ConcurrentHashMap<>();

    @Deprecated
    public ImageIcon loadAndCacheOverlayedIcon(
                    String resourceNameForWarningLog,
                    ImageIcon baseIcon,
                    String overlaySpecification,
                    int scalingReference) {
        return loadAndCacheOverlayedIcon(resourceNameForWarningLog, baseIcon, overlaySpecification, scalingReference, false);
    }

    /**
     * Creates a new icon with an overlay icon. Requested resource, position and dimension are part
     * of the overlaySpecification like icon|pos=10x20|dim=5x5.
     *
     * @param baseIcon
     *            base icon
     * @param overlaySpecification
     *            specification of the overlay icon
     * @param scalingReference
     *            needs a reference number of the main icon to which the overlay specifications are
     *            related to (since the overlay specification does not have the icon name itself)
     * @return icon as described above
     */
    public ImageIcon loadAndCacheOverlayedIcon(
                    String resourceNameForWarningLog,
                    ImageIcon baseIcon,
                    String overlaySpecification,
                    int scalingReference,
                    boolean darkTheme) {
        if (baseIcon == null) {
            return null;
        }
        String[] overlayComponents = StringUtils.parseString(overlaySpecification, "|");
        // An overlay has at most three parts: the icon, pos and dim. More parts, or an unknown
        // part, turns the whole result into the warning icon at the base icon's height.
        if (overlayComponents.length > 3) {
            log.warn(
                            "Invalid overlay specification (too many components in {}): {}",
                            overlaySpecification, resourceNameForWarningLog);
            return loadAndCache("icons/16x16/warning.png", baseIcon.getIconHeight(), darkTheme);
        }
        // Without a size in the base path, pos and dim are read as if they were meant for a 16 px
        // icon.
        if (scalingReference <= 0) {
            // we are missing a reference resolution (which is used for the positions)
            // in this case we are using 16 pixels
            scalingReference = 16;
        }
        // set defaults (these values will be overwritten if set in the icon specification
        Point dim = new Point(8, 8);
        // The default is an 8x8 overlay at offset 8x8, which is the lower right quarter of a 16 px
        // icon.
        Point pos = new Point(8, 8);
        try {

            if (overlayComponents.length > 1) {
                for (int i = 1; i < overlayComponents.length; i++) {
                    String overlayComponent = overlayComponents[i];
                    if (overlayComponent.startsWith("dim=")) {
                        dim = StringUtils.getPoint(overlayComponent.substring(4));
                    } else if (overlayComponent.startsWith("pos=")) {
                        pos = StringUtils.getPoint(overlayComponent.substring(4));
                    } else {
                        throw new IllegalArgumentException(overlayComponent
                                        + " is no valid part in an overlay descriptor");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            log.warn(
                            "Invalid overlay specification: {}",
                            resourceNameForWarningLog,
                            e);
            return loadAndCache("icons/16x16/warning.png", baseIcon.getIconHeight(), darkTheme);
        }

        // now adapt dim and pos based on the scaling of the icon relative to it's reference

        double scalingFactor = (double) baseIcon.getIconHeight() / scalingReference;
        dim.setLocation((int) (dim.x * scalingFactor), (int) (dim.y * scalingFactor));
        pos.setLocation((int) (pos.x * scalingFactor), (int) (pos.y * scalingFactor));

        // Now load over icon with the correct (from the call adapted size) dimension and once we
        // have the icon we can create the combined icon.

        String translatedResourceName = getTranslation(overlayComponents[0]);
        ImageIcon overlayIcon;
        // this condition is checked to avoid endless loop if the user made
        // some configuration mistakes
        if (translatedResourceName.contains("|")) {
            log.error(
                            "Translated overlay specification of '{}' does contain '|' (overlay,pos,dim...) specifications, this is not permitted for overlays! '{}'",
                            overlayComponents[0], translatedResourceName);
            overlayIcon = loadAndCache("icons/16x16/warning.png", 16, darkTheme);
        } else {
            // The overlay is loaded at the scaled dim height and goes through the same cache as
            // base icons.
            overlayIcon = loadAndCache(translatedResourceName, (int) dim.getY(), darkTheme);
        }

        if (overlayIcon == null) {
            // if overlay icon is not available we use a warning as fallback
            overlayIcon = loadAndCache("icons/16x16/warning.png", 16, darkTheme);
        }

        // now we have the base and the overlay icon so we can create the combined version
        ImageIcon resultIcon =
                        GuiTools.createAnnotatedIcon(baseIcon, overlayIcon, pos, dim);

        return resultIcon;

    }

    /**
     * Returns the icon heights to check: the requested height first, then (if scaling is allowed)
     * the larger available heights, then the smaller available heights in descending order.
     *
     * @param scalingAllowed
     *            does scaling change the returned order of the icons?
     * @param requestedHeight
     *            height of the requested icon
     */
    private List<Integer> getSortedList(int requestedHeight, boolean scalingAllowed) {
        // Only 16, 24, 32 and 64 px folders are searched, besides the requested height itself.
        List<Integer> sizesToCheck = new ArrayList<>();
        sizesToCheck.add(16);
        sizesToCheck.add(24);
        sizesToCheck.add(32);
        sizesToCheck.add(64);
        ArrayList<Integer> sorted = new ArrayList<>();
        // The requested height is listed first even when it is not one of the standard sizes, such
        // as 20. It is never listed twice because both loops skip equal sizes.
        sorted.add(requestedHeight);
        if (scalingAllowed) {
            for (Integer size : sizesToCheck) {
                if (size > requestedHeight) {
                    sorted.add(size);
                }
            }
        }
        // The list is reversed so that smaller sizes come nearest first. For 20 with scaling the
        // order is [20, 24, 32, 64, 16]; without scaling it is [20, 16].
        Collections.sort(sizesToCheck);
        Collections.reverse(sizesToCheck);

        for (Integer size : sizesToCheck) {
            if (size < requestedHeight) {
                sorted.add(size);
            }
        }
        return sorted;
    }

    private boolean debugIconScalings = false;
    private boolean debugBrightIcons = false;
    private boolean generateBrightIcons = false;
    /**
     * By default a missing bright icon is shown as the warning icon.
     */
    private BrightIconMissingAction brightIconMissingAction = BrightIconMissingAction.WARNING;

}
