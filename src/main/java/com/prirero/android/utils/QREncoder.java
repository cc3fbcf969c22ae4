/*
 * Asks ZXing's MultiFormatWriter for a bit matrix of the requested format and size, then copies it
 * pixel by pixel into an ARGB_8888 bitmap, black for set bits and white for clear ones.
 */
package com.prirero.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode into a square black-on-white bitmap.
 */
public class QREncoder {

    public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int size) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Uses the matrix's own width and height rather than size, row-major, so x=3, y=2 on width
        // 10 lands at index 23.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
