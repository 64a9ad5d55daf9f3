/*
 * Handle for a started piped download: stop it, wait for it, or fetch the resulting file.
 */
package com.valrotra.client.fileserver;

import com.valrotra.datamodel.TransferableFile;

public interface IPipedDownload {

    void setStopped();

    TransferableFile getFile() throws Throwable;

    void joinWithDownload() throws InterruptedException;

}
