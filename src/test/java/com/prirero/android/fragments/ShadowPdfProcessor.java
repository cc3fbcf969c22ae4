/*
 * Robolectric runs each annotated method here in place of the one on the hidden PdfProcessor
 * class. create must run first, because getNumPages reports the count it stored. Retain, release,
 * render and destroy do nothing, so a rendered bitmap keeps whatever it held.
 */
package com.prirero.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PdfRenderer's pdfium core, which Robolectric 4.18.1 doesn't shadow: the page count is read from
 * the file's page tree (/Count n), pages are 200x100 and render blank.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private int mPages;

    @Implementation
    protected void create(ParcelFileDescriptor input, android.graphics.pdf.LoadParams params) throws IOException {
        // ISO-8859-1 maps every byte to one char, so binary content decodes without error. Only
        // the first /Count match is read, so "/Count 3" gives 3 pages.
        Matcher count = Pattern.compile("/Count (\\d+)").matcher(new String(
                new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1));
        // A file with no /Count fails to open with an IOException.
        if (!count.find()) throw new IOException("not a PDF");
        mPages = Integer.parseInt(count.group(1));
    }

    @Implementation
    protected int getNumPages() {
        return mPages;
    }

    @Implementation
    protected int getPageWidth(int page) {
        return 200;
    }

    @Implementation
    protected int getPageHeight(int page) {
        return 100;
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, android.graphics.pdf.RenderParams params, boolean forPrinting) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
