/*
 * Counts down the bytes read or skipped from the body's Content-Length, built from either an
 * OkHttp response or a Couchbase Lite router connection. The overrides are synchronized like the
 * base class, so the counter moves with the buffer. An unknown length of -1 only goes further
 * below zero, so available keeps using the buffered stream's own count.
 */
package com.prirero.android.patched;

import com.couchbase.lite.router.URLConnection;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream whose available() tells the bytes of the body still to come, as given by
 * its Content-Length, so it can serve as the total of a progress bar.
 */
public class RemoteBufferedInputStream extends BufferedInputStream {
    private long mRemaining;

    protected RemoteBufferedInputStream(InputStream in, long contentLength) {
        // The 32 KB buffer replaces the default size.
        super(in, 32768);
        mRemaining = contentLength;
    }

    public static RemoteBufferedInputStream fromResponse(Response response) throws IOException {
        return new RemoteBufferedInputStream(response.body().byteStream(), response.body().contentLength());
    }

    public static RemoteBufferedInputStream fromURLConnection(URLConnection conn) {
        String length = conn.getHeaderField("Content-Length");
        // A header that is not numeric makes Long.parseLong throw NumberFormatException.
        return new RemoteBufferedInputStream(conn.getResponseInputStream(),
                length == null ? -1 : Long.parseLong(length.trim()));
    }

    @Override
    public synchronized int read() throws IOException {
        int b = super.read();
        // End of stream (-1) leaves the count unchanged.
        if (b >= 0) mRemaining--;
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) mRemaining -= n;
        return n;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = super.skip(n);
        mRemaining -= skipped;
        return skipped;
    }

    @Override
    public synchronized int available() throws IOException {
        // The result is clamped to int: a 3 GB body reports Integer.MAX_VALUE until fewer bytes
        // remain. A count that drops below zero, from reading past the declared length, also falls
        // back to the base class.
        return mRemaining >= 0 ? (int) Math.min(mRemaining, Integer.MAX_VALUE) : super.available();
    }
}
