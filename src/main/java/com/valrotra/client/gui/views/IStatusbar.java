/*
 * Declares a status bar view that also listens for status updates. It can be activated and
 * deactivated, shows JIDE alerts and reports its current status information.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.IStatusListener;
import com.valrotra.client.kernel.StatusInformation;
import com.jidesoft.alert.Alert;

/**
 * Defines a statusbar view.
 * 
 */
public interface IStatusbar extends IView, IStatusListener
{
	public static final String ALERT_ELEMENT = "alert";

	/**
	 * Shared description built from the "statusbar" name and the IView.ANY marker.
	 */
	public static final ViewDescription ANY = new ViewDescription("statusbar", IView.ANY);

	public void activate();

	public void deactivate();

	public void show(Alert alert);

	public StatusInformation getCurrentStatusInformation();
}
