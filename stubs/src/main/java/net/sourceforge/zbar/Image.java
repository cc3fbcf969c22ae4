// Stands in for the ZBar Java binding (net.sourceforge.zbar), which hands on to zxing core here.
package net.sourceforge.zbar;

/** A camera frame; its first width x height bytes are the luminance plane ("Y800", or NV21's Y). */
public class Image {
    final int mWidth;
    final int mHeight;
    byte[] mData;

    /**
     * The format argument is ignored in this stub, unlike ZBar, which keeps it.
     */
    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
