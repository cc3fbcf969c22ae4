/*
 * Maps a url to a file in the url_cache directory, named by the url's SHA-1 plus the extension of
 * its last path segment. Non-http urls and local hosts are copied on every call. Other urls use a
 * conditional GET that sends the ETag stored in UrlETags. That map is shared process-wide and is
 * written and read by saveToStorage and initFromStorage.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps downloaded files in the cache directory "url_cache". A remote file is downloaded again
 * only when its server answers that it changed since the stored ETag.
 */
public class UrlCacher {
    protected static final String CACHE_DIR = "url_cache";

    public static File getCachedFile(String url) throws IOException {
        return getCachedFile(url, new HashMap<String, String>());
    }

    public static File getCachedFile(String url, Map<String, String> headers) throws IOException {
        Context context = PrireRoApplication.getInstance();
        File dir = new File(FileHelper.getCacheRoot(context), CACHE_DIR);
        // mkdirs returning false while the directory still does not exist ends the call with an
        // IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        Uri uri = Uri.parse(url);
        String name = Hashing.sha1().hashString(url, Charsets.UTF_8).toString();
        String segment = uri.getLastPathSegment();
        // For ".../logo.png" the name becomes the hash plus ".png". Because the dot must be past
        // index 0, a segment like ".hidden" adds no extension.
        if (segment != null && segment.lastIndexOf('.') > 0) {
            name += segment.substring(segment.lastIndexOf('.'));
        }
        File file = new File(dir, name);

        // http(s) urls whose host is a local IP address count as non-remote and are never
        // revalidated.
        boolean remote = ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && !NetworkHelper.isLocalIpAddress(uri.getHost());
        if (!remote) {
            // No ETag is used here, so the cached file is overwritten on each call.
            return FileHelper.copy(new UrlLoader(url, headers).getInputStream(), file);
        }

        Map<String, String> requestHeaders = new HashMap<>(headers);
        String etag = UrlETags.mETags.get(url);
        // The ETag is sent only when the file exists; otherwise a 304 would return a file that is
        // not on disk.
        if (etag != null && file.isFile()) {
            requestHeaders.put("If-None-Match", etag);
        }
        Response response = new RemoteUrlLoader(url, requestHeaders).get();
        try {
            // 304 means the copy already on disk is current, so it is returned unchanged.
            if (response.code() == 304) {
                return file;
            }
            if (!response.isSuccessful()) {
                throw new IOException("Status code " + response.code() + " for " + url);
            }
            FileHelper.copy(response.body().byteStream(), file);
            // The stored ETag is refreshed, or dropped when absent, so later requests never
            // revalidate against the previous content.
            if (response.header("ETag") != null) {
                UrlETags.mETags.put(url, response.header("ETag"));
            } else {
                UrlETags.mETags.remove(url);
            }
        } finally {
            // Closing here covers every branch, including the error throw.
            response.body().close();
        }
        return file;
    }

    /**
     * The url to ETag map, kept in memory and in a file of the cache directory
     */
    public static class UrlETags {
        protected static final String FILE_NAME = "url_etags.json";
        /**
         * One map shared by all callers; the concurrent map allows downloads on several threads.
         */
        protected static final Map<String, String> mETags = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public static void initFromStorage(Context context) throws IOException {
            File file = new File(context.getCacheDir(), FILE_NAME);
            if (file.isFile()) {
                // putAll merges into the current map; entries already added in memory are kept
                // unless the file has the same url.
                mETags.putAll(ObjectMapperFactory.getObjectMapper().readValue(file, Map.class));
            }
        }

        public static void saveToStorage(Context context) throws IOException {
            // Writes the whole map, replacing the previous file.
            ObjectMapperFactory.getObjectMapper().writeValue(new File(context.getCacheDir(), FILE_NAME), mETags);
        }
    }
}
