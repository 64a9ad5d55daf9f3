/*
 * Shows an XHTML document in a borderless scroll pane inside a view, loading it when setContent is
 * called and passing clicked links on to the "OpenExternalURL" command. The configure method must
 * run before setContent, because it creates the panel and scroll pane that setContent swaps in and
 * out. The renderer's own mouse tracking listeners are replaced by a single link listener.
 */
package com.valrotra.client.xhtmlview;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.FSMouseListener;
import org.xhtmlrenderer.swing.LinkListener;

public class XHtmlView extends AbstractSimpleView implements IXHtmlView {
	private static Logger log = Logger.getLogger(XHtmlView.class);
	public static final String XHHTMLVIEW = "xhtmlview";

	XHTMLPanel panel;
	FSScrollPane pane;

	public XHtmlView(IView parent, String objectID) {
		super(parent, new ViewDescription(XHHTMLVIEW, objectID));
	}

	@Override
	public void configure(CfgNode theConfiguration) throws CfgException {
		super.configure(theConfiguration);
		// The panel and pane stay null until this point, so setContent depends on configure having
		// run first.
		panel = new XHTMLPanel();

		pane = new FSScrollPane(panel);
		ComponentFactory.PANEL.configure(pane, this, getLocal());
		pane.setBorder(BorderFactory.createEmptyBorder());

		getContent().add(pane);

		// This drops every default mouse tracking listener, so the link listener added below is
		// the only one left.
		List<FSMouseListener> mouseTrackingListeners = panel.getMouseTrackingListeners();
		for (FSMouseListener fsMouseListener : mouseTrackingListeners) {
			panel.removeMouseTrackingListener(fsMouseListener);
		}
		panel.addMouseTrackingListener(new LinkListener() {

			public void linkClicked(BasicPanel panel, String uri) {
				Command c = CommandFactory.getInstance().get("OpenExternalURL");

				// relative links are resolved against the current document's location
				if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
					// The old URL stays empty if the current URL cannot become a URI, and then the
					// link is passed on unresolved.
					String oldurl = "";
					try {
						oldurl = panel.getURL().toURI().toString();
					} catch (URISyntaxException e) {
						log.error(e.getMessage(), e);
					}
					if (!oldurl.isEmpty()) {
						try {
							uri = new URL(panel.getURL(), uri).toString();
						} catch (MalformedURLException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
				
				// The link is opened externally through the command and is not loaded into this
				// panel.
				c.getParameter().setParameter("url", uri);
				c.execute();
			}
		});
	}

	@Override
	public void setContent(final String url) throws CommandException {
		try {
			// This waits on the Swing thread while the panel is hidden behind an empty
			// placeholder, and any failure here is only logged.
			SwingThreadRunner.invokeAndWait(new Runnable() {
	
				@Override
				public void run() {
					panel.setVisible(false);
					pane.setViewportView(new JPanel());
				}
			});
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
		// The document loads on the calling thread, outside the Swing runnables.
		panel.setDocument(url);
		// This runs without waiting, putting the loaded panel back in the viewport and then
		// revalidating and repainting the view.
		SwingThreadRunner.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				pane.setViewportView(panel);
				panel.setVisible(true);
				getContent().revalidate();
				getContent().repaint();
			}
		});
	}

}
