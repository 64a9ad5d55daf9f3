/*
 * Shows one client session parameter, picked by the "key" attribute, as the text of a JButton and
 * refreshes it when that parameter changes. configure reads the key and the texts for the absent
 * and null cases, queues a first refresh, registers with the client as a session data listener,
 * optionally writes the "default" attribute into the session, and attaches the mouse handler.
 * dismiss removes the mouse handler and the listener registration again. Left clicks run the
 * on-click commands and right clicks open the context menu.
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

import javax.swing.JButton;
import javax.swing.JComponent;

class SessionParameterButton extends AbstractViewField implements IClientSessionDataListener 
{
	private JButton button;
	private String key;
	private String absentValue;
	private String nullValue;
	
	@Override
	public JComponent getComponent() 
	{
		return this.button;
	}

    /**
     * Left click (BUTTON1) runs the on-click commands and right click (BUTTON3) shows the context
     * menu; other buttons do nothing.
     */
    private MouseAdapter mouseAdapter = new MouseAdapter()
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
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
		// The "default" attribute, or an empty string, is only the starting text until the queued
		// update replaces it.
		button = ComponentFactory.BUTTON.create(parent, parent.getManager().loadLocal(node), 
		        node.getAttribute("default", ""), null);
		
		button.setIcon(getIcon(parent, node, button.getFont()));
	}

	@Override
    public void configure(IView parent, CfgNode node) throws CfgException 
    {
        super.configure(parent, node);
		
		// key has to be set before update and the listener registration, since the refresh and
		// sessionDataChanged both look it up.
		key = node.getAttribute("key");
	    // When the attributes are missing, both fallback texts are the translation of an empty
	    // string.
	    absentValue = Translations.get(node.getAttribute("notSet", "")); 
	    nullValue = Translations.get(node.getAttribute("null", ""));
		
		update();
		ServerApi.getClient().addChangeListener(this);
		// The session parameter is written only when "default" is present, with that attribute's
		// string value.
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
        // Undoes exactly the two registrations made in configure.
        getComponent().removeMouseListener(mouseAdapter);
		ServerApi.getClient().removeChangeListener(this);
        super.dismiss();
	}
	
	private void update() 
	{
		
		// The text change is wrapped in a Runnable for SwingThreadRunner.invokeLater, and the
		// session data is read when the Runnable runs rather than when update is called.
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				IClientSessionData clientSessionData = ServerApi.getClient().getClientSessionData();
				// A missing key shows absentValue, a present key with a null value shows
				// nullValue, and otherwise the value's toString() is shown.
				if(!clientSessionData.hasSessionParameter(key)) 
				{
					button.setText(absentValue);
				} 
				else 
				{
					Object value = clientSessionData.getSessionParameter(key, null);
					button.setText(value == null ? nullValue : value.toString());
				}
			}
		});
	}

	public void sessionDataChanged(Collection<String> keys) 
	{
		// Changes to other keys are ignored.
		if(keys.contains(key)) 
		{			
			update();
		}
	}

}
