package com.valrotra.client.fileserver;

import java.io.InputStream;

/**
 * Handle on one running download; close it before reading the checksum.
 */
public interface IFileServerDownload {

    /**
     * get stream to download file from
     */
    InputStream getInputStream();

    /**
     * close/finish server connection
     */
    void close();

    /**
     * get checksum of the downloaded data
     */
    String getChecksum();

    /**
     * get file size in bytes
     */
    long getSize();

    /**
     * get file secret
     */
    String getSecret();

    /**
     * get empty or name of uploaded file
     */
    String getFileName();

    /**
     * Internal server URL of this download.
     */
    String getInternalURL();
}
