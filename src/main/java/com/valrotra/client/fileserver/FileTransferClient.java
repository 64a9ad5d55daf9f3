/*
 * Moves file content between this client and an HTTP file server, and creates local temp files and
 * directories. Upload, download, test and remove calls each get a connection from getClient, which
 * picks the servlet or internal server URL by the proxy flag and falls back to the default URL.
 * transferData then copies bytes in chunks, reports to the shared progress listener and stops when
 * that listener says the transfer was aborted. An upload must write all its data before
 * finishUploadHttpHandshake. A download must be closed before its checksum is compared with the
 * one expected in the TransferableFile.
 */
package com.valrotra.client.fileserver;

import com.veltaren.client.fileserver.FileServerDownload;
import com.veltaren.client.fileserver.FileServerUpload;
import com.veltaren.client.fileserver.IConnectionClient;
import com.veltaren.client.fileserver.ServletClient;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.DefaultURLConnectionFactory;
import com.valrotra.client.webservice.IURLConnectionFactory;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.Profile;
import com.valrotra.tools.translator.Translations;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferClient {

    private static final Logger log = LoggerFactory.getLogger(FileTransferClient.class);

    /**
     * Fallback URL used by getClient when no FileServerInfo is given or the URL it picks is null
     * or blank; it is also shown in debug logs.
     */
    private final String defaultFileServerURL;
    /**
     * When true, getClient addresses the servlet URL and tells ServletClient to prepare a proxy;
     * when false it uses the internal server URL.
     */
    private final boolean prepareProxy;
    /**
     * Package-visible and may be null; every transfer checks for null before it reports a start,
     * progress, a finish or an abort.
     */
    ITransferProgressListener progressListener;
    /**
     * Server given to uploads and pipe connections whose TransferableFile has none; testConnection
     * always targets it, and removeFile falls back to it.
     */
    private final FileServerInfo defaultFileServer;
    /**
     * Not final because the four-argument constructor replaces the default factory after
     * delegating.
     */
    private IURLConnectionFactory connectionFactory;

    /**
     *
     * @param defaultUploadFileServer - when uploads are started this is the target
     */
    public FileTransferClient(String fileServerURL, boolean useExternalURL, FileServerInfo defaultUploadFileServer) {
        this.defaultFileServer = defaultUploadFileServer;
        this.defaultFileServerURL = fileServerURL;

        this.prepareProxy = useExternalURL;
        this.connectionFactory = new DefaultURLConnectionFactory();
    }

    public FileTransferClient(String fileServerURL, boolean useExternalURL, FileServerInfo defaultUploadFileServer,
            IURLConnectionFactory customizer) {
        // Delegates first so all other fields are set, then replaces the default factory with the
        // given one.
        this(fileServerURL, useExternalURL, defaultUploadFileServer);
        this.connectionFactory = customizer;
    }

    /**
     * upload a file to the server
     *
     * @param inputFile
     * @return fileInfo with the checksum set
     * @throws Exception
     */
    public TransferableFile upload(TransferableFile fileInfo, File inputFile) throws Exception {
        log.info("upload file {} (original name {})", inputFile.getCanonicalPath(), fileInfo.getFileName());
        // Size and modification time come from the file itself; prepareUpload also writes the size
        // into fileInfo and assigns the default server if none is set.
        IFileServerUpload uploadI = prepareUpload(fileInfo, inputFile.length(), inputFile.lastModified());

        FileInputStream inputStream = new FileInputStream(inputFile);

        // Copies at most inputFile.length() bytes as measured before the transfer; if the file is
        // shorter by then, the loop stops at end of stream.
        transferData(inputStream, uploadI.getOutputStream(), progressListener, inputFile.length());

        // The handshake comes after the full write so that the server's checksum exists when
        // getChecksum is read below.
        uploadI.finishUploadHttpHandshake();
        inputStream.close();

        fileInfo.setChecksum(uploadI.getChecksum());
        log.info("upload file {} (original name {}) finished.", inputFile.getCanonicalPath(), fileInfo.getFileName());
        return fileInfo;
    }

    /**
     * upload a stream to the server
     *
     * @param inputStream
     * @return fileInfo with the checksum set
     * @throws Exception
     */
    public TransferableFile upload(TransferableFile fileInfo, InputStream inputStream, long size) throws Exception {
        log.info("upload from stream (original name: {})", fileInfo.getFileName());

        // The current time is sent as the modification time.
        IFileServerUpload uploadI = prepareUpload(fileInfo, size, System.currentTimeMillis());

        // size bounds how many bytes are read; the caller keeps ownership of inputStream, which is
        // not closed here.
        transferData(inputStream, uploadI.getOutputStream(), progressListener, size);

        uploadI.finishUploadHttpHandshake();

        fileInfo.setChecksum(uploadI.getChecksum());

        log.info("upload from stream (original name: {}) finished.", fileInfo.getFileName());
        return fileInfo;
    }

    /**
     * Download file into output file
     *
     * @param fileInfo metadata of file to download
     * @param destination
     * @throws AdapterException
     */
    public void download(TransferableFile fileInfo, File destination) throws AdapterException {
        log.info("download file {} to file {})", fileInfo.getFileName(), destination.getAbsolutePath());
        // prepareDownload reports transferStarted and opens a GET on the file's own server, naming
        // the file by its secret.
        IFileServerDownload download = prepareDownload(fileInfo);

        try {
            // Writes through a local MD5 digest stream, but the checksum compared below comes from
            // the download object, not from that local digest.
            saveStreamToFile(download.getInputStream(), destination, getProgressListener(), fileInfo.getFileSize());

            // The download is closed first and getChecksum is read only afterwards.
            download.close();

            String checksum = download.getChecksum();

            // A mismatch deletes the partial file and throws; the catch below closes again, tries
            // the delete again and rethrows the same exception.
            if (!checksum.equals(fileInfo.getChecksum())) {
                if (log.isDebugEnabled()) {
                    log.warn("checksum isnt identical at file {}(serverside:{}, clientside:{})", fileInfo.getFileName(),
                            fileInfo.getChecksum(), checksum);
                }
                destination.delete();
                throw new AdapterException("Checksum invalid");
            } else {

                if (log.isDebugEnabled()) {
                    log.debug("checksum is identical at file {} on client and server (chksum:{})",
                            fileInfo.getFileName(), checksum);
                }
            }
            log.info("download to file (original name: {}) finished", destination.getAbsolutePath());
        } catch (Exception e) {
            // Any failure, including the checksum mismatch above, closes the download and removes
            // the destination; if deleting fails now, the file is marked for deletion when the JVM
            // exits.
            download.close();

            if (!destination.delete()) {
                destination.deleteOnExit();
            }

            // AdapterException passes through unchanged; any other exception, such as the
            // IOException from a user abort, is wrapped in an unchecked RuntimeException.
            if (e instanceof AdapterException) {
                throw (AdapterException) e;
            } else {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Public so that callers can read the stream themselves; the caller then owns the returned
     * download and must close it.
     */
    public IFileServerDownload prepareDownload(TransferableFile fileInfo) throws AdapterException {
        if (progressListener != null) {
            progressListener.transferStarted(fileInfo.getFileName(), fileInfo.getFileSize());
        }

        long time = System.currentTimeMillis();
        String[] requestURL = new String[1];
        requestURL[0] = fileInfo.getFileSecret();

        // Uses the file's own server entry; if that is null, getClient uses defaultFileServerURL,
        // not defaultFileServer.
        IConnectionClient connector = getClient(fileInfo.getFileServer(), "GET", "/GetFile?", requestURL);
        try {
            return new FileServerDownload(connector, fileInfo, progressListener, time);
        } catch (Exception e) {
            // Appends the servlet URL in parentheses to the message so the server that failed
            // shows up in the error.
            throw AdapterException.createSerializableExceptionWrapper(
                    e.getMessage() + " (" + connector.getServletURL() + ")", e);
        }
    }

    /**
     * Download file into output stream. The stream wont be closed
     *
     * @param fileInfo metadata of file to download
     * @throws IOException
     * @throws AdapterException
     */
    public void download(TransferableFile fileInfo, OutputStream destination) throws IOException, AdapterException {
        log.info("download {} to stream.", fileInfo.getFileName());

        // Same flow as the file variant, but a checksum mismatch deletes nothing and leaves the
        // written data in destination, and exceptions are not wrapped.
        IFileServerDownload download = prepareDownload(fileInfo);

        transferData(download.getInputStream(), destination, getProgressListener(), fileInfo.getFileSize());

        download.close();

        String newChecksum = download.getChecksum();

        if (!newChecksum.equals(fileInfo.getChecksum())) {
            if (log.isDebugEnabled()) {
                log.warn("checksum isnt identical at file {}(serverside:{}, clientside:{})", fileInfo.getFileName(),
                        fileInfo.getChecksum(), newChecksum);
            }
            throw new AdapterException("Checksum invalid");
        } else {

            if (log.isDebugEnabled()) {
                log.debug("checksum is identical at file {} on client and server (chksum:{})", fileInfo.getFileName(),
                        newChecksum);
            }
        }
        log.info("download {} to stream finished.", fileInfo.getFileName());
    }


    /**
     * Sends a two-byte body and expects the server to answer with exactly OK; any exception,
     * including a failed request status, is wrapped as an availability error that names the
     * servlet URL.
     */
    public boolean testConnection() throws AdapterException {
        if (log.isDebugEnabled()) {
            log.debug("test connection to:{}", defaultFileServerURL);
        }
        String[] requestURL = new String[1];
        requestURL[0] = "test";

        IConnectionClient connector = getClient(defaultFileServer, "GET", "/test?", requestURL);
        try {
            // The declared length 2 matches the two UTF-8 bytes of OK written next.
            OutputStream output = connector.getOutputStream(2L);
            output.write("OK".getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads at most two bytes, so a reply of OKAY is cut to OK and returns true, while a
            // one-byte reply returns false.
            transferData(connector.getInputStream(), out, progressListener, 2);

            connector.close();
            // As in the other requests, the success flag is checked only after close; the
            // exception thrown here is caught below and wrapped like any other failure.
            if (!connector.isRequestSuccessful()) {
                throw new AdapterException("Transfer failed.");
            }

            String s = out.toString(StandardCharsets.UTF_8);
            return s.equals("OK");
        } catch (Exception e) {
            throw AdapterException.createSerializableExceptionWrapper(
                    "File Server is not available on '" + connector.getServletURL() + "':" + e.getMessage(), e);

        }

    }

    /**
     * Asks the server to delete the file named by its secret, using the same two-byte OK exchange
     * as testConnection; false means the reply was something other than OK.
     */
    public boolean removeFile(TransferableFile fileInfo) throws AdapterException {
        if (log.isDebugEnabled()) {
            log.debug("remove file from {}", defaultFileServerURL);
        }
        String[] requestURL = new String[1];
        requestURL[0] = fileInfo.getFileSecret();

        // Targets the file's own server entry, or the default upload server when none is set.
        FileServerInfo fileServer = fileInfo.getFileServer() != null ? fileInfo.getFileServer() : defaultFileServer;
        IConnectionClient connector = getClient(fileServer, "GET", "/RemoveFile?", requestURL);
        try {
            OutputStream output = connector.getOutputStream(2L);
            output.write("OK".getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transferData(connector.getInputStream(), out, progressListener, 2);

            connector.close();
            if (!connector.isRequestSuccessful()) {
                throw new AdapterException("Remove failed.");
            }

            String s = out.toString(StandardCharsets.UTF_8);
            return s.equals("OK");
        } catch (Exception e) {
            throw AdapterException.createSerializableExceptionWrapper(
                    "File Server is not available on '" + connector.getServletURL() + "':" + e.getMessage(), e);

        }
    }

    /**
     * Creates the parent directories, replaces any existing file and writes through a 20000-byte
     * buffer and an MD5 digest stream; the digest is only logged at debug level.
     */
    void saveStreamToFile(InputStream inputStream, File destination, ITransferProgressListener progressListener,
            long fileSize) throws IOException, AdapterException {
        File parent = destination.getParentFile();
        // createDirectory throws IllegalArgumentException when the destination has no parent, as
        // with a bare relative name such as new File("x").
        createDirectory(parent);

        // remove an existing file at the destination first
        if (destination.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Remove existing file {}", destination.getPath());
            }
            // A file that cannot be removed stops the method before any byte is read from
            // inputStream.
            if (!destination.delete()) {
                throw new AdapterException("Unable to remove existing output file " + destination.getAbsolutePath());
            }
        }
        try (FileOutputStream outputStream = new FileOutputStream(destination)) {
            BufferedOutputStream outputBuf = new BufferedOutputStream(outputStream, 20000);


            MessageDigest digester;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw AdapterException.createSerializableExceptionWrapper(
                        "Unable to create checksum from stream:" + e.getMessage(), e);
            }
            DigestOutputStream out = new DigestOutputStream(outputBuf, digester);

            // Closing out first closes the digest and buffer chain and flushes the buffer into the
            // file; try-with-resources then closes the file stream again.
            transferData(inputStream, out, progressListener, fileSize);

            out.close();
            // digest() resets the digester, so this value can be read only once.
            log.debug("Checksum was:{}", FileServerUpload.createDigestString(out.getMessageDigest().digest()));

        }
    }

    /**
     * streams everything from in to out
     *
     * @param in if null, nothing happens
     * @param out if null, IllegalArgumentexception
     * @throws IOException
     */
    public static void transferData(InputStream in, OutputStream out, ITransferProgressListener progressListener, long bytesToTransfer) throws IOException {
        // Copies at most bytesToTransfer bytes and stops early at end of stream; a zero or
        // negative count copies nothing but still flushes out and reports transferFinished(0).
        if (out == null) {
            throw new IllegalArgumentException("Output Stream is null.");
        }
        // A null input returns before flushing, so the listener gets no transferFinished call.
        if (in == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Data Transfer started");

        }
        long startTime = System.currentTimeMillis();

        long transferred = 0;
        // Chunks are 100000 bytes, or 1000000 once more than 100 MiB (104857600 bytes) is
        // expected; progress is reported about once per chunk.
        int chunkSize = 100000;
        if (bytesToTransfer > (100 * 1024 * 1024)) {
            chunkSize = 1000000;
        }
        Profile.log.info("Transfer data bytes:{} chunkSize:{}", bytesToTransfer, chunkSize);
        byte[] buf = new byte[chunkSize];
        long transferredSinceLastProgressMessage = 0;
        int read = 0;
        while (read != -1 && bytesToTransfer > 0) {
            // The last partial chunk limits the read to what remains; for example, 250000 bytes at
            // 100000 per chunk reads 100000, then 100000, then at most 50000.
            if (bytesToTransfer >= chunkSize) {
                read = in.read(buf);
            } else {
                read = in.read(buf, 0, (int) bytesToTransfer);
            }

            // if download is canceled by user ignore data and close stream
            if (progressListener != null && progressListener.isAborted()) {
                try {
                    in.close();
                    out.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                throw new IOException(Translations.get("filetransfer.aborted.by.user"));
            }
            // A read of 0 or -1 changes neither counter, and -1 ends the loop.
            if (read > 0) {
                out.write(buf, 0, read);
                transferred += read;
                bytesToTransfer -= read;
            }
            if (progressListener != null) {
                // Progress adds up across short reads and is reported once it reaches chunkSize;
                // for example, reads of 60000 and then 50000 at chunkSize 100000 give one report
                // with the running total.
                transferredSinceLastProgressMessage += read;
                if (transferredSinceLastProgressMessage >= chunkSize) {
                    progressListener.dataTransferred(transferred);
                    transferredSinceLastProgressMessage = 0;
                }
            }

        }
        // Flushes but does not close out; the callers own both streams.
        out.flush();
        long endTime = System.currentTimeMillis();
        Profile.log.info("Data Transfer of {} bytes finished in {}ms", transferred, (endTime - startTime));
        if (progressListener != null) {
            // Reports the actual byte count, which is smaller than requested if the stream ended
            // early.
            progressListener.transferFinished(transferred);
        }
    }

    public static synchronized File createUniqueTempFile(String fileTransferTempDir, String hostname, String clientID,
            String fileName) throws IOException {
        // Rejects names with either separator so the file stays inside clientID/hostname under the
        // temp root; all three temp helpers lock the same class monitor, so the exists check and
        // the creation cannot interleave between them.
        if (fileName.contains("\\") || fileName.contains("/")) {
            throw new IllegalArgumentException("File name should not contain \\ or /");
        }
        File tempDir = new File(fileTransferTempDir + File.separator + clientID + File.separator + hostname);
        tempDir.mkdirs();
        File newFile;
        do {
            // The name is the time in milliseconds, a dash, then the given name; the loop retries
            // until the clock gives a name not yet on disk.
            String newFileName = System.currentTimeMillis() + "-" + fileName;
            newFile = new File(tempDir, newFileName);
            if (log.isDebugEnabled()) {
                log.debug("temp file is {}{}{}", tempDir, File.separator, newFileName);
            }
        } while (newFile.exists());

        try {
            newFile.createNewFile();
        } catch (IOException e) {
            // Logs the full path before rethrowing so the failing location appears in the log.
            log.error("File name: {}", newFile.getAbsolutePath());
            throw e;
        }

        return newFile;
    }

    /**
     * Same directory layout as createUniqueTempFile, but the new directory's name is only the
     * millisecond time.
     */
    public static synchronized File createUniqueTempDir(String fileTransferTempDir, String hostname, String clientID) {

        File tempDir = new File(fileTransferTempDir + File.separator + clientID + File.separator + hostname);
        tempDir.mkdirs();
        File newFile;
        do {
            String newFileName = Long.toString(System.currentTimeMillis());
            newFile = new File(tempDir, newFileName);

        } while (newFile.exists());

        newFile.mkdir();

        return newFile;
    }

    /**
     * Names the directory as prefix plus a time formatted as yyyy-MM-dd-HH-mm-ss-SSS; unlike the
     * other overload it uses mkdir, so fileTransferTempDir must already exist.
     */
    public static synchronized File createUniqueTempDir(File fileTransferTempDir, String prefix) {

        File newFile;
        do {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
            String dateString = format.format(new Date(System.currentTimeMillis()));
            newFile = new File(fileTransferTempDir, prefix + dateString);

        } while (newFile.exists());

        newFile.mkdir();

        return newFile;
    }

    /**
     * Picks the servlet URL when prepareProxy is set and the internal URL otherwise, and falls
     * back to defaultFileServerURL when no server info is given or the chosen URL is null or
     * blank; the internal URL is passed on separately and is empty when no info is given.
     */
    IConnectionClient getClient(FileServerInfo fileServerInfo, final String request, final String path,
            String[] requestStrings) {

        String url = defaultFileServerURL;
        String internalFileServerURL = "";

        if (fileServerInfo != null) {
            url = prepareProxy ? fileServerInfo.getServletURL() : fileServerInfo.getInternalServerURL();
            internalFileServerURL = fileServerInfo.getInternalServerURL();
        }

        if (url == null || url.trim().isEmpty()) {
            url = defaultFileServerURL;
        }

        return new ServletClient(url, request, path, requestStrings, this.prepareProxy, null, internalFileServerURL,
                connectionFactory);
    }

    /**
     * Returns true if dir already is a directory or was created; a null dir throws
     * IllegalArgumentException and an existing non-directory throws IllegalStateException.
     */
    public static boolean createDirectory(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("target dir is 'null'");
        } else if (dir.exists() && !dir.isDirectory()) {
            throw new IllegalStateException("Path " + dir.getAbsolutePath() + " is not a directory.");
        }

        if (!dir.exists()) {
            // os.name is lowercased with Locale.ENGLISH so the check does not depend on the
            // default locale; on Windows a failed mkdirs just returns false.
            if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
                return dir.mkdirs();
            } else {
                if (dir.mkdirs()) {
                    try {
                        // On other systems a new directory is opened to all users with chmod
                        // uga+rwx, and false is returned if that command cannot be started.
                        Runtime.getRuntime().exec(new String[] {"chmod", "uga+rwx", dir.getAbsolutePath()});
                        return true;
                    } catch(IOException e) {
                        log.error("Set directory access permissions failed.{}",e.getMessage(), e);
                        return false;
                    }
                } else {
                    // A failed mkdirs on these systems throws an unchecked exception with the
                    // canonical path, or only the name if resolving that path fails.
                    try {
                        throw new RuntimeException("Directory " + dir.getCanonicalPath() + " can not be created!");
                    } catch (IOException e) {
                        throw new RuntimeException("Directory " + dir.getName() + " can not be created!");
                    }
                }
            }
        } else if (!dir.isDirectory()) {
            throw new RuntimeException("Path " + dir.getAbsolutePath() + " exists but is not a directory.");
        }
        return true;

    }

    /**
     * One listener is shared by every transfer of this client, so transfers running at the same
     * time report to the same listener.
     */
    public void setProgressListener(ITransferProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    ITransferProgressListener getProgressListener() {
        return this.progressListener;
    }

    /**
     * Records the size in fileInfo, reports transferStarted and opens a POST to PutFile with the
     * file name and the modification time in milliseconds; the caller must write size bytes to the
     * returned stream and then call finishUploadHttpHandshake.
     */
    public IFileServerUpload prepareUpload(TransferableFile fileInfo, long size, long lastModified) {
        log.info("upload {} bytes from stream (original name: {})", size, fileInfo.getFileName());
        fileInfo.setFileSize(size);

        if (progressListener != null) {
            progressListener.transferStarted(fileInfo.getFileName(), fileInfo.getFileSize());
        }

        IConnectionClient connection;

        String date = Long.toString(lastModified);

        String fileName = fileInfo.getFileName();

        // transferStarted has already been reported when a missing file name throws here.
        if (fileName == null) {
            throw new IllegalArgumentException("filename not set!");
        }

        String[] requestURL = new String[2];
        requestURL[0] = fileName;
        requestURL[1] = date;

        // The default server is stored in fileInfo itself, so the caller's object keeps it for a
        // later download or removal.
        if (fileInfo.getFileServer() == null) {
            fileInfo.setFileServer(this.defaultFileServer);
        }
        connection = getClient(fileInfo.getFileServer(), "POST", "/PutFile?", requestURL);
        try {
            return new FileServerUpload(connection, size, fileInfo);
        } catch (Exception e) {
            // Logs the failure and rethrows the same exception; only unchecked exceptions can
            // reach this point, since the method declares none.
            log.error("Could connect to fileserver {} ({}) {}", connection.getServletURL(), defaultFileServer,
                    e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Opens a POST to ConnectPipe with the file name, pipe name and size; unlike prepareUpload, it
     * neither sets the file size nor notifies the listener.
     */
    public IFileServerUpload connectToPipe(TransferableFile fileInfo, String pipeName, long size) {

        String[] requestURL = new String[3];
        requestURL[0] = fileInfo.getFileName();
        requestURL[1] = pipeName;
        requestURL[2] = Long.toString(size);

        if (fileInfo.getFileServer() == null) {
            fileInfo.setFileServer(this.defaultFileServer);
        }
        IConnectionClient connector = getClient(fileInfo.getFileServer(), "POST", "/ConnectPipe?", requestURL);
        return new FileServerUpload(connector, size, fileInfo);

    }

    /**
     * The PipedDownload starts at once; callers use the returned handle to stop it, wait for it or
     * get its file.
     */
    public IPipedDownload openDownloadPipe(final File fileOrDirectory, final String pipeID, boolean removeTempFile, FileServerInfo fileServer) {
        PipedDownload download = new PipedDownload(fileOrDirectory, pipeID, this, removeTempFile, fileServer);
        download.start();
        return download;
    }

}
