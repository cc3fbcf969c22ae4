/*
 * Downloads database snapshots over HTTP with an "Accept: application/zip" header. It either saves
 * the zip to a file or unpacks the stream straight into a directory, and logs how long the work
 * took. unzip refuses entries whose canonical path lies outside the target directory. For each
 * entry it reports progress to the caller's copy listener. removeOldDb deletes a database through
 * the application's device server.
 */
package com.prirero.android.utils;

import com.couchbase.lite.CouchbaseLiteException;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.patched.RemoteBufferedInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class that handles getting and unzipping the
 * pre-calculated Database snapshots
 */
public class DbSnapshotUtils {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    private static final String TAG = DbSnapshotUtils.class.getSimpleName();

    /**
     * Copies the whole response into destination through a buffered stream and returns that same
     * File. Both streams are closed in finally, whether or not the copy fails.
     */
    public static File loadPreCalculatedDbZip(String url, File destination, IoUtils.CopyListener copyCallback) throws IOException {
        Date start = new Date();

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/zip");

        RemoteUrlLoader urlLoader = new RemoteUrlLoader(url, headers);

        RemoteBufferedInputStream inputStream = urlLoader.getInputStream();
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destination), IoUtils.DEFAULT_BUFFER_SIZE);

        try {
            IoUtils.copyStream(inputStream, outputStream, copyCallback, IoUtils.DEFAULT_BUFFER_SIZE);
        } finally {
            inputStream.close();
            outputStream.close();
        }

        Date end = new Date();

        PrireRoLog.i(TAG, "Load pre-calculated db's zip in " + (end.getTime() - start.getTime()) + " ms");

        return destination;
    }

    /**
     * Unlike loadPreCalculatedDbZip, this method writes no temporary zip: the response stream goes
     * straight into unzip, and the stream is closed in finally.
     */
    public static void loadPreCalculatedDb(String snapshotUrl, File dbsDir, IoUtils.CopyListener copyCallback) throws IOException {
        Date start = new Date();

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/zip");

        // Create the remote url loader
        RemoteUrlLoader urlLoader = new RemoteUrlLoader(snapshotUrl, headers, true);

        RemoteBufferedInputStream inputStream = urlLoader.getInputStream();

        try {
            unzip(inputStream, dbsDir, copyCallback);
        } finally {
            inputStream.close();
        }

        Date end = new Date();

        PrireRoLog.i(TAG, "Load pre-calculated db in " + (end.getTime() - start.getTime()) + " ms");
    }


    /**
     * A CouchbaseLiteException only prints a stack trace. A NullPointerException is taken to mean
     * the database does not exist yet and is logged at info level. Neither one reaches the caller.
     */
    public static void removeOldDb(String dbName) {
        try {
            mApp.getDeviceServer().deleteDatabase(dbName);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            PrireRoLog.i(TAG, "Db does not exist yet");
        }
    }

    /**
    * Unzip the input stream to the provided directory
    */
    public static void unzip(InputStream inputStream, File dbDir, IoUtils.CopyListener copyListener) throws IOException {
        int size;
        byte[] buffer = new byte[IoUtils.DEFAULT_BUFFER_SIZE];
        int progress = 0;
        // The total passed to the listener is whatever available() reports before any reading
        // starts.
        int fileSize = inputStream.available();
        // The trailing separator makes the prefix check below exact. With dbDir /data/dbs the
        // prefix is "/data/dbs/", so an entry named "../x", which resolves to "/data/x", is
        // rejected. A sibling directory such as "/data/dbs2" is rejected too.
        String dbDirPath = dbDir.getCanonicalPath() + File.separator;

        ZipInputStream zin;
        zin = new ZipInputStream(inputStream);

        ZipEntry ze ;
        while ((ze = zin.getNextEntry()) != null) {

            File unzipFile = new File(dbDir, ze.getName());

            // Refuse entries that would be written outside the target directory
            if (!unzipFile.getCanonicalPath().startsWith(dbDirPath)) {
                throw new IOException("Zip entry outside of target directory: " + ze.getName());
            }

            if (ze.isDirectory()) {
                dirChecker(unzipFile);
            } else {
                FileOutputStream fout = new FileOutputStream(unzipFile);

                try {
                    while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                        fout.write(buffer, 0, size);
                    }

                    zin.closeEntry();

                    fout.flush();
                } finally {
                    fout.close();
                }
            }

            // Progress adds up compressed entry sizes, so it can be compared with the compressed
            // byte count in fileSize.
            progress += ze.getCompressedSize();
            copyListener.onBytesCopied(progress, fileSize);
        }

        zin.close();
    }

    private static void dirChecker(File f) {
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
