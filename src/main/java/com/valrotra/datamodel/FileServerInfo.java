/*
 * Holds an internal file-server URL and an external one under field names that differ from the
 * accessor names (fileServerInternalUrl behind getInternalServerURL, fileServerUrl behind
 * getServletURL). The class carries Gson's IDENTITY naming policy through an annotation. Equality
 * and hashing use both URLs, with null handled on each side.
 */
package com.valrotra.datamodel;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class FileServerInfo implements Serializable {
    private static final long serialVersionUID = 4347563939125462771L;
    private final static Logger log = LoggerFactory.getLogger(FileServerInfo.class);
    /**
     * Read and written through getInternalServerURL and setInternalServerURL.
     */
    private String fileServerInternalUrl;
    /**
     * Read and written through getServletURL and setServletURL.
     */
    private String fileServerUrl;

    public String getInternalServerURL() {
        return fileServerInternalUrl;
    }

    public void setInternalServerURL(String internalServerURL) {
        this.fileServerInternalUrl = internalServerURL;
    }

    public String getServletURL() {
        return fileServerUrl;
    }

    public void setServletURL(String servletURL) {
        this.fileServerUrl = servletURL;
    }

    public FileServerInfo() {
    }

    public FileServerInfo(String internalServerURL, String servletURL) {
        this.fileServerInternalUrl = internalServerURL;
        this.fileServerUrl = servletURL;
    }


    @Override public String toString()
    {
        return "FileServer external URL=" + fileServerUrl + " internal URL=" + getInternalServerURL();
    }

    @Override public boolean equals(Object o)
    {
        if(this == o)
            return true;
        // Uses exact class comparison, so an instance of a subclass is never equal to a plain
        // FileServerInfo.
        if(o == null || getClass() != o.getClass())
            return false;

        FileServerInfo info = (FileServerInfo) o;

        if(!Objects.equals(fileServerInternalUrl, info.fileServerInternalUrl))
            return false;
        return Objects.equals(fileServerUrl, info.fileServerUrl);
    }

    @Override public int hashCode()
    {
        // A null URL contributes 0; equal objects give equal results because the same two fields
        // are used as in equals.
        int result = fileServerInternalUrl != null ? fileServerInternalUrl.hashCode() : 0;
        result = 31 * result + (fileServerUrl != null ? fileServerUrl.hashCode() : 0);
        return result;
    }
}
