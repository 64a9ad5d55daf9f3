/*
 * Keeps a registry from view tags to implementing classes plus menu, outline and template
 * metadata. The constructor registers five built-in tags, and configure reads "view" children,
 * optionally loading and registering a class per node, then applies display, outline and template
 * settings to that tag's entry. Registration accepts a class only if it implements IView and has
 * an (IView, String) constructor; rejected classes are logged and skipped. The three node filters
 * classify configuration nodes by key against the registry, keeping "floating" apart.
 */
package com.valrotra.client.gui.views;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.KeyFilter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeFilter;
import com.valrotra.tools.translator.Translations;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ViewDefinitionManager {
	private static Logger log = Logger.getLogger(ViewDefinitionManager.class);
	public static final String TAG_ATTRIBUTE = "tag";

	/**
	 * Accepts any node whose key is a registered tag, including "floating".
	 */
	public final NodeFilter VIEW_NODE_FILTER = new NodeFilter() {
		public boolean accepts(CfgNode node) {
			return isRegistered(node.getKey());
		}
	};

	/**
	 * Same as VIEW_NODE_FILTER but rejects "floating", the complement of FLOATING_VIEW_NODE_FILTER
	 * among registered tags.
	 */
	public final NodeFilter NON_FLOATING_VIEW_NODE_FILTER = new NodeFilter() {
		public boolean accepts(CfgNode node) {
			final String key = node.getKey();
			return isRegistered(key) && !key.equals("floating");
		}
	};

	public final NodeFilter FLOATING_VIEW_NODE_FILTER = new NodeFilter() {
		public boolean accepts(CfgNode node) {
			return node.getKey().equals("floating");
		}
	};

	private ResourceLoader resourceLoader;

	/**
	 * One entry per tag; a later successful registration of the same tag replaces the earlier
	 * entry and its metadata.
	 */
	private Hashtable<String, Entry> definitionEntries = new Hashtable<String, Entry>();

	public ViewDefinitionManager() throws CfgException {
		this(ResourceLoader.getInstance());
	}
	
	public ViewDefinitionManager(ResourceLoader resourceLoader) throws CfgException {
		this.resourceLoader = resourceLoader;

		// init default View definitions
		register("tabbed", TabbedView.class);
		register("empty", EmptyView.class);
		register("placeholder", PlaceholderView.class);
		register("summary", SummaryView.class);
		register("floating", FloatingView.class);
	}

	public Entry get(String tag) {
		return definitionEntries.get(tag);
	}

	public boolean isRegistered(String tag) {
		return definitionEntries.containsKey(tag);
	}

	@SuppressWarnings("unchecked")
	private void register(String tag, Class implementingClass) throws CfgException {
		// A duplicate tag is only logged here; if the new class then fails a check, the previous
		// entry stays in place.
		if (isRegistered(tag)) {
			log.debug("Overwriting existing view definition <" + tag + "> " + get(tag).getImplementingClass() + " with new class " + implementingClass.getName());
		}

		if (!IView.class.isAssignableFrom(implementingClass)) {
			log.warn("Unable to register view type " + tag + ", implementing class " + implementingClass.getName() + " does not implement interface com.valrotra.client.gui.views.View");
			return;
		}

		try {
			// Only the existence of the constructor is checked; the returned Constructor is
			// discarded.
			implementingClass.getConstructor(IView.class, String.class);
		} catch (NoSuchMethodException e) {
			log.warn("Unable to register view type " + tag + " with implementing class " + implementingClass.getName() + ".", e);
			return;
		}

		definitionEntries.put(tag, new Entry(tag, implementingClass));
		if (log.isDebugEnabled()) {
			log.debug("<" + tag + "> implemented by " + implementingClass.getName());
		}
	}

	public Collection<String> getRegisteredTags() {

		// Returns a copy, so callers can change it without touching the registry.
		return new Vector<String>(definitionEntries.keySet());
	}

	@SuppressWarnings("unchecked")
	public void configure(CfgNode node) throws CfgException {
		// Nodes are processed in order, so a later node with the same tag re-registers and
		// re-configures it.
		CfgNode[] children = node.getChildren(new KeyFilter("view"));

		for (CfgNode viewDefinitionNode : children) {
			final String tag = viewDefinitionNode.getAttribute(TAG_ATTRIBUTE);
			// Without a class attribute the node only configures an already registered tag, such
			// as a built-in one.
			final String implementingClassName = viewDefinitionNode.getAttribute("class", null);
			if (implementingClassName != null) {
				try {
					Class implementingClass;
					implementingClass = resourceLoader.classForName(implementingClassName);

					register(tag, implementingClass);
				} catch (NoClassDefFoundError e) {
					log.warn("Unable to register view type " + tag + " with implementing class " + implementingClassName + ".", e);
					continue;
				} catch (ClassNotFoundException e) {
					log.warn("Unable to register view type " + tag + " with implementing class " + implementingClassName + ".", e);
					continue;
				}
			}

			// If the tag was never registered, or registering failed, get returns null and
			// the node is skipped.
			final Entry entry = get(tag);
			if (entry == null) {
				log.warn("Unable to configure view type " + tag + ", it is not registered.");
				continue;
			}
			configureAdmin(viewDefinitionNode, entry);
		}
	}

	/**
	 * The presence of "direct" enables menu display and its value chooses the main menu, so
	 * direct="false" gives showInMenu true and showInMainMenu false. Without a template child a
	 * default template is built.
	 */
	private void configureAdmin(final CfgNode adminNode, final Entry entry) {
		if (adminNode.hasChild("display")) {
			final CfgNode menuNode = adminNode.getChild("display");

			if (menuNode.hasAttribute("direct")) {
				entry.setShowInMenu(true);
				entry.setShowInMainMenu(Getter.getBooleanAttribute(menuNode, "direct"));
			}

			if (menuNode.hasAttribute("name")) {
				entry.setDisplay(Translations.get(menuNode.getAttribute("name")));
			}

			if (menuNode.hasAttribute("icon")) {
				entry.setIcon(menuNode.getAttribute("icon"));
			}
		}

		if (adminNode.hasChild("outline")) {
			final CfgNode menuNode = adminNode.getChild("outline");

			if (menuNode.hasAttribute("class")) {
				entry.setOutlineClassName(menuNode.getAttribute("class"));
			}
		}

		if (adminNode.hasChild("template")) {
			entry.setTemplate(adminNode.getChild("template").copy(null));
		} else {
			final CfgNode templateNode = new ListNode("template");
			// The default template holds one child keyed by the entry's tag, with placeholder name
			// and display values.
			final CfgNode viewNode = new ListNode(entry.getTag(), templateNode);
			templateNode.addChild(viewNode);
			viewNode.setAttribute("name", "__name__");
			viewNode.setAttribute("display", "__display__");
			entry.setTemplate(templateNode);
		}
	}

	/**
	 * Metadata for one tag; apart from setIcon its setters are private, so only the manager's
	 * configure changes them.
	 */
	public static class Entry {
		private String tag;
		private Class implementingClass;
		private String display;
		private String icon;
		private boolean showInMenu = false;
		private boolean showInMainMenu = false;
		private CfgNode template;
		private String outlineClassName;

		public Entry(String tag, Class implementingClass) {
			this.tag = tag;
			this.implementingClass = implementingClass;
		}

		public String getTag() {
			return tag;
		}

		@SuppressWarnings("unchecked")
		public Class getImplementingClass() {
			return implementingClass;
		}

		public String getOutlineClassName() {
			return outlineClassName;
		}

		private void setOutlineClassName(String outlineClassName) {
			this.outlineClassName = outlineClassName;
		}

		public String getDisplay() {
			return display;
		}

		private void setDisplay(String display) {
			this.display = display;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public boolean isShowInMainMenu() {
			return showInMainMenu;
		}

		private void setShowInMainMenu(boolean showInMainMenu) {
			this.showInMainMenu = showInMainMenu;
		}

		public boolean isShowInMenu() {
			return showInMenu;
		}

		private void setShowInMenu(boolean showInMenu) {
			this.showInMenu = showInMenu;
		}

		public CfgNode getTemplate() {
			return template;
		}

		private void setTemplate(CfgNode template) {
			this.template = template;
		}

		@Override
		public String toString() {
			return "Entry[" + tag + ", " + implementingClass.getName() + ", " + display + ", " + outlineClassName + "]";
		}
	}

	/**
	 * Entries without a display name show their tag in angle brackets, such as "<summary>".
	 */
	public static String getDisplay(Entry entry) {
		return (entry.getDisplay() != null) ? entry.getDisplay() : "<" + entry.getTag() + ">";
	}
}
