/*
 * Renders a PDF page by page in a ViewPager and overlays the user's text annotations on each page.
 * The fragment opens the file with initilizePDFCore, attaches the pages adapter with setupViews
 * and supplies annotations with displayAnnotations. Pages are drawn as bitmaps scaled to fit the
 * pager, and annotation points are multiplied by that same scale to place their markers. Scroll
 * state and an editing flag tell the fragment whether the user is busy with the document, and
 * edits are reported back through AnnotationsChangedListener.
 */
package com.prirero.android.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.fragments.DocumentNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.models.pdf.PdfAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a PDF one page at a time (swiped), rendered with the platform PdfRenderer, with the user's
 * text annotations pinned on the pages (points in PDF page units). A long press on a page adds an annotation, a tap on one
 * edits it, and confirming an empty text removes it.
 */
public class DocumentFragmentView extends NavFragmentView<DocumentNavFragment> {

    public interface AnnotationsChangedListener {
        void onAnnotationsChanged();
    }

    protected final DocumentViewHolder mHolder;
    /**
     * The descriptor and renderer are opened together and closed together; a null renderer means
     * no document, and the adapter then reports zero pages.
     */
    protected ParcelFileDescriptor mFileDescriptor;
    protected PdfRenderer mPdfCore;
    protected AnnotationsDocument mAnnotations;
    /**
     * Set while the annotation dialog is open and cleared when it is dismissed, whichever way.
     */
    protected boolean mEditingAnnotation;
    /**
     * Last scroll state reported by the pager; anything other than idle means a swipe is under
     * way.
     */
    protected int mPagerState = ViewPager.SCROLL_STATE_IDLE;

    public DocumentFragmentView(DocumentNavFragment frg, NavDocument navDoc, ViewGroup view) {
        super(frg, navDoc, view);
        mHolder = new DocumentViewHolder(view);
    }

    @Override
    public DocumentViewHolder getViewHolder() {
        return mHolder;
    }

    /** Opens the PDF; on failure the core stays null and an error is shown. */
    public void initilizePDFCore(String filePath) {
        try {
            mFileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfCore = new PdfRenderer(mFileDescriptor);
        } catch (IOException | RuntimeException e) {
            // Closes whatever was opened before the failure, e.g. a descriptor for a file the
            // renderer could not read, and leaves both fields null.
            destroyPdfCore();
            displayToast(translate("document_loading_error"));
        }
    }

    public PdfRenderer getMuPdfCore() {
        return mPdfCore;
    }

    public void destroyPdfCore() {
        try {
            // The renderer is closed before the descriptor it reads from; an IOException while
            // closing is ignored and both fields are nulled regardless.
            if (mPdfCore != null) mPdfCore.close();
            if (mFileDescriptor != null) mFileDescriptor.close();
        } catch (IOException e) {
            // already closed
        }
        mPdfCore = null;
        mFileDescriptor = null;
    }

    @Override
    public void setupViews() {
        setupToolBar();
        themeToolBar();
        // The adapter is attached here rather than in the constructor, so getCount reads the
        // renderer set by initilizePDFCore before this call.
        mHolder.pager.setAdapter(new PagesAdapter());
        mHolder.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerState = state;
            }
        });
    }

    public void displayLiveSlidesPage(int page) {
        // Requests for a page outside the document, or made before a document is open, are ignored
        // instead of being passed to the pager.
        if (mPdfCore != null && page >= 0 && page < mPdfCore.getPageCount()) {
            mHolder.pager.setCurrentItem(page);
        }
    }

    /** True while the user swipes the pages or edits an annotation. */
    public boolean isUserInteractingWithDocument() {
        return mPagerState != ViewPager.SCROLL_STATE_IDLE || mEditingAnnotation;
    }

    public void displayAnnotations(AnnotationsDocument annotations) {
        mAnnotations = annotations;
        // The adapter is null until setupViews runs; notifying it rebuilds every page so the
        // markers match the new annotations.
        if (mHolder.pager.getAdapter() != null) mHolder.pager.getAdapter().notifyDataSetChanged();
    }

    public void hideKeyboard() {
        if (getView() != null) DeviceHelper.hideKeyboard(getView().getContext(), getView());
    }

    /** Asks for the annotation text; an empty text removes the annotation. */
    protected void editAnnotation(final PdfAnnotation annotation, final boolean isNew) {
        Context ctx = getView().getContext();
        final EditText input = new EditText(ctx);
        input.setText(annotation.text);
        // Raised before the dialog shows so isUserInteractingWithDocument reports true while the
        // user types.
        mEditingAnnotation = true;
        new AlertDialog.Builder(ctx)
                .setView(input)
                .setPositiveButton(getTrHelper().find("general.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        // For a new annotation the removal finds nothing, since it was never
                        // added, so an empty text just discards it.
                        if (text.isEmpty()) {
                            mAnnotations.getAnnotations().remove(annotation);
                        } else {
                            annotation.text = text;
                            // An existing annotation is changed in place; only a new one is
                            // appended to the document's list.
                            if (isNew) mAnnotations.getAnnotations().add(annotation);
                        }
                        hideKeyboard();
                        // Rebuilds the pages so the edited marker shows, then notifies the
                        // fragment, which must implement AnnotationsChangedListener for the cast
                        // that follows.
                        mHolder.pager.getAdapter().notifyDataSetChanged();
                        ((AnnotationsChangedListener) getNavFragment()).onAnnotationsChanged();
                    }
                })
                .setNegativeButton(getTrHelper().find("general.cancel"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, Cancel included, so the editing flag does not
                        // stay set after the dialog closes.
                        mEditingAnnotation = false;
                    }
                })
                .show();
    }

    protected class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPdfCore == null ? 0 : mPdfCore.getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Context ctx = container.getContext();
            PdfRenderer.Page page = mPdfCore.openPage(position);
            // Before the pager is laid out its size is zero, so the screen size is used instead.
            int width = container.getWidth() > 0 ? container.getWidth() : ctx.getResources().getDisplayMetrics().widthPixels;
            int height = container.getHeight() > 0 ? container.getHeight() : ctx.getResources().getDisplayMetrics().heightPixels;
            // Fits the whole page inside the pager: a 1080x1920 pager and a 612x792 page give
            // scale min(1.765, 2.424) = 1.765 and a 1080x1398 bitmap.
            final float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
            // Math.max keeps each side at least one pixel, since createBitmap rejects a zero size.
            final int bw = Math.max(1, Math.round(page.getWidth() * scale));
            final int bh = Math.max(1, Math.round(page.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            // Filled white first so transparent areas of the page appear white instead of
            // transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Closed right after rendering because PdfRenderer allows only one open page at a
            // time, and the pager builds neighbouring pages in turn.
            page.close();

            FrameLayout outer = new FrameLayout(ctx);
            FrameLayout pageView = new FrameLayout(ctx);
            ImageView image = new ImageView(ctx);
            image.setImageBitmap(bitmap);
            pageView.addView(image, new FrameLayout.LayoutParams(bw, bh));
            // The inner frame is exactly the bitmap's size and centred in the outer one, so
            // markers added to it are placed from the page's top-left corner.
            outer.addView(pageView, new FrameLayout.LayoutParams(bw, bh, Gravity.CENTER));

            if (mAnnotations != null) {
                for (final PdfAnnotation annotation : mAnnotations.getAnnotations()) {
                    // Only text annotations on this page with at least an x and a y coordinate get
                    // a marker.
                    if (annotation.page != position || !"text".equals(annotation.type) || annotation.points == null || annotation.points.size() < 2)
                        continue;
                    TextView marker = new TextView(ctx);
                    marker.setText(annotation.text);
                    marker.setMaxLines(1);
                    marker.setEllipsize(TextUtils.TruncateAt.END);
                    marker.setMaxWidth(bw / 3);
                    marker.setBackgroundColor(0xCCFFEB3B);
                    marker.setTextColor(Color.BLACK);
                    // Page units become pixels through the same scale: a point at (100, 200) with
                    // scale 1.765 sits at (176.5, 353).
                    marker.setTranslationX(annotation.points.get(0) * scale);
                    marker.setTranslationY(annotation.points.get(1) * scale);
                    marker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editAnnotation(annotation, false);
                        }
                    });
                    pageView.addView(marker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Touch and long-press handlers are attached only when annotations are present;
                // the array keeps the last touch position because the long-click callback gets no
                // coordinates.
                final float[] touch = new float[2];
                image.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        touch[0] = event.getX();
                        touch[1] = event.getY();
                        // Returning false leaves the event unconsumed so the image can still
                        // detect the long press.
                        return false;
                    }
                });
                image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PdfAnnotation annotation = new PdfAnnotation();
                        annotation.page = position;
                        annotation.type = "text";
                        // Converts back to page units by dividing by the scale, e.g. a press at
                        // (540, 700) with scale 1.765 stores about (306, 396.7).
                        annotation.points = new ArrayList<>(Arrays.asList(touch[0] / scale, touch[1] / scale));
                        editAnnotation(annotation, true);
                        return true;
                    }
                });
            }
            container.addView(outer);
            return outer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public class DocumentViewHolder extends NavFragmentViewHolder {
        protected final ViewPager pager;

        public DocumentViewHolder(View view) {
            super(view);
            pager = (ViewPager) view.findViewById(R.id.document_pager);
        }
    }
}
