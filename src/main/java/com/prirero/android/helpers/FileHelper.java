package com.prirero.android.helpers;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files in the app cache. The external cache is used when mounted, so that files shared by
 * Uri.fromFile can be read by other apps.
 */
public class FileHelper {

    public static File getCacheRoot(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir gives null when external storage is unavailable. The internal cache
        // is used then.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Copies the stream, which is then closed, into the named file of a cache sub-directory,
     * replacing any earlier file of that name
     */
    public static File createCacheSubDirFile(InputStream in, String subDir, String fileName, Context context) throws IOException {
        File dir = new File(getCacheRoot(context), subDir);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        return copy(in, new File(dir, fileName));
    }

    public static File createCacheDirFile(InputStream in, String fileName, Context context) throws IOException {
        return copy(in, new File(getCacheRoot(context), fileName));
    }

    /**
     * Both streams are closed even when the copy fails. A failed copy can leave a partial file
     * behind.
     */
    public static File copy(InputStream in, File file) throws IOException {
        try {
            // Opening truncates any existing file, so earlier content is replaced, not appended
            // to.
            OutputStream out = new FileOutputStream(file);
            try {
                ByteStreams.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Throws when the file is missing, empty, or holds an error response (a JSON error or an
     * HTML page) instead of content
     */
    public static void validate(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new IOException("Missing or empty file: " + file);
        }
        // Only the first 512 bytes are inspected. What follows them never affects the result.
        byte[] head = new byte[512];
        InputStream in = new FileInputStream(file);
        int read;
        try {
            // A short file yields fewer bytes, and read bounds the decoded text to them.
            read = ByteStreams.read(in, head, 0, head.length);
        } finally {
            in.close();
        }
        // Leading whitespace is trimmed and case is folded, so an indented "<!DOCTYPE HTML" still
        // matches.
        String start = new String(head, 0, read, "UTF-8").trim().toLowerCase();
        // A JSON object with no "error" key passes as content.
        if ((start.startsWith("{") && start.contains("\"error\""))
                || start.startsWith("<!doctype html") || start.startsWith("<html")) {
            throw new IOException("Error response instead of content: " + file);
        }
    }
}
