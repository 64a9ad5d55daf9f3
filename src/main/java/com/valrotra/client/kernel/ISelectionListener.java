package com.valrotra.client.kernel;

/**
 * Ermï¿½glicht es auf Selektionsï¿½nderungen zu reagieren
 */
public interface ISelectionListener {
	public void selectionChanged(EntitySelection e);
}
