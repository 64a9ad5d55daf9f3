package com.valrotra.client.chooserview;

import com.valrotra.client.gui.views.IView;

/**
 * The Interface ICommandChooserView is an extension of {@link ICommandChooser}
 * that displays a command chooser in a {@link IView}.
 */
public interface ICommandChooserView extends IView, ICommandChooser 
{}
