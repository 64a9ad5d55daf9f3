/*
 * Declares views that have a search bar, which can be shown, hidden and checked for visibility.
 */
package com.valrotra.client.gui.views;

public interface ISearchableView
{
	boolean isSearchableBarShown();
	void showSearchableBar();
	void hideSearchableBar();
}
