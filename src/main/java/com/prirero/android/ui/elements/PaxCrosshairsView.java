package com.prirero.android.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Cropping frame over the centred camera preview: masks the preview outside a centred window of
 * the given aspect ratio, as large as fits while keeping the minimum paddings (in px).
 */
public class PaxCrosshairsView extends View {
    protected final Paint mMaskPaint = new Paint();
    protected volatile Rect mCropRect;
    protected volatile int mPreviewWidth, mPreviewHeight;

    public PaxCrosshairsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** May run off the UI thread: it only stores values and posts a redraw. */
    public void setCrosshairsSize(String aspectRatio, int minHorizontalPadding, int minVerticalPadding,
                                  String backgroundColor, int previewWidth, int previewHeight) {
        float rw = 1, rh = 1;
        try {
            // Expects width "x" height, in either case, e.g. "16x9" or "4X3".
            String[] parts = aspectRatio.toLowerCase().split("x");
            rw = Float.parseFloat(parts[0]);
            rh = Float.parseFloat(parts[1]);
        } catch (Exception e) {
            // keep 1x1
        }
        int color;
        try {
            color = Color.parseColor(backgroundColor);
        } catch (Exception e) {
            // Used when the colour is missing or cannot be parsed.
            color = 0x99000000;
        }
        // Paddings larger than the preview clamp the window to zero size instead of a negative
        // one.
        float availW = Math.max(0, previewWidth - 2 * minHorizontalPadding);
        float availH = Math.max(0, previewHeight - 2 * minVerticalPadding);
        // Fit to the width first, then to the height if too tall. E.g. a 1000x800 preview with
        // paddings 50/100 and ratio 4x3: the space is 900x600, h 675 exceeds 600, so the window is
        // 800x600, Rect(100, 100, 900, 700).
        float w = availW, h = availW * rh / rw;
        if (h > availH) {
            h = availH;
            w = availH * rw / rh;
        }
        // Rounded separately, so the right and bottom edges can be off by one pixel from exact
        // centring.
        int left = Math.round((previewWidth - w) / 2), top = Math.round((previewHeight - h) / 2);
        mMaskPaint.setColor(color);
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mCropRect = new Rect(left, top, left + Math.round(w), top + Math.round(h));
        postInvalidate();
    }

    /** The crop window in preview pixels from the preview's top-left, or null when not set. */
    public Rect getCroppingCoordinates() {
        return mCropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into a local, since another thread may replace the field during drawing.
        Rect r = mCropRect;
        if (r == null) return;
        // The preview is centred in the view, so preview coordinates shift by half the size
        // difference.
        float dx = (getWidth() - mPreviewWidth) / 2f, dy = (getHeight() - mPreviewHeight) / 2f;
        float l = r.left + dx, t = r.top + dy, ri = r.right + dx, b = r.bottom + dy;
        // Full-width bands above and below the window, then left and right bands between them, so
        // no pixel is painted twice.
        canvas.drawRect(0, 0, getWidth(), t, mMaskPaint);
        canvas.drawRect(0, b, getWidth(), getHeight(), mMaskPaint);
        canvas.drawRect(0, t, l, b, mMaskPaint);
        canvas.drawRect(ri, t, getWidth(), b, mMaskPaint);
    }
}
