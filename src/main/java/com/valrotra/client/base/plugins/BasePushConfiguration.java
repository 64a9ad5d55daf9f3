/*
 * Supplies the push (SSE) connection settings: where to connect and how long a read may block.
 */
package com.valrotra.client.base.plugins;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.sse.DefaultPushCallback;

public class BasePushConfiguration extends DefaultPushCallback
{

    public BasePushConfiguration()
    {
        super();
    }
    
    @Override
	public String getURL()
	{
    	// A configured "push" URL takes precedence over the default of the server root plus
    	// "/sse".
    	String configuredUrl = Application.instance().getUrl("push");
    	if (configuredUrl != null) {
    		return configuredUrl;
    	}
    	
        String serverRoot = ServerApi.getClient().getRootURL();
        return serverRoot + "/sse";
	}
	
	@Override
	public int getReadTimeout()
	{
	    String config = ServerApi.getClient().getClientSessionData().getStringSessionParameter("BASE-push-timeout");
		if(config == null)
		{
			// The default is 120000 (2 × 60 × 1000). A session value is parsed and doubled, so
			// "30000" gives 60000.
			return 2 * 60 * 1000;
		}
		return Integer.parseInt(config) * 2;
	}
}
