/*
 * Static helpers for local file work: copying, creating, deleting and hashing files, extracting
 * zip archives, and writing streams into files or content Uris. Most methods log through LogUtils
 * and report failure with false or an empty string instead of throwing, while the stream-writing
 * methods propagate IOException. The String overloads resolve paths through getFileByPath, so a
 * null or blank path behaves like a null File. copyStream closes both streams it is given, so the
 * writeFile and writeStream methods hand ownership of their input over to it.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Returns false when the source is missing or any read or write fails; an existing destination
     * is truncated and overwritten, because FileOutputStream opens it without append.
     */
    public static boolean copyFile(String inputPath, String outputPath) {

        File in = new File(inputPath);

        if (!isExists(in)) {

            return false;
        }

        FileInputStream fis = null;

        FileOutputStream out = null;

        FileChannel inChannel;

        FileChannel outChannel;

        try {

            fis = new FileInputStream(in);

            out = new FileOutputStream(new File(outputPath));

            inChannel = fis.getChannel();

            outChannel = out.getChannel();

            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();

            outChannel.close();

        } catch (IOException e) {

            LogUtils.error(TAG, "copy: error = " + e.getMessage());

            return false;

        } finally {

            closeQuietly(fis);

            closeQuietly(out);
        }

        return true;
    }

    /**
     * Deletes any existing file, makes sure the parent directory exists, then creates an empty
     * file. Returns false on null, on a failed delete, or when the parent cannot be made; this
     * includes a bare name whose getParentFile is null, since createOrExistsDir rejects null.
     */
    public static boolean createFileByDeleteOldFile(final File file) {

        if (file == null) {
            return false;
        }

        if (file.exists() && !file.delete()) {

            return false;
        }

        if (!createOrExistsDir(file.getParentFile())) {

            return false;
        }

        try {

            return file.createNewFile();

        } catch (final IOException e) {

            LogUtils.error(TAG, "createFileByDeleteOldFile: error = " + e.getMessage());

            return false;
        }
    }

    public static boolean createFileByDeleteOldFile(final String filePath) {

        return createFileByDeleteOldFile(getFileByPath(filePath));
    }

    public static boolean createOrExistsDir(final File file) {

        // An existing path counts only if it is a directory; otherwise mkdirs is tried, and the
        // isDirectory fallback still gives true when mkdirs reports false but the directory exists
        // when checked.
        return file != null && (file.exists() ? file.isDirectory() : (file.mkdirs() || file.isDirectory()));
    }

    public static boolean createOrExistsDir(final String dirPath) {

        return createOrExistsDir(getFileByPath(dirPath));
    }

    public static boolean createOrExistsFile(final File file) {

        if (file == null) {
            return false;
        }

        // An existing path is left as is and succeeds only if it is a regular file, so a directory
        // of that name yields false.
        if (file.exists()) {

            return file.isFile();
        }

        if (!createOrExistsDir(file.getParentFile())) {

            return false;
        }

        try {

            return file.createNewFile();

        } catch (final IOException e) {

            LogUtils.error(TAG, "createOrExistsFile: error = " + e.getMessage());

            return false;
        }
    }

    public static boolean createOrExistsFile(final String filePath) {

        return createOrExistsFile(getFileByPath(filePath));
    }

    /**
     * Removes everything below f recursively but keeps f itself, and ignores failed deletions. For
     * a plain-file item the recursive call returns at once because listFiles gives null, and then
     * the file is deleted. f must not be null.
     */
    public static void deleteFilesInDir(File f) {

        File[] fileList = f.listFiles();

        if (fileList == null) {
            return;
        }

        for (File item : fileList) {

            if (item.isDirectory()) {

                deleteFilesInDir(item);

                try {
                    item.delete();
                } catch (Exception ignored) {
                }
            } else if (item.exists()) {

                deleteFilesInDir(item);

                try {
                    item.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static boolean deleteFile(final File file) {

        // Null gives false and a missing file counts as deleted; a directory is never removed and
        // yields false.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    public static boolean deleteFile(final String filePath) {

        return deleteFile(getFileByPath(filePath));
    }

    public static File getFileByPath(final String filePath) {

        // A null or whitespace-only path maps to null, which each File overload here treats as
        // failure.
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * Hashes the file in 10 MiB chunks and returns the MD5 as lowercase hex, or an empty string
     * for a null or missing file or on any error.
     */
    public static String getFileMD5(File file) {

        RandomAccessFile dataFile = null;

        try {

            MessageDigest dataDigest = MessageDigest.getInstance("MD5");

            if (file == null) {

                return "";
            }

            if (!file.exists()) {

                return "";
            }

            dataFile = new RandomAccessFile(file, "r");

            byte[] buffer = new byte[10 * 1024 * 1024];

            int length;

            while ((length = dataFile.read(buffer)) != -1) {

                dataDigest.update(buffer, 0, length);
            }

            // The digest is read as a positive number, and toString drops leading zeros, so the
            // loop pads back to 32 hex digits. For example, a digest whose first byte is 0x0a
            // prints 31 digits and gets one 0 prepended.
            BigInteger bigInt = new BigInteger(1, dataDigest.digest());

            String md5 = bigInt.toString(16);

            while (md5.length() < 32) {

                md5 = "0" + md5;
            }

            return md5;

        } catch (NoSuchAlgorithmException | IOException e) {

            LogUtils.error(TAG, "getFileMd5: error1 = " + e.getMessage());

        } finally {

            if (dataFile != null) {

                try {

                    dataFile.close();

                } catch (IOException e) {

                    LogUtils.error(TAG, "getFileMd5: error2 = " + e.getMessage());
                }
            }
        }

        return "";
    }

    public static String getFileMD5(String filePath) {

        File file = new File(filePath);

        return getFileMD5(file);
    }

    /**
     * Treats backslashes like slashes, creates every leading segment as nested directories under
     * outputDir, and returns the File for the last segment without creating it. For example,
     * a\b/c.png creates outputDir/a/b and returns outputDir/a/b/c.png.
     */
    public static File createFileInDir(String outputDir, String filename) {

        filename = filename.replace("\\", "/");

        String[] split = filename.split("/");

        File currentFile = new File(outputDir);

        if (split.length > 1) {

            for (int i = 0; i < split.length - 1; i++) {

                String dir = split[i];

                currentFile = new File(currentFile, dir);
            }

            if (!currentFile.exists()) {
                currentFile.mkdirs();
            }

            String name = split[split.length - 1];

            File file = new File(currentFile, name);

            return file;
        }

        File file = new File(currentFile, filename);

        return file;
    }

    public static boolean isFileExists(final File file) {

        return file != null && file.exists() && file.isFile();
    }

    public static boolean isFileExists(final String filePath) {

        return isFileExists(getFileByPath(filePath));
    }

    public static boolean isExists(File dir) {

        return dir != null && dir.exists();
    }

    public static boolean isExists(String dirPath) {

        return isExists(getFileByPath(dirPath));
    }

    private static boolean isSpace(final String s) {

        if (s == null) {
            return true;
        }

        for (int i = 0, len = s.length(); i < len; ++i) {

            if (!Character.isWhitespace(s.charAt(i))) {

                return false;
            }
        }

        return true;
    }

    private static void closeQuietly(Closeable c) {

        if (c == null) {
            return;
        }

        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies in 128 KiB chunks and always closes both streams: the output first, then the input
     * even if closing the output throws. Callers must not reuse either stream afterwards.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {

        byte[] buffer = new byte[1024 * 128];

        int length;

        try {

            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }

            os.flush();

        } finally {

            try {
                os.close();
            } finally {
                is.close();
            }
        }
    }

    /**
     * Returns true only if every entry was written and the archive then closed. Any failure closes
     * the archive and returns false at once, and entries already extracted stay on disk.
     */
    public static boolean unzip(String zipFilePath, String destDirectory) {

        ZipFile zipFile;

        try {

            zipFile = new ZipFile(zipFilePath);

        } catch (IOException e) {

            LogUtils.error(TAG, "unzip: error = " + e.getMessage());

            return false;
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        byte[] bytes = new byte[1024];

        while (entries.hasMoreElements()) {

            ZipEntry entry = entries.nextElement();

            try {

                // Each entry is checked before anything is written for it, and a single entry
                // resolving outside destDirectory aborts the whole extraction.
                if (!isInsideDir(destDirectory, entry.getName())) {

                    LogUtils.error(TAG, "unzip: entry outside destination = " + entry.getName());

                    closeQuietly(zipFile);

                    return false;
                }

            } catch (IOException e) {

                LogUtils.error(TAG, "unzip: error = " + e.getMessage());

                closeQuietly(zipFile);

                return false;
            }

            if (entry.isDirectory()) {

                // Directory entries are joined to destDirectory by plain concatenation, so
                // destDirectory needs a trailing separator for them to land inside it. mkdir makes
                // a single level and its result is not checked. File entries go through
                // createFileInDir instead, which makes their parents.
                String dirPath = destDirectory + entry.getName();

                File mFilePath = new File(dirPath.trim());

                mFilePath.mkdir();

            } else {

                InputStream inputStream = null;

                FileOutputStream fos;

                File destFile = FileUtils.createFileInDir(destDirectory, entry.getName());

                try {

                    fos = new FileOutputStream(destFile);

                } catch (FileNotFoundException e) {

                    closeQuietly(zipFile);

                    return false;
                }

                BufferedOutputStream bos = new BufferedOutputStream(fos);

                try {

                    inputStream = new BufferedInputStream(zipFile.getInputStream(entry));

                    int c;

                    while ((c = inputStream.read(bytes, 0, 1024)) != -1) {

                        bos.write(bytes, 0, c);
                    }

                    inputStream.close();

                    bos.close();

                } catch (IOException e) {

                    closeQuietly(inputStream);

                    closeQuietly(bos);

                    closeQuietly(zipFile);

                    return false;
                }
            }
        }

        try {

            zipFile.close();

        } catch (IOException e) {

            return false;
        }

        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator on the prefix keeps a sibling such as /out/data2 from matching the base /out/data;
     * a target equal to the base itself is accepted.
     */
    private static boolean isInsideDir(String baseDir, String entryName) throws IOException {

        File base = new File(baseDir).getCanonicalFile();

        File target = new File(base, entryName.replace("\\", "/")).getCanonicalFile();

        String basePath = base.getPath();

        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        return target.getPath().equals(basePath) || target.getPath().startsWith(prefix);
    }

    public static void writeFileToUri(Context context, File file, Uri uri) throws IOException {

        FileInputStream fis = new FileInputStream(file);

        writeStreamToUri(context, fis, uri);
    }

    /**
     * Opens the Uri in "rwt" mode. If the resolver gives no descriptor, nothing is written and no
     * exception is raised.
     */
    public static void writeStreamToUri(Context context,
                                        InputStream is,
                                        Uri uri) throws IOException {

        ParcelFileDescriptor pfd = null;

        try {

            // Mode rwt opens for writing and truncates existing content. copyStream closes the
            // output stream, while the input stream and the descriptor are closed here even when
            // nothing was written.
            pfd = context.getContentResolver().openFileDescriptor(uri, "rwt");

            if (pfd != null && pfd.getFileDescriptor() != null) {

                FileDescriptor fd = pfd.getFileDescriptor();

                OutputStream out = new FileOutputStream(fd);

                copyStream(is, out);
            }

        } finally {

            closeQuietly(is);

            if (pfd != null) {

                pfd.close();
            }
        }
    }

    public static void writeFileFromFile(File in, File out) throws IOException {

        FileInputStream fis = new FileInputStream(in);

        writeFileFromStream(fis, out);
    }

    /**
     * Creates the parent directories, removes an existing target, and writes the stream into a new
     * file. If the output cannot be opened, the input is closed before the exception is rethrown;
     * otherwise copyStream closes both. out must have a parent path.
     */
    public static void writeFileFromStream(InputStream is, File out) throws IOException {

        if (!out.getParentFile().exists()) {

            out.getParentFile().mkdirs();
        }

        if (out.exists()) {

            out.delete();
        }

        FileOutputStream os;

        try {

            os = new FileOutputStream(out);

        } catch (IOException e) {

            closeQuietly(is);

            throw e;
        }

        copyStream(is, os);
    }

    /**
     * Appends line plus CRLF, encoded as UTF-8, to fileFolder + filename; the two are joined
     * without a separator, so fileFolder must end with one. Returns an empty string if the folder
     * or file cannot be created. Otherwise it returns the path even when the write fails, since
     * that error is only logged.
     */
    public static String appendLineToFile(String line, String fileFolder, String filename) {

        if (!createOrExistsDir(fileFolder)) {

            return "";
        }

        String filepathname = fileFolder + filename;

        if (!createOrExistsFile(filepathname)) {

            return "";
        }

        line = line + "\r\n";

        try {

            File file = new File(filepathname);

            if (!file.exists()) {

                LogUtils.debug("TestFile", "Create the file:" + filepathname);

                file.getParentFile().mkdirs();

                file.createNewFile();
            }

            // Mode rwd writes each content update synchronously to storage, and seeking to the
            // current length turns the write into an append.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");

            try {

                raf.seek(file.length());

                raf.write(line.getBytes(StandardCharsets.UTF_8));

            } finally {

                raf.close();
            }

        } catch (Exception e) {

            LogUtils.error("TestFile", "Error on write File:" + e);
        }

        return filepathname;
    }
}
