package com.valrotra.tools;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of common file related operations.
 */
public class FileUtils {

    /**
     * Block size used when copyFile is called from copyDirectory; copyFile lowers it to the file
     * size for smaller files.
     */
    public final static long DEFAULT_BLOCKSIZE = 10383360;
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Name of the backup folder that getZipDirName places next to the irisbase directory, not
     * inside it.
     */
    private static final String relativeZipDirectory = "backup";

    private FileUtils() {
    }

    /**
     * Returns wheter the supplied File is a directory.
     * 
     * @param file
     *            the file to check.
     * @return <code>true</code> if the file exist and is a directory,
     *         <code>false</code> otherwise.
     */
    public static boolean isDirectory(File file) {
        return (file != null && file.exists() && file.isDirectory());
    }

    /**
     * Returns wheter the supplied File is a file.
     * 
     * @param file
     *            the file to check.
     * @return <code>true</code> if the file exist and is a file,
     *         <code>false</code> otherwise.
     */
    public static boolean isFile(File file) {
        return (file != null && file.exists() && file.isFile());
    }

    /**
     * Returns whether the supplied File is a readable directory.
     * 
     * @param file
     *            the file to check.
     * @return <code>true</code> if the file is a exit readable and directory,
     *         <code>false</code> otherwise.
     */
    public static boolean isReadableDirectory(File file) {
        return isDirectory(file) && file.canRead();
    }

    /**
     * Returns whether the supplied File is a writable directory.
     * 
     * @param file
     *            the file to check.
     * @return <code>true</code> if the file is a exit writable and directory,
     *         <code>false</code> otherwise.
     */
    public static boolean isWritableDirectory(File file) {
        return isDirectory(file) && file.canWrite();
    }

    /**
     * Returns whether the supplied File is a readable file.
     * 
     * @param file
     *            the file to check.
     * @return <code>true</code> if the file is a exit readable and file,
     *         <code>false</code> otherwise.
     */
    public static boolean isReadableFile(File file) {
        return isFile(file) && file.canRead();
    }

    /**
     * Returns whether the supplied File is a writable file.
     * 
     * @param file
     *            the file to check.
     * @return <code>true</code> if the file is a exit writable and file,
     *         <code>false</code> otherwise.
     */
    public static boolean isWritableFile(File file) {
        return isFile(file) && file.canWrite();
    }

    /**
     * Adds the url of the file to the specified ResourceLoader.
     * 
     * @param file
     *            the File which url should be added.
     */
    public static void addToResourceLoader(ResourceLoader resourceLoader, File file) {
        try {
            // The file is turned into a URI first so that spaces and other special characters come
            // out escaped in the URL.
            resourceLoader.appendClassLoader(file.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new CfgRuntimeException(Translations.get("FileUtils.exception.unableToAddToResourceLoader", file.getPath()), e);
        }
    }

    /**
     * Adds all jar-files in the specified directory and its sub directories to the specified ResourceLoader.
     * 
     * @param resourceLoader
     *            the ResourceLoader to which the jars should be added.
     * @param directory
     *            the starting directory.
     */
    public static void addContainedJarsToResourceLoader(ResourceLoader resourceLoader, File directory) {
        // Only names ending in ".jar" are matched, so the match is case sensitive and a ".JAR"
        // file is skipped.
        File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles returns null when the directory does not exist or cannot be read, so a missing
        // directory adds nothing.
        if (jars != null) {
            for (File jar : jars) {
                addToResourceLoader(resourceLoader, jar);
            }
        }
        // Recurses into every subdirectory with no depth limit, so a symbolic link that points
        // back up the tree would recurse without end.
        File[] subDirs = directory.listFiles((dir, name) -> new File(dir, name).isDirectory());
        if (subDirs != null) {
            for (File subDir : subDirs) {
                addContainedJarsToResourceLoader(resourceLoader, subDir);
            }
        }
    }

    private static void addIfDirectory(ResourceLoader resourceLoader, File directory) {
        if (isReadableDirectory(directory)) {
            FileUtils.addToResourceLoader(resourceLoader, directory);
        }
    }

    /**
     * Adds all ressources of the system to the specified ResourceLoader.
     * 
     * @param resourceLoader
     *            the ResourceLoader to which the resources should be added.
     * @param irisbase
     *            the irisbase to which the (client|server) directory is located.
     * @param client
     *            whether the client or the server resources should be added.
     */
    public static void addToResourceLoader(ResourceLoader resourceLoader, String irisbase, boolean client) {
        // The client or server directory is added even when it does not exist, unlike the build
        // directories below, which are only added when readable.
        FileUtils.addToResourceLoader(resourceLoader, new File(irisbase, (client) ? "client" : "server"));
        // Build output directories are optional and are added only when they exist as readable
        // directories.
        FileUtils.addIfDirectory(resourceLoader, new File(irisbase + File.separatorChar + "build" + File.separatorChar + "classes" + File.separatorChar + "java",
                "main"));
        FileUtils.addIfDirectory(resourceLoader, new File(irisbase + File.separatorChar + "build" + File.separatorChar + "resources",
                "main"));
        FileUtils.addContainedJarsToResourceLoader(resourceLoader, new File(irisbase, (client) ? "lib_client" : "lib_server"));
    }

    /**
     * Returns the canonical path for the supplied parameter.
     * 
     * @param path
     *            the path to create the canonical path from.
     * @return the canonical path.
     */
    public static String getCanonicalPath(String path) {
        if (path == null) {
            return null;
        } else {
            try {
                return (new File(path)).getCanonicalPath();
            } catch (IOException e) {
                // When the path cannot be canonicalised, the input is returned unchanged rather
                // than failing.
                return path;
            }
        }
    }

    /**
     * Creates an input stream for the specified resource.
     * 
     * @param resource
     *            the resource, which should be handled.
     * @return an input stream to handle the resource.
     */
    public static InputStream createInputStreamFromResource(String resource, ResourceLoader resourceLoader) {
        URL url = null;
        try {
            url = resourceLoader.getResourceUrl(resource);
        } catch (MalformedURLException e) {
            if (log.isDebugEnabled()) {
                log.debug("Malformed URL {}", resource);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Loading URL: {} ---- {}", resource, url);
        }

        // A leading slash may stop the loader from finding the resource, so the lookup is retried
        // once without it. Each retry removes one slash, so the recursion ends.
        if (url == null) {
            if (resource.startsWith("/")) {
                resource = resource.substring(1);
                return createInputStreamFromResource(resource, resourceLoader);
            }
            return null;
        } else {
            try {
                InputStream stream = url.openStream();
                return stream;
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                if (log.isDebugEnabled()) {
                    log.debug("createInputStreamFromResource failed, using fallback ResourceLoader.class.getResourceAsStream");
                }
                // Fallback to a class-relative lookup. A name without a leading slash is resolved
                // relative to the ResourceLoader package.
                return ResourceLoader.class.getResourceAsStream(resource);
            }
        }
    }

    /**
     * Returns the complete content from the specified file in a byte array.
     * 
     * @param file
     *            the file to be read.
     * @return the complete content of the specified file.
     * @throws IOException
     *             if the specified file does not exist or it isn't possible to read from the file.
     */
    public static byte[] getContent(final File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            // The file length is cast to int, so this only works for files under 2 GB. A single
            // read call must fill the whole buffer or an IOException is thrown.
            byte[] content = new byte[(int) file.length()];
            int bytesRead = input.read(content, 0, (int) file.length());
            if (bytesRead != file.length()) {
                throw new IOException("Read bytes do not match file length: " + bytesRead + "!=" + file.length());
            }
            return content;
        }
    }

    // get the entry name in a zip compatible notation
    private static String getEntryName(String irisbase, File file) {
        // Builds the path relative to irisbase with "/" separators, for example irisbase/a/b.txt
        // gives "a/b.txt". irisbase must match file.getPath() prefixes exactly as strings.
        if (file.getPath().equals(irisbase)) {
            return ""; // should never happen
        } else if (file.getParentFile().getPath().equals(irisbase)) {
            return file.getName();
        } else {
            return getEntryName(irisbase, file.getParentFile()) + "/" + file.getName();
        }
    }

    // adds a file to a zip file
    private static void zipFile(ZipOutputStream zip, String irisbase, File file) throws IOException {
        // calculate path name, we need a slash as directory separator in a zip file
        ZipEntry entry = new ZipEntry(getEntryName(irisbase, file));
        entry.setTime(file.lastModified());
        // write zip
        zip.putNextEntry(entry);
        // getContent loads the whole file into memory, so each zipped file must fit in a byte
        // array.
        zip.write(getContent(file), 0, (int) file.length());
        zip.closeEntry();
    }

    // adds the content of a directory to a zip file
    private static void zipDirectory(ZipOutputStream zip, String irisbase, File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipDirectory(zip, irisbase, file);
                } else {
                    zipFile(zip, irisbase, file);
                }
            }
        }
    }

    /**
     * Creates a zip file from the specified irisbase directory.
     * 
     * @param irisbase
     *            the irisbase directory which content should be zipped.
     * @param filename
     *            the name of the zip file, which should be created.
     */
    public static void zipDirectory(String irisbase, String filename) throws IOException {
        File[] files = new File(irisbase).listFiles();
        // An empty or missing directory creates no zip file at all, so callers must not expect the
        // file to exist afterwards.
        if (files == null || files.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Nothing to zip in {}", irisbase);
            }
        } else {
            FileOutputStream fileOutput = new FileOutputStream(filename);
            ZipOutputStream zip = new ZipOutputStream(fileOutput);
            // we want maximum compression
            zip.setLevel(Deflater.BEST_COMPRESSION);
            // we use deflated algorithm
            zip.setMethod(ZipOutputStream.DEFLATED);
            // do it
            zipDirectory(zip, new File(irisbase).getPath(), new File(irisbase));
            // close zip
            zip.close();
        }
    }

    public static void copyFile(final File sourcefile, final File destinationfile, ITransferProgressListener listener, long blocksize) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("copy file ::: {} ::: {}", sourcefile, destinationfile);
        }

        if (listener != null) {
            listener.transferStarted(sourcefile.getName(), sourcefile.length());
        }

        long position = 0;
        try (FileChannel source = new FileInputStream(sourcefile).getChannel();
                FileChannel destination = new FileOutputStream(destinationfile).getChannel()) {
            long size = source.size();
            // Limits each transferTo call to the file size when the file is smaller than one block.
            if (size <= blocksize) {
                blocksize = size;
            }

            while (position < size) {
                // Abort is checked before each block. A partial destination file is left behind,
                // and both channels are closed.
                if ((listener != null) && (listener.isAborted())) {
                    log.info("Data transfer aborted.");
                    throw new IOException(Translations.get("filetransfer.aborted.by.user"));
                }
                // transferTo may move fewer bytes than asked for, so the position advances by the
                // actual count and the loop repeats.
                position += source.transferTo(position, blocksize, destination);
                // Progress is reported only for intermediate positions. The final position is reported
                // through transferFinished.
                if ((listener != null) && (position < size)) {
                    listener.dataTransferred(position);
                }
            }
        }
        if (listener != null) {
            listener.transferFinished(position);
        }
    }

    private static boolean isEmpty(File directory) {
        String[] children = directory.list();
        // An unreadable directory counts as empty here.
        if (children == null) {
            return true;
        } else {
            return children.length == 0;
        }
    }

    private static void copyDirectory(File sourcedir, File destinationdir, boolean cvs, boolean configureXmlOnly) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("copy dir  ::: {} ::: {}", sourcedir, destinationdir);
        }
        if (!isReadableDirectory(sourcedir)) {
            throw new IOException(sourcedir + " is not a readable directory");
        }
        if (!destinationdir.exists()) {
            if (!destinationdir.mkdir()) {
                throw new IOException("Can't create directory " + destinationdir.getPath());
            }
        }
        // The destination must be empty. The public copyDirectory cleans it first when cleanUp is
        // true; otherwise a second copy into the same target fails.
        if (!isEmpty(destinationdir)) {
            throw new IOException(destinationdir.getPath()+" is not empty");
        }
        String[] children = sourcedir.list();
        if (children != null) {
            for (String child : children) {
                File newsourcefile = new File(sourcedir, child);
                File newdestinationfile = new File(destinationdir, child);
                if (newsourcefile.isFile()) {
                    // With configureXmlOnly, only files ending in ".xml" are copied, but every
                    // subdirectory is still created, even if it ends up empty.
                    if (configureXmlOnly && !newsourcefile.getName().endsWith(".xml")) {
                        if (log.isDebugEnabled()) {
                            log.debug("skip file ::: {}", newsourcefile);
                        }
                    } else {
                        copyFile(newsourcefile, newdestinationfile, null, DEFAULT_BLOCKSIZE);
                    }
                } else {
                    // Version control folders named "CVS" or ".svn" are skipped unless cvs is
                    // true.
                    if (!cvs && isRcsDirectory(newsourcefile)) {
                        if (log.isDebugEnabled()) {
                            log.debug("skip dir  ::: {}", newsourcefile);
                        }
                    } else {
                        copyDirectory(newsourcefile, newdestinationfile, cvs, configureXmlOnly);
                    }
                }
            }
        }
    }

    private static boolean isRcsDirectory(File newsource){
        return newsource.getName().equals("CVS") || newsource.getName().equals(".svn");
    }
    /**
     * Copy files from the source irisbase to the destination irisbase.
     * 
     * @param sourcedir
     *            the source irisbase.
     * @param destinationdir
     *            the destination irisbase.
     * @param cvs
     *            whether cvs files (".svn" and "CVS" directories) should be taken into account.
     * @param configureXmlOnly
     *            whether only xml configuration files should be copied.
     * 
     * @throws IOException
     */
    public static void copyDirectory(String sourcedir, String destinationdir, boolean cvs, boolean configureXmlOnly, boolean cleanUp)
            throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("copyDirectory ::: {} ::: {} ::: {} ::: {}", sourcedir, destinationdir, cvs, configureXmlOnly);
        }

        File source = new File(sourcedir);
        if (!isReadableDirectory(source)) {
            throw new IOException(sourcedir + " is not a readable directory");
        }

        File destination = new File(destinationdir);
        if (isFile(destination)) {
            throw new IOException(destinationdir + " is a file");
        }

        if (!destination.exists()) {
            if (!destination.mkdirs()) {
                throw new IOException("Unable to create directory " + destinationdir);
            }
        }
        if (cleanUp) {
            // Only the contents are deleted (onlySubdirectories is true), so the destination
            // directory itself stays in place for the copy.
            cleanUp(destination, false, true);
        }
        copyDirectory(source, destination, cvs, configureXmlOnly);
    }

    public static void copyDirectory(String sourcedir, String destinationdir) throws IOException {
        copyDirectory(sourcedir, destinationdir, false, false, true);
    }

    /**
     * Deletes all directories and files starting from specified .
     * 
     * @param source
     *            the file or directory to be deleted.
     * @throws IOException
     *             if not possible to delete all directories and files staring from specified .
     */
    public static void cleanUp(File source, boolean configureXmlOnly, boolean onlySubdirectories) throws IOException {
        if (source.isFile()) {
            // With configureXmlOnly, files that are not ".xml" are kept, and a directory that
            // still holds them is not deleted.
            if (!source.getName().endsWith(".xml") && configureXmlOnly) {
                return;
            }
            if (!source.delete()) {
                throw new IOException("Unable to delete file " + source);
            }
        } else {
            File[] subdirs = source.listFiles();
            if (subdirs != null) {
                for (File subdir : subdirs) {
                    cleanUp(subdir, configureXmlOnly, false);
                }
            }
            // Children are listed again after the recursive deletion, so this reflects what is
            // left over.
            String[] children = source.list();
            if (onlySubdirectories) {
                // The top-level call keeps the directory itself and skips the emptiness check.
                return;
            }
            if (children == null) {
                throw new IOException("Error accessing remaing content of " + source);
            }
            if (children.length != 0) {
                // A directory that is not empty, because files were kept, is left silently instead
                // of raising an error.
                return; // Not empty
            }
            if (!source.delete()) {
                throw new IOException("Unable to delete directory " + source);
            }
        }
    }

    /**
     * Returns the UserHome directory of the user starting the application.
     * 
     * @return the user.home property defined in the current system
     */
    public static String getUserHome() {
        // The Windows-style default is used only when the user.home property is missing.
        return System.getProperty("user.home", "c:\\iris");
    }

    public static void writeToFile(String filename, String content, String encoding) throws IOException {
        FileOutputStream out = new FileOutputStream(filename);
        Writer w = new OutputStreamWriter(out, encoding);
        w.write(content);
        w.flush();
        w.close();
    }

    /**
     * Create a string from a file. The lines read are separated by '\n'.
     * 
     * @param filename
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String readFromFile(String filename, String encoding) throws IOException {
        StringBuilder aBuffer = new StringBuilder();
        Reader reader;
        if (encoding == null) {
            reader = new FileReader(filename, Charset.defaultCharset());
        } else {
            reader = new InputStreamReader(new FileInputStream(filename), encoding);
        }
        BufferedReader br = new BufferedReader(reader);
        int lineNr = 0;
        // ready() stops the loop once no buffered input is available, rather than at end of file.
        // The trailing line break is not kept, and line endings become "\n".
        while (br.ready()) {
            if (lineNr > 0) {
                aBuffer.append("\n");
            }
            String line = br.readLine();
            aBuffer.append(line);
            lineNr++;
        }
        br.close();
        reader.close();
        return aBuffer.toString();
    }

    public static void ensureWritableDirectory(File file) throws IOException {
        if (isFile(file)) {
            throw new IOException(file + " refers to file");
        } else {
            // Existing directories are accepted as they are; otherwise the whole path is created
            // before the writable check.
            if ((!isDirectory(file)) && (!file.mkdirs())) {
                throw new IOException(file + " can't be created");
            }
            if (!isWritableDirectory(file)) {
                throw new IOException(file + " is not writable");
            }
        }
    }

    /**
     * Rename a file with the extension ".bak" if this exists already remove it. Does nothing if specified file does not exists.
     * 
     * @param backupme
     *            file to backup
     */
    @Deprecated
    public static void ensureBackup(File backupme) {
        if (isFile(backupme)) {
            File bakfile = new File(backupme.getParent() + File.separatorChar + backupme.getName() + ".bak");
            // Any existing ".bak" file is removed first, because renameTo may fail if the target
            // exists. The results of delete and renameTo are ignored.
            if (isWritableFile(bakfile)) {
                if (log.isDebugEnabled()) {
                    log.debug("removing {}", bakfile);
                }
                bakfile.delete();
            }
            if (log.isDebugEnabled()) {
                log.debug("renaming {} to {}", backupme, bakfile);
            }
            backupme.renameTo(bakfile);
        }
    }

    /**
     * If the value of <param>key</param> in <param>cfg</param> already refers to an existing directory the value will returned, otherwise it will
     * be appended to the basedir.
     * 
     * @param basedir
     *            to which the value in <param>cfg</param> will be appended if it is not an existing dir.
     * @param cfg
     *            configuration cache.
     * @param key
     *            for which path should be returned.
     * @return the fully qualified name of the dir
     */
    @Deprecated
    public static String getDirectory(File basedir, CfgNode cfg, String key) {
        String dirname = cfg.getChild(key).getValue();
        // The configured value is used as it stands if it already names a readable directory;
        // otherwise it is treated as relative to basedir.
        if (isReadableDirectory(new File(dirname))) {
            return dirname;
        } else {
            return basedir.getPath() + File.separatorChar + dirname;
        }
    }

    /**
     * Returns the zip filename for the supplied irisbase...
     * 
     * @param irisbase
     *            the base directory, which should be zipped.
     * @return the zip filename for the supplied irisbase...
     */
    public static String getZipFileName(File irisbase) {
        // "hh" is the 12-hour clock with no AM/PM marker, so names made 12 hours apart can be the
        // same. For example base "x" gives ".../backup/x.20240101030000.zip".
        return getZipDirName(irisbase) + File.separatorChar + irisbase.getName() + "." + new SimpleDateFormat("yyyyMMddhhmmss").format(new Date())
                + ".zip";
    }

    /**
     * Returns the zip directory.
     * 
     * @param irisbase
     *            the irisbase
     * @return the zip directory.
     */
    public static String getZipDirName(File irisbase) {
        return irisbase.getParent() + File.separatorChar + relativeZipDirectory;
    }

    public static void appendLine(File file, String line) throws IOException {
        // Parent directories are created on demand. The stream appends only when the file already
        // exists.
        file.getParentFile().mkdirs();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, file.exists()), StandardCharsets.UTF_8));
        writer.write(line);
        writer.newLine();
        writer.flush();
        writer.close();
    }

    /**
     * Returns all lines from a given file.
     * 
     * @param file
     * @return all lines from a given file as {@link List} of strings, an empty {@link List} will be returned if file does not exist.
     * @throws IOException
     */
    public static List<String> readLines(File file) throws IOException {
        List<String> result = new ArrayList<String>();
        if (!isReadableFile(file)) {
            return result;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        String line;
        while ((line = br.readLine()) != null) {
            result.add(line);
        }
        br.close();
        return result;
    }

    public static String getChksum(File file) {
        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
            byte[] buffer = new byte[100000];

            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                // Reads until end of stream (-1), skipping zero-length reads.
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            fis.close();

            byte[] aChkSum = complete.digest();
            StringBuilder aTmpStr = new StringBuilder();
            for (int i = 0; i < aChkSum.length; i++) {
                // Each byte is written in hex without zero padding, so 0x0a becomes "a". Bytes are
                // separated by spaces, which makes the result differ from a standard MD5 hex
                // string.
                aTmpStr.append(Integer.toHexString(0xFF & aChkSum[i]));
                if (i < aChkSum.length - 1) {
                    aTmpStr.append(" ");
                }
            }
            return aTmpStr.toString();
        } catch (Exception err) {
            err.printStackTrace();
            // Every failure, including a missing file, returns this marker text instead of
            // throwing.
            return "---not available by Tools.getChksum---";
        }
    }

    /**
     * Returns a String indicating an amount of bytes. If a value reaches 1024 the string will contain th number of kB (respectively MB).
     * 
     * @param transfered
     * @return the amount of bytes as string representation
     */
    public static String createStringForBytes(long transfered) {
        String message;
        if (transfered < 1024) {
            message = transfered + " Bytes";
        } else if (transfered < 1024 * 1024) {
            // Integer division rounds down. For example, 1536 bytes gives "1 kB" and 1048575 bytes
            // gives "1023 kB".
            message = transfered / 1024 + " kB";
        } else {
            message = transfered / (1024 * 1024) + " MB";
        }
        return message;
    }

    public static final String USE_COMPRESSED_COMMUNICATION = "deploy.server.communication_compression_level";

    public static InputStream constructInflater(InputStream in, int compressionLevel) {
        // without compression the stream is used as it is
        if (compressionLevel != Deflater.NO_COMPRESSION) {
            // The inflater only checks for NO_COMPRESSION; the level itself is not needed when
            // decompressing. Both sides must agree on whether compression is used, or the stream
            // is misread.
            return new InflaterInputStream(in, new Inflater(false));
        } else {
            return in;
        }
    }

    public static OutputStream constructDeflater(OutputStream out, int compressionLevel) {
        // without compression the stream is used as it is
        if (compressionLevel != Deflater.NO_COMPRESSION) {
            return new DeflaterOutputStream(out, new Deflater(compressionLevel));
        } else {
            return out;
        }
    }

    /**
     * Creates a File in the given directory from the filename, if the file already exists a temporary file with the given prefix is created.
     * 
     * @param directory
     *            of the new file
     * @param filename
     *            of the requested file
     * @param prefix
     *            name for the temporay file
     * 
     * @return can be a file with the given filename but can also be a files copy (createTempFile())
     */
    public static File createUniqueEditFile(File directory, String filename, String prefix) throws IOException {
        File newFile = new File(directory, filename);
        if (newFile.exists()) {
            // createTempFile adds a random part between prefix+"_" and "_"+filename, and it
            // creates the file. The plain path returned above is not created.
            newFile = File.createTempFile(prefix + "_", "_" + filename, directory);
        }
        return newFile;
    }

    public static boolean deleteRecursive(File path) throws FileNotFoundException {
        if (!path.exists())
            throw new FileNotFoundException(path.getAbsolutePath());
        boolean ret = true;
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Short-circuit evaluation means that after the first failure, the remaining
                    // siblings are not visited, so later entries are left in place.
                    ret = ret && deleteRecursive(f);
                }
            }
        }
        // The directory itself is deleted only after all of its children were deleted.
        return ret && path.delete();
    }

}
