package com.valrotra.client.gui.perspectives;

import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFactory;
import com.valrotra.client.gui.views.IViewFilter;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.Views;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.IConfigurable;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

/**
 * Die Schnittstelle fuer Perspektivenobjekte.
 * Diese Objekte sind in der Lage, Konfigurationselemente zu lesen und
 * das Aussehen der Oberflaeche den Werten entsprechend einzustellen.
 */
public interface IPerspective extends IConfigurable {
    /**
     * Configuration element and attribute names used for view aliases.
     */
    String VIEWALIAS_ELEMENT = "viewalias";
    String ALIAS = "alias";

    /**
     * Der Name einer Perspektive
     */
    String getPerspectiveName();

    /**
	 * Returns the name of the perspective that appears at the related action from the views menu.
	 */
	String getDisplayName();

    /**
	 * Aktiviert die Perspektive.
	 * @param activationListener Listener, der bei der Aktivierung benachrichtigt werden kann
	 */
	void activate(IPerspectiveActivationListener activationListener);

	/**
	 * Deaktiviert die Perspektive.
	 */
	void deactivate();

	/**
	 * Liefert
	 * das Panel fuer diese Perspektive. Es ist nicht noetig, die Views
	 * in die Perspektive einzubinden. Das geschieht zur Laufzeit ueber
	 * {@link #show(ViewDescription)}.
	 *
	 * @return das Panel
	 */
	JPanel getPanel();

	/**
	 * Lookup for a (already instantiated) view of this perspective.
	 * @param viewDesc the ViewId of the view to return
	 * @return das gefundene View
	 */
	IView get(ViewDescription viewDesc);

	/**
	 * Ermittelt, ob das View zu dieser Perspektive gehoert.
	 * @param viewDesc Beschreibung des zu pruefenden Views
	 * @return Flag, ob dieses View zu dieser Perspektive gehoert
	 */
	boolean contains(ViewDescription viewDesc);

	/**
	 * Oeffnet das View mit der angegebenen Beschreibung wenn es existiert.
	 * @param viewDesc Beschreibung des zu suchenden Views
	 */
	void show(ViewDescription viewDesc);

	/**
	 * Setzt den Cursor der Views.
	 * @param cursor der zu setzende Cursor
	 */
	void setViewCursor(Cursor cursor);

	/**
	 * Registriert ein View bei dieser Perspektive.
	 * @param view das zu registrierende View
	 */
	void register(IView view);

	/**
	 * Entfernt die Registrierung eines Views bei dieser Perspektive.
	 * @param view das zu entfernende View
	 */
	void deregister(IView view);

	/**
	 * Ermittelt, ob das View mit der Beschreibung registriert ist
	 * @param viewDesc Beschreibung des zu pruefenden Views
	 * @return Flag, ob das View registriert ist
	 */
	boolean isRegistered(ViewDescription viewDesc);

	/**
	 * Liefert das View zur angegebenen Komponente.
	 * @param component Zu untersuchende Komponente
	 * @return IView: Das View oder null
	 */
	IView get(Component component);

	/**
	 * Gibt die Perspektive und ihre Views frei.
	 */
	void dismiss();

	/**
	 * Liefert
	 * das Composite-View fuer diese Perspektive. Es ist nicht noetig, die Views
	 * in die Perspektive einzubinden. Das geschieht zur Laufzeit ueber
	 * {@link #show(ViewDescription)}.
	 *
	 * @return das Composite-View
	 */
	ICompositeView getComposite();

	/**
	 * Layout laden
	 * @param includeCompositeViews Flag, ob auch die Composite-Views beruecksichtigt werden
	 * @return loadLayout Gibt an, ob das Layout geladen wurde, oder defaults verwendet werden müssen
	 */
	boolean loadLayout(boolean includeCompositeViews);
	
	/**
	 * Layout aus Datei laden
	 * @param file Datei, aus der das Layout geladen werden soll
	 * @return loadLayout Gibt an, ob das Layout geladen wurde, oder defaults verwendet werden müssen
	 * @throws IOException Wenn es Probleme beim Laden der Layout Datei gab
	 */
	boolean loadLayout(File file) throws IOException;
	
	/**
	 * Liefert das LayeredPane Objekt zurueck in dem sich die Dockables befinden
	 * @return JLayeredPane
	 */
	JLayeredPane getLayeredPane();
	
	/**
	 * Speichert das aktuelle Dockinglayout in eine Datei
	 * @param file Datei, in welche das Layout gespeichert werden soll
	 * @throws IOException Wenn es ein Problem beim Speichern der Datei gab
	 */
	void saveLayout(File file) throws IOException;

	/**
	 * Liefert einen DockableViewManager
	 * @return DockableViewManager
	 */
	DockableViewManager getDockableViewManager();

	/**
	 * Liefert einen DockingManager
	 * @return DockingManager
	 */
	DockingManager getDockingManager();
	
	/**
	 * Setzt das Layout zurueck.
	 * @param includeCompositeViews Flag, ob auch die Composite-Views beruecksichtigt werden
	 */
	void resetLayout(boolean includeCompositeViews);
	
	/**
	 * Liefert die Liste aller Views dieser Perspektive.
	 * @param filter Filter, auf den die Views geprueft werden
	 */
	Views collectViews(IViewFilter filter);
	
	/**
	 * Liefert die Viewfactory
	 * @return Viewfactory
	 */
	IViewFactory getViewFactory();
	
	/**
	 * Ermittelt, ob das View aktiviert ist.
	 * @param view Abzufragende View
	 * @return Flag, ob das View aktiviert ist
	 */
	boolean isViewActivated(IView view);

	/**
	 * Setzt das Aktivierungsflag des Views
	 * @param view View
	 * @param activated true, wenn die View aktiviert ist
	 */
	void setViewActivated(IView view, boolean activated);
	
	/**
	 * Updatet das Laf des ComponentTree's
	 */
	void updateComponentTreeUI();
	
	/**
	 * Returns the icon of this perspective
	 * @return icon
	 */
	String getIcon();
	
	/**
	 * Method to check whether the view with the view name is registered or not
	 * 
	 * @return true if view is registered false if not registered
	 */
	boolean isRegistered(String viewName);
	
	/**
	 * Liefert das view auf der Nordseite des Arbeitsbereiches.
	 * @return Nordseite des Arbeitsbereiches.
	 */
	ICompositeView getNorth();
	
	/**
	 * Liefert das view auf der Suedseite des Arbeitsbereiches.
	 * @return Suedseite des Arbeitsbereiches.
	 */
	ICompositeView getSouth();

	/**
	 * Liefert alle Composite-Views, bei denen PersistLayout aktiv ist.
	 */
	Views getCompositeViewsWithPersistLayout();

	/**
	 * Returns the node that configures the menubar.
	 */
	CfgNode getMenubarNode();

	/**
	 * Returns the node that configures the menu with the specified name.
	 * @param name the name of the menu.
	 */
	CfgNode getMenuNode(String name);

	/**
	 * Liefert einen Komparator fuer eine Perspektive
	 */
	Comparator PERSPECTIVE_NAME_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			return ((IPerspective) o1).getPerspectiveName().compareTo(((IPerspective) o2).getPerspectiveName());
		}
	};
}
