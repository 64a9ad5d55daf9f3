/*
 * Displays a client session parameter, chosen by the "key" attribute, as the text of a
 * left-aligned JLabel and keeps it current. configure stores the key and the texts for a missing
 * or null parameter, queues a refresh, listens to the client for session data changes, writes the
 * "default" attribute into the session when given, sets the tooltip and adds a mouse handler.
 * dismiss reverses the listener and mouse registrations. A left click runs the on-click commands
 * and a right click opens the context menu.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.client.webservice.IClientSessionDataListener;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Allows for display of session dependent data.
 */
public class SessionParameterField extends AbstractViewField implements IClientSessionDataListener 
{
	/**
	 * Protected, so subclasses can reach the label that the refresh writes to.
	 */
	protected JLabel label;
	private String key;
	private String absentValue;
	private String nullValue;
	
	@Override
	public JComponent getComponent() 
	{
		return this.label;
	}

    private MouseAdapter mouseAdapter = new MouseAdapter()
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only BUTTON1 (run on-click commands) and BUTTON3 (context menu) are handled.
            if (e.getButton() == MouseEvent.BUTTON1)
            {
                executeOnClickCommands();
            }
            if (e.getButton() == MouseEvent.BUTTON3)
            {
                showContextMenu(e);
            }
        }
    };

	@Override
    protected void createComponent(IView parent, CfgNode node) throws CfgException 
    {
	    // The label starts with the "default" attribute or an empty string as its text.
	    label = ComponentFactory.LABEL.create(parent, parent.getManager().loadLocal(node), 
                node.getAttribute("default", ""), null, SwingConstants.LEFT);
		label.setIcon(getIcon(parent, node, label.getFont()));
	}

	@Override
    public void configure(IView parent, CfgNode node) throws CfgException 
    {
        super.configure(parent, node);
		
		// Must be set before update queues its refresh and before change notifications arrive,
		// because both read it.
		key = node.getAttribute("key");
	    // Without the attributes, both texts become the translation of an empty string.
	    absentValue = Translations.get(node.getAttribute("notSet", "")); 
	    nullValue = Translations.get(node.getAttribute("null", ""));
		
		update();
		ServerApi.getClient().addChangeListener(this);
		// The session is written only if "default" exists.
		if(node.hasAttribute("default")) 
		{
			Application.instance().getClientSessionData().setSessionParameter(key, node.getAttribute("default"));
		}
		ComponentFactory.setToolTip(this.getDescription(), getComponent());
		getComponent().addMouseListener(mouseAdapter);
	}

	@Override
    public void dismiss() 
    {
        // Removes the same adapter and listener that configure added.
        getComponent().removeMouseListener(mouseAdapter);
		ServerApi.getClient().removeChangeListener(this);
        super.dismiss();
	}
	
	private void update() 
	{
		
		// The label is updated inside a Runnable passed to SwingThreadRunner.invokeLater, so
		// session data is read when it runs.
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				IClientSessionData clientSessionData = ServerApi.getClient().getClientSessionData();
				// Three cases: key absent shows absentValue, key mapped to null shows nullValue,
				// otherwise value.toString().
				if(!clientSessionData.hasSessionParameter(key)) 
				{
					label.setText(absentValue);
				} 
				else 
				{
					Object value = clientSessionData.getSessionParameter(key, null);
					label.setText(value == null ? nullValue : value.toString());
				}
			}
		});
	}

	public void sessionDataChanged(Collection<String> keys) 
	{
		// Only a change set containing this key triggers a refresh.
		if(keys.contains(key)) 
		{			
			update();
		}
	}

}
