/*
 * Holds one tab's display and behaviour settings: name, description, icon, browser key, activation
 * commands and its configuration element. Any element keyed "tab" is stored as a copy keyed
 * "tabbed". The icon is loaded lazily from its path, and the browser key is resolved through the
 * running application.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class TabConfig {
	private static Logger log = Logger.getLogger(TabConfig.class);

	private String name;
	private String description;
	private ImageIcon icon;
	private BrowserKey config;
	private CfgNode tabElement;
	private List<Command> onActivateCommands = new ArrayList<Command>();
	private String iconPath;

	public TabConfig(String name, String iconPath, String description, CfgNode tabElement) {
		this.name = name;
		this.iconPath = iconPath;
		this.description = description;
		// A null element is stored as null; other keys are kept unchanged.
		this.tabElement = (tabElement!=null && "tab".equals(tabElement.getKey()))?tabElement.copyWithNewKey("tabbed"):tabElement;
	}
	/**
	 * This constructor sets no icon path, so the sized and themed getIcon variants get a null
	 * path.
	 */
	public TabConfig(String name, ImageIcon icon, String description, CfgNode tabElement) {
		this.name = name;
		this.icon = icon;
		this.description = description;
		this.tabElement = (tabElement!=null && "tab".equals(tabElement.getKey()))?tabElement.copyWithNewKey("tabbed"):tabElement;
	}

	public void setConfig(BrowserKey config) {
		this.config = config;
	}

	public void setOnActivateCommands(List<Command> onActivateCommands) {
		// The given list is stored as is, replacing the empty default.
		this.onActivateCommands = onActivateCommands;
	}

	public BrowserConfig getBrowserConfig() {
		// Needs setConfig to have been called and the application to be initialized.
		return Application.instance().getTypeConfigurationLoader().getBrowserConfig(config);
	}

	public String getTabName() {
		return name;
	}

	public ImageIcon getIcon() {
		// Loads once at the default font icon size and caches it; an icon passed to the
		// constructor is returned directly.
		if(this.icon==null && iconPath!=null){
			this.icon = ResourceLoader.getInstance().loadImageIcon(iconPath,Application.instance().getDefaultFontIconSize());
		}
		return icon;
	}

	public ImageIcon getIcon(Font f, boolean darkTheme) {
		// Not cached: each call loads again for the given font and theme.
		return ResourceLoader.getInstance().loadImageIcon(iconPath,f, darkTheme);
	}
	
	public ImageIcon getIcon(int size, boolean darkTheme) {
		return ResourceLoader.getInstance().loadImageIcon(iconPath,size, darkTheme);
	}
	
	public String getDescription() {
		return description;
	}

	public List<Command> getOnActivateCommands() {
		return onActivateCommands;
	}

	public CfgNode getTabElement() {
		return tabElement;
	}
	
	public Command[] getOnFileDropCommands(String perspective){
		return CommandElementLoader.loadOnFileDropCommands(tabElement,perspective);
	}
	public Command[] getOnStringDropCommands(String perspective){
		return CommandElementLoader.loadOnStringDropCommands(tabElement,perspective);
	}
	
	public TabConfig(CfgNode tabElement) {
		this.iconPath = tabElement.getAttribute("icon", null);
		// The name is translated; the description defaults to that translated name and is
		// translated again.
		this.name = Translations.get(tabElement.getAttribute("name"));
		this.description = Translations.get(tabElement.getAttribute("description", name));
		this.tabElement = ("tab".equals(tabElement.getKey()))?tabElement.copyWithNewKey("tabbed"):tabElement;
	}

}
