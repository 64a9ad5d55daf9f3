package com.valrotra.tools;

/**
 * Callback contract used by FileUtils.copyFile, which calls transferStarted, then dataTransferred
 * for intermediate positions only, and transferFinished at the end. isAborted is polled before
 * each block.
 */
public interface ITransferProgressListener {

    /**
     * File transfer has started.
     * 
     * @param sourcename
     *            Name of source file.
     * @param size
     *            Aount of Bytes to transfer.
     */
    public void transferStarted(String sourcename, long size);

    /**
     * Bytes have been tranferred.
     * 
     * @param tranferred
     *            total amount of transferred bytes.
     */
    public void dataTransferred(long tranferred);

    /**
     * File transfer has finished.
     * 
     * @param size
     *            total amount of transferred bytes.
     */
    public void transferFinished(long size);

    /**
     * Probe whether file transfer has been aborted. If this method returns true the file upload will be canceled.
     * 
     * @return true if file upload has been aborted.
     */
    public boolean isAborted();
}
