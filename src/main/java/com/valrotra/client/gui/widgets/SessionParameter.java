/*
 * Shows one client session parameter as the text or icon of a hover button and keeps it current as
 * session data changes. configure reads the widget's settings, resolves the parameter key through
 * the overridable getKey, renders once, then registers as a session-data listener.
 * sessionDataChanged re-renders when the watched key or the icon parameter changes, and dismiss
 * unregisters. doUpdate picks one of three renderers (parameter absent, present but null, or
 * present with a value), then schedules a relayout of the view's content panel on the Swing
 * thread. When a menu node is configured, the button opens a popup built by buildPopupMenu.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.client.webservice.IClientSessionDataListener;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SessionParameter extends AbstractWidget implements IClientSessionDataListener, HoverMenuHelper.IBuildPopup {
	public static final String SESSION_PARAMETER = "name";
	public static final String DISPLAY_ICON = "displayIcon";
	public static final String NOT_SET = "notSet";
	public static final String NULL = "null";


	/**
	 * Session parameter name this widget displays; doUpdate reads it and sessionDataChanged
	 * compares changed keys against it.
	 */
	private String key;
	protected HoverButton content;
	/**
	 * When true, the parameter value itself is an Icon and is shown as the button icon instead of
	 * text.
	 */
	private boolean displayIcon;
	/**
	 * Translated text shown when the parameter is present but null; absentValue below is shown
	 * when it is not present at all.
	 */
	private String nullValue;
	private String absentValue;
	/**
	 * Name of a second session parameter whose non-blank value names an icon resource loaded next
	 * to the text.
	 */
	@CommandPlugin(required = false, rawValue = true)
	public String iconParameter = "";
	HoverMenuHelper hoverMenuHelper = new HoverMenuHelper();

	/**
	 * @param view the view, this widget is displayed in.
	 * @param config a prepared node containing all features of this widget and the view itself
	 */
	public void configure(IView view, final CfgNode config) throws CfgException {
		super.configure(view, config);
		content = WidgetTools.getButton(view, config, true);
		content.setIcon(WidgetTools.getIcon(view, config, content.getFont(), ComponentFactory.isDarkTheme(content)));
		displayIcon = Getter.getBooleanAttribute(config, DISPLAY_ICON, false);

		Translations translations = ViewUtils.getTranslations(view);
		absentValue = translations.translate(config.getAttribute(NOT_SET, ""));
		nullValue = translations.translate(config.getAttribute(NULL, ""));

		// The key must be resolved before update(), since doUpdate reads it; the change listener
		// is added only after the first render.
		key = getKey(view, config, view.getPerspective().getPerspectiveName());

		update();
		ServerApi.getClient().addChangeListener(this);

		content.setContentAreaFilled(false);
		final ILocal local = view.getManager().loadLocal(view.getLocal(), config);
		content.setBackground(GuiGetter.getColor(view, local, "widget-mouseoverbackground"));
		
		// With a menu node the button gets a hover popup menu; without one, hover content is
		// turned off so the button behaves like a plain label.
		if(menuNode != null)
		{
			hoverMenuHelper.install(content, this, false, false);
			content.setHoverBorder(false);
			content.setShowBorder(false);
		}
		else{
		    content.setShowContentOnHover(false);
		    content.setShowBorder(false);       
		}
	}

	/**
	 * Hook for subclasses; this version ignores the context and perspective name and returns the
	 * name attribute, or null if it is absent.
	 */
	protected String getKey(IGuiContext context, CfgNode config, String perspectiveName) {
		return config.getAttribute(SESSION_PARAMETER, null);
	}

	public JComponent getComponent() {
		return content;
	}

	protected final void doUpdate() {
		IClientSessionData data = ServerApi.getClient().getClientSessionData();
		Object value = data.getSessionParameter(key, null);
		String icon = "" + data.getSessionParameter(iconParameter, "");

		// Absent and null are told apart: hasSessionParameter false means not set, while a present
		// key holding null uses the null text.
		if (!data.hasSessionParameter(key)){
			doUpdateNotSet();
		}
		else if (value == null){
			doUpdateNull();
		}
		else {
			doUpdate(value, icon);
		}


		// Text or icon changes can alter the button's size, so the view's whole content panel is
		// relaid out and repainted later on the Swing thread.
		Runnable runnable = new Runnable() {
			public void run() {
				JPanel container = getView().getContent();
				container.invalidate();
				container.revalidate();
				container.repaint();
			}
		};
		SwingThreadRunner.invokeLater(runnable);

	}

	protected void doUpdate(Object value, String iconValue) {
		if (displayIcon){
			// The value must be an Icon here; any other type fails the cast.
			content.setIcon((Icon) value);
		}
		else {			
			// A blank or whitespace-only icon name leaves the current icon in place.
			if(iconValue != null && !iconValue.trim().isEmpty()){
				content.setIcon(getView().getManager().getResourceLoader().loadImageIcon(iconValue, content.getFont(), ComponentFactory.isDarkTheme(content)));
			}
			content.setText(value.toString());
		}
	}

	protected void doUpdateNull() {
		if (displayIcon){
			content.setIcon(null);
		}
		else {			
			content.setText(nullValue);
		}
	}

	protected void doUpdateNotSet() {
		if (displayIcon){
			content.setIcon(null);
		}
		else {			
			content.setText(absentValue);
		}
	}

	public void dismiss() {
		hoverMenuHelper.dismiss();
		ServerApi.getClient().removeChangeListener(this);
		super.dismiss();
	}

	public void sessionDataChanged(Collection<String> keys) {
		// Only changes to the displayed key or to the icon parameter trigger a refresh; all other
		// keys are ignored.
		if (keys.contains(key) || keys.contains(iconParameter)){
			update();
		}		
	}
	
    public ContextMenu buildPopupMenu() throws CfgException
    {
    	return WidgetTools.createContextMenu(getView(), menuNode, this);
    }
}
