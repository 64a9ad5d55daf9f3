/*
 * Defines a view that can be told to load and display the document found at a URL.
 */
package com.valrotra.client.xhtmlview;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.webservice.CommandException;

public interface IXHtmlView extends IView {
        /**
         * load given url
         * 
         * @param url
         */
        public void setContent(String url) throws CommandException;
}
