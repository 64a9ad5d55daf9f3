/*
 * Transfer form of FileServerInfo holding an internal server URL and a servlet URL. marshal copies
 * both from the domain object and unmarshal builds a new FileServerInfo from them.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

/**
 * Requests Gson's IDENTITY naming policy, under which JSON member names match the field names
 * exactly, such as internalServerURL.
 */
@GsonNamingPolicy( FieldNamingPolicy.IDENTITY )
public class RFileServerInfo implements IRUnmarshallable{

    private String _t = "FileServerInfo";
    private String internalServerURL;
    private String servletURL;
    
    /**
     * The no-argument constructor lets deserializers create an instance before filling the fields.
     */
    public RFileServerInfo() {    	
    }
    
    public RFileServerInfo(String internalServerURL, String servletURL) {
    	this.internalServerURL = internalServerURL;
    	this.servletURL = servletURL;
    }
    
    /**
     * info must be non-null, since both getters are called on it directly.
     */
    public static RFileServerInfo marshal( FileServerInfo info ) {
    	return new RFileServerInfo( 
    			info.getInternalServerURL(), 
    			info.getServletURL()
    	);
    }

	public String getContentType() { return _t; }
	public void setContentType(String _t) { this._t = _t; }
    
	public String getInternalServerURL() { return internalServerURL; }
	public void setInternalServerURL(String internalServerURL) { this.internalServerURL = internalServerURL; }
    
	public String getServletURL() { return servletURL; }
	public void setServletURL( String servletURL ) { this.servletURL = servletURL; }


	@Override
	public Object unmarshal() {
		return new FileServerInfo(internalServerURL, servletURL);
	}
}
