package com.valrotra.client.fileserver;

import java.io.OutputStream;

/**
 * Handle on one running upload; write all content, then finish the handshake before reading the
 * checksum.
 */
public interface IFileServerUpload {

    /**
     * returns OutputStream to upload file content to
     */
    OutputStream getOutputStream();

    /**
     * close/finish server connection
      */
    void finishUploadHttpHandshake();

    /**
     * get checksum which the server has created for the uploaded file
     *
     * @return MD5 checksum
     */
    String getChecksum();


}
